/*
 * Holds calculation variable values in scoped caches, loads missing values from database views on
 * demand and writes results back in batches. Each instance keeps its own variables by signature
 * and passes lookups for unknown signatures to its parent; child caches reuse the root's period
 * window and batch sizes. A lookup converts indexes to scalar keys and checks object-version
 * validity. On a miss, readData runs one SQL query per read mapping, which also fills other
 * variables in this scope that share the same read traits. On the root, write groups stored values
 * into target rows, updates existing rows, inserts the rest and registers every row in the
 * RecordCache.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.customise.model.ejb.CustomiseHelper;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.date.IDaytime;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.PeriodHelper;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.MultiVersionKeyValue;
import com.ec.frmw.bs.calc.common.calcvalue.NullValue;
import com.ec.frmw.bs.calc.common.calcvalue.PlainObjectKey;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValueBase;
import com.ec.frmw.bs.calc.common.calcvalue.VersionKeyValue;
import com.ec.frmw.bs.calc.common.calcvalue.VersionedObjectKey;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;
import com.ec.frmw.bs.calc.engine.calculation.ObjectMeta.ObjectType;
import com.ec.frmw.bs.calc.engine.calculation.Variable.SecondaryReadPeriod;
import com.ec.frmw.bs.calc.engine.calculation.VariableMeta.CalcVarKeyMapping;
import com.ec.frmw.bs.calc.engine.calculation.VariableMeta.CalcVarReadMapping;
import com.ec.frmw.bs.calc.engine.calculation.VariableMeta.CalcVarWriteMapping;
import com.ec.frmw.bs.calc.engine.calculation.VariableMeta.CalcVariable;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;
import com.ec.frmw.bs.calc.mathml.exception.ValueNotFoundException;
import com.ec.frmw.scheduler.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.naming.NamingException;

/**
 * Variable cache implementation.
 */

public class VariableCache implements com.ec.frmw.bs.calc.common.VariableCache {

	protected final Logger log = Logger.getLogger(this.getClass());

	private String path;
	//Caches - inherited from the root cache
	protected ObjectCache objectCache;
	/**
	 * Shared engine services copied from the ExecutionContext by either init method; every lookup,
	 * read and write depends on them being set first.
	 */
	protected ObjectMeta objectMeta;
	protected VariableMeta variableMeta;
	/**
	 * Enclosing scope, or null for the root. Lookups, assignments and key queries climb this
	 * chain, and write does its work only at the root.
	 */
	protected VariableCache parentCache;
	protected RecordCache recordCache;

	//Calculation parameters - inherited from the root cache
	protected EngineParameters engineParameters;
	/**
	 * Parses the transaction dates and splits or reads DST flags on sub-daily daytime strings
	 * during reads and writes.
	 */
	protected CalculationDaytimeHelper daytimeHelper;
	protected boolean isInitialised;
	protected ExecutionStatistics statistics;
	/**
	 * Set when the calculation period is sub-daily. It decides whether a sub-daily mapping is
	 * filtered on valid-from or on production day.
	 */
	protected boolean isSubDailyCalculation;
	protected IDaytime fromDaytime;
	protected IDaytime toDaytime;
	/**
	 * From and to daytimes in the sortable form built by toCompareableDateString. comparePeriod
	 * compares date keys against these as plain strings, so both sides must come from that method.
	 */
	protected String fromDaytimeComparableString;
	protected String toDaytimeComparableString;
	/**
	 * When true, stored NullValues are returned as MissingValue.MISSING instead of Java null.
	 */
	protected boolean validateMode=false;
	/**
	 * Lets version keys be assigned to variables with a period longer than a day; see
	 * objectVersionsAreValidOnAssign.
	 */
	protected boolean isSingleDayCalculation;
	/**
	 * Maximum number of distinct owner object ids per SELECT part in readData. It is read from
	 * customisation at root init and is at least 30.
	 */
	protected int objectsPerReadBatch;
	/**
	 * Maximum number of records per record-cache lookup query in readIntoRecordCache, kept between
	 * 1 and 300.
	 */
	protected int recordCacheQueryBufferSize;

	/**
	 * Alias of the computed valid-to date in VALID_UNTIL_NEXT reads. The same name is selected in
	 * SQL and read back from each row.
	 */
	private static final String GENERATED_VALID_TO_COL_NAME = "XX_GEN_VALID_TO_DATE_XX";
	
	/**
	 * Map containing all variables registered for the calculation.
	 */
	protected Map<String,Variable> variableBySignature = new HashMap<String,Variable>();

	
	/**
	 * Mapping between external object and object class name.
	 * Populated on demand (when variable mappings are used).
	 */
	protected Map<CalculationValue, String> classNameByExternalKey = new HashMap<CalculationValue, String>();
	
	
	/**
	 * One fetched row in readData. It holds raw column values by column name, the plain key for
	 * each variable dimension bound by a key mapping (null for the other dimensions), the key
	 * mapping used per dimension, and the end daytime when the date handling gives one.
	 */
	private static class InputRecord {
		
		public Map<String,String> record;
		public PlainObjectKey[] keys;
		public VariableMeta.CalcVarKeyMapping[] dimMappings;
		public ScalarValue endDaytime;
		
		public InputRecord() {
			 record = new HashMap<String,String>();
	         keys=null;
	         dimMappings = null;
	         endDaytime=null;
		}
	}
	
    /**
     * Initialization.
     * @param ctx Execution context object.
     */
	public void init(ExecutionContext ctx) throws CalculationException {
		// Root initialisation. Takes shared services from the context and builds the calculation
		// window from the transaction-startdate and transaction-enddate parameters, parsed with
		// the time scope of the period parameter.
		if (this.log.isDebugEnabled())
			this.log.debug("ROOT VARIABLE CACHE IS INITIALIZED!!");
		
		objectMeta = ctx.getObjectMeta();
		objectCache = ctx.getObjectCache();
		recordCache = ctx.getRecordCache();
		variableMeta = ctx.getVariableMeta();
		engineParameters  = ctx.getParameters();
		daytimeHelper = ctx.getDaytimeHelper();
		statistics = ctx.getStatistics();
		String calcPeriod = engineParameters.getValue("period");
		this.isSubDailyCalculation = daytimeHelper.isSubDailyTimeScopeCode(calcPeriod);
		
		// Sub-daily daytimes carry a DST flag, so their comparable form comes from getDstDaytime.
		// Other daytimes use the plain ISO value, which toCompareableDateString pads with W.
		this.fromDaytime = this.daytimeHelper.createDaytime(engineParameters.getValue("transaction-startdate"),calcPeriod);
		this.toDaytime = this.daytimeHelper.createDaytime(engineParameters.getValue("transaction-enddate"),calcPeriod);
		this.fromDaytimeComparableString = toCompareableDateString(fromDaytime.isSubDaily() ? fromDaytime.getDstDaytime() : fromDaytime.getIsoDaytime()); 
		this.toDaytimeComparableString = toCompareableDateString(toDaytime.isSubDaily() ? toDaytime.getDstDaytime() : toDaytime.getIsoDaytime()); 

		this.path = ctx.getPath();
		
		this.validateMode = ctx.getValidateMode();
		
		this.isSingleDayCalculation = ctx.isSingleDayCalculation();
		
		// Both sizes are read from customisation once, here, and createChildCache hands them to
		// every child, so child scopes never read customisation.
		this.objectsPerReadBatch = getReadBatchSize();
		
		this.recordCacheQueryBufferSize = getRecordCacheQueryBufferSize();
		
		this.isInitialised = true;
	}
	
	
    /**
     * Child cache initialization.
     * @param ctx Execution context object.
     */
	public void init(ExecutionContext ctx, boolean isSubDailyCalculation,
					 IDaytime fromDaytime, IDaytime toDaytime, 
					 String fromDaytimeComparableString, String toDaytimeComparableString,
					 int objectsPerReadBatch, int recordCacheQueryBufferSize) throws CalculationException {
		// Child initialisation. Services still come from the context, but the window, comparable
		// strings and batch sizes come from the parent, so every scope compares dates against the
		// same period.
		if (this.log.isDebugEnabled())
			this.log.debug("CHILD VARIABLE CACHE IS INITIALIZED!!");
		
		objectMeta = ctx.getObjectMeta();
		objectCache = ctx.getObjectCache();
		recordCache = ctx.getRecordCache();
		variableMeta = ctx.getVariableMeta();
		engineParameters  = ctx.getParameters();
		daytimeHelper = ctx.getDaytimeHelper();
		statistics = ctx.getStatistics();

		
		this.isSubDailyCalculation = isSubDailyCalculation;
		this.fromDaytime = fromDaytime;
		this.toDaytime = toDaytime;
		this.fromDaytimeComparableString = fromDaytimeComparableString; 
		this.toDaytimeComparableString = toDaytimeComparableString; 

		this.path = ctx.getPath();
		
		this.validateMode = ctx.getValidateMode();
		
		this.isSingleDayCalculation = ctx.isSingleDayCalculation();
		
		this.objectsPerReadBatch = objectsPerReadBatch;
		this.recordCacheQueryBufferSize  =   recordCacheQueryBufferSize;		
		this.isInitialised = true;
	}
	
	
    public boolean isInitialised() {
    	return this.isInitialised;
    }
    
    
	/**
	 * Builds a child scope with this cache's window and batch sizes. Setting parentCache after
	 * init is what lets unknown signatures in the child fall back to this cache.
	 */
	public VariableCache createChildCache(ExecutionContext ctx) throws CalculationException {
		VariableCache childCache = new VariableCache();
		childCache.init(ctx, this.isSubDailyCalculation, this.fromDaytime, this.toDaytime, 
						this.fromDaytimeComparableString, this.toDaytimeComparableString,
						this.objectsPerReadBatch, this.recordCacheQueryBufferSize);
		childCache.parentCache = this;
		return childCache;
	}

	
	/**
	 * Registers all variables that shoud be available in this (and all child) scopes.
	 * @param calcVariableBySignature List of variables keyed by signature
	 */
	public void registerVariables(Map<String,CalcVariable> calcVariableBySignature) throws CalculationException {
		// A signature registered twice in the same scope replaces the earlier Variable and loses
		// any values it held. Each Variable gets the sub-daily flag so its date handling matches
		// the calculation.
		for (String signature : calcVariableBySignature.keySet()) {
			CalcVariable calcVariable = calcVariableBySignature.get(signature);
			Variable variable = new Variable(calcVariable,isSubDailyCalculation,objectMeta);

			this.variableBySignature.put(signature, variable);
		}
	}

	public void setVariableValue(String signature, CalculationValue[] indexes, CalculationValue newValue) throws CalculationException {
		// An unknown signature goes to the nearest parent scope that registers it. Only the root
		// throws IdentifierNotFoundException.
		if (!this.variableBySignature.containsKey(signature)) {
			if (this.parentCache != null) {
				this.parentCache.setVariableValue(signature, indexes, newValue);
				return;
			} else
				throw new IdentifierNotFoundException("Can't set value of unknown variable '" + signature + "'.");
		}
		
		Variable variable = variableBySignature.get(signature);
		// The number of indexes must equal the variable's dimension count. A variable with no
		// dimensions takes an empty array.
		if (variable.getCalcVariable().dimCount() != indexes.length)
			throw new IdentifierNotFoundException("Can't find variable named '" + variable.getSignature() + "' with " + indexes.length + " subscripts.");

		ScalarValue[] scalarIx = null;
		try {
			scalarIx = toScalarIndexes(variable.getCalcVariable(), indexes);
		} catch (Exception e) {
			throw new ValueCastException("Failed to convert indexes to scalar values ", e);
		}

		// An assignment whose version keys do not overlap the version-check period is dropped
		// without an error.
		if (objectVersionsAreValidOnAssign(variable,scalarIx))
			variable.setValue(scalarIx,newValue);
	}

	
	public CalculationValue getVariableValue(String signature, CalculationValue[] indexes) throws CalculationException {
		if (!this.variableBySignature.containsKey(signature)) {
			if (this.parentCache != null) 
				return this.parentCache.getVariableValue(signature, indexes);
			else
				throw new IdentifierNotFoundException("Can't get value of unknown variable '" + signature + "'.");
		}

		// lookupVariableValue may trigger a read. MissingValue counts as a result here; only Java
		// null reaches the error below. Outside validate mode a stored NullValue is turned into
		// null, so such a value ends up here as ValueNotFoundException.
		CalculationValue value = lookupVariableValue(signature,indexes);

		if (value == null)  {
			//Variable exists, no value retrieved --> internal invalid request
			String message = "Access to invalid variable value " + signature + "[";
			for (int d=0;d<indexes.length;d++)
				message = message + (d>0 ? ", " : "") + indexes[d].toScalarValue();
			message = message + "]=<null>.";
			throw new ValueNotFoundException(message);
		}
		return value;
	}


	public CalculationValue getDefaultNumberOfDecimals(String signature) throws CalculationException {
		if (!this.variableBySignature.containsKey(signature)) {
			if (this.parentCache != null)
				return this.parentCache.getDefaultNumberOfDecimals(signature);
			else
				throw new IdentifierNotFoundException("Failed to get default number of decimals for unknown variable '" + signature + "'. ");
		}
		Variable variable = this.variableBySignature.get(signature);
		// The configured precision is converted through its string form into a NUMBER calculation
		// value. If no precision is set, an evaluation error is thrown instead of using a default.
		if (variable.getCalcVariable().getPrecision() != null)
			return CalculationValueHelper.getCalculationValue(variable.getCalcVariable().getPrecision().toString(), "NUMBER", null);
		else
			throw new EvaluationException("Default number of decimals for variable '" + signature + "' has not been configured. ");

	}

