package com.ec.frmw.bs.calc.common.calcvalue;

/**
 * A single value with an object type. keyCode and equality drive look-ups, so hashCode must agree
 * with equals.
 */
public interface ScalarValue extends CalculationValue {

	/**
	 * Get the object type of the object key.
	 * 
	 * @return Object type.
	 */
	public String getObjectType();
	
	/**
	 * Get object key equality even over different object types
	 * 
	 * @param obj
	 *            Other object
	 */
	public boolean equalsIgnoreType(Object obj);
	
	/**
	 * Get a short string representing this object as unique as possible.
	 * The keycode will be used for dependency calculation rule mapping look-up.
	 *
	 * @return Keycode.
	 */
	public String keyCode();
	
	/**
	 * Get scalar value equality.
	 * 
	 * @param obj
	 *            Other object
	 */
	public boolean equals(Object obj);
	
	/**
	 * Get a hash code for this scalar value. Used to make it possible to use
	 * scalar values in a hash table.
	 */
	public int hashCode();	
}
