/*
 * In-memory ObjectCache of calculation objects, indexed by key. addObject files each new object in
 * the key map and the set of all keys, adds it to a per-object-type key set when a type is given,
 * and queues it for execution when it has a calculation rule. Lookups answer by the "Key" or
 * "ObjectType" index. Attribute reads mark the value's record in the RecordCache with the
 * ATTRIBUTE role. getExecutionObjects sorts the queued objects in place by calculation sequence
 * number.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.ObjectCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.PlainObjectKey;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;
import com.ec.frmw.bs.calc.mathml.exception.ValueNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

// object cache
public class ObjectCollection implements ObjectCache {

	private Logger log = Logger.getLogger( ObjectCollection.class.getName() );

	/**
	 * Maps each object key to its CalculationObject, and holds only the first object added for a
	 * key.
	 */
	private HashMap objects;
	private static final String KEY_SPLIT_CHAR = "|";

	// the object types and their corresponding set instances will be cached
	// here
	private HashMap objectTypeMap = new HashMap();

	// calc rule objects for later calculation
	private ArrayList executionObjects;
	/**
	 * Keys of every cached object, returned directly by getObjectsSet.
	 */
	private SetValueImpl objectsSet = new SetValueImpl();
	
	private RecordCache recordCache = null;

	public ObjectCollection(RecordCache recordCache) {
		objects = new HashMap();
		executionObjects = new ArrayList();
		this.recordCache = recordCache;
	}

	@Override
	public SetValue getObjectsSet() {
		return this.objectsSet;
	}

	/**
	 * For the "Key" index, a value such as "P1|T" is split at the first "|" into id "P1" and type
	 * "T" and looked up as StringValue("P1", "T"). A value without "|", or one that starts with
	 * "|" (splitIndex 0), is looked up as it stands. The result holds zero or one key. For
	 * "ObjectType", an unknown type yields a fresh empty set that is not stored.
	 */
	@Override
	public SetValue lookupIndex(String indexName,CalculationValue indexValue) throws CalculationException {
		try {
			indexValue = indexValue.toScalarValue();
			CalculationValue lookupKey = indexValue;

			if (indexName.equals("Key")) {
				// value is either the object id or "id|objectType"
				String strValue = CalculationValueHelper.toString( indexValue );
				int splitIndex = strValue.indexOf(KEY_SPLIT_CHAR);
				if (splitIndex > 0) {
					String objectId   = strValue.substring(0, splitIndex);
					String objectType = strValue.substring(splitIndex + 1,strValue.length());
					lookupKey = new StringValue(objectId, objectType);
				}
				CalculationObject obj = (CalculationObject) objects.get(lookupKey);
				SetValueImpl set = new SetValueImpl();
				if (obj != null) {
					set.addValue (obj.getKey());
				}
				return set;
			}

			else if (indexName.equals("ObjectType")) {
				// all objects of a certain type
				String objectType = CalculationValueHelper.toString(indexValue);
				SetValue set      = (SetValue) objectTypeMap.get(objectType);
				if (set == null) {
					// there is no set instance
					set = new SetValueImpl();
				}
				return set;
			}
			throw new EvaluationException("Index '" + indexName + "' not found.");
		} catch (Exception ex) {
			// Every failure, including the unknown-index exception thrown just above, reaches the
			// caller as one EvaluationException that names the index and the value.
			throw new EvaluationException("Failed to look up index '" + indexName + "' with value '" + indexValue + "'");
		}
	}
	
	/**
	 * A missing object raises IdentifierNotFoundException. A missing attribute raises
	 * ValueNotFoundException. An attribute that is present, even with a null value, is returned
	 * and marked in the RecordCache.
	 */
	@Override
	public CalculationValue getObjectAttribute(CalculationValue ownerObjectKey, String attributeName) throws CalculationException {
		ScalarValue ownerKey = ownerObjectKey.toScalarValue();
		CalculationObject ownerObj = (CalculationObject) this.objects.get(ownerKey);
		if (ownerObj == null) {
			throw new IdentifierNotFoundException("Can't find object with key " + ownerKey + ".");
		}
		Map<String,CalculationValue> attrs = ownerObj.getAttributes();
		if (attrs.containsKey(attributeName)) {
			CalculationValue val = attrs.get(attributeName);
			recordCache.touch(val, RecordCache.ATTRIBUTE);
			return val;
		}
		throw new ValueNotFoundException("Can't find attribute '" + attributeName
				+ "' on object with key " + ownerKey + ".");
	}

	/**
	 * The date argument is ignored, so every lookup returns the single stored attribute value.
	 */
	@Override
	public CalculationValue getObjectAttribute(CalculationValue ownerObjectKey,
			String attributeName, CalculationValue date)
	throws CalculationException {
		return getObjectAttribute(ownerObjectKey, attributeName );
	}

	/**
	 * A key already present returns without change, so the first object for that key stays in the
	 * cache. Objects with a null type are not added to any type set. Any failure is wrapped in an
	 * EngineException naming the key.
	 */
	public void addObject (CalculationObject calcObj) throws CalculationException {
		CalculationValue key = calcObj.getKey();
		try {
			if (objects.containsKey(key)) {
				// the object is already in the cache
				return;
			}
			objects.put(key, calcObj);
			objectsSet.addValue(key);
	
			// add the object to the objectTypeMap.
			String objectType = calcObj.getObjectType();
			if (objectType != null) {
				SetValueImpl set = (SetValueImpl) objectTypeMap.get(objectType);
				if (set == null) {
					set = new SetValueImpl();
					objectTypeMap.put(objectType, set);
				}
				set.addValue(key);
			}
	
			if (calcObj.hasCalcRule()) {
				executionObjects.add(calcObj);
			}
		} catch (Exception ex) {
			throw new EngineException("Failed to add object with key " + key + " to the object cache. ", ex);
		}
	}
	
	public CalculationObject getObject (CalculationValue key) throws CalculationException {
		key = key.toScalarValue();
		CalculationObject obj = (CalculationObject) objects.get(key);
		if (obj == null) {
			throw new IdentifierNotFoundException("Can't find object with key " + key + ".");
		}
		return obj;
	}

	/**
	 * Sorts the shared execution list in place and returns that same list. Only "ASCENDING" or
	 * "DESCENDING", in any letter case, is accepted. Any other value makes the comparator
	 * constructor throw EngineException. Collections.sort is stable, so objects with equal
	 * sequence numbers keep the order in which they were added.
	 */
	public List getExecutionObjects(String execOrder) throws CalculationException {
		log.debug( "Number of execution objects is: " + executionObjects.size() );
		// sort the executed objects
		Collections.sort(executionObjects, new ExecOrderComparator(execOrder));
		return executionObjects;
	}

	class ExecOrderComparator implements Comparator {
		private boolean ascending;
		public ExecOrderComparator(String execOrder) throws CalculationException {
			// set sort order
			if(execOrder.equalsIgnoreCase("DESCENDING")) {
				ascending = false;
			} else if( execOrder.equalsIgnoreCase("ASCENDING")) {
				ascending = true;
			} else {
				throw new EngineException("Unknown calculation object sort order '" + execOrder + "'." );
			}
		}
		/**
		 * With sequence numbers 3 and 5, ascending order gives -1 and descending order gives 1.
		 * Equal numbers give 0 in both orders.
		 */
		@Override
		public int compare(Object obj1, Object obj2) {
			int result = 0;
			int seqNoObj1 = ((CalculationObject) obj1).getCalcSeqNo();
			int seqNoObj2 = ((CalculationObject) obj2).getCalcSeqNo();
			if(seqNoObj1 < seqNoObj2) {
				if(ascending) {
					result = -1;
				} else {
					result = 1;
				}
			} else if(seqNoObj1 > seqNoObj2) {
				if(ascending) {
					result = 1;
				} else {
					result = -1;
				}
			}
			return result;
		}
	}

	/**
	 * Only type codes that begin with "LITERAL(" count as simple types.
	 */
	@Override
	public boolean isSimpleObjectType(String objectTypeCode) {
		return objectTypeCode.startsWith("LITERAL(");
	}

	/**
	 * No object type is treated as versioned in this cache.
	 */
	@Override
	public boolean isVersionedObjectType(String dimObjectType) {
		return false;
	}

	/**
	 * Key lookup by plain key is not supported here, and every call throws.
	 */
	@Override
	public Set<ScalarValue> getCachedKeysByPlainKey(PlainObjectKey key) {
		throw new UnsupportedOperationException();
	}
}
