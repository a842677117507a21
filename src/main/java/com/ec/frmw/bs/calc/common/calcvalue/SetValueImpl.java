/*
 * Holds an ordered list of values that allows duplicates and records whether any VersionKeyValue
 * was added. asListWithGroupedVersions lazily merges versions of the same object into locked
 * MultiVersionKeyValues and caches the result until the next addValue. toScalarValue counts either
 * the raw values or the grouped ones, depending on the CalcParameters versioning flag.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetValueImpl implements SetValue {
	private List<CalculationValue> values = null;
	/**
	 * Null means not yet built or invalidated by addValue.
	 */
	private List<CalculationValue> cachedGroupedValues;
	/**
	 * Becomes true on the first VersionKeyValue added and is never reset.
	 */
	private boolean containsVersions;

	public SetValueImpl() {
		values = new ArrayList<CalculationValue>();
		cachedGroupedValues = null;
	}

	public SetValueImpl(Collection<? extends CalculationValue> values) {
		this();
		for (CalculationValue value : values) {
			addValue(value);
		}
	}

	@Override
	public int getNumberOfValues() {
		return values.size();
	}

	@Override
	public CalculationValue getValue(int num) {
		return values.get(num);
	}

	@Override
	public boolean containsVersionedObjects() {
		return containsVersions;
	}

	/**
	 * Throws exception if setValue does not contain exactly "one" element.
	 * For VersionKey-SetValues we want the "grouped" result!
	 */
	@Override
	public ScalarValue toScalarValue() throws CalculationException {
		// Example: two versions of one object count as 2 values here and throw, while the grouped
		// branch sees one MultiVersionKeyValue and returns it.
		if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
			if (getNumberOfValues() == 1) {
				return getValue(0).toScalarValue();
			}			
		} else {
			List<CalculationValue> list = asListWithGroupedVersions();
			if (list.size() == 1) {
				return list.get(0).toScalarValue();
			}
		}

		throw new ValueCastException("Found a set with " + getNumberOfValues() + " elements where a scalar value was expected.");
	}

	@Override
	public IterationValue toIterationValue() throws ValueCastException {
		throw new ValueCastException("Found a set where an iteration was expected.");
	}

	@Override
	public SetValue toSetValue() throws ValueCastException {
		return this;
	}

	public void addValue(CalculationValue value) {
		if (value instanceof MultiVersionKeyValue) {
			// MultiVersionKeyValues are refused, so grouped keys appear only in the derived view.
			throw new IllegalStateException("A set can not contain MultiVersionKeyValues");
		}
		if (value instanceof VersionKeyValue) {
			containsVersions = true;
		}
		values.add(value);
		cachedGroupedValues = null;
	}

	@Override
	public String toString() {
		// Example: with 7 values, five are printed, then ", ... (2 more)".
		final int maxOutputValues = 5;
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		for (int i = 0; i < values.size() && i < maxOutputValues; ++i) {
			if (i > 0) {
				sb.append(',');
				sb.append(' ');
			}
			sb.append(values.get(i).toString());
		}
		if (values.size() > maxOutputValues) {
			sb.append(", ... (" + (values.size() - maxOutputValues) + " more)");
		}
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SetValueImpl) {
			// List equality is order-sensitive and uses each element's equals.
			return values.equals(((SetValueImpl) obj).values);
		} else
			return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public List<CalculationValue> asList() {
		// Returns the backing list itself, not a copy.
		return values;
	}

	@Override
	public List<CalculationValue> asListWithGroupedVersions() {
		if (!containsVersions) {
			return this.asList();
		}
		if (cachedGroupedValues == null) {
			cachedGroupedValues  = new ArrayList<CalculationValue>();
			// Keyed by plain key, meaning id plus type. The first version of an object puts its
			// group at that position, so groups keep the order of first appearance, and later
			// versions join the existing group.
			Map<StringValue, MultiVersionKeyValue> mvkeys = new HashMap<StringValue, MultiVersionKeyValue>();
			for (CalculationValue value : values) {
				if (value instanceof VersionKeyValue) {
					VersionKeyValue vkey = (VersionKeyValue) value;
					MultiVersionKeyValue mvkey = mvkeys.get(vkey.getPlainObjectKey());
					if (mvkey == null) {
						mvkey = new MultiVersionKeyValue(vkey.getUnderlyingValue(), vkey.getObjectType());
						mvkeys.put(vkey.getPlainObjectKey(), mvkey);
						cachedGroupedValues.add(mvkey);
					}
					mvkey.addVersion(vkey);
				} else {
					cachedGroupedValues.add(value);
				}
			}
			// Locking only after every version has been added sorts each group and builds its
			// keyCode.
			for (MultiVersionKeyValue mvkey : mvkeys.values()) {
				mvkey.lockVersions();
			}
		}
		return cachedGroupedValues;
	}

	@Override
	public Object clone() {
			// Element references are copied into a new list; the cache starts null and is rebuilt
			// on demand.
			SetValueImpl set = new SetValueImpl();
			for (CalculationValue value : values) {
				set.values.add(value);
			}
			set.containsVersions = this.containsVersions;
			return set;
	}

}
