/*
 * Scalar object key made of a string and an optional object type. equals needs both to match,
 * while equalsIgnoreType and compareTo use only the string. equalsIgnoreType also accepts
 * versioned keys by unwrapping their plain key. The keyCode is "value|type", or just the value
 * when the type is empty, and the hash is taken from it.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

public class StringValue extends ScalarValueBase implements PlainObjectKey, Comparable<StringValue> {

	// --------------------------------------------------------------------------
	// Konstruktoren
	// --------------------------------------------------------------------------

	public StringValue(String value, String objectType) {
		super(objectType);
		this.value = value;
	}

	public String getUnderlyingValue() {
		return value;
	}

	@Override
	public String toString() {
		String objType = super.getObjectType();
		// Example: "(WELL)'A1'" with a type, "'A1'" without one.
		return (objType!=null&&objType.length()>0?"("+objType+")":"")+"'" + value + "'";
	}

	@Override
	public boolean equalsIgnoreType(Object obj) {
		if (obj instanceof VersionedObjectKey) {
			obj = ((VersionedObjectKey) obj).getPlainObjectKey();
		}
		if (obj instanceof StringValue)
			return value.equals(((StringValue) obj).value);
		else
			return false;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof StringValue) {
			StringValue sv = (StringValue) object;
			if (sv.getUnderlyingValue().equals(value) && sv.getObjectType().equals(this.getObjectType())) {
				return true;
			} else
				return false;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashing the keyCode fits equals, since equal values and types give equal keyCodes.
		return keyCode().hashCode();
	}

	@Override
	public int compareTo(StringValue that) {
		// Type is ignored, so two values with the same text but different types compare as 0 even
		// though equals is false.
		return this.value.compareTo(that.value);
	}

	@Override
	public Object clone() {
		return new StringValue(this.value, this.getObjectType());
	}

	@Override
	public String keyCode() {
		String keyCode = value;
		if (this.getObjectType() != null && this.getObjectType().length() > 0) {
				keyCode = keyCode + "|" + this.getObjectType();
		}
		return keyCode;
	}
	
	// --------------------------------------------------------------------------
	// Attribute
	// --------------------------------------------------------------------------

	/**
	 * The String object key value.
	 */
	protected String value = "";
}
