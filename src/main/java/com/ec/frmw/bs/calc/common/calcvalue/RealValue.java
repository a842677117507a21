/*
 * Wraps an ECRealNumber as a scalar with an optional object type. equals needs both value and type
 * to match, while equalsIgnoreType and compareTo look only at the value. The hash uses only the
 * value, which stays consistent with equals. The keyCode is the BigDecimal text, plus "|type" when
 * a type is set.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import java.math.BigDecimal;

public class RealValue extends ScalarValueBase implements PlainObjectKey, Comparable<RealValue> {

	public static final RealValue ZERO = new RealValue("0");
	public static final RealValue ONE = new RealValue("1");
	public static final RealValue TWELVE = new RealValue("12");
	public static final CalculationValue FOUR = new RealValue("4");
	/**
	 * Built through BigDecimal(double), so it holds the exact binary expansion of Math.E.
	 */
	public static final CalculationValue E = new RealValue(new BigDecimal(Math.E));

	ECRealNumber value;

	public RealValue(BigDecimal val) {
		// A null type is stored as "" by ScalarValueBase, which is why keyCode checks the length.
		super(null);
		value = ECRealNumber.CreateNumber(val);
	}

	public RealValue(int val) {
		super(null);
		value = ECRealNumber.CreateNumber(val);
	}

	public RealValue(ECRealNumber val) {
		super(null);
		value = val;
	}

	public RealValue(String val) {
		super(null);
		value = ECRealNumber.CreateNumber(val);
	}

	public RealValue(String val, String objectType) {
		super(objectType);
		value = ECRealNumber.CreateNumber(val);
	}
	
	public RealValue(int val, String objectType) {
		super(objectType);
		value = ECRealNumber.CreateNumber(val);
	}

	private RealValue(ECRealNumber val, String objectType) {
		super(objectType);
		value = val;
	}

	public ECRealNumber getUnderlyingValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}

	@Override
	public int compareTo(RealValue v2) {
		return value.compareTo(v2.value);
	}

	@Override
	public boolean equalsIgnoreType(Object obj) {
		if (obj instanceof RealValue)
			return value.equals(((RealValue) obj).value);
		else
			return false;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof RealValue) {
			RealValue rv = (RealValue) object;
			if (rv.getUnderlyingValue().equals(value) &&
					rv.getObjectType().equals(this.getObjectType()))
				return true;
			else
				return false;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public Object clone() {
		// A new ECRealNumber is made from the BigDecimal, so the clone does not share the number
		// object.
		ECRealNumber realNumber = ECRealNumber.CreateNumber(this.value.bigDecimalValue());
		RealValue realValue = new RealValue(realNumber, this.getObjectType());
		return realValue;
	}

	@Override
	public String keyCode() {
		// Example: a value of 4 with type VOL gives the decimal text followed by "|VOL"; with no
		// type, only the decimal text.
		String concatString = "" + this.getUnderlyingValue().bigDecimalValue();
		if (this.getObjectType() != null && this.getObjectType().length() > 0) {
				concatString = concatString + "|" + this.getObjectType();
		}
		return concatString;
	}
}
