package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.IteratorCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.engine.calculation.logger.CalculationLogger;
import com.ec.frmw.bs.calc.engine.calculation.logger.EquationLogger;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogMgr;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogProfile;
import com.ec.frmw.bs.calc.engine.calculation.process.ICalculation;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.MathmlInterpreter;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This class contains all variable state for the execution of a particular calculation context.
 * It is normally used only by the engine itself for executing the calculation context...
 * 
 *
 */
public class ExecutionContext {

	/**
	 * Iterator scope for one context, chained to the parent context's scope. Each name maps to a
	 * stack, so creating a name that already exists here shadows the earlier value until it is
	 * destroyed.
	 */
	class IteratorCacheImpl implements IteratorCache {
	
		private Map<String,Stack<CalculationValue>> valueStackByName = new HashMap<String, Stack<CalculationValue>>();
		private IteratorCacheImpl parentCache = null;
		
		public IteratorCacheImpl(IteratorCacheImpl parentCache) {
			this.parentCache = parentCache;
		}
		
		public CalculationValue getIteratorValue(String name) throws CalculationException {
			// Falls back to the parent only when the name is absent at this level. Names defined
			// here hide the same name in ancestors.
			if (!valueStackByName.containsKey(name)) {			
				if (parentCache != null) {
					return parentCache.getIteratorValue(name);
				} else {
					throw new EvaluationException("Iterator '" + name + "' is undefined in the current scope.");
				}
			}
			
			Stack<CalculationValue> valueStack = valueStackByName.get(name);
			if (valueStack == null || valueStack.empty()) {
				throw new EvaluationException("Iterator '" + name + "' has not been initialised with a value.");
			}
			
			return valueStack.peek();
		}
		
		/**
		 * Replaces the innermost value of an iterator defined at this level only. An iterator that
		 * exists only in an ancestor scope is not found here and raises
		 * IdentifierNotFoundException.
		 */
		public void setIteratorValue(String name, CalculationValue value) throws CalculationException {
			if (name == null || name.trim().length() == 0) throw new EvaluationException("Invalid iterator name " + ((name==null) ? "<null>" : ("'" + name + "'")) + ".");
			if (value == null) throw new EvaluationException("Can't set iterator '" + name + "' to NULL.");
			
			if (!valueStackByName.containsKey(name)) throw new IdentifierNotFoundException("Couldn't find iterator named '" + name + "' in the current scope.");
			
			Stack<CalculationValue> valueStack = valueStackByName.get(name);
			// Pop then push swaps the top value and leaves shadowed outer values untouched.
			valueStack.pop();
			valueStack.push(value);
		}
		
		public Map<String, CalculationValue> getValueByName() {
			Map<String,CalculationValue> valueByName = new HashMap<String, CalculationValue>();
			fill(valueByName);		
			return valueByName;
		}

		/**
		 * The new level starts as MISSING, so a read before the first set returns MISSING instead
		 * of failing.
		 */
		public void createIterator(String name) throws CalculationException {
			if (!valueStackByName.containsKey(name)) {
				valueStackByName.put(name, new Stack<CalculationValue>());
			}
			valueStackByName.get(name).push(MissingValue.MISSING);
		}

		/**
		 * Removes the innermost level. When the stack empties, the entry is dropped so later
		 * lookups fall through to the parent. Unknown names are ignored.
		 */
		public void destroyIterator(String name) throws CalculationException {
			if (valueStackByName.containsKey(name)) {
				if (!valueStackByName.get(name).empty()) valueStackByName.get(name).pop();
				if (valueStackByName.get(name).empty()) valueStackByName.remove(name);
			}
		}
		
		/**
		 * Parent entries are written first so that same-named entries from this level overwrite
		 * them, and the innermost scope wins.
		 */
		private void fill(Map<String, CalculationValue> valueByName) {
			if (parentCache != null) {
				parentCache.fill(valueByName);
			}
			Set<String> keys = valueStackByName.keySet();
			for (Iterator<String> it=keys.iterator(); it.hasNext();) {
				String key = it.next();
				CalculationValue value = valueStackByName.get(key).peek();
				valueByName.put(key, value);
			}
		}
	}
	
