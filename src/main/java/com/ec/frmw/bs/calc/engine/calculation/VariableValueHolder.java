package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.PlainObjectKey;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Stores values as nested maps keyed by PlainObjectKey, one level per dimension, in internal
 * order: non-date dimensions first, then date dimensions, each group keeping its relative order.
 * Leaves are a CalculationValue for exact data or a SampledValue for sampled data. With no
 * dimensions, values is the single CalculationValue itself.
 */
public class VariableValueHolder {
	private static class SampledValue {
		public CalculationValue value;
		public CalculationValue endDaytime;
	}
	public static class VariableKeysAndValue {
		private PlainObjectKey[] keys = null;
		private CalculationValue value = null;
		
		/**
		 * keyList is in internal order, and internalDim maps each external dimension back to it.
		 * Example: internalDim [2,0,3,1] puts keyList[2] in keys[0].
		 */
		private VariableKeysAndValue(List<PlainObjectKey> keyList, CalculationValue value, int[] internalDim) {
			this.value = value;
			this.keys = new PlainObjectKey[keyList.size()];
			for (int i = 0; i < keyList.size(); i++) {
				this.keys[i] = keyList.get(internalDim[i]);
			}
		}
		
		public PlainObjectKey[] getKeys() {
			return keys;
		}

		public CalculationValue getValue() {
			return value;
		}
	}
	
	private Object values = null;
	private int[] internalDim = null;
	private boolean[] isDate = null;
	private int numDims = -1;
	private int productionDayKey = -1;
	
	/**
	 * Compared by identity throughout, so an equal StringValue created elsewhere is treated as an
	 * ordinary value.
	 */
	public static final CalculationValue VALUE_NOT_FOUND = new StringValue("VALUE_NOT_FOUND", "STRING");
	/**
	 * End daytime given to samples stored without one.
	 */
	public static final CalculationValue END_OF_TIME = new DateValue("9999-12-31T00:00:00", "DAY");
	
	public VariableValueHolder(String[] dimObjectTypes, boolean hasReadMappings) {
		this.numDims = dimObjectTypes.length;
		this.internalDim = new int[this.numDims];
		this.isDate = new boolean[this.numDims];
		
		boolean[] tmpDateFlags = new boolean[this.numDims];
		
		// Step 1: Reorder the dimensions so all date keys are last.
		// Keep track of which dimensions are date keys and whether subdaily and other date keys are found.
		boolean hasSubDailyDim = false;
		boolean hasNonSubDailyDim = false;
		int p = 0;
		for (int i = 0; i < this.numDims; i++) {
			if (! CalculationValueHelper.isDateObjectType(dimObjectTypes[i])) {
				this.internalDim[i] = p++;
				tmpDateFlags[i] = false;
			} else {
				boolean isSubDay = "SUB_DAY".equals(dimObjectTypes[i]);
				hasSubDailyDim |= isSubDay;
				hasNonSubDailyDim |= !isSubDay;
				this.internalDim[i] = -1;
				tmpDateFlags[i] = true;
			}
		}
		// Date dimensions take the positions after all non-date ones. Example: external kinds
		// [date, object, date, object] give internalDim [2,0,3,1] and internal isDate
		// [false,false,true,true].
		for (int i = 0; i < this.numDims; i++) {
			if (this.internalDim[i] == -1) {
				this.internalDim[i] = p++;
			}
		}
		for (int i = 0; i < this.numDims; i++) {
			this.isDate[this.internalDim[i]] = tmpDateFlags[i];
		}
		
		// Step 2: Identify the situation where we have both subdaily and other date keys; then the first of them should be used as a productionDayKey
		int firstDateKey = -1;
		int numDateKeys = 0;
		for (int i = 0; i < this.numDims; i++) {
			int d = this.internalDim[i];
			numDateKeys += this.isDate[d] ? 1 : 0;
			if (this.isDate[d] && firstDateKey == -1) {
				firstDateKey = d;
			}
		}
		// productionDayKey is the internal position of the first date dimension. It is set only
		// when SUB_DAY and other date dimensions coexist; otherwise it stays -1 and get never
		// takes the production-day path.
		if (hasSubDailyDim && hasNonSubDailyDim && firstDateKey != -1 && numDateKeys > 1) {
			this.productionDayKey = firstDateKey;
		}
		
		if (this.numDims == 0) {
			// A dimensionless variable starts as VALUE_NOT_FOUND when it has read mappings, and as
			// MISSING otherwise.
			this.values = hasReadMappings ? VALUE_NOT_FOUND : MissingValue.MISSING; 
		}
	}

