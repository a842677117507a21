package com.ec.frmw.bs.calc.common.calcvalue;

/**
 * Object key with a lifetime. getPlainObjectKey drops the lifetime for comparisons that ignore
 * versions.
 */
public interface VersionedObjectKey extends ScalarValue {
	/**
	 * Returns the underlying unversioned object key without lifetime
	 * 
	 * @return key representing the object
	 */
	public PlainObjectKey getPlainObjectKey();
}