	private String calculationId = null;
	private String calculationDaytime = null;
	private String calculationPath = null;
	private String contextId = null;
	
	private EngineParameters parameters = null;
	private CalculationDaytimeHelper daytimeHelper = null;
	
	private SetMeta setMeta = null;
	private SetCache setCache = null;
	private ObjectMeta objectMeta = null;
	private ObjectCache objectCache = null;
	
	private VariableMeta variableMeta = null;
	private VariableCache variableCache = null;
	private RecordCache recordCache;
	private IteratorCacheImpl iteratorCache = null;
	
	private MathmlInterpreter mathmlInterpreter = null;
	
	private LogMgr logMgr = null;
	private CalculationLogger logger = null;
	private LogProfile logProfile = null;
	
	private ExecutionStatistics statistics = null;
	
	// Response parameter values, shared by the root context and all its child contexts
	private Map<String, Object> responseValueByName = null;
	
	// Top level calculations
	private Collection<ICalculation> topLevelCalculations = null;
	
	// Indicates if this is the main context, i.e. if it's used directly by the engine
	private boolean isMain = false;
	
	// Indicates if engine is used in validate mode
	private boolean validateMode = false;
	
	// Indicates that it is a 'single day' calculation
	private boolean singleDayCalculation = false;
	
	// logger for class
	protected final Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Use createRootContext or createChildContext to create contexts...
	 */
	private ExecutionContext() {
		// Do nothing...
	}
	
	/**
	 * Creates an execution context for executing a calculation
	 * @return The context created
	 * @throws CalculationException If an error occurs while creating the context
	 */
	public static ExecutionContext createRootContext(EngineParameters parameters, CalculationDaytimeHelper daytimeHelper, LogProfile baseProfile) throws CalculationException {
		ExecutionContext ctx = new ExecutionContext();
		
		// Enable caching of records when linking to events or validating
		boolean enableRecordCache = false;
		// Expects "linktoevent" to have a value. Records are cached when it is "Y" or a validator
		// class is given.
		if (parameters.getValue("linktoevent").equals("Y") || parameters.getValue("validatorclass") != null) {
			enableRecordCache = true;
		}
		// Detect if the engine is being used in validate mode
		if (parameters.getValue("validatorclass") != null) {
			ctx.validateMode = true;
		}
		
		// The root context is the main context
		ctx.isMain = true;
		// The log manager stays null until createLogManager. contextId, daytime and path stay null
		// until readCalculation.
		ctx.logMgr = null;
		ctx.logger = null;
		ctx.contextId = null;
		ctx.calculationId = parameters.getValue("calculation_id");
		ctx.parameters = parameters;
		ctx.daytimeHelper = daytimeHelper;		
		ctx.setMeta = new SetMeta();
		ctx.setCache = new SetCache();
		ctx.objectMeta = new ObjectMeta();
		
		ctx.objectCache = new ObjectCache();

		ctx.variableMeta = new VariableMeta();
		ctx.variableCache = new VariableCache();
		ctx.recordCache = new RecordCache(enableRecordCache);
		ctx.iteratorCache = ctx.new  IteratorCacheImpl(null);
		ctx.mathmlInterpreter = MathmlInterpreter.createInterpreterForNewEngine();
		ctx.responseValueByName = new HashMap<String, Object>();
		ctx.logProfile = baseProfile;
		ctx.statistics = new ExecutionStatistics();
		// Must come after parameters and daytimeHelper are assigned, because the flag is derived
		// from both.
		ctx.initSingleDayCalculationFlag();
		return ctx;
		
	}
	
