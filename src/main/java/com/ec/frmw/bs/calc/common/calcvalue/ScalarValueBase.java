package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.exception.ValueCastException;

import java.util.Arrays;
import java.util.List;

/**
 * Base for scalars. A scalar also acts as a one-element set: it has one value, and index 0 returns
 * itself.
 */
public abstract class ScalarValueBase implements ScalarValue, SetValue {

	String m_ObjectType;
	String m_RecordKey;

	/**
	 * Sets the internal key number of the record this value was generated from.
	 * 
	 * @param key
	 *            Internal key number
	 */
	public void setRecordKey(String key) {
		m_RecordKey = key;
	}

	/**
	 * Gets the internal record key previously set by setRecordKey
	 * 
	 * @return Internal key number of the record this value was generated from.
	 */
	public String getRecordKey() {
		return m_RecordKey;
	}

	/**
	 * Stores "" for a null type, so getObjectType does not hand back null from this constructor.
	 */
	protected ScalarValueBase(String objectType) {
		if (objectType == null)
			m_ObjectType = "";
		else
			m_ObjectType = objectType;
	}

	@Override
	public ScalarValue toScalarValue() {
		return this;
	}

	@Override
	public IterationValue toIterationValue() throws ValueCastException {
		throw new ValueCastException("Found a scalar value where an iteration was expected.");
	}

	@Override
	public SetValue toSetValue() throws ValueCastException {
		return this;
	}
	
	public SetValue getObjectKeys() {
		return this;
	}
	
	@Override
	public List<CalculationValue> asList() {
		// Arrays.asList gives a fixed-size list, so add and remove throw.
		return Arrays.asList(new CalculationValue[] { this });
	}
	
	@Override
	public List<CalculationValue> asListWithGroupedVersions() {
		// Override this method in VersionKeyValue and MultiVersionKeyValue to get the desired behavior!
		return asList();
	}

	@Override
	public String getObjectType() {
		return m_ObjectType;
	}

	@Override
	public int getNumberOfValues() {
		return 1;
	}

	/**
	 * Only index 0 exists, and it returns this value.
	 */
	@Override
	public CalculationValue getValue(int num) {
		if (num == 0)
			return this;
		else
			throw new IndexOutOfBoundsException("Set has one value, requested value was " + num);
	}

	@Override
	public abstract Object clone();

	@Override
	public boolean containsVersionedObjects() {
		return false;
	}
}
