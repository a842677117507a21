/*
 * Named iteration over a set value, optionally grouping object versions. It converts only to
 * itself as an iteration, and scalar and set casts throw ValueCastException. getIterationValues
 * chooses asListWithGroupedVersions or asList from the flag on each call.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.exception.ValueCastException;

import java.util.List;

public class IterationValueImpl implements IterationValue {

	private String name;
	private SetValue values;
	private boolean groupingVersions;
	
	public IterationValueImpl(String name, SetValue values, boolean groupingVersions) {
		// A null name is rejected because equals and hashCode call methods on it; values is not
		// checked.
		if (name == null) {
			throw new NullPointerException("Iterator name can't be null");
		}
		this.name = name;
		this.values = values;
		this.groupingVersions = groupingVersions;
	}
	
	@Override
	public String getIteratorName() {
		return name;
	}
	
	@Override
	public List<CalculationValue> getIterationValues() {
		return groupingVersions ? values.asListWithGroupedVersions() : values.asList();
	}
	
	@Override
	public boolean isGroupingVersions() {
		return groupingVersions;
	}
	
	@Override
	public ScalarValue toScalarValue() throws ValueCastException {
		throw new ValueCastException("Found an iteration where a scalar value was expected.");
	}
	
	@Override
	public IterationValue toIterationValue() throws ValueCastException {
		return this;
	}
	
	@Override
	public SetValue toSetValue() throws ValueCastException {
		throw new ValueCastException("Found an iteration where a set was expected.");
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IterationValueImpl) {
			IterationValueImpl v2 = (IterationValueImpl)obj;
			return name.equals(v2.name) &&
					groupingVersions == v2.isGroupingVersions() &&
					values.equals(v2.values);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The grouping flag is left out of the hash, so equal objects still hash alike, since
		// equals tests all three fields.
		return name.hashCode() + values.hashCode();
	}	
	
	@Override
	public String toString() {
		// Example: name "i" without grouping prints "[i [ver]in " followed by the set's text and
		// "]".
		return String.format("[%s [%s]in %s]", name, groupingVersions ? "obj" : "ver", values);
	}
}
