/*
 * Represents an absent value: its keyCode is the string "null", toString returns null, and equals
 * and equalsIgnoreType return false for every argument, including itself.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

public class NullValue extends ScalarValueBase {
	
	public NullValue(){
		super("");
	}
	public String getUnderlyingValue() {
		return null;
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public boolean equalsIgnoreType(Object obj) {
		return false;
	}

	@Override
	public boolean equals(Object object) {
		return false;
	}

	@Override
	public int hashCode() {
		return keyCode().hashCode();
	}

	@Override
	public Object clone() {
		return new NullValue();
	}

	@Override
	public String keyCode() {
		return "null";
	}

}