	/**
	 * Resolves the signature through the scope chain in the same way as the value lookups and
	 * returns the configured object type of each dimension.
	 */
	public String[] getDimensionObjectTypes(String signature) throws CalculationException {
		if (!this.variableBySignature.containsKey(signature)) {
			if (this.parentCache != null)
				return this.parentCache.getDimensionObjectTypes(signature);
			else
				throw new IdentifierNotFoundException("Failed to get dimension object types for unknown variable '" + signature + "'. ");
		}
		Variable variable = this.variableBySignature.get(signature);
		return variable.getCalcVariable().getDimensionObjectTypes();
	}
	
	
    public Set<CalculationValue> keySet(String signature, List ix) throws CalculationException {

		//Validation Code
		if (!this.variableBySignature.containsKey(signature)) {
			if (this.parentCache != null)
				return this.parentCache.keySet(signature,ix);
			else
				throw new IdentifierNotFoundException("Can't get value of unknown variable '" + signature + "'.");
		}
		
		Variable variable = this.variableBySignature.get(signature);
		// ix holds the fixed leading indexes, and at least one dimension must stay open. For a
		// three-dimension variable, ix may have 0, 1 or 2 entries, and variable.keySet returns the
		// keys of the next dimension.
		if (ix.size()>=variable.getCalcVariable().dimCount())
			throw new IdentifierNotFoundException("Can't find index keys in dimension " + ix.size() + " for variable '" + signature + "'. It has " + variable.getCalcVariable().dimCount() + " dimensions.");
		if (variable.getCalcVariable().dimCount()==0) 
			return Collections.emptySet();		
		ScalarValue[] scalarIx = null;
		try {
			CalculationValue[] indices = (CalculationValue[]) ix.toArray(new CalculationValue[0]);
			// toScalarIndexes converts only as many positions as ix has, so a partial index prefix
			// is accepted here.
			scalarIx = toScalarIndexes(variable.getCalcVariable(), indices);
		} catch (Exception e) {
			throw new ValueCastException("Failed to convert indexes to scalar values ", e);
		}
			
		// Fixed version keys that do not cover the check period yield no keys at all.
		if (!objectVersionsAreValidOnResolve(variable,scalarIx)) {
			return Collections.emptySet();
		}
		
		//Do necessary read and get set
		for (CalcVarReadMapping readMapping : variable.getReadMappings()) {
			// Unlike lookupVariableValue, every read mapping is tried, because keys can come from
			// any of them. A primary read (owner in the object cache and date in the window) runs
			// once per mapping. Otherwise the secondary read flag for these indexes decides
			// whether to read.
			boolean inPeriod = inCurrentPeriod(readMapping,scalarIx);
			boolean inCache = isInCache(readMapping,scalarIx);
			boolean triggerRead = false;
			if (inPeriod && inCache) 
				triggerRead = !variable.getPrimaryReadFlag(readMapping);
			else
				triggerRead = !variable.getSecondaryReadFlag(readMapping,scalarIx);

			if (triggerRead)
				readData(variable,readMapping,scalarIx,inPeriod,inCache);
		}

		//Validation code
		Set<PlainObjectKey> keys = variable.keySet(scalarIx);
		// Plain keys of DB objects are replaced by the version keys cached for them, after loading
		// that object type into the object cache. Keys without cached versions, and non-DB keys,
		// are returned unchanged.
		Set<CalculationValue> versionKeys = new HashSet<CalculationValue>();
		for(PlainObjectKey key : keys) {

			if (objectCache.isDbObjectKey(key) )
			{   // Adding key to the objectCache dynamically in readMode.

				String objectTypeCode = key.getObjectType();
				objectCache.readObjects(objectTypeCode);

				Set<ScalarValue> cachedKeys = objectCache.getCachedKeysByPlainKey(key);
				if( cachedKeys != null && cachedKeys.size() > 0 )
					versionKeys.addAll(cachedKeys);
				else {
					versionKeys.add(key);
				}
			}
			else {
				versionKeys.add(key);
			}
			
		}
		
		
		
		return versionKeys;
	}
	
	
	public CalculationValue lookupVariableValue(String signature, CalculationValue[] indexes) throws CalculationException {
		if (!this.variableBySignature.containsKey(signature)) {
			if (this.parentCache != null) 
				return this.parentCache.lookupVariableValue(signature, indexes);
			else
				throw new IdentifierNotFoundException("Can't get value of unknown variable '" + signature + "'.");
		}
		
		Variable variable = variableBySignature.get(signature);
		if (variable.getCalcVariable().dimCount() != indexes.length)
			throw new IdentifierNotFoundException("Can't find variable named '" + variable.getSignature() + "' with " + indexes.length + " subscripts.");
		
		ScalarValue[] scalarIx = null;
		try {
			scalarIx = toScalarIndexes(variable.getCalcVariable(), indexes);
		} catch (Exception e) {
			throw new ValueCastException("Failed to convert indexes to scalar values ", e);
		}
		
		// Version keys outside the check period make the value missing without any database read.
		if (!objectVersionsAreValidOnResolve(variable,scalarIx))
			return MissingValue.MISSING;
		
		// VALUE_NOT_FOUND is a sentinel for "no entry yet" and may trigger a read. A stored
		// NullValue is an entry and is returned at once.
		CalculationValue value = variable.getValue(scalarIx);
		if (value != VariableValueHolder.VALUE_NOT_FOUND) {
			this.recordCache.touch(value,RecordCache.VARIABLE);
			// Stored NullValues are mapped here, so callers never receive a NullValue object from
			// this method.
			if (value != null && value instanceof NullValue)
				if (this.validateMode)
					value = MissingValue.MISSING;
				else
					value = null;		
			return value;
		}
		
		//Variable exists, no value retrieved --> initiate read
		if (!variable.hasReadMappings())
			return MissingValue.MISSING;
		
		//Get relevant read mapping
		CalcVarReadMapping readMapping = getRelevantReadMapping(variable,scalarIx);
		// With several mappings and no owner class match there is nothing to read, so the value
		// counts as missing.
		if (readMapping == null)
			return MissingValue.MISSING;
		boolean isInCache = isInCache(readMapping,scalarIx);
		boolean isInPeriod = inCurrentPeriod(readMapping,scalarIx);
		// A primary read applies when the owner is cached and the date lies in the window;
		// otherwise a secondary read for this index applies. If the relevant flag is already set,
		// the data was read before and the value is simply absent.
		boolean doRead = 
			(isInCache && isInPeriod) ? !variable.getPrimaryReadFlag(readMapping) : !variable.getSecondaryReadFlag(readMapping,scalarIx);
		if (!doRead)
			return MissingValue.MISSING;
		
		//Read and retry
		readData(variable,readMapping,scalarIx,isInPeriod,isInCache);

		// In backward-compatible versioning the version check runs again after the read, and only
		// then is the value fetched.
		if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
			if (!objectVersionsAreValidBackComp(variable, scalarIx))
				return MissingValue.MISSING;
		}
		