	/**
	 * Creates a child context for executing a called calculation within this context.
	 * @param childCalculation The calculation to execute in the child context
	 * @param pathLabel The label appended to this context's path
	 * @return The child ExecutionContext
	 * @throws CalculationException If an error occurs while creating the child context
	 */
	public ExecutionContext createChildContext(ICalculation childCalculation, String pathLabel) throws CalculationException {
		
		// Shared with the parent: parameters, metadata, object and record caches, interpreter, log
		// manager, response map and statistics. Each child gets its own variable, iterator and set
		// caches linked to the parent's. The logger is not copied and stays null until setLogger.
		// validateMode stays false and isMain false, so the main-only init methods throw here.
		ExecutionContext ctx = new ExecutionContext();
		ctx.calculationId = childCalculation.getObjectId();
		ctx.calculationDaytime = childCalculation.getDaytime();
		// For example, parent path "Main" and label "Step1" give "Main/Step1".
		ctx.calculationPath = this.calculationPath + "/" + pathLabel;
		ctx.logMgr = logMgr;
		ctx.parameters = parameters;
		ctx.daytimeHelper = daytimeHelper;
		ctx.objectMeta = objectMeta;
		ctx.variableMeta = variableMeta;
		ctx.setMeta = setMeta;
		ctx.objectCache = objectCache;
		ctx.recordCache = recordCache;
		ctx.mathmlInterpreter = mathmlInterpreter;
		ctx.responseValueByName = responseValueByName;
		// The reference is copied at creation, so a child created before readCalculation keeps
		// null.
		ctx.topLevelCalculations = topLevelCalculations; // Read by main engine
		ctx.logProfile = this.logProfile.createChildProfile(childCalculation.getLogProfileParamOverrides());

		// New child variable cache has a link to this cache so that it easily can find it's parent variables!
		ctx.variableCache = this.variableCache.createChildCache(ctx);
		
		// Iterator cache holds both ancestor and child iterator levels
		// In this way they can be arranged in a lexical scope...
		ctx.iteratorCache = new IteratorCacheImpl(this.iteratorCache);
		
		// New child set cache has a link to this cache so that it easily can find it's parent set values!
		ctx.setCache = new SetCache(setCache, ctx);
		
		ctx.statistics = this.statistics;

		ctx.contextId = this.contextId;
		ctx.singleDayCalculation = singleDayCalculation;
		
		return ctx;
	}
	
	/**
	 * Determines whether the calculation covers a single day only
	 */
	private void initSingleDayCalculationFlag() throws CalculationException{
		String calcPeriod = parameters.getValue("period");
		String transactionMode = parameters.getValue("transactionmode");
		// In SINGLE transaction mode the flag is always false.
		boolean isSingleTransaction = "SINGLE".equalsIgnoreCase(transactionMode);
		singleDayCalculation = false;
		if (!isSingleTransaction) {
			if ("DAY".equals(calcPeriod)) { // A daily calculation is always a single day calculation...
				singleDayCalculation = true;
			} else if (daytimeHelper.isSubDailyTimeScopeCode(calcPeriod)) {
				// Assumes ISO strings beginning with yyyy-MM-dd. Shorter strings throw
				// StringIndexOutOfBoundsException.
				String periodStartDate = parameters.getValue("transaction-iso-startdate").substring(0, 10); // Take date portion only
				String periodEndTime = parameters.getValue("transaction-iso-enddate");
				String periodEndDate = periodEndTime.substring(0, 10);	// Take date portion only							
				try {
					// Starts and ends on the same day, or ends at midnight of the following day... 
					if (periodStartDate.equals(periodEndDate) ||
							( periodEndTime.endsWith("00:00:00") &&
									 DateHelper.getYesterday(periodEndTime).substring(0,10).equals(periodStartDate)))
					{
						// Also counts a period ending at 00:00:00 of the next day. For example, a
						// start at T06:00:00 and an end at T00:00:00 the following day is one day.
						singleDayCalculation = true;
					}
				} catch (ParseException e) {
					// Only getYesterday can raise ParseException here.
					throw new EngineException("Unparsable TRANS_ISO_ENDDATE: " + periodEndTime, e);
				}								
			}
		}
		if (log.isDebugEnabled()) { 
			log.debug("Single day calculation = " + singleDayCalculation);
		}	
		
	}
	
	
	/**
	 * Indicates if engine is used to calculate only a single day
	 */
	public boolean isSingleDayCalculation() {
		return singleDayCalculation;
	}


	/**
	 * Read all set ids and metadata needed for the calculation
	 */
	public void initSetMeta() throws CalculationException {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		setMeta.init(this);
	}
	
	/**
	 * Initialise the set cache
	 */
	public void initSetCache() throws CalculationException {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		setCache.init(this);
	}
	
	
	/**
	 * Read all object ids and metadata needed for the calculation
	 */
	public void initObjectMeta() throws CalculationException {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		objectMeta.readMetaData(contextId);
	}