	/**
	 * indexes must cover every dimension in external order. A shorter array fails with
	 * ArrayIndexOutOfBoundsException.
	 */
	public CalculationValue get(ScalarValue[] indexes) throws CalculationException {
		if (this.numDims == 0) return (CalculationValue) this.values;
		if (this.values == null) {
			return VALUE_NOT_FOUND;
		}
		
		return get(this.values, 0, this.toInternalIndices(indexes));
	}

	
	/**
	 * setExact always creates HashMap levels, so its entries are found by exact key only. A
	 * MissingValue is stored only over an existing full key path: it can overwrite a value but
	 * never adds one.
	 */
	public void setExact(ScalarValue[] indexes, CalculationValue value) throws CalculationException {
		PlainObjectKey[] keys = this.toInternalIndices(indexes);
		
		if (this.numDims > 0 && this.values == null) {
			this.values = new HashMap<PlainObjectKey,Object>();
		}
		
		if (keys.length == 0) {
			this.values = value;
		}
		else if (!(value instanceof MissingValue) || indexCombinationExists(keys)) {
			// Do not store MissingValue if no such combination of indexes exists.

			Object curValues = this.values;
			for (int d = 0; d<keys.length; d++) {
				@SuppressWarnings("unchecked")
				Map<PlainObjectKey,Object> map = (Map<PlainObjectKey,Object>) curValues;
				PlainObjectKey key = keys[d];
				if (d + 1 == keys.length) {
					map.put(key, value);
				} else {
					if (!map.containsKey(key)) {
						map.put(key, new HashMap<PlainObjectKey,Object>());
					}
				}
				
				curValues = map.get(key);
			}
		}
	}
	
	public void setSampled(ScalarValue[] indexes, CalculationValue value, CalculationValue endDaytime) throws CalculationException {
		PlainObjectKey[] keys = this.toInternalIndices(indexes);
		
		if (this.numDims > 0 && this.values == null) {
			// The root is a TreeMap only when internal dimension 0 is a date, which means every
			// dimension is a date.
			this.values = this.isDate[0] ? new TreeMap<PlainObjectKey,Object>() : new HashMap<PlainObjectKey,Object>();
		}
		
		if (keys.length == 0) {
			this.values = value;
		}
		else if (!(value instanceof MissingValue) || indexCombinationExists(keys)) {
			Object curValues = this.values;
			for (int d = 0; d<keys.length; d++) {
				@SuppressWarnings("unchecked")
				Map<PlainObjectKey,Object> map = (Map<PlainObjectKey,Object>) curValues;
				PlainObjectKey key = keys[d];
				if (d + 1 == keys.length) {
					SampledValue sampledValue = new SampledValue();
					sampledValue.value = value;
					// A missing end daytime becomes END_OF_TIME, so samples stored here always
					// have one.
					sampledValue.endDaytime = endDaytime == null ? END_OF_TIME : endDaytime;
					map.put(key, sampledValue);
				} else {
					if (!map.containsKey(key)) {
						// Date levels are TreeMaps so get can fall back to the latest earlier
						// sample. get tells the two map kinds apart by instanceof HashMap.
						if (this.isDate[d+1]) {
							map.put(key, new TreeMap<PlainObjectKey,Object>());
						} else {
							map.put(key, new HashMap<PlainObjectKey,Object>());
						}
					}
				}
				
				curValues = map.get(key);
			}
		}
	}
	
	
	/**
	 * The given indices fix the leading dimensions in external order, and all later ones are
	 * wildcards. The keys of dimension indices.length are returned. Example: for a 3D variable,
	 * one index returns the dimension-1 keys under that dimension-0 key. Passing numDims indices
	 * throws EvaluationException. A null among the given indices is matched as a null key, not as
	 * a wildcard.
	 */
	public Set<PlainObjectKey> keySet(ScalarValue[] indices) throws CalculationException {
		ScalarValue[] ix = new ScalarValue[this.numDims];
		boolean[] isStarSet = new boolean[this.numDims];
		for (int i=0; i<indices.length; i++) {
			ix[i] = indices[i];
			isStarSet[i] = false;
		}
		for (int i=indices.length; i<this.numDims; i++) {
			isStarSet[i] = true;
		}
		
		return args(ix, isStarSet, indices.length);
	}
	
	/**
	 * Returns a list of key and a value
	 * @return List of keys and a value
	 */
	public List<VariableKeysAndValue> getValues() {
		List<VariableKeysAndValue> valueList = new ArrayList<VariableKeysAndValue>();
		
		if (values != null) {
			fillValues(valueList, values, 0, new Stack<PlainObjectKey>());
		}
		
		return valueList;
	}
	