		// A value still not found after the read means the query returned no row for these keys.
		value = variable.getValue(scalarIx);
		if (value != VariableValueHolder.VALUE_NOT_FOUND)  {
			this.recordCache.touch(value,RecordCache.VARIABLE);
			if (value != null && value instanceof NullValue)
				if (this.validateMode)
					value = MissingValue.MISSING;
				else
					value = null;		
			return value;
		} else 
			return MissingValue.MISSING;
	}
	
	
	public Collection<CalcVariable> getVariables() {
		//Get all variables recursively
		Map<String,CalcVariable> variablesBySignature = new HashMap<String,CalcVariable>(); 
		// Parent scopes are filled first, so a signature defined in several scopes ends up with
		// the innermost scope's CalcVariable.
		this.fillVariablesRecursive(variablesBySignature);
	
		//Create collection
		List<CalcVariable> variables = new ArrayList<CalcVariable>();
		Iterator<String> it = variablesBySignature.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			variables.add(variablesBySignature.get(key));
		}
		
		return (Collection<CalcVariable>) variables;
	}
	
	public String printVariables() {
		//Calc the level
		int level = 0;
		// The loop counts this scope's depth, for example 2 for a grandchild of the root. The
		// private overload prints the root at depth 0 first and indents each line with one tab per
		// level.
		VariableCache vc = this;
		while (vc.parentCache!=null) {
			level++;
			vc = vc.parentCache;
		}
			
		StringBuffer buf = new StringBuffer();
		buf.append("\nVariables in scope '" + this.path + "':" );
		this.printVariables(buf, level);
		return buf.toString();
	}
	
	
	public void write() throws CalculationException {
		// Calling write on any scope runs it on the root, so only the root's variables are grouped
		// and written.
		if (this.parentCache != null) {
			this.parentCache.write(); //Don't do anything - run from root cache
			return;
		}
		
		//Start timing
		long startMillis = System.currentTimeMillis();		
		
		//Clean up
		Set<String> signatures = new HashSet<String>(this.variableBySignature.keySet());
		// Variables without write mappings are removed from the root map for good. After write,
		// the root can no longer resolve those signatures.
		for (String signature : signatures) {
			Variable variable = this.variableBySignature.get(signature);
			if (!variable.hasWriteMappings()) {
				this.variableBySignature.remove(signature);
			}
		}
		
		//Do the group
		ResultRecordGrouper recordGrouper = new ResultRecordGrouper(this);
		// After the clean-up every remaining variable has write mappings. validateWriteBehaviour
		// can throw before any SQL runs.
		for (String signature : this.variableBySignature.keySet()) {
			Variable variable = this.variableBySignature.get(signature);
			if (variable.hasWriteMappings()) {
				variable.getCalcVariable().validateWriteBehaviour();
				recordGrouper.addVariable(variable);
			}
		}
		// One ResultRecord per target row, in the order the rows were first seen.
		List<ResultRecord> resultRecords = recordGrouper.getRecords(); 
		
		//Get new database connection
		Connection conn = null;
		try {
			// One connection serves the record-cache lookups and every batch, and the finally
			// block releases it.
			conn = ConnectionFactory.getConnection();
		} catch (SQLException | NamingException e) {
			throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Failed to get DB connection.",e);
		}
		
		//Group similar records
		List<ResultRecordBatch> batches = ResultRecordBatch.groupInBatches(resultRecords);

		//Perform write
		int insertCount = 0;
		// Records are grouped into batches by alwaysInsert flag, data target and column set, so
		// one statement text fits each batch.
		int updateCount = 0;
		int notProcessedCount = 0;
		// When the record cache is enabled, existing target rows are looked up and registered
		// before any batch writes.
		try {
	    	//Register existing records in the record cache
	    	if (this.recordCache.isEnabled())
	    		readIntoRecordCache(resultRecords,conn);

			// Each batch first tries UPDATE (unless it is insert-only) and then INSERTs the
			// records still NOTPROCESSED. Statuses are counted after each batch.
			for (ResultRecordBatch batch : batches) {
				batch.write(conn, this.recordCache);
				insertCount += batch.countRecordsWithStatus(ResultRecord.INSERTED);
				updateCount += batch.countRecordsWithStatus(ResultRecord.UPDATED); 
				notProcessedCount += batch.countRecordsWithStatus(ResultRecord.NOTPROCESSED);
			}
		} finally {
			ConnectionFactory.cleanUp(conn);
		}
		
		//Stop timing
		long stopMillis = System.currentTimeMillis();		

		//Log result
		int totalRecordCount = updateCount + insertCount;
		// Records left NOTPROCESSED are not part of the logged total.
		this.log.info("Data write took " + (stopMillis-startMillis) + "ms. " + totalRecordCount + " records written (" + insertCount + " INSERTED, " + updateCount + " UPDATED).");
		this.statistics.addStatistics("Timing [ms]", "Data write", stopMillis - startMillis);
	}
	
	
	private void readIntoRecordCache(List<ResultRecord> resultRecords,Connection conn) throws CalculationException {

		// Records are grouped per data target because each lookup query reads one table. Each
		// group is then split into chunks of at most recordCacheQueryBufferSize records; for
		// example, 700 records with a size of 300 give queries of 300, 300 and 100 records.
		List<List<ResultRecord>> groupedRecords = groupByDataTarget(resultRecords);
			
		int MAX_SIZE = this.recordCacheQueryBufferSize;
		
		for(List<ResultRecord> groupOfRecord: groupedRecords) {
			
			List<ResultRecord> newGroupedRecord = new ArrayList<ResultRecord>();
			for (ResultRecord rr : groupOfRecord) {
				newGroupedRecord.add(rr);
				
				if(newGroupedRecord.size() == MAX_SIZE) {
					readGroupIntoRecordCache(newGroupedRecord,conn);
					newGroupedRecord = new ArrayList<ResultRecord>();
				}
			}

			if(newGroupedRecord.size() > 0) {
				readGroupIntoRecordCache(newGroupedRecord,conn);
			}

		}	
	}
	
	
	private void readGroupIntoRecordCache(List<ResultRecord> groupOfRecords, Connection conn) throws CalculationException {
		
		if (groupOfRecords.size() == 0) return;

		// groupByDataTarget guarantees that every record in the group has this data target.
		String dataTarget = groupOfRecords.get(0).key.dataTarget;

		// Sql query for finding out whether record exists and the get index columns
		if( !TextResourceHelper.isValidSqlObjectName (dataTarget.trim())) {
			this.log.warn("Invalid dataTarget value: " + TextResourceHelper.removeCRLF(dataTarget));
			throw new com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException(
					"Invalid dataTarget value: " + TextResourceHelper.removeCRLF(dataTarget) );
		}

		// The data target is checked above because it is concatenated into the SQL text; values go
		// through bind parameters. The WHERE clause joins one AND group per record with OR, so two
		// records keyed by A and B give A=? AND B=? OR A=? AND B=?, which SQL precedence reads as
		// two groups with four parameters in record order.
		String findSQL = "SELECT CLASS_NAME, APPROVAL_STATE, REC_ID FROM " + dataTarget + " WHERE ";
				
		List<String> orConditions = new ArrayList<String>();
		List<String> existsParamValues = new ArrayList<String>();
		List<String> existsParamNames = new ArrayList<String>();
		
		for (ResultRecord rr : groupOfRecords) {
			
		    List<String> conditions = new ArrayList<String>();
			// Key columns come from the TreeMap in name order. The same order fills
			// existsParamNames and existsParamValues, which keeps placeholders and values aligned.
			List<String> keyColumnNames = new ArrayList<String> (rr.key.valueByKeyColumn.keySet());  
			for (String keyColumnName : keyColumnNames ) {
				String dataType = rr.dataTypeByColumn.get(keyColumnName);
		
		        // DATE keys are bound as strings in yyyy-mm-ddThh:mi:ss form and converted with
		        // to_date in SQL.
		        if ("DATE".equals(dataType))
		            conditions.add( keyColumnName + "=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')");
		        else
		            conditions.add( keyColumnName + "=?");

		       existsParamNames.add(keyColumnName);
		       existsParamValues.add(rr.valueByColumn.get(keyColumnName));
			}
			orConditions.add(StringHelper.concat(" AND ", conditions));
		}
		
		findSQL = findSQL + StringHelper.concat(" OR ", orConditions);

		if (this.log.isDebugEnabled()){
			this.log.debug("SQL to get rec_id : " + findSQL);
		}
		
		try {
			try (PreparedStatement findStmt = conn.prepareStatement(findSQL)) {

				// set the values of the exists prepared statement
				for (int p = 0; p < existsParamNames.size(); p++) {
					String paramName = existsParamNames.get(p);
					String value = existsParamValues.get(p);
					if (this.log.isDebugEnabled())
						this.log.debug(paramName + " = " + value);
					findStmt.setString(p + 1, value);
				}
				
				// Each row found is registered under its own class name and REC_ID, so rows of any
				// class in the table are recorded.
				try( ResultSet rs = findStmt.executeQuery()) {
					while (rs.next()) {
						String className = rs.getString(1);
						String approvalState = rs.getString(2);
						String recId = rs.getString(3);
						if (this.log.isDebugEnabled()) {
							this.log.debug("Adding write variable to recordCache");
							this.log.debug("ClassName : " + className);
							this.log.debug("approvalState : " + approvalState);
							this.log.debug("recId : " + recId);
						}
						this.recordCache.register(className, dataTarget, approvalState, recId);
						this.recordCache.written(className, recId, 32);
					}
				}
			}
		} catch(SQLException e) {
			throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException(e.getMessage(), e);
		}
	}


	private List<List<ResultRecord>> groupByDataTarget(List<ResultRecord> resultRecords) {
		// LinkedHashMap keeps the groups in the order their data target first appears.
		Map<String,List<ResultRecord>> groupedRecords = new LinkedHashMap<String,List<ResultRecord>>();

		for (ResultRecord rr : resultRecords) {
			String dataTarget = rr.key.dataTarget;
			List<ResultRecord> list = groupedRecords.get(dataTarget);
			if( list == null) {
				list = new ArrayList<ResultRecord>();
				groupedRecords.put(dataTarget, list);
			}
			list.add(rr);
		}

		return new ArrayList<List<ResultRecord>> (groupedRecords.values());
	}

		
	private void printVariables(StringBuffer buf, int level) {
		// Recurses to the root first with level-1, so the output runs from the outermost scope
		// inwards.
		if (this.parentCache!=null)
			this.parentCache.printVariables(buf, level-1);
		
		//Fill in reverse order
		for (String signature : this.variableBySignature.keySet()) {
			buf.append("\n");
			for (int l=0; l<level; l++)
				buf.append('\t');
			buf.append(this.path + ": " + signature);
		}
	}
	
	/**
	 * Backward-compatible version check. Every VersionKeyValue index must have a data timespan
	 * that contains the check daytime; MultiVersionKeyValue indexes are not checked here. A
	 * variable without a version-check dimension always passes.
	 */
	@Deprecated
	private boolean objectVersionsAreValidBackComp(Variable variable, ScalarValue[] scalarIx) throws CalculationException 
	{
		CalculationValue daytime = getVersionCheckDaytime(variable, scalarIx);
		if (daytime == null)
			return true;
		for (int i=0;i<scalarIx.length;i++) {
			if (scalarIx[i] instanceof VersionKeyValue) {
				Timespan dataTs = this.objectCache.getDataTimespan(scalarIx[i]);
				if (!dataTs.isInside(daytime)) {
					return false;
				}
			}			
		}
		return true;
	}

	
	/**
	 * Read-side version check. The check period runs from the version-check daytime to one period
	 * later; with period type MTH it is one month long. Every VersionKeyValue and
	 * MultiVersionKeyValue index must have data overlapping that period, and other keys are
	 * ignored.
	 */
	private boolean objectVersionsAreValidOnResolve(Variable variable, ScalarValue[] scalarIx) throws CalculationException 
	{
		if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
			return objectVersionsAreValidBackComp(variable,scalarIx);
		}
		
		CalculationValue daytime = getVersionCheckDaytime(variable,scalarIx);
		if (daytime == null)
			return true;

		String periodType = getVersionPeriodType(variable);
		CalculationValue endDate = getRelativeDate(CalculationValueHelper.toString(daytime), periodType, 1);

		for (ScalarValue keyValue : scalarIx) {
			if (keyValue instanceof VersionKeyValue) {
				if (!dataPeriodOverlaps((VersionKeyValue) keyValue, daytime, endDate)) {
					return false;
				}
			}
			else if (keyValue instanceof MultiVersionKeyValue) {
				if (!dataPeriodOverlaps((MultiVersionKeyValue) keyValue, daytime, endDate)) {
					return false;
				}
			}
		}
		return true;
	}

	
	/**
	 * Assign-side version check. It works like the read-side check but only tests overlap when a
	 * version-check daytime exists. It also rejects VersionKeyValue indexes for variables whose
	 * period type is longer than a day, unless the calculation covers a single day;
	 * MultiVersionKeyValue keys do not count for that rule.
	 */
	private boolean objectVersionsAreValidOnAssign(Variable variable, ScalarValue[] scalarIx) throws CalculationException 
	{
		if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
			return objectVersionsAreValidBackComp(variable,scalarIx);
		}
		
		String periodType = getVersionPeriodType(variable);
		// periodType is null only when there is no version-check dimension. In that case, or when
		// the indexes are too short, daytime and endDate stay null and no overlap test runs.
		CalculationValue daytime = (periodType == null) ? null : getVersionCheckDaytime(variable, scalarIx);
		
		CalculationValue endDate = (daytime == null) ? null : getRelativeDate(CalculationValueHelper.toString(daytime),periodType, 1);

		boolean containsVersionKeys = false;
		for (ScalarValue keyValue : scalarIx) {
			if (keyValue instanceof VersionKeyValue) {
				if (daytime!=null && (!dataPeriodOverlaps((VersionKeyValue) keyValue, daytime, endDate))) {
					return false;
				}
				containsVersionKeys = true;
			} else if (keyValue instanceof MultiVersionKeyValue) {
				if (daytime!=null && (!dataPeriodOverlaps((MultiVersionKeyValue) keyValue, daytime, endDate))) {
					return false;
				}
			}
		}
		if (containsVersionKeys && (!this.isSingleDayCalculation) && PeriodHelper.isLonger(periodType, "DAY"))
			throw new EvaluationException("Variables with a period longer than daily should not be assigned using version keys.");
		
		return true;
	}
	
	
	/**
	 * Single-version test against the data timespan that the object cache holds for the key.
	 */
	private boolean dataPeriodOverlaps(
		VersionKeyValue key, 
		CalculationValue periodStart, 
		CalculationValue periodEnd) throws CalculationException {
		
		return this.objectCache.getDataTimespan(key).overlaps(periodStart, periodEnd);
	} 

	
	/**
	 * Multi-version test. An empty version list never overlaps, and a single version is tested
	 * directly.
	 */
	private boolean dataPeriodOverlaps(
		MultiVersionKeyValue key, 
		CalculationValue periodStart, 
		CalculationValue periodEnd) throws CalculationException {

		List<VersionKeyValue> versions = key.getVersions();
		if (versions.isEmpty())
			return false;

		if (versions.size() == 1)
			return dataPeriodOverlaps(versions.get(0), periodStart, periodEnd);
		
		//Binary search on dataTimespan:
		int low = 0;
		int high = versions.size() - 1;
		while (low <= high) {
			// The search assumes the versions are ordered by timespan. A midpoint that ends before
			// the period start moves the search right; any other non-overlapping midpoint moves it
			// left. For example, with three monthly versions and a period in the third month,
			// mid=1 ends before the start, so low becomes 2, and mid=2 overlaps.
			int mid = (low + high) >> 1;
			VersionKeyValue midKey = versions.get(mid);
			Timespan midKeyDataTs = this.objectCache.getDataTimespan(midKey);
			if (midKeyDataTs.overlaps(periodStart, periodEnd))
				return true;
			else if (midKeyDataTs.endsBefore(periodStart))
				low = mid + 1;
			else
				high = mid - 1;
		}
		return false;
	}

	
	/**
	 * Returns the index at the version-check dimension. Sub-day keys are truncated to their day,
	 * so versions are checked per day. Returns null when the variable has no such dimension or the
	 * index array is too short, as with partial indexes from keySet.
	 */
	private ScalarValue getVersionCheckDaytime(Variable variable, ScalarValue[] scalarIx) throws CalculationException {
		int versionCheckDimensionPos = variable.getVersionCheckDimensionNo();
		if (versionCheckDimensionPos == -1)
			return null;
		else if (versionCheckDimensionPos >= scalarIx.length)
			return null;

		ScalarValue date = scalarIx[versionCheckDimensionPos];
		if (CalculationValueHelper.isSubDayObjectType(date.getObjectType()))
			date = CalculationValueHelper.truncDate(date,"DAY","DAY").toScalarValue();
		return date; 
	}
	
	
	/**
	 * Period type used to size the check period: DAY for day and sub-day dimensions, otherwise the
	 * dimension's object type. getRelativeDate accepts only YR, QRT, MTH or DAY.
	 */
	public String getVersionPeriodType(Variable variable) {
		int versionCheckDimensionPos = variable.getVersionCheckDimensionNo();
		if (versionCheckDimensionPos == -1)
			return null;
		else {
			String objectType = variable.getCalcVariable().getDimObjectType(versionCheckDimensionPos);
			if ("DAY".equals(objectType) || CalculationValueHelper.isSubDayObjectType(objectType))
				return "DAY"; 
			else
				return objectType;
		}
	}
	
	
	/**
	 * A lone read mapping is used whatever its owner. With several mappings, the first whose owner
	 * class equals the class of the owner-dimension key is chosen; mappings without an owner
	 * dimension are never picked in that case.
	 */
	private CalcVarReadMapping getRelevantReadMapping(Variable variable, ScalarValue[] scalarIx) throws CalculationException {
		List<CalcVarReadMapping> mappings = variable.getReadMappings();
		if (mappings.size() == 1)
			return mappings.get(0);
		
		for(CalcVarReadMapping mapping : mappings) {
			int ownerDim = mapping.getOwnerDimensionNo();
			if (ownerDim >= 0) {
				String className = getClassNameFromKey(scalarIx[ownerDim]);
				if (className!=null && className.equals(mapping.getOwnerClassName()))
					return mapping;
			}
		}
		return null; //No relevant mapping
	}

	/**
	 * Same selection rules as the read mapping lookup. ResultRecordGrouper has its own version
	 * that checks owner classes before the single-mapping case.
	 */
	private CalcVarWriteMapping getRelevantWriteMapping(Variable variable, ScalarValue[] scalarIx) throws CalculationException {
		List<CalcVarWriteMapping> mappings = variable.getWriteMappings();
		if (mappings.size() == 1)
			return mappings.get(0);
		
		for(CalcVarWriteMapping mapping : mappings) {
			int ownerDim = mapping.getOwnerDimensionNo();
			if (ownerDim >= 0) {
				String className = getClassNameFromKey(scalarIx[ownerDim]);
				if (className!=null && className.equals(mapping.getOwnerClassName()))
					return mapping;
			}
		}
		return null; //No relevant mapping
	}

	/**
	 * Fills from the parent scopes first; the puts for this scope then overwrite equal signatures.
	 */
	private void fillVariablesRecursive(Map<String,CalcVariable> variables) {
		if (this.parentCache!=null)
			this.parentCache.fillVariablesRecursive(variables);
		
		//Fill in reverse order
		for (String signature : this.variableBySignature.keySet())  {
			Variable variable = this.variableBySignature.get(signature);
			variables.put(signature, variable.getCalcVariable());
		}
	}
	

	/**
	 * Converts each index into the form its dimension expects. Simple object types are re-parsed
	 * from their string form into the dimension's data type, so a text "3" for a NUMBER dimension
	 * becomes a number. DB object keys are auto-cast by the object cache only when their object
	 * type differs from the dimension's. Only indexes.length positions are converted, so a shorter
	 * prefix is accepted.
	 */
	private ScalarValue[] toScalarIndexes(CalcVariable variable, CalculationValue[] indexes) throws CalculationException {
		//Converts indexes to the data type expected in the current dimension
		ScalarValue[] scalarIx = new ScalarValue[indexes.length];
		for (int d=0;d<scalarIx.length;d++) {
			scalarIx[d] = indexes[d].toScalarValue();
			String dimObjectType = variable.getDimObjectType(d);
			String dimDataType = variable.getDimDataType(d);

			ObjectMeta.ObjectType dimObjectTypeMeta = objectMeta.getObjectType(dimObjectType);
			
			// An object type unknown to ObjectMeta is a configuration error. The message counts
			// dimensions from 1, while the auto-cast message below counts from 0.
			if ( dimObjectTypeMeta == null ) {
				throw new IdentifierNotFoundException("Unknown object type '" + dimObjectType + "' in dimension " + (d+1) + " of variable '" + variable.getSignature() + "'." );
			}

			if (dimObjectTypeMeta.isSimpleType()) {// simple key
				//Simple key - cast
				scalarIx[d] = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(scalarIx[d]), dimDataType, null).toScalarValue();
			}
			else { //db-object --> auto-cast
				String ixObjectType = scalarIx[d].getObjectType();
				if (!dimObjectType.equals(ixObjectType)) {
					try {
						scalarIx[d] = this.objectCache.autoCastScalar(scalarIx[d],dimObjectType,daytimeHelper);
					} catch (Exception ex) {
						throw new ValueCastException("Failed to auto-cast index for dimension " + d + " with value " + scalarIx[d] + " to object type " + dimObjectType + ".",ex);
					}						
				}
			}
		}
		return scalarIx;
	}

	
	/**
	 * Maps the key-mapping names startdate and enddate to the transaction dates. Any other name is
	 * read as an engine parameter of the same name.
	 */
	private String getScreenParamValueForKeyMapping(String paramName) {
	    if (paramName.equals("startdate"))
	        return this.engineParameters.getValue("transaction-startdate");
	    else if (paramName.equals("enddate"))
	        return this.engineParameters.getValue("transaction-enddate");
	    else
	        return this.engineParameters.getValue(paramName);
	}
	
	
	/**
	 * A missing or unparsable customisation value falls back to 1000. Any value below 30,
	 * including zero and negatives, becomes 30.
	 */
	private int getReadBatchSize() throws CalculationException {
		// default value
		int batchSize = 1000;

		try {
			String custKey = "com/ec/frmw/bs/calc/engine/data_read_batch_size";
			String batchSizeStr = CustomiseHelper.getValueFromCustomise(custKey);
			batchSize = Integer.parseInt(batchSizeStr);
		} catch (Exception rEx) {
			// Use default value of 1000
		}

		if (batchSize < 30)
			// batchSize can't be lower than 30
			batchSize = 30;

		return batchSize;
	}

	/**
	 * Defaults to 300. A parsed value is clamped to the range 1 to 300, so 500 gives 300 and 0
	 * gives 1.
	 */
	private int getRecordCacheQueryBufferSize() throws CalculationException {
		// default value
		int recordCacheQueryBufferSize=300;
		
		try {
			String custKey = "com/ec/frmw/bs/calc/engine/record_cache_query_buffer_size";
			String recordCacheQueryBufferSizeStr = CustomiseHelper.getValueFromCustomise(custKey);

			recordCacheQueryBufferSize = Integer.parseInt(recordCacheQueryBufferSizeStr);
		} catch (Exception rEx) {
			// Use default value of 300
		}

		//Cap the recordCacheQueryBufferSize at 300
		if(recordCacheQueryBufferSize > 300) {
			recordCacheQueryBufferSize = 300;
		}
				
		//recordCacheQueryBufferSize can not be lower than 1
        if(recordCacheQueryBufferSize < 1) {
        	recordCacheQueryBufferSize = 1;
        }

		return recordCacheQueryBufferSize;
	}
	
	/**
	 * Read failures are wrapped in this CalculationException subtype, with the SQL or parse error
	 * as the cause.
	 */
	private class VariableReadException extends CalculationException {
		private static final long serialVersionUID = 1L;
		public VariableReadException(String message) {
			super(message);
		}
		public VariableReadException(String message, Throwable cause) {
			super(message,cause);
		}
	}

	
	/**
	 * Loads rows for one read mapping with a single SQL query. The rows fill the requested
	 * variable and every other variable in this scope whose read mapping has the same read traits.
	 * The WHERE clause combines key filters, a date filter chosen by the mapping's date handling
	 * (FIXED_INTERVALS, VARIABLE_PERIOD or VALID_UNTIL_NEXT) and, for primary reads of filtered
	 * owner classes, batches of owner object ids. Afterwards each mapping read gets its primary
	 * read flag or a secondary read period.
	 */
	private void readData(Variable variable, CalcVarReadMapping mapping, ScalarValue[] indexes, boolean inPeriod, boolean inCache) throws CalculationException
	{
		if (this.log.isDebugEnabled()) 
			this.log.debug(new StringBuilder()
				.append("Data read triggered for variable ").append(variable.getSignature()).append("{").append(StringHelper.concat(", ",indexes)).append("} ")
				.append("InPeriod=").append(inPeriod).append(", InCache=").append(inCache)
				.append(", Mapping=").append(mapping.getClassName()).append(".").append(mapping.getSqlSyntax()).toString());

		VariableMeta.CalcVarKeyMapping keyMapping;
		// Checks the variable's read configuration before any SQL is built.
		variable.getCalcVariable().validateReadBehaviour();
		
		// Every selected column and every condition is qualified with this alias of the view.
		String alias = "d";

		// Following variables are required to get the additional mapping
		Set<String> statementColumnSyntax = new HashSet<String>();
		// HashSets drop columns mapped more than once. Their order does not matter, because row
		// values are later read by column name.
		Set<String> statementColumnNames = new HashSet<String>();


		//Prepare select statement with invariable conditions
		List<String> statementParameters = new ArrayList<String>();
		// Owner object ids to filter on. They are filled only for primary reads of filtered owner
		// classes.
		List<CalculationValue> ownerObjects = new ArrayList<CalculationValue>();
		List<String> statementConditions = new ArrayList<String>();

		//Determine traits
		String readTraits = mapping.readTraits();
		//Get mappings with same traits
		List<CalcVarReadMapping> mappingsWithTraits = new ArrayList<CalcVarReadMapping>(); 
		if (inPeriod && inCache) 
			mappingsWithTraits = this.variableMeta.getReadMappingsWithTraits(readTraits);
		else
			mappingsWithTraits = this.variableMeta.getReadMappingsWithTraits(readTraits);

		//Get mappings where variable is registered as of now register ONLY same mappings as now
		List<CalcVarReadMapping> recordMappings = new ArrayList<CalcVarReadMapping>();
		// Only mappings of variables registered in this scope are read together, so variables held
		// by parent scopes are not filled by this query.
		for (int j=0;j<mappingsWithTraits.size();j++) {
			CalcVarReadMapping auxMapping = mappingsWithTraits.get(j);
			if (this.variableBySignature.containsKey(auxMapping.getSignature())) {
				recordMappings.add(auxMapping);
				if(this.log.isDebugEnabled() && auxMapping != mapping) {
					this.log.debug("Additional mapping read by query: " + auxMapping.getSignature() + " -> " + auxMapping.getSqlSyntax());
				}
			}
		}

		//Construct select statement
		List<VariableMeta.CalcVarKeyMapping> keyMappings = mapping.getKeyMappings();
		//Add db column syntax's of key mappings
		for(int i=0; i < recordMappings.size(); i++) {
			// Value columns of all mappings read together. Each is selected through its column
			// syntax but read back by its plain SQL name, so the syntax must produce a column with
			// that label.
			statementColumnSyntax.add( recordMappings.get(i).getColumnSyntax(alias) );
			
			// for col names
			statementColumnNames.add( recordMappings.get(i).getSqlSyntax() );
		}

		for(int i=0; i < keyMappings.size(); i++) {
			statementColumnSyntax.add( keyMappings.get(i).getColumnSyntax(alias));
			
			// for col names
			statementColumnNames.add( keyMappings.get(i).getSqlSyntax() );
		}
		
		// Mappings with date handling also select valid-from, plus the summer-time flag for
		// sub-daily data. VARIABLE_PERIOD adds valid-to, and for sub-daily data its summer-time
		// flag and to-production-day.
		if (mapping.hasDateHandlingKeys()) {
			statementColumnSyntax.add(mapping.getValidFromColumnSyntax(alias));
			statementColumnNames.add(mapping.validFromAttrName);
			if (mapping.isSubDaily) {
				statementColumnSyntax.add(alias + "." + mapping.summerTimeAttrName);
				statementColumnNames.add(mapping.summerTimeAttrName);
			}
			if ("VARIABLE_PERIOD".equals(mapping.calcDateHandling)) {
				statementColumnSyntax.add(mapping.getValidToColumnSyntax(alias));
				statementColumnNames.add(mapping.validToAttrName);
				if (mapping.isSubDaily) {
					statementColumnSyntax.add(alias + "." + mapping.toSummerTimeAttrName);
					statementColumnNames.add(mapping.toSummerTimeAttrName);
					statementColumnSyntax.add(alias + "." + mapping.toProdDayAttrName);
					statementColumnNames.add(mapping.toProdDayAttrName);
				}
			}
		}

		//Construct where clause
		VariableMeta.CalcVarKeyMapping ownerKeyMapping = mapping.getOwnerKeyMapping();
		// Each key mapping takes one of four paths. The owner key in a primary read adds owner ids
		// for filtered classes and no filter otherwise. A date-handling key is left to the date
		// filter below. Any other owner key, or a key chosen by shouldVariableKeyBeFilteredOnRead,
		// becomes an equality condition. All remaining keys get no filter.
		for(  VariableMeta.CalcVarKeyMapping key : keyMappings) {

			if (key == ownerKeyMapping && key.isBoundToVariableDimension() && inCache && inPeriod) {
				//Key to owner dimension. If the owner class objects are filtered in the object cache,
				//only the loaded objects are of interest.
				if (isOwnerClassObjectFiltered(mapping.getOwnerClassName())) {
					this.log.info("Read mapping key " + key.getSqlSyntax() + ": owner dimension filtered based on loaded objects.");
					ownerObjects.addAll(this.objectCache.lookupKeysByClassName(mapping.getOwnerClassName()));
				}
			} else if (mapping.isDateHandlingKey(key.getSqlSyntax())) {
				//Date mapping - handle separately
				this.log.info("Read mapping key " + key.getSqlSyntax() + ": date handling dimension, special handling based on date handling mode.");
			} else if (key == ownerKeyMapping || shouldVariableKeyBeFilteredOnRead(variable, mapping, key, indexes, inPeriod, inCache)) {
				//Regular handling of key
				String value = getVariableKeyValue(key, indexes);
	
				//Condition
				String conditionStmt;
				// DATE keys are bound as yyyy-mm-ddThh:mi:ss strings and converted in SQL.
				if ("DATE".equals(key.getSqlSyntaxDataType()))
					conditionStmt = alias + "." + key.getSqlSyntax() + "=to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
				else 
					conditionStmt = alias + "." + key.getSqlSyntax() + "=?";
				statementConditions.add(conditionStmt);
				statementParameters.add(value);
			} else
				this.log.info("Read mapping key " + key.getSqlSyntax() + ": Not filtered in current read context.");
		}

		//Add the conditions based on the calculationDatetype and calc period.
		boolean variablePeriod = "VARIABLE_PERIOD".equals(mapping.calcDateHandling);
		boolean validUntilNext = "VALID_UNTIL_NEXT".equals(mapping.calcDateHandling);
		boolean fixedIntervals = "FIXED_INTERVALS".equals(mapping.calcDateHandling);

		// A sub-daily mapping read by a daily calculation is filtered on production day rather
		// than on valid-from.
		boolean filterOnProductionDay = mapping.isSubDaily && !this.isSubDailyCalculation;

		// Every date bind value goes through this conversion, so it must be an ISO string with
		// seconds.
		String sql_date_stmt = "to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
		String periodStartISO = this.fromDaytime.getIsoDaytime();
		String periodEndISO = this.toDaytime.getIsoDaytime();
		boolean startIsDST = this.fromDaytime.isSummerTime();
		boolean endIsDST = this.toDaytime.isSummerTime();
		String startIsDST_YN = (startIsDST ? "Y" : "N");
				
		// endPlus1Day widens the summer-time branch of the DST special cases by one day past the
		// window end.
		String endPlus1Day; 
		try {
			endPlus1Day = DateHelper.getTomorrow(periodEndISO);
		} catch (ParseException e) {
			throw new VariableReadException("Date Parse error",e);
		}
		// A period filter needs the date column as a dimension key of the mapping. Without it the
		// read falls back to the single daytime taken from the indexes.
		boolean filterOnPeriod = inPeriod;
		if (inPeriod && !(filterOnProductionDay) && !mapping.isDimensionKey(mapping.validFromAttrName))
			//Period selected but no dimension to filter on exists in current mapping. 
			filterOnPeriod = false; //Switch from filter on period to explicit map filter
		if (inPeriod && filterOnProductionDay && !mapping.isDimensionKey(mapping.prodDayAttrName))
			//Period selected but no dimension to filter on exists in current mapping. 
			filterOnPeriod = false; //Switch from filter on period to explicit map filter
			
		// Passed to setSecondaryReadPeriod after the query. It stays null when no branch below
		// sets it.
		SecondaryReadPeriod readPeriod = null;
		// FIXED_INTERVALS selects rows whose valid-from or production day lies in the half-open
		// window [start, end), or equals the single daytime taken from the indexes.
		if (fixedIntervals) {
			if (filterOnPeriod) {
				if (!(filterOnProductionDay)) {
					// The window starts in summer time and ends in winter time for sub-daily data.
					// The two OR branches below each get their own bind values in text order.
					if (startIsDST && !endIsDST && mapping.isSubDaily) {
						//Special case
						//Fetch summer data only if summer data is available plus winter data in winter period (the returned data could then consist only of summer data)
						String whereSql = "(";
						whereSql += alias + "." + mapping.validFromAttrName + ">=" + sql_date_stmt; statementParameters.add(periodStartISO);
						whereSql += " AND " + alias + "." + mapping.validFromAttrName + "<" + sql_date_stmt; statementParameters.add(endPlus1Day);
						whereSql += " AND " + alias + "." + mapping.summerTimeAttrName + "='Y'"; 
						whereSql += " OR ";				
						whereSql += alias + "." + mapping.validFromAttrName + ">=" + sql_date_stmt; 
							statementParameters.add(periodStartISO);
						whereSql += " AND " + alias + "." + mapping.validFromAttrName + "<" + sql_date_stmt; statementParameters.add(periodEndISO);
						whereSql += " AND " + alias + ".";
						whereSql += (mapping.toSummerTimeAttrName != null) ? mapping.toSummerTimeAttrName : mapping.summerTimeAttrName;
						whereSql += "='N')";
						statementConditions.add(whereSql);
					} else {
						// Normal window case: valid-from in [start, end), plus a summer-time flag
						// equal to the window start's DST state when the mapping has a summer-time
						// column.
						statementConditions.add(alias+"."+mapping.validFromAttrName+ ">=" + sql_date_stmt); statementParameters.add(periodStartISO);
						statementConditions.add(alias+"."+mapping.validFromAttrName+ "<" + sql_date_stmt); statementParameters.add(periodEndISO);
						if (mapping.summerTimeAttrName!=null) {
							statementConditions.add("NVL("+alias+"."+mapping.summerTimeAttrName+",'N')=?"); 
								statementParameters.add(startIsDST_YN);
						}
					}
					readPeriod = SecondaryReadPeriod.createReadPeriod(periodStartISO, periodEndISO);
				} else if (filterOnProductionDay) {
					statementConditions.add(alias+"."+mapping.prodDayAttrName+ ">=" + sql_date_stmt); statementParameters.add(periodStartISO);
					statementConditions.add(alias+"."+mapping.prodDayAttrName+ "<" + sql_date_stmt); statementParameters.add(periodEndISO);
					readPeriod = SecondaryReadPeriod.createReadPeriod(periodStartISO, periodEndISO);
				}
			} else if (!filterOnPeriod) {
				if (!(filterOnProductionDay)) {
					// Single-daytime case. The daytime comes from the index bound to valid-from;
					// for sub-daily data its DST flag is split off into a Y/N summer-time
					// condition.
					String curDaytime = getVariableKeyValue(mapping,mapping.validFromAttrName, indexes);
					if (mapping.isSubDaily) {
						statementConditions.add(alias+"."+mapping.validFromAttrName+ "=" + sql_date_stmt); 
							statementParameters.add(this.daytimeHelper.stripDstFlag(curDaytime));
						statementConditions.add("NVL("+alias+"."+mapping.summerTimeAttrName+",'N')=?"); 
							statementParameters.add(this.daytimeHelper.getDstFlagAsYN(curDaytime));
					} else {
						statementConditions.add(alias+"."+mapping.validFromAttrName+ "=" + sql_date_stmt); 
							statementParameters.add(curDaytime);
					}
					readPeriod = SecondaryReadPeriod.createReadPeriod(curDaytime, curDaytime);
				} else if (filterOnProductionDay) {
					String curProdDay = getVariableKeyValue(mapping,mapping.prodDayAttrName, indexes);
					statementConditions.add(alias+"."+mapping.prodDayAttrName+ "=" + sql_date_stmt); statementParameters.add(curProdDay);
					readPeriod = SecondaryReadPeriod.createReadPeriod(curProdDay, curProdDay);
				}
			}
		} else if (variablePeriod) {
			// VARIABLE_PERIOD selects rows whose range from valid-from to valid-to overlaps the
			// window. NVL makes an open valid-to count as the window end.
			if (filterOnPeriod) {
				if (!(filterOnProductionDay)) {
					if (startIsDST && !endIsDST && mapping.isSubDaily) {
						//Special case
						String whereSql = "(";	
						//Fetch summer records overlapping period (assuming same content as in winter)
						whereSql += "NVL(" + alias + "." + mapping.validToAttrName + "," + sql_date_stmt + ")>" + sql_date_stmt;  
							statementParameters.add(periodEndISO); statementParameters.add(periodStartISO);
						whereSql += " AND " + alias + "." + mapping.validFromAttrName + "<" + sql_date_stmt; statementParameters.add(endPlus1Day);
						whereSql += " AND " + alias + "." + mapping.summerTimeAttrName + "='Y'";
						whereSql += " OR "; 
						//Fetch winter records if summer record not found - summer record will then be ignored, as summer records are always fetched first
						//Note fetched and included period is larger because maybe not all winter records are available
						whereSql += "NVL(" + alias + "." + mapping.validToAttrName + "," + sql_date_stmt + ")>" + sql_date_stmt;  
							statementParameters.add(periodEndISO); statementParameters.add(periodStartISO);
						whereSql += " AND " + alias + "." + mapping.validFromAttrName + "<" + sql_date_stmt; statementParameters.add(periodEndISO);
						whereSql += " AND " + alias + "." ; 
						whereSql += (mapping.toSummerTimeAttrName != null) ? mapping.toSummerTimeAttrName : mapping.summerTimeAttrName;
						whereSql += "='N')";
						statementConditions.add(whereSql);
					} else {
						statementConditions.add(alias+"."+mapping.validFromAttrName+ "<" + sql_date_stmt); statementParameters.add(periodEndISO);
						statementConditions.add("NVL("+alias+"."+mapping.validToAttrName+"," + sql_date_stmt + ")>" + sql_date_stmt); 
							statementParameters.add(periodEndISO); statementParameters.add(periodStartISO);
						if (mapping.summerTimeAttrName!=null) {
							statementConditions.add("NVL("+alias+"."+mapping.summerTimeAttrName+",'N')=?"); 
								statementParameters.add(startIsDST_YN);
						}
					}
					readPeriod = SecondaryReadPeriod.createReadPeriod(periodStartISO, periodEndISO);
				} else if (filterOnProductionDay) {
					// In this production-day variant the comparison with the to-production-day
					// column includes the window start (>=).
					statementConditions.add(alias+"."+mapping.prodDayAttrName+ "<" + sql_date_stmt); statementParameters.add(periodEndISO);
					statementConditions.add("NVL("+alias+"."+mapping.toProdDayAttrName+"," + sql_date_stmt + ")>=" + sql_date_stmt); 
						statementParameters.add(periodEndISO); statementParameters.add(periodStartISO);
					readPeriod = SecondaryReadPeriod.createReadPeriod(periodStartISO, periodEndISO);
				}
			} else if (!filterOnPeriod) {
				if (!(filterOnProductionDay)) {
					String curDaytime = getVariableKeyValue(mapping,mapping.validFromAttrName, indexes);
					if (startIsDST && !endIsDST && mapping.isSubDaily) {
						String curDayTimePlus1Day; 
						try {
							curDayTimePlus1Day = DateHelper.getTomorrow(curDaytime);
						} catch (ParseException e) {
							throw new VariableReadException("Date Parse error",e);
						}
						//Special case - exaclty the same as for period case, but period extended into a day
						String whereSql = "(";	
						//Fetch summer records overlapping period (assuming same content as in winter)
						whereSql += "NVL(" + alias + "." + mapping.validToAttrName + "," + sql_date_stmt + "+1)>" + sql_date_stmt;  
							statementParameters.add(curDaytime); statementParameters.add(curDaytime);
						whereSql += " AND " + alias + "." + mapping.validFromAttrName + "<=" + sql_date_stmt; statementParameters.add(curDayTimePlus1Day);
						whereSql += " AND " + alias + "." + mapping.summerTimeAttrName + "='Y'";
						whereSql += " OR "; 
						//Fetch winter records if summer record not found - summer record will then be ignored, as summer records are always fetched first
						whereSql += "NVL(" + alias + "." + mapping.validToAttrName + "," + sql_date_stmt + ")>" + sql_date_stmt;  
							statementParameters.add(curDaytime); statementParameters.add(curDaytime);
						whereSql += " AND " + alias + "." + mapping.validFromAttrName + "<" + sql_date_stmt; statementParameters.add(curDaytime);
						whereSql += " AND " + alias + "." ; 
						whereSql += (mapping.toSummerTimeAttrName != null) ? mapping.toSummerTimeAttrName : mapping.summerTimeAttrName;
						whereSql += "='N')";
						statementConditions.add(whereSql);
					} else {
						// Single daytime: the row must start at or before it and end after it. An
						// open end is treated as one day after the daytime.
						statementConditions.add(alias+"."+mapping.validFromAttrName+ "<=" + sql_date_stmt); statementParameters.add(curDaytime);
						statementConditions.add("NVL("+alias+"."+mapping.validToAttrName+"," + sql_date_stmt + "+1)>" + sql_date_stmt); 
							statementParameters.add(curDaytime); statementParameters.add(curDaytime);
						if (mapping.summerTimeAttrName!=null) {
							statementConditions.add("NVL("+alias+"."+mapping.summerTimeAttrName+",'N')=?"); 
								statementParameters.add(this.daytimeHelper.getDstFlagAsYN(curDaytime));
						}
					}
					readPeriod = SecondaryReadPeriod.createReadPeriod(curDaytime, curDaytime);
				} else if (filterOnProductionDay) {
					String curProdDay = getVariableKeyValue(mapping,mapping.prodDayAttrName, indexes);
					statementConditions.add(alias+"."+mapping.prodDayAttrName+ "<=" + sql_date_stmt); statementParameters.add(curProdDay);
					statementConditions.add("NVL("+alias+"."+mapping.toProdDayAttrName+"," + sql_date_stmt + "+1)>=" + sql_date_stmt); 
						statementParameters.add(curProdDay); statementParameters.add(curProdDay);
					readPeriod = SecondaryReadPeriod.createReadPeriod(curProdDay, curProdDay);
				}
			}
		} else if (validUntilNext) {
			//Build modified query

			//The end of each period must be determined with a sub-query counting up the rows.
			List<String> findLatestRecordSubQueryConditions = new ArrayList<String>();
			// VALID_UNTIL_NEXT: a row stays valid until the next row with the same non-date key
			// values, so the sub-queries are correlated on those keys.
			for (CalcVarKeyMapping keyMapping1 : keyMappings) {
				if (!mapping.isDateHandlingKey(keyMapping1.getSqlSyntax())) {
					findLatestRecordSubQueryConditions.add(keyMapping1.getSqlSyntax() +"=" + alias + "." + keyMapping1.getSqlSyntax());
				}
			}

			// Empty when every key is a date key; otherwise it ends with AND so the date condition
			// can follow.
			String findLatestRecordSubQueryWhereCond = StringHelper.concat(" AND ",findLatestRecordSubQueryConditions);
			if (findLatestRecordSubQueryWhereCond.length() > 0) {
				findLatestRecordSubQueryWhereCond += " AND ";
			}

			this.log.info(findLatestRecordSubQueryWhereCond);

			// Selects the valid-from of the next row as the generated valid-to column. It is null
			// for the latest row.
			statementColumnSyntax.add("(SELECT TO_CHAR(MIN(" + mapping.validFromAttrName + "),'yyyy-mm-dd\"T\"hh24:mi:ss')" + 
									  " FROM " + mapping.getViewName() + 
									  " WHERE " + findLatestRecordSubQueryWhereCond + " " + mapping.validFromAttrName + ">" + alias + "." + mapping.validFromAttrName + ")" +
									  " AS " + GENERATED_VALID_TO_COL_NAME);

			// for col names
			statementColumnNames.add( GENERATED_VALID_TO_COL_NAME );
			
			// Window case: selects rows starting from the last row at or before the window start
			// (or from the start itself if there is none) and before the end, so the row already
			// valid at the start is included.
			if (filterOnPeriod) {
				statementConditions.add(alias+"."+mapping.validFromAttrName + "" +
						">=(SELECT NVL(MAX("+ mapping.validFromAttrName + "), " + sql_date_stmt + ")" +
						"FROM " + mapping.getViewName() +
						" WHERE "+findLatestRecordSubQueryWhereCond+" "+
						mapping.validFromAttrName + "<=" + sql_date_stmt + ")");
				statementParameters.add(periodStartISO);
				statementParameters.add(periodStartISO);
				
				statementConditions.add(alias+"."+mapping.validFromAttrName+ "<" + sql_date_stmt); statementParameters.add(periodEndISO);
				
				readPeriod = SecondaryReadPeriod.createReadPeriod(periodStartISO, periodEndISO);
			} else if (!(filterOnPeriod)) {
				// Single daytime: selects only the row with the latest valid-from at or before
				// that daytime, compared without its DST flag.
				String curDaytime = getVariableKeyValue(mapping,mapping.validFromAttrName, indexes);
				statementConditions.add(alias+"."+mapping.validFromAttrName + "" +
										"=(SELECT NVL(MAX("+ mapping.validFromAttrName + "), " + sql_date_stmt + ")" +
										"FROM " + mapping.getViewName() + 
										" WHERE "+findLatestRecordSubQueryWhereCond+" "+
										mapping.validFromAttrName + "<=" + sql_date_stmt + ")");
				statementParameters.add(this.daytimeHelper.stripDstFlag(curDaytime));
				statementParameters.add(this.daytimeHelper.stripDstFlag(curDaytime));
				readPeriod = SecondaryReadPeriod.createReadPeriod(curDaytime, curDaytime);
			}
		}            	
				

		// Now build the sql query by combining the details for the various owner dimension values.
		List<String> queryParts = new ArrayList<String>();
		List<String> queryParameters = new ArrayList<String>();
		// Owner ids are consumed across all query parts, and handledObjectIds prevents an id from
		// appearing in two parts.
		Iterator<CalculationValue> ownerObjectIter = ownerObjects.iterator();
		HashSet<String> handledObjectIds = new HashSet<String>();
		
		// The view name is checked because it is concatenated into the SQL text.
		if ( !TextResourceHelper.isValidSqlObjectName (mapping.getViewName())) {
			this.log.warn("Invalid table/view name: " + TextResourceHelper.removeCRLF(mapping.getViewName()) );
			throw new com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException(
					"Invalid table/view name: " 
					+  TextResourceHelper.removeCRLF(mapping.getViewName()));
		}
		
		// The do-while builds at least one SELECT even when there are no owner ids. Each part
		// repeats all condition parameters and then adds its own owner ids. For example, 2500
		// distinct ids with a batch size of 1000 give three parts with 1000, 1000 and 500
		// placeholders, joined with UNION ALL.
		do {
			List<String> ownerPlaceHolders = new ArrayList<String>(this.objectsPerReadBatch);
			List<String> objectIds = new ArrayList<String>(this.objectsPerReadBatch);
			for (int i=0;i<this.objectsPerReadBatch && ownerObjectIter.hasNext();)  {
				CalculationValue owner = ownerObjectIter.next(); 
				String objectId = CalculationValueHelper.toString(owner);
				if (!handledObjectIds.contains(objectId)) {
					ownerPlaceHolders.add("?");
					objectIds.add(objectId);
					handledObjectIds.add(objectId);
					i++;
				}
			}
			String sql = "SELECT " + StringHelper.concat(",",statementColumnSyntax); 
			// APPROVAL_STATE and REC_ID are selected in every read so the record cache can
			// register the rows.
			sql += ", "+ alias + ".APPROVAL_STATE, "+alias+".REC_ID  ";
			sql += " FROM " + mapping.getViewName() + " " + alias + " ";
			if (statementConditions.size()>0 || ownerPlaceHolders.size()>0)
				sql += "WHERE ";
			if (statementConditions.size()>0) {
				sql += StringHelper.concat(" AND ",statementConditions);
				if (ownerPlaceHolders.size()>0)
					sql += " AND ";
			}
			if (ownerPlaceHolders.size()>0) 
				sql += mapping.getOwnerKeyMapping().getSqlSyntax() + " IN (" + StringHelper.concat(",",ownerPlaceHolders) + ")"; 
			queryParts.add(sql);
			queryParameters.addAll(statementParameters);
			queryParameters.addAll(objectIds);
		} while (ownerObjectIter.hasNext());
		//Dump and execute
		String sql = StringHelper.concat(" UNION ALL ",queryParts);
		// Tagged copy of the query and its parameters, used only in log and error messages.
		String sqlDump = new StringBuilder().append(
				"/* Date-Handling='").append(mapping.calcDateHandling).append("'").append(" In-Period='").append(inPeriod ? "Y" : "N").append("'")
				.append(" In-Cache='").append(inCache ? "Y" : "N").append("'").append(" Sub-Daily-Mapping='")
				.append(mapping.isSubDaily ? "Y" : "N").append("'").append("*/ ")
				.append(StringHelper.getSqlQueryLogMessage("Variable read", sql, queryParameters)).toString();
		
		long startMillis,stopMillis;
		
		startMillis = System.currentTimeMillis();
		int recordCount = 0;
		int valueCount = 0;
		int nullCount = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(sql);

			for (int i=0; i < queryParameters.size(); i++) {
				stmt.setString(i+1,queryParameters.get(i));
			}
			
			this.log.info("The SQL query for Variable Cache is: " + sql);
			
			rs = stmt.executeQuery();				

			//Read records into a list of fetched records with the "plain" object
			//key extracted and bound to the mapping dummension, with version keys (if available), with
			//valid-to Calendar if relevant, with non-converted value.								
			List<InputRecord> inputRecords = new ArrayList<InputRecord>();
			
			// Add the col names: APPROVAL_STATE and REC_ID
			statementColumnNames.add( "APPROVAL_STATE" );
			statementColumnNames.add( "REC_ID" );
			// The first pass copies every selected column of each row into a map, including the
			// columns of the other mappings read together.
			while(rs.next()){
				InputRecord rec = new InputRecord();
				
				Iterator<String> it = statementColumnNames.iterator();
				while(it.hasNext()){
					String columnName = it.next();
					String columnValue = rs.getString(columnName);
					
					if (this.log.isDebugEnabled())
						this.log.debug("The SQL query result is:  columnName " + columnName + " columnValue: " + columnValue);
					rec.record.put(columnName,columnValue);
				}
				
				inputRecords.add(rec);
			}
			
			// The second pass builds dimension keys from the key mappings bound to variable
			// dimensions. Dimensions without such a mapping stay null in rec.keys.
			for (InputRecord rec : inputRecords) {
				rec.keys = new PlainObjectKey[variable.getCalcVariable().dimCount()];
				rec.dimMappings = new CalcVarKeyMapping[variable.getCalcVariable().dimCount()];
											
				for (int i=0; i < keyMappings.size(); i++) {
					keyMapping = keyMappings.get(i);
					if (keyMapping.isBoundToVariableDimension()) {
						//The rec key to which the key maps
						String keyValue = rec.record.get(keyMapping.getSqlSyntax());
						String dimObjectType = variable.getCalcVariable().getDimObjectType(keyMapping.getDimensionNo());
						String dimDataType = objectMeta.getDataType(dimObjectType);
						// SUB_DAY keys get an S or W suffix from the matching summer-time column;
						// the valid-to key uses the to-summer-time column. A Y flag appends S, and
						// anything else, including null, appends W.
						if ("SUB_DAY".equals(dimObjectType)) {
							//Append "S" if the summer time attribute is "Y" (e.g. for 23-03-2008 02:30 append "S") or "W" if it is "N" 
							String summerTime = null;
							if (keyMapping.getSqlSyntax().equals(mapping.validToAttrName))
								summerTime = rec.record.get(mapping.toSummerTimeAttrName);
							else
								summerTime = rec.record.get(mapping.summerTimeAttrName);
							keyValue = keyValue + ("Y".equals(summerTime) ? "S" : "W");
						} else if (this.objectCache.isSimpleObjectType(dimObjectType))
							dimObjectType = null;
						// Simple object types are keyed with a null object type.
						rec.dimMappings[keyMapping.getDimensionNo()] = keyMapping;
						rec.keys[keyMapping.getDimensionNo()] = CalculationValueHelper.createPlainObjectKey(keyValue, dimDataType, dimObjectType);
					}
				}
			}
			
			//For each rec find the end daytime if available (used for all dimension keys).
			// Set end date for the records if VARIABLE_PERIOD or VALID_UNTIL_NEXT
			for (InputRecord rec : inputRecords) {
				// FIXED_INTERVALS rows keep a null end. So do VARIABLE_PERIOD and VALID_UNTIL_NEXT
				// rows whose end column is null.
				String endDaytimeString = null;
				String endDaytimeObjectType = "DAY";
				if (variablePeriod) {
					endDaytimeString = rec.record.get(mapping.validToAttrName);
					if (mapping.isSubDaily && endDaytimeString != null) {
						endDaytimeObjectType = "SUB_DAY";
						endDaytimeString = endDaytimeString + ("Y".equals(rec.record.get(mapping.toSummerTimeAttrName)) ? "S" : "W");
					}
				} else if(validUntilNext) {
					endDaytimeString =rec.record.get(GENERATED_VALID_TO_COL_NAME);
				}
				if (endDaytimeString != null) {
					rec.endDaytime = CalculationValueHelper.getCalculationValue(endDaytimeString,"DATE",endDaytimeObjectType);
				}
			}
			
			// It is possible that we have fetched also additional mappings.
			for (InputRecord rec : inputRecords) {
				for ( int i=0; i < recordMappings.size(); i++) {		
					CalcVarReadMapping currentMapping = recordMappings.get(i);
					
					Variable currentVariable;
					
					// Every record mapping belongs to a variable in this scope, as checked when
					// recordMappings was built.
					currentVariable = this.variableBySignature.get( currentMapping.getSignature() );

					//Get the value for the additional mappings
					String value = rec.record.get(currentMapping.getSqlSyntax());
					CalculationValue variableValue = null;
					
					// A null column adds to nullCount. With the record cache enabled it is stored
					// as a NullValue; otherwise it stays Java null.
					if( value != null) {
						String objectTypeCode = currentVariable.getCalcVariable().getObjectType();
						String dataType =currentVariable.getCalcVariable().getDataType();

						//See if the target object type is versioned
						ObjectMeta.ObjectType objectType = this.objectMeta.getObjectType(objectTypeCode);
						boolean isVersioned = (objectType!=null && objectType.isVersioned());

						// Versioned object types become a MultiVersionKeyValue holding every
						// cached version of the plain key, after the type is loaded into the
						// object cache.
						if (isVersioned)
						{ 	
							MultiVersionKeyValue mvkValue = new MultiVersionKeyValue(value,objectTypeCode);

							objectCache.readObjects(objectTypeCode);

							Set<ScalarValue> versions = objectCache.getCachedKeysByPlainKey(mvkValue.getPlainObjectKey());
																							
							if( versions == null || versions.size() == 0 ) {
								//No version keys cached: fall back to the plain object key
								variableValue = mvkValue.getPlainObjectKey();
							}
							else{
								// Add versioned keys to it
								for(ScalarValue version : versions)
								{
									mvkValue.addVersion((VersionKeyValue)version);
								}
								mvkValue.lockVersions();
								
								variableValue = mvkValue;
							}
							
						} else {  //Standard variable mapping
							variableValue = CalculationValueHelper.getCalculationValue(value,dataType, objectTypeCode);
						}
					} else{
						nullCount ++;
					}
					
					// Register with the recordCache
					if (this.recordCache.isEnabled()) {
						if( variableValue==null ) {
							variableValue  = new NullValue();
						}

						// All values of one row share that row's record key. The key is registered
						// under the triggering mapping's class and view, even for values of the
						// other mappings. Values are then stored with the row's end daytime unless
						// the mapping has fixed intervals or no date-handling keys.
						String recKey = this.recordCache.register(mapping.getClassName(),mapping.getViewName(),rec.record.get("APPROVAL_STATE"),rec.record.get("REC_ID"));
						if(this.log.isDebugEnabled()) {
							this.log.debug("variable-recordcache:  recKey: " + recKey);        	  
						}
						((ScalarValueBase)variableValue).setRecordKey(recKey);
					}										
					
					//Update inner value holder
					if (!fixedIntervals && mapping.hasDateHandlingKeys())
						currentVariable.setValue(rec.keys,variableValue,rec.endDaytime);
					else
						currentVariable.setValue(rec.keys,variableValue);
														
					valueCount++;
				}
				
				recordCount++;
			}
			
			//Set the primary read flag or the secondary read period for all mappings read by the query.
			for ( int i=0; i < recordMappings.size(); i++) {
				// Walks the same mappings as the value pass. The containsKey check repeats the
				// filter used to build recordMappings.
				CalcVarReadMapping auxMapping = recordMappings.get(i);
				
				if (!this.variableBySignature.containsKey(auxMapping.getSignature())) {
					continue;
				}
				Variable auxVariable = this.variableBySignature.get(auxMapping.getSignature());
				if (inCache && inPeriod)
					//Primary read --> set read flag
					auxVariable.setPrimaryReadFlag(auxMapping);
				else
					//Secondary read --> set secondary read period in owner dimension
					auxVariable.setSecondaryReadPeriod(auxMapping, indexes, readPeriod);
			}
	
		} catch (SQLException e) {
			this.log.error("Error ocurred during variable read: " + sqlDump,e);
			throw new VariableReadException("Error ocurred during variable read.",e);
		} catch (NamingException e) {
			this.log.error("Error ocurred during variable read: " + sqlDump,e);
			throw new VariableReadException("Error ocurred during variable read.",e);
		} finally {
			// Connection, statement and result set are released on every path, including errors.
			ConnectionFactory.cleanUp(conn, stmt, rs);	
			rs = null;
			stmt = null;
			conn = null;
		}
		// The timing covers query execution and value conversion, but not building the SQL text.
		stopMillis = System.currentTimeMillis(); 
		this.log.info(valueCount + " variable values (" + nullCount + " nulls) read from " + recordCount + 
					  " " + mapping.getClassName() + " records in " + (stopMillis-startMillis) + " ms. " + sqlDump);
		this.statistics.addStatistics("Timing [ms]", "Data read", stopMillis - startMillis);
	}

	
	/**
	 * True when any DB object type of the class is marked filtered in the object metadata. Only
	 * then are owner ids added to a primary read.
	 */
	private boolean isOwnerClassObjectFiltered(String ownerClassName) {
		boolean isDBObjectFiltered=false;
		
		Set<String> objectTypeCodes = objectMeta.getObjectTypeCodesForClassName(ownerClassName);
		for (String objectTypeCode : objectTypeCodes) 
		{
			ObjectType objectType=objectMeta.getObjectType(objectTypeCode);
			if (objectType.isDBObjectType() && objectType.isFiltered())
			{
				isDBObjectFiltered = true;	
				break;
						
			}
		}		
		
		return isDBObjectFiltered;		
	}

	
	/**
	 * Returns a key mapping's value as a string: the index at its dimension, a screen parameter or
	 * a constant. Returns null for a null mapping or any other binding. The dimension number must
	 * lie within indexes.
	 */
	private String getVariableKeyValue(CalcVarKeyMapping keyMapping, ScalarValue[] indexes) throws CalculationException {
		if (keyMapping == null)
			return null;
		//Regular handling of key
		if (keyMapping.isBoundToVariableDimension()) {
			int dimNo = keyMapping.getDimensionNo();
			return CalculationValueHelper.toString(indexes[dimNo]);
		} else if (keyMapping.isBoundToScreenParameter()) {
			return this.getScreenParamValueForKeyMapping(keyMapping.getParameterName());
		} else if (keyMapping.isBoundToConstant())
			return keyMapping.getConstantValue();
		else
			return null;
	}

	
	/**
	 * Finds the key mapping for the given column name on the read mapping and resolves its value
	 * as above.
	 */
	private String getVariableKeyValue(CalcVarReadMapping mapping, String sqlSyntax, ScalarValue[] indexes) throws CalculationException {
		return getVariableKeyValue(mapping.getKeyMapping(sqlSyntax),indexes); 
	}
	
	
	/**
	 * Determines if a filter should be added for a certain mapping key dimension during read execution. 
	 * The owner dimension key is handled separately (see #readData).
	 */
	private boolean shouldVariableKeyBeFilteredOnRead(Variable variable, VariableMeta.CalcVarReadMapping mapping, 
												      VariableMeta.CalcVarKeyMapping key, ScalarValue[] indexes, boolean inPeriod, boolean inCache) {
		// Dimension keys are never filtered in a primary read. In a secondary read, only
		// dimensions inside the given indexes that the variable marks as filtered are filtered.
		// Screen-parameter and constant keys are always filtered.
		if (key.isBoundToVariableDimension()) {
			if (inCache && inPeriod)
				//safe select
				return false;
			int dimNo = key.getDimensionNo();
			if (dimNo>=indexes.length)
				//we may want to fetch by constant or screen parameter
				return false;
			//key->scalarIx matches VariableMeta.CalcVariable.getDimensions()
			return variable.isDimensionFiltered(dimNo);		
		} else if (key.isBoundToScreenParameter()) {
			return true;
		} else if (key.isBoundToConstant()) {
			return true;
		}
		return false;
	}			
	
	
	/**
	 * True when the mapping has no owner dimension, the owner dimension lies beyond the indexes,
	 * the owner key is a VersionedObjectKey, or the object cache holds the owner key.
	 */
	private boolean isInCache(CalcVarReadMapping mapping, ScalarValue[] scalarIx) throws CalculationException {
		boolean isInCache = true;
		if (mapping.hasOwnerDimension()) {
			int ownerDimNo = mapping.getOwnerDimensionNo();
			if (ownerDimNo >= scalarIx.length)
				//Header level - no attached owner, hence "in cache"  
				return true;
			ScalarValue ownerKey = scalarIx[mapping.getOwnerDimensionNo()];
			
			if( ownerKey instanceof VersionedObjectKey ) {
				// always go to read mode
				isInCache = true;
			}
			else
				isInCache = this.objectCache.existsInCache(ownerKey);
		}
		return isInCache;
	}

	
	private boolean inCurrentPeriod(CalcVarReadMapping mapping, ScalarValue[] indexes) throws CalculationException {
		return (comparePeriod(mapping,indexes)==0);
	}

	
	/**
	 * Compares the active date key with the window: -1 before the from daytime, 1 at or after the
	 * to daytime, 0 inside. Mappings without a date dimension, or whose date lies beyond the
	 * indexes, count as inside. The active key must be a DateValue.
	 */
	private int comparePeriod(CalcVarReadMapping mapping, ScalarValue[] indexes) throws CalculationException {
		if (!mapping.hasDateDimension())
			return 0;
		
		Variable variable = this.variableBySignature.get(mapping.getSignature());
		int activeDateDim = variable.getActiveDateDimension(mapping);
		if (activeDateDim==-1)
			return 0;
		if (activeDateDim>=indexes.length)
			return 0;
			
		DateValue daytimeKey = (DateValue)this.variableBySignature.get(mapping.getSignature()).getActiveDateKey(mapping, indexes);
		String key = toCompareableDateString(daytimeKey.getUnderlyingValue());
		if (key.compareTo(this.fromDaytimeComparableString) < 0)
			return -1;
		else if (key.compareTo(this.toDaytimeComparableString) >= 0)
			return 1;
		else
			return 0;
	}

	
	/**
	 * Builds a sortable string with the DST flag placed right after the hour. A 20-character value
	 * of the form ...Thh:mm:ssF becomes ...ThhFmm:ss, and a 19-character value without a flag gets
	 * W in that place. Because S sorts before W, the summer instance of a repeated hour sorts
	 * first. The input must be at least 14 characters long.
	 */
	private String toCompareableDateString(String isoDayTimeIncDST) {
		//Compare DST flag before seconds
		if (isoDayTimeIncDST.length() == 20)
			return isoDayTimeIncDST.substring(0,13) + isoDayTimeIncDST.charAt(19) + isoDayTimeIncDST.substring(14,19);
		else 
			return isoDayTimeIncDST.substring(0,13) + 'W' + isoDayTimeIncDST.substring(14);
	}
	
	
	/**
	 * Finds the class of an owner key: first the object cache, then the memo map, then the objects
	 * table for DB object keys. Keys without an object type, or that are not DB object keys, give
	 * null without a query. A queried result is memoised even when no row is found, so that object
	 * is not queried again.
	 */
	private  String  getClassNameFromKey(ScalarValue key) throws CalculationException {

		String className = this.objectCache.getClassName(key,true);
		if (className != null ) {
			return className;
		}
		
		if (this.classNameByExternalKey.containsKey(key)) {
			return this.classNameByExternalKey.get(key);
		}
		
		//Not in object cache
		String objectTypeCode = key.getObjectType();
		if (objectTypeCode == null || objectTypeCode.trim().length()==0)
			return null;
			
		if (!this.objectCache.isDbObjectKey(key))
			//Keys are not external (objects not in cache known) and are not DB object keys --> no class
			return null;
		
		//Get directly from db
		String query = "SELECT class_name FROM objects WHERE object_id=?";
		String objectId = CalculationValueHelper.toString(key);
		
		try (Connection conn = ConnectionFactory.getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement(query)) {
				stmt.setString(1, objectId);
				
				try(ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						className = rs.getString("class_name");
					}
				}
			}
		} catch (SQLException | NamingException e) {
			throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Error ocurred during class name lookup. ",e);
		}

		if (this.log.isDebugEnabled()) {
			this.log.debug("Read class name for out-of-cache object with key '" + key + "', class name is '" + className + "'.");
		}
		this.classNameByExternalKey.put(key,className);
		return className;
	}

	
	/**
	 * Identity of one target row: the data target plus the key column values and trigger flags.
	 * hashKey joins them in key-column name order; target T with A=1 (not trigger-set) and a
	 * summer-time column Y gives T, a separator, 1=false, a separator, Y=null, because columns
	 * without a trigger entry yield null. equals and hashCode use only hashKey.
	 */
	private static class ResultRecordKey {
		private String dataTarget = null;
		private String className = null;
		private TreeMap<String,String> valueByKeyColumn = null;
		private TreeMap<String,Boolean> triggerByKeyColumn = null; 
		private String hashKey = null;
		
		public ResultRecordKey(CalcVarWriteMapping mapping, TreeMap<String,String> valueByKeyColumn) {
			this.className = mapping.getClassName();
			this.dataTarget = mapping.getViewName(); 
			this.valueByKeyColumn = valueByKeyColumn;
			this.triggerByKeyColumn = new TreeMap<String,Boolean>();
			for (CalcVarKeyMapping keyMapping : mapping.getKeyMappings()) 
				if (keyMapping.isBoundToVariableDimension())
					//Determine if set by trigger
					this.triggerByKeyColumn.put(keyMapping.getSqlSyntax(), mapping.isSetByTrigger(keyMapping));
			this.hashKey = this.dataTarget;
			for (String keyColumn : valueByKeyColumn.keySet()) {
				//Include value and trigger flag
				this.hashKey = this.hashKey + "\u00A4" + valueByKeyColumn.get(keyColumn)+"="+this.triggerByKeyColumn.get(keyColumn);
			}					
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			return object instanceof ResultRecordKey && ((ResultRecordKey)object).hashKey.equals(this.hashKey); 
		}

		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return this.hashKey.hashCode();
		}
	}
	
	
	/**
	 * One row to write. It holds its key, every column value as a string and each column's data
	 * type. The batch writer sets status, which starts as NOTPROCESSED.
	 */
	private static class ResultRecord {
		
		public static final int NOTPROCESSED = 0;
		public static final int UPDATED = 1;
		public static final int INSERTED = 2;

		private int status = NOTPROCESSED;
		private boolean alwaysInsert = false;
		private ResultRecordKey key = null;
		private Map<String,String> valueByColumn = new TreeMap<String,String>();
		private Map<String,String> dataTypeByColumn = new TreeMap<String,String>();
		
		public ResultRecord(ResultRecordKey key) {
			this.key = key;
		}
		
		/**
		 * Batch key built from the alwaysInsert flag, the data target and the sorted column names,
		 * so all records in one batch share the same statement text.
		 */
		public String getBatchKey() {
			return this.alwaysInsert + "\u00A4"+this.getRecordSignature(); 
		}
		
		public String getRecordSignature() {
			return this.key.dataTarget + " [" + StringHelper.concat(",", this.valueByColumn.keySet()) + "]";
		}

		/**
		 * Columns without a trigger entry count as not set by a trigger. Trigger-set columns are
		 * left out of INSERTs.
		 */
		public boolean isSetByTrigger(String columnName) {
			return (this.key.triggerByKeyColumn.containsKey(columnName)) ? this.key.triggerByKeyColumn.get(columnName).booleanValue() : false; 
		}
	}
	
	
	/**
	 * Turns stored variable values into ResultRecords. Values of different variables that map to
	 * the same target row are merged into one record.
	 */
	private static class ResultRecordGrouper {
		
		private Map<ResultRecordKey,ResultRecord> recordByRecordKey = new HashMap<ResultRecordKey,ResultRecord>();
		private List<ResultRecord> resultRecords = new ArrayList<ResultRecord>();
		private VariableCache variableCache = null;
		
		protected ResultRecordGrouper(VariableCache variableCache) {
			this.variableCache = variableCache;
		}

		
		/**
		 * Owner class matches are tried first. A lone mapping is used only when it has no owner
		 * dimension.
		 */
		private CalcVarWriteMapping getRelevantWriteMapping(Variable variable, ScalarValue[] scalarIx) throws CalculationException {
			List<CalcVarWriteMapping> mappings = variable.getWriteMappings();
			
			for(CalcVarWriteMapping mapping : mappings) {
				int ownerDim = mapping.getOwnerDimensionNo();
				if (ownerDim >= 0) {
					String className = variableCache.getClassNameFromKey(scalarIx[ownerDim]);
					if (className!=null && className.equals(mapping.getOwnerClassName()))
						return mapping;
				}
			}
			
			if (mappings.size() == 1) {
				CalcVarWriteMapping mapping = mappings.get(0);
				if ( mapping.getOwnerDimensionNo() < 0)
					return mappings.get(0);
			}

			return null; //No relevant mapping
		}
		

		protected List<ResultRecord> getRecords() {
			return resultRecords;
		}


		/**
		 * For each stored value: choose the write mapping, build the key columns, then find or
		 * create the record and set the value column. Values without a matching mapping are
		 * skipped. Any CalculationException is rethrown with the variable and mapping names.
		 */
		protected void addVariable(Variable variable) throws CalculationException {
			List<VariableValueHolder.VariableKeysAndValue> valueList = variable.getValues();
			for (VariableValueHolder.VariableKeysAndValue variableValue : valueList) {
				CalcVarWriteMapping mapping = null;
				try {
					mapping  = getRelevantWriteMapping(variable,variableValue.getKeys());
					if (mapping != null) {
						//Generate the key with the unique keys values
						TreeMap<String,String> valueByKeyColumn = new TreeMap<String,String>();
						TreeMap<String,String> dataTypeByKeyColumn = new TreeMap<String,String>();
						
						for (CalcVarKeyMapping keyMapping : mapping.getKeyMappings()) {
							String keyColumn = keyMapping.getSqlSyntax();
							String dataType = keyMapping.getSqlSyntaxDataType();
							String value = variableCache.getVariableKeyValue(keyMapping,variableValue.getKeys());							
							// Only dimension, screen-parameter and constant bindings produce key
							// values; any other binding is an error.
							if (value == null)
								throw new EvaluationException("Unsupported key mapping type encountered for variable '" + mapping.getSignature() + "' write mapping class name '" + mapping.getClassName() + "'.");

							boolean skip = false;
							// For sub-daily mappings a DATE key is stored without its DST flag,
							// and the flag becomes Y or N in the summer-time column. The
							// production-day key is left out.
							if ("DATE".equals(dataType) && mapping.isSubDaily()) {
								if (keyColumn.equals(mapping.getProdDayAttrName()))
									skip = true;
								else {
									String dstFlag = this.variableCache.daytimeHelper.getDstFlag(value);
									if ("S".equals(dstFlag)) 
										valueByKeyColumn.put(mapping.getSummerTimeAttrName(),"Y");
									else
										valueByKeyColumn.put(mapping.getSummerTimeAttrName(),"N");
									dataTypeByKeyColumn.put(mapping.getSummerTimeAttrName(),"STRING");
									value = this.variableCache.daytimeHelper.stripDstFlag(value);
								}
							}
	
							if (!skip) {
								valueByKeyColumn.put(keyColumn,value);
								dataTypeByKeyColumn.put(keyColumn,dataType);
							}
						}											
												
						//Record keys for this mapping
						ResultRecordKey recordKey = new ResultRecordKey(mapping,valueByKeyColumn);			
					
						//Find the record that this value belongs to
						ResultRecord record = this.recordByRecordKey.get(recordKey);
						if (record == null) {
							//Record does not exists yet
							record = new ResultRecord(recordKey);
							// alwaysInsert, key columns and data types of a new record come from
							// the first value's mapping. Later values only add value columns.
							record.alwaysInsert = mapping.alwaysInsert;
							record.valueByColumn.putAll(valueByKeyColumn);
							record.dataTypeByColumn.putAll(dataTypeByKeyColumn);
							this.recordByRecordKey.put(record.key, record);
							this.resultRecords.add(record);
						}
						
						//Get value
						String stringValue = null;
						try {
							ScalarValue scalar = variableValue.getValue().toScalarValue();
							// Real values are written with 50 decimals and half-even rounding, so
							// 1.5 becomes 1.5 followed by 49 zeros.
							if (scalar instanceof RealValue) {
								java.math.BigDecimal bigDecimal = ((RealValue) scalar).getUnderlyingValue().bigDecimalValue();
								stringValue = bigDecimal.setScale(50,java.math.BigDecimal.ROUND_HALF_EVEN).toString();
							} else {
								if (scalar instanceof DateValue) {
									stringValue = CalculationValueHelper.toString(scalar);
									stringValue = this.variableCache.daytimeHelper.stripDstFlag(stringValue);
								} else if (scalar instanceof NullValue) {
									stringValue = null;
								} else {
									stringValue = CalculationValueHelper.toString(scalar);
								} 
							}
						} catch (Exception ex) {
							throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Failed to convert data value " + variableValue.getValue() + " to a string. ",ex);
						}
						
						// A later value for the same record and column replaces the earlier one.
						record.valueByColumn.put(mapping.getSqlSyntax(), stringValue);
						record.dataTypeByColumn.put(mapping.getSqlSyntax(),mapping.getSqlSyntaxDataType());
					}
				} catch (CalculationException e) {
					if (mapping==null)
						throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Record grouping failed; current variable is '" + variable.getSignature() + "'. ",e);
					else
						throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Record grouping failed; current variable is '" + variable.getSignature() + "', current mapping is '" + mapping.getClassName() + "'. ",e);
				}
			}
		}
	}

	
	/**
	 * Walks a batch's records and tracks JDBC sub-batches of BATCH_SIZE records. With 130 records
	 * and a size of 60 there are 3 sub-batches; at position 125 the sub-batch number is 3 and its
	 * size is 130-120=10.
	 */
	private static class ResultRecordIterator implements Iterator<ResultRecord> {
		
		private int pos = 0;
		private int size = 0;
		private int batchNo = 0;
		private int batchPos = -1;
		private int batchCount = 0;
		private int sizeOfCurrentBatch = 0;
		private ResultRecordBatch batch = null;
		
		public ResultRecordIterator(ResultRecordBatch batch) {
			this.size = batch.resultRecords.size(); 
			this.pos = -1;
			this.batchPos = -1;
			this.batchNo = 1;
			this.batchCount = (int)Math.ceil((double) this.size / ResultRecordBatch.BATCH_SIZE);
			this.sizeOfCurrentBatch = Math.min(this.size,ResultRecordBatch.BATCH_SIZE);
			this.batch = batch; 
		}
		
		public int getRecordNumber() {
			return pos+1;
		}

		public int getRecordCount() {
			return size;
		}

		public int getBatchNumber() {
			return batchNo;
		}

		public int getBatchCount() {
			return batchCount;
		}
		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return pos+1 < size;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public ResultRecord next() {
			this.pos++;
			this.batchPos = pos % ResultRecordBatch.BATCH_SIZE;
			this.batchNo = pos / ResultRecordBatch.BATCH_SIZE + 1;
			if (this.batchNo*ResultRecordBatch.BATCH_SIZE > this.size)
				this.sizeOfCurrentBatch = this.size - ((this.batchNo-1)*ResultRecordBatch.BATCH_SIZE);
			else
				this.sizeOfCurrentBatch = ResultRecordBatch.BATCH_SIZE;
			return batch.resultRecords.get(pos);
		}

		/**
		 * True at the last slot of a sub-batch or at the last record overall. Callers then execute
		 * the queued statements.
		 */
		public boolean isLastRecordInBatch() {
			return (this.batchPos + 1 == ResultRecordBatch.BATCH_SIZE || !this.hasNext()); 
		}
		
		/**
		 * Sets the status of every record from the start of the current sub-batch up to the
		 * current position.
		 */
		public void setBatchStatus(int status) {
			int startPos = (this.batchNo-1)*ResultRecordBatch.BATCH_SIZE;
			int endPos = this.pos+1;
			for (int i=startPos;i<endPos;i++)
				this.batch.resultRecords.get(i).status = status;
		}
		
		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

		public int sizeOfCurrentBatch() {
			return this.sizeOfCurrentBatch;
		}

		/**
		 * Returns the records of the current sub-batch, up to and including the current position.
		 */
		public List<ResultRecord> getRecordsInBatch() {
			List<ResultRecord> records = new ArrayList<ResultRecord>();
			int startPos = (this.batchNo-1)*ResultRecordBatch.BATCH_SIZE;
			int endPos = this.pos+1;
			for (int i=startPos;i<endPos;i++)
				records.add(this.batch.resultRecords.get(i));
			return records; 
		}
	}

	
	/**
	 * Records that share one batch key, written with one UPDATE and one INSERT statement built
	 * from the first record. userId is read from the session when the batch is created and fills
	 * CREATED_BY and LAST_UPDATED_BY.
	 */
	private static class ResultRecordBatch {
		
		protected final Logger log = Logger.getLogger(this.getClass());
		/**
		 * Number of records per executeBatch call.
		 */
		public static int BATCH_SIZE = 60;
		
		private List<ResultRecord> resultRecords = new ArrayList<ResultRecord>(); 
		private boolean insertOnly = false;
		private ResultRecord firstRecord = null;
		private String userId;
		
		public ResultRecordBatch() {
			this.userId = ECSessionContext.getUserId();
		}

		/**
		 * Batches keep the order in which their batch key first appears.
		 */
		protected static List<ResultRecordBatch> groupInBatches(List<ResultRecord> resultRecords) {
			List<ResultRecordBatch> batches = new ArrayList<ResultRecordBatch>(); 
			Map<String,ResultRecordBatch> batchByBatchKey = new HashMap<String,ResultRecordBatch>();
			
			//Group in batches based on column names
			for (ResultRecord record : resultRecords) {
				String batchKey = record.getBatchKey();
				if (!batchByBatchKey.containsKey(batchKey)) {
					ResultRecordBatch batch = new ResultRecordBatch();
					batchByBatchKey.put(batchKey, batch);
					batches.add(batch);
				}
				batchByBatchKey.get(batchKey).addRecord(record);
			}
			
			return batches;
		}
		
		protected int countRecordsWithStatus(int status) {
			int count=0;
			for(ResultRecord record : this.resultRecords)
				if (record.status == status)
					count++;
			return count;
		}
		
		/**
		 * Runs the updates first, then inserts the records that no update reached, collected into
		 * a new batch of the NOTPROCESSED records.
		 */
		protected void write(Connection conn,RecordCache recordCache) throws CalculationException {
			long startMillis = System.currentTimeMillis();
			
			//Update existing records
			update(conn);

			//Add non-processed records
			ResultRecordBatch insertBatch = getRecordsWithStatus(ResultRecord.NOTPROCESSED);
			if (!insertBatch.isEmpty()) {
				insertBatch.insert(conn, recordCache);
			}
			
			//Log result
			int recordCount = this.resultRecords.size();
			int insertRecordCount = 0;
			int updateRecordCount = 0;
			int notProcessedRecordCount = 0;
			for (ResultRecord rr : this.resultRecords) {
				if (rr.status == ResultRecord.UPDATED)
					updateRecordCount++;
				else if (rr.status == ResultRecord.INSERTED)
					insertRecordCount++;
				else
					notProcessedRecordCount++;
			}
		
			long stopMillis = System.currentTimeMillis();
			// firstRecord is set by the first addRecord, so write needs a non-empty batch.
			this.log.info(recordCount + " records with signature '" + this.firstRecord.getRecordSignature() + "' written to " + 
					firstRecord.key.dataTarget + " in " + (stopMillis-startMillis) + "ms (" + insertRecordCount + 
					" INSERTED, " + updateRecordCount + " UPDATED).");
		}

		/**
		 * The first record fixes insertOnly and the column layout used for the statements.
		 */
		private void addRecord(ResultRecord record) {
			if (this.resultRecords.size() == 0) {
				this.insertOnly = record.alwaysInsert;
				this.firstRecord = record; //Save first record
			}
			this.resultRecords.add(record);
		}

		/**
		 * Builds one INSERT from the first record's columns (minus trigger-set ones), adds
		 * CREATED_BY if absent, and gives each record a new REC_ID. Each record is registered in
		 * the record cache before its sub-batch executes. A sub-batch is marked INSERTED only if
		 * the summed counts equal its size; otherwise the mismatch is only logged and the records
		 * stay NOTPROCESSED.
		 */
		private void insert(Connection conn,RecordCache recordCache) throws CalculationException
		{
			//Build of the SQL INSERT statement
			List<String> valuePlaceholders = new ArrayList<String>();
			List<String> columnNames = new ArrayList<String>();
			List<String> paramNames = new ArrayList<String>();
			
			if( !TextResourceHelper.isValidSqlObjectName(this.firstRecord.key.dataTarget.trim())) {
				this.log.warn("Invalid table name: " + TextResourceHelper.removeCRLF(this.firstRecord.key.dataTarget));
				throw new com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException(
						"Invalid table name: " + TextResourceHelper.removeCRLF(this.firstRecord.key.dataTarget) );
			}
			
			for (String columnName : this.firstRecord.dataTypeByColumn.keySet()) {
				if (!this.firstRecord.isSetByTrigger(columnName)) {
					if( !TextResourceHelper.isValidSqlObjectName(columnName.trim()) ) {
						this.log.warn("Invalid Column name: " + TextResourceHelper.removeCRLF(columnName) );
						throw new com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException(
								"Invalid Column name: " + TextResourceHelper.removeCRLF(columnName) );
					} else {						
						String dataType = this.firstRecord.dataTypeByColumn.get(columnName);
						// Each placeholder converts the bound string in SQL: to_date for DATE,
						// to_number for NUMBER, and as-is otherwise.
						if ("DATE".equals(dataType))
							valuePlaceholders.add("to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')");
						else if ("NUMBER".equals(dataType))
							valuePlaceholders.add("to_number(?)");
						else 
							valuePlaceholders.add("?");
						paramNames.add(columnName);
						columnNames.add(columnName);
					}
				}
			}
						
			//Add additional columns
			if (!columnNames.contains("CREATED_BY")) {
				paramNames.add("CREATED_BY");
				columnNames.add("CREATED_BY");
				valuePlaceholders.add("?");
			}

			String insertSQL = 
						new StringBuilder().
																append("INSERT INTO ").
																append(this.firstRecord.key.dataTarget).
																append("(").
																append(StringHelper.concat(", ",columnNames)).
																append(", REC_ID) ").
																append("VALUES (").
														        append(StringHelper.concat(", ",valuePlaceholders)).
														        append(",?)").
												        		toString();
			

			PreparedStatement stmt = null;
			ResultRecordIterator recordIter = null;
			try {
				this.log.info(StringHelper.getSqlQueryLogMessage("INSERT statement for record signature '" + this.firstRecord.getRecordSignature() + "'",insertSQL));
				
				stmt = conn.prepareStatement(insertSQL);
				recordIter = new ResultRecordIterator(this);
				while (recordIter.hasNext()) {
					ResultRecord record = recordIter.next();
					for (int i=0; i < paramNames.size(); i++) {
						String paramName = paramNames.get(i); 
						String paramValue = null;
						if ("CREATED_BY".equals(paramName))
							paramValue = this.userId;
						else
							paramValue = record.valueByColumn.get(paramName);
					
						//Set into statement
						stmt.setString(i + 1, paramValue);
					}
					// REC_ID is a random UUID without dashes, in upper case, which gives 32
					// hexadecimal characters.
					String recid = UUID.randomUUID().toString().replaceAll("-","");
					recid = recid.toUpperCase();
					stmt.setString(paramNames.size()+1, recid);
					
					if (this.log.isDebugEnabled())
						this.log.debug("Variables inserted into recordCache : " + record.key.className + " " + recid);
					recordCache.register(record.key.className,record.key.dataTarget,null,recid);
					recordCache.written(record.key.className,recid,32);

					stmt.addBatch();
					// Rows are queued until the sub-batch is full or the records run out.
					if (recordIter.hasNext() && !recordIter.isLastRecordInBatch())
						continue;
					int count = 0;
					int[] countArr = stmt.executeBatch();
					if (countArr !=null) {
						for (int i=0;i<countArr.length;i++)
							count += countArr[i]; 
					}
					if (count == recordIter.sizeOfCurrentBatch()) 
						recordIter.setBatchStatus(ResultRecord.INSERTED);
					else if (count == 0)
						this.log.warn("OraclePreparedStatement.sendBatch() returned 0 for INSERT batch with size=" + recordIter.sizeOfCurrentBatch());
					else
						this.log.warn("OraclePreparedStatement.sendBatch() returned " + count + " for INSERT batch with size=" + recordIter.sizeOfCurrentBatch());
				}			
			} catch (Exception e) {
				if (recordIter!=null) {
					String batchPos = recordIter.getRecordNumber() + " of " + recordIter.getRecordCount() + " (batch " + recordIter.getBatchNumber() + " of " + recordIter.getBatchCount() + ")";
					throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Oracle batch INSERT failed. Current record: " + batchPos ,e);
				} else 
					throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Failed to prapare batch INSERT.",e);
			} finally {
				ConnectionFactory.cleanUp(stmt,null);
				stmt = null;
				recordIter = null;
			}
		}

		
		/**
		 * Skipped for insert-only batches. For each record it binds the value columns,
		 * LAST_UPDATED_BY and then the key columns, and executes per sub-batch. If the summed
		 * counts equal the sub-batch size, every record is UPDATED; a sum of zero leaves them all
		 * NOTPROCESSED. Any other sum checks each record with a SELECT on its key columns. JDBC
		 * drivers may report SUCCESS_NO_INFO (-2) instead of row counts, which also leads to the
		 * per-record check.
		 */
		private void update(Connection conn)  throws CalculationException {
			if (this.insertOnly)
				//No update required
				return;
	
			if( !TextResourceHelper.isValidSqlObjectName(this.firstRecord.key.dataTarget.trim()) ) {
				this.log.warn("Invalid Column name: " + TextResourceHelper.removeCRLF(this.firstRecord.key.dataTarget) );
				throw new com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException(
						"Invalid Column name: " +  TextResourceHelper.removeCRLF(this.firstRecord.key.dataTarget) );
			}
			
			//Build exists statement
			List<String> existsParamNames = new ArrayList<String>();
			String existsSQL = null;  
		        
			//Build WHERE condition
			List<String> conditions = new ArrayList<String>(); 
			// Key columns come from the record key in name order. The same list supplies the
			// exists-query parameters.
			List<String> keyColumnNames = new ArrayList<String> (this.firstRecord.key.valueByKeyColumn.keySet());  
			for (String keyColumnName : keyColumnNames) {
				String dataType = this.firstRecord.dataTypeByColumn.get(keyColumnName);
	
			    // Unlike the UPDATE's WHERE clause, NUMBER keys are compared here without
			    // to_number.
			    if ("DATE".equals(dataType))
			        conditions.add( keyColumnName + "=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')");
			    else
			        conditions.add( keyColumnName + "=?");
	
			    existsParamNames.add(keyColumnName);
			}
	
			//Build exists query
			existsSQL = "SELECT 1 FROM " + this.firstRecord.key.dataTarget + " WHERE " + StringHelper.concat(" AND ", conditions);
	
			//Build update statement
			List<String> updateParamNames = new ArrayList<String>();
			String updateSQL = null;  
	        
			//Build WHERE condition
			List<String> conditions1 = new ArrayList<String>(); 
			List<String> assignments = new ArrayList<String> ();
			List<String> keyColumnNames1 = new ArrayList<String> (this.firstRecord.key.valueByKeyColumn.keySet());
			List<String> valueColumnNames = new ArrayList<String>(this.firstRecord.dataTypeByColumn.keySet());
			// Value columns are all typed columns that are not key columns.
			valueColumnNames.removeAll(keyColumnNames1); //Remove key columns from value columns
			for (String valueColumnName : valueColumnNames) {
				if( !TextResourceHelper.isValidSqlObjectName(valueColumnName.trim()) ) {
					this.log.warn("Invalid Column name: " + TextResourceHelper.removeCRLF(valueColumnName));
					throw new com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException(
							"Invalid Column name: " + TextResourceHelper.removeCRLF(valueColumnName) );
				} else {
					String dataType = this.firstRecord.dataTypeByColumn.get(valueColumnName);
					if ("DATE".equals(dataType))
						assignments.add(valueColumnName + "=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')");
					else if ("NUMBER".equals(dataType))
						assignments.add(valueColumnName + "=to_number(?)");
					else 
						assignments.add(valueColumnName + "=?");
					updateParamNames.add(valueColumnName);
				}
			}
			//Add additional fields
			if (!valueColumnNames.contains("LAST_UPDATED_BY")) {
				// LAST_UPDATED_BY is added unless a mapping already writes that column.
				updateParamNames.add("LAST_UPDATED_BY");
				assignments.add("LAST_UPDATED_BY=?");
			}
			
			// Key parameters follow the value parameters, matching the order of the SET and WHERE
			// parts in the statement text.
			for (String keyColumnName : keyColumnNames1 ) {
				String dataType = this.firstRecord.dataTypeByColumn.get(keyColumnName);
			    if ("DATE".equals(dataType))
			        conditions1.add( keyColumnName + "=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')");
			    else if ("NUMBER".equals(dataType))
			        conditions1.add( keyColumnName + "=to_number(?)");
			    else 
			        conditions1.add( keyColumnName + "=?");
			    updateParamNames.add(keyColumnName);
			}

			//Build update query
			updateSQL = "UPDATE " + this.firstRecord.key.dataTarget + " SET " + 
									StringHelper.concat(", ",assignments) +
									" WHERE " + 
									StringHelper.concat(" AND ", conditions1);

			PreparedStatement updStmt = null;
			PreparedStatement existsStmt = null;
			ResultRecordIterator recordIter = null;
			try {				
				this.log.info(StringHelper.getSqlQueryLogMessage("UPDATE statement for record signature '" + this.firstRecord.getRecordSignature() + "'",updateSQL));
				this.log.info(StringHelper.getSqlQueryLogMessage("SELECT statement for record signature '" + this.firstRecord.getRecordSignature() + "'",existsSQL));
				
				updStmt = conn.prepareStatement(updateSQL);
				recordIter = new ResultRecordIterator(this);
				
				existsStmt = conn.prepareStatement(existsSQL);
				while (recordIter.hasNext()) {
					ResultRecord currentRecord = recordIter.next();
					for (int i=0; i<updateParamNames.size(); i++) {
						String paramName = updateParamNames.get(i); 
						String paramValue = null;
						if ("LAST_UPDATED_BY".equals(paramName))
							paramValue = this.userId;
						else
							paramValue = currentRecord.valueByColumn.get(paramName);
					
						//Set into statement
						updStmt.setString(i+1,paramValue); 
					}
					int count = 0;
					updStmt.addBatch();
					if (recordIter.hasNext() && !recordIter.isLastRecordInBatch())
						continue;
					int[] countArr = updStmt.executeBatch();
					count =0 ;
					if(countArr !=null) {
						for (int i=0;i<countArr.length;i++)
							count += countArr[i]; 
					}
					if (count == recordIter.sizeOfCurrentBatch()) {
						//All records updated
						recordIter.setBatchStatus(ResultRecord.UPDATED);
					} else if (count == 0) {
						//No records updated
						recordIter.setBatchStatus(ResultRecord.NOTPROCESSED);
					} else {
						//Batch update has "unkown error", find records that did not get updated successfully and mark those as non processed
						for (ResultRecord record : recordIter.getRecordsInBatch()) {
							// The exists query binds the key columns with the record's own values.
							for (int p=0; p < existsParamNames.size(); p++) {
								String paramName = existsParamNames.get(p);
								existsStmt.setString(p+1,record.valueByColumn.get(paramName));
							}
							
							ResultSet rs = null;
							try {
								rs = existsStmt.executeQuery();
								if (rs.next()) {
									//Record exists --> treated as updated
									record.status = ResultRecord.UPDATED;
								} else {
									//Record not found in table --> update failed
									record.status = ResultRecord.NOTPROCESSED;
								}
							} finally {
								ConnectionFactory.cleanUp(null,rs);
							}
						}
					}
				}	
			} catch (Exception e) {
				if (recordIter!=null) {
					String currentPos = recordIter.getRecordNumber() + " of " + recordIter.getRecordCount() + " (batch " + recordIter.getBatchNumber() + " of " + recordIter.getBatchCount() + ")";
					throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Batch UPDATE failed. Current record: " + currentPos ,e);
				} else 
					throw new com.ec.frmw.bs.calc.engine.exception.DataAccessException("Failed to prepare batch UPDATE.",e);
			} finally {
				ConnectionFactory.cleanUp(updStmt,null);
				ConnectionFactory.cleanUp(existsStmt,null);
			}
		}

		
		private boolean isEmpty() {
			return this.resultRecords.isEmpty();
		}
		
		/**
		 * Builds a new batch from records with the given status. The record objects are shared, so
		 * status changes made by that batch show in this one too.
		 */
		private ResultRecordBatch getRecordsWithStatus(int status) {
			ResultRecordBatch batch = new ResultRecordBatch();
			for (ResultRecord record : this.resultRecords)
				if (record.status == status)
					batch.addRecord(record);
			return batch;
		}
	}

	
	/**
	 * The formatter, calendar and memo map are shared by every call on this instance.
	 * getRelativeDate changes them, so calls on one instance must not overlap.
	 */
	private SimpleDateFormat isoFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	private HashMap<String,DateValue> relativeDatesCache = new HashMap<String,DateValue>();
	/**
	 * Shifts an ISO date-time by offset periods in UTC and memoises the result per date, period
	 * type and offset. YR moves years, QRT three months per offset, MTH months and DAY days; any
	 * other type throws. For example, QRT with offset 1 adds 3 months. The result is a DateValue
	 * with the given period type.
	 */
	public DateValue getRelativeDate(String date, String periodType, int offset) throws CalculationException {
		String cacheKey = date + '$' + periodType + '$' + offset;
		DateValue result = this.relativeDatesCache.get(cacheKey);
		if (result == null) {
			int resultScale = 1;
			int resultField;
			if ("YR".equals(periodType)) {
				resultField = Calendar.YEAR;
			} else if ("QRT".equals(periodType)) {
				resultField = Calendar.MONTH;
				resultScale = 3;
			} else if ("MTH".equals(periodType)) {
				resultField = Calendar.MONTH;
			} else if ("DAY".equals(periodType)) {
				resultField = Calendar.DATE;
			}  else
				throw new EvaluationException("Cannot get relative daytime for '" + date + "'. Unknown time scope '" + periodType + "').");
		
			try {
				this.isoFormatLong.setTimeZone(this.calendar.getTimeZone());
				this.calendar.setTime(this.isoFormatLong.parse(date));
			} catch (ParseException e) {
				throw new EvaluationException("Invalid date format on date: '" +  date + "'.");
			}
			this.calendar.add(resultField, offset * resultScale);
			String isoDaytime = this.isoFormatLong.format(this.calendar.getTime());
			
			result = new DateValue(isoDaytime,periodType);
			this.relativeDatesCache.put(cacheKey, result);
		}
		return result;
	}
}
