/*
 * Wraps a primitive boolean as a scalar calculation value, passing null to the base constructor.
 * equals compares both the boolean and the object type, hashCode hashes the keyCode text, and
 * equalsIgnoreType compares only the boolean.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

public class BooleanValue extends ScalarValueBase {

	boolean value;

	public BooleanValue(boolean value) {
		super(null);
		this.value = value;
	}

	public boolean getUnderlyingValue() {
		return value;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof BooleanValue) {
			BooleanValue bv = (BooleanValue)object;
			if (bv.getUnderlyingValue() == value && bv.getObjectType().equals(getObjectType())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equalsIgnoreType(Object object) {
		if (object instanceof BooleanValue) {
			return value == ((BooleanValue) object).value;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return keyCode().hashCode();
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}

	@Override
	public Object clone() {
		return new BooleanValue(value);
	}

	@Override
	public String keyCode() {
        // Example: true with object type "X" gives "true|X", while a null or empty type gives just
        // "true".
        String concatCode = "" + value;
        if (this.getObjectType() != null && this.getObjectType().length() > 0) {
            concatCode += "|" + this.getObjectType();
        }
        return concatCode;
	}
}