	private CalculationValue get(Object object, int pos, PlainObjectKey[] keys) throws CalculationException {
		if (this.numDims == 0) return (CalculationValue) values;

		@SuppressWarnings("unchecked")
		Map<PlainObjectKey,Object> map = (Map<PlainObjectKey,Object>) object;
		PlainObjectKey key = keys[pos];
		if (pos + 1 == this.numDims) {
			if (map.containsKey(key)) {
				Object value = map.get(key);
				if (value instanceof SampledValue) {
					return ((SampledValue)value).value;
				} else {
					return (CalculationValue) value;
				}
			} else {
				if (map instanceof HashMap) {
					return VALUE_NOT_FOUND;
				} else {
					@SuppressWarnings("unchecked")
					SortedMap<PlainObjectKey,Object> sortedMap = (SortedMap<PlainObjectKey,Object>) map;
					
					// The most recent daytime with a value sample before calcDaytime is found below
					SortedMap<PlainObjectKey, Object> headMap = sortedMap.headMap(key);
					if (!headMap.isEmpty()) {
						CalculationValue mostRecentDate = headMap.lastKey();
						
						// If calculated daytime is prior end daytime then return the sample value, otherwise return NOT_FOUND below
						Object value = headMap.get(mostRecentDate);
						if (value instanceof SampledValue) {
							SampledValue sampledValue = (SampledValue) value;
							// Only the single latest earlier sample is checked, and its end
							// daytime is exclusive. Example: a sample at t1 ending at t3 answers
							// t2 but not t3, and an older sample that still covers t2 is never
							// consulted.
							if (sampledValue.endDaytime == null || CalculationValueHelper.compare(key, sampledValue.endDaytime) < 0) {
								return sampledValue.value;
							}
						}
					}
					return VALUE_NOT_FOUND;
				}
			}
		} else {
			if (map instanceof HashMap) {
				// This is probably a non-date dimension, so the exact key is needed for further lookup
				if (map.containsKey(key)) {
					return get(map.get(key), pos + 1, keys);
				} else {
					return VALUE_NOT_FOUND;
				}
			} else {
				if (pos == this.productionDayKey) {
					// This is the production day dimension and we have a situation where both subdaily and daily data exists
					// In case no exact match exists we must find last production day and then try find subdaily data matching the day and time
					CalculationValue value = VALUE_NOT_FOUND;
					if (map.containsKey(key)) {
						value = get(map.get(key), pos + 1, keys);
					}
					if (value != VALUE_NOT_FOUND) {
						return value;
					} else {
						@SuppressWarnings("unchecked")
						SortedMap<PlainObjectKey,Object> sortedMap = (SortedMap<PlainObjectKey,Object>) map;
						// Only one earlier production day is tried, with the same remaining keys,
						// so a sub-day key can match data filed under the previous day.
						if (!sortedMap.headMap(key).isEmpty()) {
							// Find the most recent production day and try to match with the daytime in the subdaily data
							CalculationValue mostRecentProductionDay = sortedMap.headMap(key).lastKey();
							value = get(map.get(mostRecentProductionDay), pos + 1, keys);
							if (value != VALUE_NOT_FOUND) {
								return value;
							}
						}
						
						return VALUE_NOT_FOUND;
					}
				} else {
					// This is a date and the keys is plain object keys
					if (map.containsKey(key)) {
						return get(map.get(key), pos + 1, keys);
					} else {
						return VALUE_NOT_FOUND;
					}
				}
					
			}
		}		
	}
	
	/**
	 * Walks depth-first, with keys holding the path in internal order. HashMap levels give no
	 * defined order. For a dimensionless variable the single value is returned with no keys.
	 */
	private void fillValues(List<VariableKeysAndValue> valueList, Object object, int depth, Stack<PlainObjectKey> keys) {
		if (depth == this.numDims) {
			CalculationValue value = null;
			
			if (object instanceof SampledValue) {
				value = ((SampledValue)object).value;
			} else {
				value = (CalculationValue)object;
			}
			
			// Only add real values; skip null, missing and not found values
			if (value == null) return;
			
			if (value instanceof MissingValue) {
				return;
			}
			if (value  == VALUE_NOT_FOUND) {
				return;
			}
				
			valueList.add(new VariableKeysAndValue(keys, value, internalDim));
			
		} else {
			@SuppressWarnings("unchecked")
			Map<PlainObjectKey,Object> map = (Map<PlainObjectKey,Object>) object;
		
			for (PlainObjectKey key : map.keySet()) {
				keys.push(key);
				fillValues(valueList, map.get(key), depth+1, keys);
				keys.pop();
			}
		}	
	}

