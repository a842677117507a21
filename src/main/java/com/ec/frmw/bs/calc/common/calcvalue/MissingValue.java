/*
 * Singleton standing for an absent scalar, reached through MISSING because the constructor is
 * private. It casts to itself as a scalar and throws for set or iteration casts.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.exception.ValueCastException;

public class MissingValue implements ScalarValue {

	public static final MissingValue MISSING = new MissingValue();
	
	private MissingValue() {}
	
	@Override
	public String getObjectType() {
		return "";
	}
	
	@Override
	public IterationValue toIterationValue() throws ValueCastException {
		throw new ValueCastException("Found a missing value where an iteration was expected.");
	}
	
	@Override
	public ScalarValue toScalarValue() throws ValueCastException {
		return this;
	}
	
	@Override
	public SetValue toSetValue() throws ValueCastException {
		throw new ValueCastException("Found a missing value where a set was expected.");
	}
	
	@Override
    public boolean equals(Object object) {
		// Never equal to anything, itself included, and the same holds ignoring type; hashCode
		// keeps the identity hash from Object.
		return false;
	}

    @Override
    public boolean equalsIgnoreType(Object object) {
        return false;
    }

	@Override
	public String toString() {
		return "<no value>";
	}
	
	@Override
	public int hashCode() {
	    return super.hashCode();
	}
	
	@Override
	public String keyCode() {
		return "";
	}
}
