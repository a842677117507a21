/*
 * Holds one calculation variable's values and tracks which data its read mappings have already
 * loaded. The constructor precomputes, per read mapping, a ReadStatus and an active date
 * dimension, plus per-dimension filter flags and a version-check dimension. Primary reads are a
 * single flag per mapping. Secondary reads are lists of timespans stored under a key built from
 * the owner and filtered dimensions, then tested against the active date value of an index. Values
 * themselves are stored and fetched through a VariableValueHolder.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.PlainObjectKey;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Variable {
	protected final Logger log = Logger.getLogger(this.getClass());

	/**
	 * One flag per dimension, set when its object type is a DB object type that is filtered;
	 * getHashKey uses these flags to decide which dimensions separate read status.
	 */
	private boolean[] isDimensionFiltered;
	
	public static class SecondaryReadPeriod {
		private String fromDaytime = null;
		private String toDaytime = null;
		private boolean isToDaytimeInclusive = false;  
	
		private SecondaryReadPeriod() {
		}
		
		/**
		 * The end point is inclusive only when there is no start or the start equals the end, so a
		 * zero-length period still covers its single instant; otherwise the end is exclusive.
		 */
		static SecondaryReadPeriod createReadPeriod(String fromDaytime, String toDaytime) {
			SecondaryReadPeriod period = new SecondaryReadPeriod();
			period.fromDaytime = fromDaytime;
			period.toDaytime = toDaytime;
			
			if (fromDaytime == null) {
				period.isToDaytimeInclusive = true;
			} else if (fromDaytime.equals(toDaytime)) {
				period.isToDaytimeInclusive = true;
			}
			return period;
		}
		
		public Timespan getTimespan() {
			return new Timespan(fromDaytime, toDaytime, isToDaytimeInclusive);
		}
		
		public String getFromDaytime() {
			return fromDaytime;
		}
	}
	
	/**
	 * Read bookkeeping for one mapping: whether the primary read happened, and the periods already
	 * read, keyed by the string from getHashKey.
	 */
	private static class ReadStatus {
		protected boolean primaryReadFlag = false;
		protected Map<String,List<Timespan>> timespansByHashKey = new HashMap<String,List<Timespan>>();
	}
	
	private VariableMeta.CalcVariable calcVariable;
	private List<VariableMeta.CalcVarReadMapping> calcVarReadMappings;
	private List<VariableMeta.CalcVarWriteMapping> calcVarWriteMappings;
	private VariableValueHolder variableValueHolder;
	
	private Map<VariableMeta.CalcVarReadMapping, ReadStatus> readStatusByCalcVarReadMapping = new HashMap<VariableMeta.CalcVarReadMapping, ReadStatus>();
	/**
	 * Dimension index from findActiveDateDimension, or -1 when the mapping has no matching date
	 * dimension.
	 */
	private Map<VariableMeta.CalcVarReadMapping, Integer> activeDateKeyByCalcVarReadMapping = new HashMap<VariableMeta.CalcVarReadMapping,Integer>();
	private boolean isSubdailyCalculation = false;
	
	/**
	 * Last date dimension if any, else last sub-day dimension, else -1.
	 */
	private int versionCheckDimNo = -1; // For example day
	/**
	 * When set, the exact setValue is refused, because such a mapping's data is stored with
	 * validity periods.
	 */
	private boolean hasSampledReadMapping = false;
	
	public Variable(VariableMeta.CalcVariable definition, boolean subdailyCalculationFlag, ObjectMeta objectMeta) throws CalculationException {
		this.isSubdailyCalculation = subdailyCalculationFlag;
		this.calcVariable = definition;
		this.calcVarReadMappings = definition.getReadMappings();
		this.calcVarWriteMappings = definition.getWriteMappings();
		// The holder is told whether read mappings exist, which decides what a dimensionless
		// holder starts with.
		this.variableValueHolder = new VariableValueHolder(definition.getDimensionObjectTypes(), calcVarReadMappings.size() > 0);

		for (VariableMeta.CalcVarReadMapping mapping : this.calcVarReadMappings) {
			this.readStatusByCalcVarReadMapping.put(mapping, new ReadStatus());
			this.activeDateKeyByCalcVarReadMapping.put(mapping, findActiveDateDimension(mapping));
			// A null calcDateHandling also fails both equals checks, so it counts as sampled too.
			if (!"FIXED_INTERVALS".equals(mapping.calcDateHandling) && !"NONE".equals(mapping.calcDateHandling)) {
				// All data belonging to the read mapping is sampled value data
				hasSampledReadMapping = true;
			}
		}

		this.isDimensionFiltered  = new boolean[calcVariable.dimCount()];
		
		for (int d=0; d<calcVariable.dimCount(); d++) {
			String objectTypeCode = calcVariable.getDimObjectType(d);
			ObjectMeta.ObjectType objectType = objectMeta.getObjectType(objectTypeCode);
			if (objectType.isDBObjectType() && objectType.isFiltered()) {
				this.isDimensionFiltered[d] = true;
			}
		}
		
		int lastDatePos = -1;
		int lastSubDayPos = -1;
		
		// Sub-day types are tested first, so they never count as date dimensions here; for dims
		// [OBJ, DAY, SUB_DAY], lastDatePos is 1, lastSubDayPos is 2, and versionCheckDimNo becomes
		// 1.
		for (int d=0; d<calcVariable.dimCount(); d++) {
			String objectTypeCode = calcVariable.getDimObjectType(d);
			
			if (CalculationValueHelper.isSubDayObjectType(objectTypeCode)) {
				lastSubDayPos = d;
			} else if (CalculationValueHelper.isDateObjectType(objectTypeCode)) {
				lastDatePos = d;
			}
		}
		
		// Prefer the last date dimension, fall back to the last sub-day dimension
		if (lastDatePos != -1) {
			this.versionCheckDimNo = lastDatePos;
		} else if (lastSubDayPos != -1) {
			this.versionCheckDimNo = lastSubDayPos;
		}
	}
	
	
	public int getVersionCheckDimensionNo() {
		return versionCheckDimNo;
	}
	
	public boolean isDimensionFiltered(int d) {
		return isDimensionFiltered[d];
	}
	
	public VariableMeta.CalcVariable getCalcVariable() {
		return calcVariable;
	}
	
	public boolean hasReadMappings() {
		return calcVarReadMappings.size() > 0;
	}
	
	public boolean hasWriteMappings() {
		return calcVarWriteMappings.size() > 0;
	}
	
	public List<VariableMeta.CalcVarReadMapping> getReadMappings() {
		return calcVarReadMappings;
	}

	/**
	 * Returns the first mapping with a matching owner class, or null if none matches.
	 */
	public VariableMeta.CalcVarReadMapping getReadMappingForOwnerClass(String ownerClass) {
		for (VariableMeta.CalcVarReadMapping readMapping : this.calcVarReadMappings) {
			if (ownerClass.equals(readMapping.getOwnerClassName())) {
				return readMapping;
			}
		}
		return null;
	}

	/**
	 * The mapping must be one of this variable's own mappings, since only those were given a
	 * ReadStatus in the constructor.
	 */
	public boolean getPrimaryReadFlag(VariableMeta.CalcVarReadMapping readMapping) {
		return this.readStatusByCalcVarReadMapping.get(readMapping).primaryReadFlag;
	}
	
	public void setPrimaryReadFlag(VariableMeta.CalcVarReadMapping readMapping) {
		this.readStatusByCalcVarReadMapping.get(readMapping).primaryReadFlag = true;
	}

	/**
	 * True only if a period was recorded under the same owner/filter key and one of those periods
	 * contains this index's active date value.
	 */
	public boolean getSecondaryReadFlag(VariableMeta.CalcVarReadMapping readMapping, ScalarValue[] indexes) throws CalculationException {
		String hashKey = getHashKey(readMapping, indexes);
		ReadStatus readStatus = this.readStatusByCalcVarReadMapping.get(readMapping);
		if (!readStatus.timespansByHashKey.containsKey(hashKey)) return false;
		List<Timespan> timespans = readStatus.timespansByHashKey.get(hashKey);
		ScalarValue activeDaytime = getActiveDateKey(readMapping, indexes);
		
		for (Timespan timespan : timespans) {
			if (timespan.isInside(activeDaytime)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The list is created on first use and each call appends, so repeated or overlapping periods
	 * are all kept; a null period is stored as a Timespan with both ends null.
	 */
	public void setSecondaryReadPeriod(VariableMeta.CalcVarReadMapping mapping, ScalarValue[] indexes, SecondaryReadPeriod timespan) throws EvaluationException {
		String hashKey = getHashKey(mapping, indexes);
		ReadStatus readStatus = this.readStatusByCalcVarReadMapping.get(mapping);
		if (!readStatus.timespansByHashKey.containsKey(hashKey)) {
			readStatus.timespansByHashKey.put(hashKey, new ArrayList<Timespan>());
		}
		if (timespan != null) {
			readStatus.timespansByHashKey.get(hashKey).add(timespan.getTimespan());
		} else {
			readStatus.timespansByHashKey.get(hashKey).add(new Timespan(null, null));
		}
	}
	
	// Return null if this interval variable has no active date dimension for the mapping
	public ScalarValue getActiveDateKey(VariableMeta.CalcVarReadMapping mapping, ScalarValue[] indexes) {
		// Both an unknown mapping and a mapping without an active date dimension (stored as -1)
		// yield null.
		if (! this.activeDateKeyByCalcVarReadMapping.containsKey(mapping)) 
			return null;
		int d = this.activeDateKeyByCalcVarReadMapping.get(mapping);
		if (d < 0) return null;

		return indexes[d];
	}
	
	/**
	 * Get the dimension that is used to identify data from a read mapping
	 * 
	 * @param mapping The read mapping
	 * @return The active date dimension, or -1 if there is none
	 */
	public int getActiveDateDimension(VariableMeta.CalcVarReadMapping mapping) {
		if (! this.activeDateKeyByCalcVarReadMapping.containsKey(mapping)) 
			return -1;
		return this.activeDateKeyByCalcVarReadMapping.get(mapping);
	}
	
	public CalculationValue getValue(ScalarValue[] scalarIx) throws CalculationException {
		return this.variableValueHolder.get(scalarIx);
	}
	
	/**
	 * Returns a list of values based on the variable's dimension. 
	 * Variables with different number of dimension has a different number of keys
	 * @return List of variable keys and its values
	 */
	public List<VariableValueHolder.VariableKeysAndValue> getValues() throws EvaluationException, CalculationException {
		return this.variableValueHolder.getValues();
	}

	/**
	 * Only this exact-assignment overload checks hasSampledReadMapping; the overload with an end
	 * daytime stores sampled values without it.
	 */
	public void setValue(ScalarValue[] scalarIx, CalculationValue value) throws CalculationException {
		if (this.hasSampledReadMapping) {
			throw new EvaluationException("It is not allowed to assign data to a variable " +
					"that has read mappings with data validity period type Variable Periods or Valid Until Next.");
		}
		this.variableValueHolder.setExact(scalarIx, value);
	}
	
	public void setValue(ScalarValue[] scalarIx, CalculationValue value, CalculationValue endDaytime) throws CalculationException {
		this.variableValueHolder.setSampled(scalarIx, value, endDaytime);
	}
	
	public Set<PlainObjectKey> keySet(ScalarValue[] scalarIx) throws CalculationException {
		return this.variableValueHolder.keySet(scalarIx);
	}
	
	public String getSignature() {
		return this.calcVariable.getSignature();
	}
	
	public List<VariableMeta.CalcVarWriteMapping> getWriteMappings() {
		return calcVarWriteMappings;
	}
	
	/**
	 * Drops the holder and every value it stores.
	 */
	public void purgeValues() {
		this.variableValueHolder = null;
	}

	/**
	 * Joins the plain object keys of the owner dimension and of every filtered dimension with "¤",
	 * so indexes that differ only in other dimensions share read status. For example, with owner 1
	 * and dimension 2 filtered, indexes [A, B, C] give "¤B¤C", because only position 0 omits the
	 * separator. A null index contributes "null".
	 */
	private String getHashKey(VariableMeta.CalcVarReadMapping mapping, ScalarValue[] scalarIx) throws EvaluationException {
		String hashKey = "";
		for (int i=0; i<scalarIx.length; i++) {
			if (i == mapping.getOwnerDimensionNo() || this.isDimensionFiltered[i]) {
				PlainObjectKey pok = null;
				if (scalarIx[i] != null) {
					pok = CalculationValueHelper.getPlainObjectKey(scalarIx[i]);
				}
				hashKey += (i == 0 ? "" : "¤") + pok;
			}
		}
		return hashKey;
	}
	
	/**
	 * Keeps the last dimension that isDateObjectType accepts and that fits the mode. In a subdaily
	 * calculation with a subdaily mapping, that is the last SUB_DAY dimension. Otherwise it is the
	 * last date dimension that is not SUB_DAY. For dims [DAY, SUB_DAY], the first case gives 1 and
	 * the second gives 0.
	 */
	private int findActiveDateDimension(VariableMeta.CalcVarReadMapping mapping) throws CalculationException {
		int dim = -1;
		boolean isSubDailyVariable = mapping.isSubDaily;

		for (int d=0; d<this.calcVariable.dimCount(); d++) {
			String objectTypeCode = this.calcVariable.getDimObjectType(d);
			boolean isDateKey = CalculationValueHelper.isDateObjectType(objectTypeCode);
			if (isDateKey) {
				boolean isSubDailyDim = "SUB_DAY".equals(objectTypeCode);
				if (this.isSubdailyCalculation && isSubDailyVariable) {
					if (isSubDailyDim) dim = d;
				} else {
					if (!isSubDailyDim) dim = d;
				}
			}
		}
		return dim;
		
	}
	
}
