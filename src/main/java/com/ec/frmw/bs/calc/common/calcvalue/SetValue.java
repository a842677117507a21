package com.ec.frmw.bs.calc.common.calcvalue;

import java.util.List;

/**
 * Collection of calculation values. Scalars implement it as one-element sets, so callers can treat
 * both alike.
 */
public interface SetValue extends CalculationValue, Cloneable {
	/**
	 * Get the number of scalar values in this set. This method should be used
	 * when it is unknown if the underlying data type is a set or a scalar.
	 * 
	 * @return number of values in this set, or 1 if this is a scalar value.
	 */
	public int getNumberOfValues();

	/**
	 * Get the "num"th value in the set. "num" must be in the range 0 -
	 * getNumberOfValues() - 1. When this is used with values that might be
	 * scalars or sets, "num" must be 0 if this is a scalar. If the underlying
	 * data type is known to be a set, rather use iteration.
	 * 
	 * @param num
	 *            the index of the value to get
	 * @return the element in this set with the given index.
	 */
	public CalculationValue getValue(int num);
	
	/** Converts the SetValue to a java list containing all values. */
	public List<CalculationValue> asList();

	/** Converts the SetValue to a java list containing all values, but with
	 * versioned objects grouped by object id.
	 * That means the same object's VersionKeys with different lifetimes
	 * are grouped as MultiVersionKeyValues
	 * */
	public List<CalculationValue> asListWithGroupedVersions(); 

	/**
	 * Returns true if the Sets contains objects of type VersionKeyValue or MultiVersionKeyValue.
	 * @return true if versioned objects are contained
	 */
	public boolean containsVersionedObjects ();

	
	/**
	 * Redeclared public because Object.clone is protected.
	 */
	public Object clone ();
}