	/**
	 * Read all objects needed for calculation
	 */
	public void initObjectCache() throws CalculationException {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		objectCache.init(this);
	}
	
	/**
	 * Read all variable ids and metadata needed for the calculation
	 */
	public void initVariableMeta() throws CalculationException {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		variableMeta.init(this);
	}
	
	/**
	 * Read all variable values needed for the calculation
	 */
	public void initVariableCache() throws CalculationException {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		variableCache.init(this);
	}
	
	
	/**
	 * Read the calculation
	 * @return The calculation read
	 */
	public ICalculation readCalculation() throws CalculationException {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		
		// Read the versioning backwards compatibility flag
		boolean enableVBC = readVersioningBackwardsCompatibilityFlag(calculationId, 
				parameters.getValue("transaction-iso-startdate"),
				parameters.getValue("transaction-iso-enddate"));
		
		if (log.isDebugEnabled()) { log.debug("Versioning backwards compatibility flag is set to: " + enableVBC); }
		// This is a class-level setting, so it is applied before the calculation is read and
		// affects everything that reads CalcParameters afterwards.
		CalcParameters.setVersioningBackwardsCompatibility(enableVBC);
		
		// Ensure that any profile overrides are respected 
		String calcLogProfileOverdCode = parameters.getCalcLogProfileOvrdCode();
		
		CalculationReader calculationReader = new CalculationReader();
		ICalculation calculation = calculationReader.readCalculation(calculationId, 
				parameters.getValue("transaction-iso-startdate"),
				parameters.getValue("transaction-iso-enddate"), calcLogProfileOverdCode);	
		
		// Update the variables with what we've read from the data base (a LIBRARY reads as the
		// calculation it imports, whose sets are declared under that calculation's id)
		this.calculationId = calculation.getObjectId();
		this.contextId = calculation.getContextId();
		this.calculationDaytime = calculation.getDaytime();
		this.calculationPath = calculation.getName();		
		this.topLevelCalculations = calculationReader.getReadTopLevelCalculations();
		
		// Update the log profile with the calculation's overrides
		logMgr.getLogProfile().setValues(calculation.getLogProfileParamOverrides());
		
		return calculation; 
	}
	
	// SQL string to read the versioning backwards compatibility flag
	private static final String SELECT_VERSIONING_BACKWARDS_COMPATIBILITY_FLAG = "select version_back_compat " +
		" from ov_calculation" +
		" where object_id=?" +
		" and    daytime<=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') \n" +
		" and    (end_date is null or end_date>=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
	