	private Set<PlainObjectKey> args(ScalarValue[] indexSets, boolean[] isStarSet, int retDim) throws CalculationException {
		if (this.numDims == 0) throw new EvaluationException("Args operation is illegal for variable with no dimensions.");
		if (retDim >= this.numDims) throw new EvaluationException("Illegal argument to args operation. Cannot return keys in position " + (retDim+1) + " for a " + this.numDims  + "D variable.");

		Set<PlainObjectKey> resultKeySet = new HashSet<PlainObjectKey>();
		// With no stored values this yields an empty set, because the recursion returns false on a
		// null map.
		args((Map<PlainObjectKey,Object>) values, toInternalIndices(indexSets), toInternalOrder(isStarSet), 0, internalDim[retDim], resultKeySet);
		return resultKeySet;
	}
	
	/**
	 * Returns true whenever this level has candidate keys, whether or not deeper levels add
	 * anything. A key is added at retPos only if the next level had candidates or, at the leaf,
	 * the entry, or the value inside its SampledValue wrapper, is not a MissingValue.
	 */
	private boolean args(Map<PlainObjectKey,Object> valueMap, PlainObjectKey[] index, boolean[] isStar, int curPos, int retPos, Set<PlainObjectKey> result) throws CalculationException {
		if (curPos == this.numDims) return true;
		if (valueMap == null)  return false;

		Set<PlainObjectKey> keys = null; 

		if (isStar[curPos]) {
			// Use all the existing keys 
			keys = valueMap.keySet();		
		} else if (valueMap.keySet().contains(index[curPos])) {
			// Exact match
			keys = new HashSet<PlainObjectKey>();
			keys.add(index[curPos]);
		} else if (curPos + 1 == this.numDims && this.isDate[curPos]) {
			// Last dimension is a date: look for a sampled value whose validity period covers the index
			keys = new HashSet<PlainObjectKey>();
			Iterator<PlainObjectKey> it = valueMap.keySet().iterator();
			
			// Pick the first key that starts at or before index[curPos] and ends after it
			while (it.hasNext() && keys.isEmpty()) {
				PlainObjectKey key = it.next();
				
				if (valueMap.get(key) instanceof SampledValue) {
					SampledValue sv = (SampledValue) valueMap.get(key);
			
					CalculationValue daytime = key;
					CalculationValue endDate = sv.endDaytime;

					// Keys are scanned in map order, ascending for a TreeMap. The start is
					// inclusive and the end daytime exclusive.
					if (CalculationValueHelper.compare(index[curPos], endDate) < 0 && CalculationValueHelper.compare(index[curPos],  daytime) >= 0) {
						keys.add(key);
					}
				}
			}
		}
		
		if (keys == null || keys.isEmpty()) return false;
		
		for (PlainObjectKey key : keys) {
			boolean found = true;
			if (curPos < numDims-1) { 
				found = args((Map<PlainObjectKey,Object>) valueMap.get(key), index, isStar, curPos+1, retPos, result);
			}
			else {
				Object entry = valueMap.get(key);
				Object leaf = entry instanceof SampledValue ? ((SampledValue) entry).value : entry;
				found = !(leaf instanceof MissingValue);
			}
	
			if (found && curPos == retPos) {
				result.add(key);
			}
		}
		
		return true;
	}
	
	/**
	 * The result has the input's length but is indexed by internal position, so the input must
	 * have numDims entries. Null entries stay null keys.
	 */
	private PlainObjectKey[] toInternalIndices(ScalarValue[] externalArr) throws EvaluationException {
		PlainObjectKey[] internalArr = new PlainObjectKey[externalArr.length];
		for (int i = 0; i < externalArr.length; i++) {
			if (externalArr[i] != null) {
				internalArr[this.internalDim[i]] = CalculationValueHelper.getPlainObjectKey(externalArr[i]);
			}
		}
		return internalArr;
	}
	
	private boolean[] toInternalOrder(boolean[] externalArr) {
		boolean[] internalArr = new boolean[externalArr.length];
		for (int i = 0; i < externalArr.length; i++) {
			internalArr[this.internalDim[i]] = externalArr[i];
		}
		return internalArr;
	}

	/**
	 * values must already be a map; both setters create it before calling. The walk stops at the
	 * first absent key.
	 */
	private boolean indexCombinationExists(PlainObjectKey[] keys) throws CalculationException {
		Object curValues = this.values;
		boolean exists = true;
		for (int d = 0; d<keys.length && exists; d++) {
			@SuppressWarnings("unchecked")
			Map<PlainObjectKey,Object> map = (Map<PlainObjectKey,Object>) curValues;
			PlainObjectKey key = keys[d];
			exists = map.containsKey(key);
			curValues = map.get(key);
		}
		return exists;
	}
	
}
