/*
 * Lookup contract over the engine's cached objects: the set of all objects, an index lookup by
 * object type and key, attribute reads with an optional default value, tests of an object type's
 * kind, and mapping a plain key to its cached keys.
 */
package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.PlainObjectKey;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.Set;

/**
 * This interface defines methods to be implemented by calculation engine.
 *
 */
public interface ObjectCache {
	
	public SetValue getObjectsSet() throws CalculationException;
	
	public SetValue lookupIndex(String objectType, CalculationValue objectKey) throws CalculationException;
	
	public CalculationValue getObjectAttribute(CalculationValue objectKey, String attributeName) throws CalculationException;
	
	/**
	 * The defaultValue parameter supplies a fallback when the attribute cannot be found.
	 */
	public CalculationValue getObjectAttribute(CalculationValue objectKey,String attributeName, CalculationValue defaultValue) throws CalculationException;

	public boolean isSimpleObjectType(String objectType);

	public boolean isVersionedObjectType(String objectType);

	public Set<ScalarValue> getCachedKeysByPlainKey(PlainObjectKey subcode);
	
}