	/**
	 * Reads the versioning backwards compatibility flag
	 */
	public boolean readVersioningBackwardsCompatibilityFlag(String calculationId, String startDate, String endDate) throws CalculationException {
		// Matches versions valid over the whole period, with daytime on or before the start and
		// end date open or on or after the end. Returns false when no row matches. Only the first
		// row is read, and only "Y" in any case gives true.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(SELECT_VERSIONING_BACKWARDS_COMPATIBILITY_FLAG);
			stmt.setString(1, calculationId);
			stmt.setString(2, startDate);
			stmt.setString(3, endDate);
			rs = stmt.executeQuery();

			if (!rs.next()) return false;
			
			return "Y".equalsIgnoreCase(rs.getString("version_back_compat"));
		} catch (SQLException e) {
			throw new InvalidConfigurationException("Failed to read version backwards compatibility flag. ", e);
		} catch (NamingException e) {
			throw new InvalidConfigurationException("Failed to read version backwards compatibility flag. ", e);
		} finally {
			// Runs on every path, including the early return and the wrapped exceptions.
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}

			
		
	}
	
	/**
	 * Creates the log manager used for logging all calculation details
	 * @return The log manager to be used
	 */
	public LogMgr createLogManager() {
		if (!isMain) throw new IllegalStateException("Method can only be invoked for the main context.");
		logMgr = new LogMgr(true, logProfile);
		return logMgr;
	}
	
	public String getCalculationId() {
		return calculationId;
	}
	
	public String getCalculationDaytime() {
		return calculationDaytime;
	}

	public EngineParameters getParameters() {
		return parameters;
	}

	
	public CalculationDaytimeHelper getDaytimeHelper() {
		return daytimeHelper;
	}
	
	
	public SetMeta getSetMeta() {
		return setMeta;
	}
	
	public SetCache getSetCache() {
		return setCache;
	}	

	public ObjectCache getObjectCache() {
		return objectCache;
	}

	public VariableMeta getVariableMeta() {
		return variableMeta;
	}

	public VariableCache getVariableCache() {
		return variableCache;
	}
	
	public RecordCache getRecordCache() {
		return recordCache;
	}
	
	public ObjectMeta getObjectMeta() {
		return objectMeta;
	}	

	public IteratorCache getIteratorCache() {
		return iteratorCache;
	}
	
	public MathmlInterpreter getMathmlInterpreter() {
		return mathmlInterpreter;
	}
	
	public LogMgr getLogManager() {
		// The log manager is shared by all contexts, so each call rebinds it to the caches of the
		// calling context.
		logMgr.setObjectCache(objectCache);
		logMgr.setVariableCache(variableCache);
		return logMgr;
	}
	
	public CalculationLogger getLogger() {
		return logger;
	}
	
	public void setLogger(CalculationLogger logger) {
		this.logger = logger;
	}

	public String getPath() {
		return calculationPath;
	}

	public Collection<ICalculation> getTopLevelCalculations() {
		// Children only hold the value if readCalculation ran in the main context before they were
		// created.
		if (topLevelCalculations == null) throw new IllegalStateException("Method can only be invoked after readCalculation has been called in the main context.");
		return topLevelCalculations;
	}
	
	
	/**
	 * The map is shared by the root and all child contexts. A child's write is visible to the
	 * root, and a later write of the same name replaces the earlier one.
	 */
	public void setResponseParameter(String name, String value) {
		if (log.isDebugEnabled()) {
			if (responseValueByName.containsKey(name)) {
				log.debug("Overwrite response parameter '" + name + "' with new value '" + value + "'.");
			} else {
				log.debug("Setting initial value for response parameter '" + name + "' to '" + value + "'.");
			}
		}
		responseValueByName.put(name,value);
	}
	
	public Map<String,Object> getResponseParameterMap() {
		return responseValueByName;
	}
	
	public Map<String, CalculationValue> getIterators() {
		// Returns a new flattened map each call, with the innermost value of every visible
		// iterator.
		return iteratorCache.getValueByName();
	}
	
	public CalculationObject getGlobalObject() {
		return objectCache.global;
	}

	public LogProfile getLogProfile() {
		return logProfile;
	}
	
	public String getCalcContextId() {
		return contextId;
	}

	public ExecutionStatistics getStatistics() {
		return statistics;
	}

	public boolean getValidateMode() {
		return validateMode;
	}

	public void executeEquationMathml(CompiledMathml compiledMathml, EquationLogger eqnLogger) throws CalculationException {
		
		InterpreterContext ctx = createInterpreterContext();
		ctx.statementMathml = compiledMathml;
		ctx.equationLogger = eqnLogger;
		executeEquationMathml(ctx);
	}

	public InterpreterContext createInterpreterContext() {
		InterpreterContext ctx = new InterpreterContext();
		ctx.variableCache = variableCache;
		ctx.setCache = setCache;
		ctx.objectCache = objectCache;
		// The interpreter sees this context's caches, so evaluation follows this context's scope
		// chain.
		ctx.iteratorCache = iteratorCache;
		ctx.calcObjectLogger = logger;
		ctx.engineParameters = parameters.getParametersRaw();
		ctx.calcRuleMathml = null;
		// The set cache also serves as the set definition cache.
		ctx.setDefinitionCache = setCache;
		ctx.daytimeHelper = daytimeHelper;
		ctx.singleDayCalculation = singleDayCalculation;
		return ctx;
	}

	public void executeEquationMathml(InterpreterContext ctx)
			throws CalculationException {
		// Response parameters are copied only after the statement completes. If it throws, none of
		// them are applied.
		mathmlInterpreter.executeStatement(ctx.statementMathml, ctx);
	
		// Set any response parameters...
		for (String name : ctx.responseParameterValueByName.keySet()) {
			String value = ctx.responseParameterValueByName.get(name);
			this.setResponseParameter(name, value);
		}
	}
	
}
