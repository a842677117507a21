/*
 * Runs one calculation period [transStart, transEnd> in its own container transaction and writes
 * the results. newTransaction loads the variable cache and stores the period dates on the global
 * object. For each job pass it sets the pass's global parameters and splits the period into
 * increments by the pass frequency. For each increment it refreshes the increment dates and system
 * reference values on the global object, takes an object snapshot, and runs each execution
 * object's calc rule through one shared MathmlInterpreter. Results are written and the user exit
 * called only in normal, non-simulated mode, and a write failure marks the transaction
 * rollback-only.
 */
package com.ec.frmw.bs.calc.engine.calcrule.transactionEjb;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calcrule.CalcRule;
import com.ec.frmw.bs.calc.engine.calcrule.DataManager;
import com.ec.frmw.bs.calc.engine.calcrule.JobDefinition;
import com.ec.frmw.bs.calc.engine.calcrule.JobPass;
import com.ec.frmw.bs.calc.engine.calcrule.ObjectCollection;
import com.ec.frmw.bs.calc.engine.calcrule.RecordCache;
import com.ec.frmw.bs.calc.engine.calcrule.VariableCollection;
import com.ec.frmw.bs.calc.engine.common.CalculationObjectImpl;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.logger.CalcObjectLogger;
import com.ec.frmw.bs.calc.logger.IncrementLogger;
import com.ec.frmw.bs.calc.logger.PassLogger;
import com.ec.frmw.bs.calc.logger.PeriodLogger;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;
import com.ec.frmw.bs.calc.mathml.MathmlInterpreter;
import com.ec.frmw.bs.calc.mathml.PreparedMathml;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.log4j.Logger;

/**
 * Within this bean a new calculation period from start to end date is managed.
 * 
 */

@Stateless
@LocalBean
@RolesAllowed(value={"WEB"})
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class CalcTransactionEJB {
		
	// These names bind the no-interface bean in the global, application and module JNDI scopes;
	// each ends with the simple class name, CalcTransactionEJB.
	public final static String JNDI_GLOBAL_NAME 	= "java:global/ec-app/frmw-calc/" + CalcTransactionEJB.class.getSimpleName();
	public final static String JNDI_APP_NAME 		= "java:app/frmw-calc/" + CalcTransactionEJB.class.getSimpleName();
	public final static String JNDI_MODULE_NAME 	= "java:module/" + CalcTransactionEJB.class.getSimpleName();
	
	private Logger log = Logger.getLogger(getClass());
	
	// The injected session context is used only to mark the transaction rollback-only when writing
	// results fails.
	@Resource SessionContext ctx;
	
	/**
	 * Creates a new transaction within which the given calculation rules will be executed.
	 * 
	 * @return <code>true</code> if the transaction was successful
	 * @throws EJBException If there was a (runtime) exception during execution of the method. Will be thrown back to the client.
	 * @throws CalculationException If any other type of exception occurs during execution of the method. 
	 * Will be thrown back to the client.
	 */
	public boolean newTransaction(DataManager dataMgr, CalcParameters params, CalculationObjectImpl globalObj, CalculationObjectImpl systemObj, String transStart, 
			String transEnd, PeriodLogger periodLogger, long runNo, CalculationDaytimeHelper daytimeHelper) throws EJBException, CalculationException {
		
		log.debug("Creating new transation for period : [" + transStart + ", " + transEnd + ">");
		log.info("Memory usage before variable initialization is " + (Runtime.getRuntime().totalMemory() - 
				 Runtime.getRuntime().freeMemory()) / 1024 + "kB");
		
		// Object type for the date values is SUB_DAY when the period code is sub-daily and DAY
		// otherwise; it is reassigned for each increment from the pass frequency.
		String objectType;
		// One interpreter serves every rule execution in this transaction.
		MathmlInterpreter mi = new MathmlInterpreter();
		
		// Set object type for the transaction start and end dates
		if (daytimeHelper.isSubDailyTimeScopeCode(params.getPeriod())) {
			objectType = "SUB_DAY";		
		} else {
			objectType = "DAY";
		}
		
		// Collects all rule results for the whole period; local variables are merged into it
		// before each rule, and this same cache is written at the end.
		VariableCollection varCache = dataMgr.getInitalVariableCache(transStart, transEnd, params.getPeriod(), daytimeHelper);
		
		log.info("Memory usage after variable initialization is " + (Runtime.getRuntime().totalMemory() - 
				 Runtime.getRuntime().freeMemory()) / 1024 + "kB");
						
		CalculationValue startValue = CalculationValueHelper.getCalculationValue(transStart, "DATE", objectType);
		// Period dates are set once for the whole transaction, while the increment dates below
		// change with every increment.
		globalObj.setAttribute("PeriodStartDate", startValue);
		CalculationValue endValue= CalculationValueHelper.getCalculationValue(transEnd, "DATE", objectType);
		globalObj.setAttribute("PeriodEndDate", endValue);

		periodLogger.logVariableDefinitions(varCache);
		periodLogger.logObjectCache(dataMgr.getObjects(transStart, transEnd));		
				
		// Element 0 is the date without its summertime part; it selects the job definition valid
		// at the period start.
		String[] dateAndDst = CalculationValueHelper.splitDateAndDst(transStart);
		String transStartClean = dateAndDst[0];
		
		JobDefinition jobDef = dataMgr.getJobDefinition(params.getJobCode(), transStartClean);
		// Marks the job record as used in the record cache; passes, current objects and rules are
		// touched the same way below.
		dataMgr.getRecordCache().touch(jobDef.getRecKey(), RecordCache.JOB);
		List<JobPass> passes = jobDef.getJobPasses();
		
		// Passes run in list order, and all of them share varCache and globalObj, so a later pass
		// sees what earlier passes left there.
		for (int p = 0; p < passes.size(); p++) {	
			long passStartTime = System.currentTimeMillis();
			PassLogger passLogger = periodLogger.getPassLogger();
			JobPass pass = passes.get(p);
			dataMgr.getRecordCache().touch(pass.getRecKey(), RecordCache.JOB);
			if (log.isDebugEnabled()) log.debug("Loop job pass " + (p + 1));
			try {
				
				// Always update global parameters for current pass
				updateGlobalParameters(globalObj, pass);

				// Generate the start and end dates for each increment within this pass
				final String intervals[][] = daytimeHelper.getIntervals(transStart, transEnd, pass.getExecFreq());
				
				// Set common logging attributes for the current pass
				passLogger.setAttribute("frequency", pass.getExecFreq());
				passLogger.setAttribute("order", pass.getCalcSeqOrder());
				Map passParams = pass.getGlobalParameters();
				
				// Each pass parameter goes into the pass log with its name lowercased and
				// underscores turned into hyphens, e.g. CALC_DATE becomes calc-date; a null value
				// is logged as an empty string.
				for (Iterator it = passParams.keySet().iterator(); it.hasNext();) {
					String name = (String) it.next();
					Object o = passParams.get(name);
					String value = "";
					if (o != null) {
						value = CalculationValueHelper.toString((CalculationValue)o);
					}
					passLogger.setAttribute(name.toLowerCase().replaceAll("_", "-"), value);
				}
				
				for (int i = 0; i < intervals.length; i++) {
										
					IncrementLogger incLogger = passLogger.getIncrementLogger();
								
					/*
					 * Important to note that we are not working with unique transaction time scopes but with time scopes interpreted where production day is in 
					 * the temporal referential
					 */
					
					final String intervalStart = intervals[i][0];
					final String intervalEnd = intervals[i][1];
					// The start date without its summertime part is the lookup key for this
					// increment's snapshot and rule versions.
					final String[] dateAndSummertimeFlag = CalculationValueHelper.splitDateAndDst(intervalStart);
					final String intervalStartClean = dateAndSummertimeFlag[0];
					
					incLogger.setAttribute("increment-start", intervalStart);
					incLogger.setAttribute("increment-end", intervalEnd);
					// Here the object type follows the pass frequency, not the period code, so a
					// daily period with an hourly pass gets SUB_DAY increment dates.
					if (daytimeHelper.isSubDailyTimeScopeCode(pass.getExecFreq())) {
						objectType = "SUB_DAY";		
					} else {
						objectType = "DAY";
					}
					
					CalculationValue incStartValueTemp = CalculationValueHelper.getCalculationValue(intervalStart, "DATE", objectType);					
					// IncrementStartDate is the increment start converted to DAY type, while
					// IncrementStartTime below holds the sub-daily form.
					CalculationValue incStartValue = CalculationValueHelper.toDate(incStartValueTemp, "DAY");
					globalObj.setAttribute("IncrementStartDate", incStartValue);
					
					CalculationValue incStartValueSD = null;
					// Without DST info for the start, null is passed for IncrementStartTime and
					// only a warning is logged, so the value from the previous increment is not
					// kept.
					if(!daytimeHelper.hasDstInfo(intervalStart)) {
						log.warn("UTC2LOCALDIFF is not registered for '" + intervalStart + "'.");
					}	
					else {
						incStartValueSD = CalculationValueHelper.toSubDate(incStartValueTemp, daytimeHelper);				   	
					}
					globalObj.setAttribute("IncrementStartTime", incStartValueSD);					
					CalculationValue incEndValue = CalculationValueHelper.getCalculationValue(intervalEnd, "DATE", objectType);
					globalObj.setAttribute("IncrementEndDate", incEndValue);
					
					// Refreshed for every increment. If the lookup fails, the increment stops
					// with an error.
					setSystemRefValues(globalObj, dataMgr, intervalStart);	
					
					// Execute calculations					
					try {						
						// Snapshot of the objects valid at the increment start, passed to every
						// rule run in this increment.
						ObjectCollection snapshot = dataMgr.getSnapshot(intervalStartClean);
						
				    	SetValue objects = snapshot.getObjectsSet();
				    	int numObjects = objects.getNumberOfValues();
				    	
						// Only objects of this pass's calculation sequence order are executed;
						// numObjects counts the whole snapshot set and is only logged.
						List execObjs = snapshot.getExecutionObjects(pass.getCalcSeqOrder());
						int numExecObjects = execObjs.size();						
						
						CalculationValue systemObjectKey = CalculationValueHelper.getCalculationValue("system", "STRING", "SYSTEM");
						String logMsg = 
							"Transaction=[" + transStart + ", " + transEnd +  ">, Pass params=(" + passParams + ")" + 
							", Increment#=" + (i+1) + ", Increment=[" + intervalStart + ", " + intervalEnd +  ">" +
							", #Objects=" + numObjects + ", #ExecObjects=" + numExecObjects + ".";
						
						log.info("Running increment where " + logMsg);
						
						CalculationValue globalObjectKey = globalObj.getKey();
						Iterator execObjIterator = execObjs.iterator();
						while (execObjIterator.hasNext()) {
							
							CalcObjectLogger calcObjLogger = incLogger.getCalcObjectLogger();
							
							CalculationObject currentExecObj = (CalculationObject) execObjIterator.next();
							
							CalculationValue currentObjectKey = currentExecObj.getKey();
							dataMgr.getRecordCache().touch(currentObjectKey, RecordCache.THIS);
							String calcRuleObjectId = currentExecObj.getCalcRuleId();
							// Uses the rule version valid at the increment start, so a rule
							// changed mid-period is picked up from the next increment on.
							CalcRule rule = dataMgr.getExecutionrule(calcRuleObjectId, intervalStartClean);
							String calcRuleCode = rule.getCode();
							
							if (log.isDebugEnabled()) log.debug("Current calc object is: " + currentObjectKey.toString() + ", calc type is: [objectId=" + calcRuleObjectId + ", code=" + calcRuleCode + "]");
							
							try {
								
								calcObjLogger.setAttribute("key", CalculationValueHelper.toString(currentObjectKey));
								calcObjLogger.setAttribute("calc-rule-code", calcRuleCode);
								calcObjLogger.setAttribute("calc-rule-id", calcRuleObjectId);
								
								// Add local variables into variable cache
								mergeLocalVariables(varCache, rule.getLocalVariables());
								
								// Run calculation rule
								CompiledMathml cm = rule.getCompiledMathml();
								dataMgr.getRecordCache().touch(rule.getRecKey(), RecordCache.RULE);
								dataMgr.getRecordCache().touch(rule.getParentRecKey(), RecordCache.RULE);
								// Object keys are passed as scalar values, together with all run
								// parameters and the daytime helper.
								mi.executeCalcRule(cm, snapshot, varCache, currentObjectKey.toScalarValue(), globalObjectKey.toScalarValue(), systemObjectKey.toScalarValue(), params.getAllParams(), calcObjLogger, daytimeHelper);
								
							} catch (Exception e) {
								// This wrapper is wrapped again by the increment and pass catches,
								// so the exception chain names the object, the increment and the
								// pass.
								throw new EngineException("Error executing calculations where calculation object is " + currentObjectKey.toString() + 
														  " and calc rule is " + "code='" + calcRuleCode + "' and objectId='" + calcRuleObjectId + "']", e);
							}							
						}					
					} catch (Exception e) {
						throw new EngineException("Error running increment where start date is " + intervalStart + " and end date is " + intervalEnd, e);
					}					
				}				
			} catch (Exception e) {
				throw new EngineException("Error running pass where calculation sequence is " + pass.getCalcSeqOrder() + " and frequency is " + 
										  pass.getExecFreq() + " and Job Code is " + params.getJobCode(), e);
			}
			
			long passExecTime = System.currentTimeMillis() - passStartTime;
			log.info("Pass " + (p+1) + " of " + passes.size() + " [" + pass.getExecFreq() + ", " + pass.getCalcSeqOrder() +"] completed in " + passExecTime + "ms.");
		}

		log.info("Memory usage after execution is " + (Runtime.getRuntime().totalMemory() - 
				 Runtime.getRuntime().freeMemory()) / 1024 + "kB");
		
		// Write the results to the database
		try {
			// Results are written only when not simulating and the execmode parameter equals
			// "normal"; otherwise the transaction ends without writing.
			if (!params.isSimulate() && params.getAllParams().get("execmode").equals("normal")) {
				dataMgr.write(varCache, transStart, transEnd);
				
				// Executes user exit code!
				dataMgr.callUserExit(runNo, transStart, transEnd, params);
				
				log.info("Memory usage after data write is " + (Runtime.getRuntime().totalMemory() - 
						 Runtime.getRuntime().freeMemory()) / 1024 + "kB");
			}
		} catch (Exception e) {
			log.info("CalcTransactionBean.newTransaction() for period [" + transStart + " - " + transEnd + "] will be ROLLED BACKED!");
			// Marks rollback explicitly before rethrowing, so whatever the write did is undone
			// however the container treats EngineException.
			ctx.setRollbackOnly();
			throw new EngineException("Error writing results to database.", e);
		}
		
		log.info("CalcTransactionBean.newTransaction() for period [" + transStart + " - " + transEnd + "] will be COMMITTED.");
		
		// Every normal completion returns true; failures are reported only by exception.
		return true;
	}

	/**
	 * Sets the system reference values valid from the given date as attributes of the global object.
	 */
	private void setSystemRefValues(CalculationObjectImpl globalObj, DataManager dtMgr, String fromDate){
		// Copies every reference value onto the global object under its own name, replacing any
		// attribute of the same name, e.g. a value set earlier from a pass parameter.
		Map systemRefValues;
		try {
			// A DataAccessException is rethrown, so a failed lookup stops the increment.
			systemRefValues = dtMgr.getSystemReferenceValues(fromDate);
			for(Iterator iter = systemRefValues.keySet().iterator();iter.hasNext();){
				String key = (String)iter.next();
				CalculationValue value = (CalculationValue)systemRefValues.get(key);
				globalObj.setAttribute(key, value);
			}
		} catch (DataAccessException e) {
			throw new EJBException("Error reading system reference values for " + fromDate, e);
		}
	}
	
	/** 
	 * Add local variables used in this calculation rule (and not already defined in the variable cache)
	 * to the variable cache
	 */
	private void mergeLocalVariables(VariableCollection varCache, PreparedMathml.LocalVariableMeta[] localVars) throws CalculationException {
		// Every local variable of the rule is handed to the cache by name, data type and dimension
		// object types; this runs before each rule execution, so a rule's variables are merged
		// once per object and increment.
		for (int i = 0; i < localVars.length; i++) {
			PreparedMathml.LocalVariableMeta var = localVars[i];
			varCache.mergeLocalVariable(var.name, var.dataType, var.dimensionObjectTypes);
		}
	}

	/** 
	 * Sets all global parameters for this calculation pass.
	 */
	private void updateGlobalParameters(CalculationObjectImpl globalObj, JobPass pass) throws CalculationException {
		// Parameters are only set and never cleared, so a global attribute from an earlier pass
		// stays on the global object when the current pass does not define it.
		Map params = pass.getGlobalParameters();
		Iterator it =  params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			CalculationValue value = (CalculationValue) entry.getValue();
			globalObj.setAttribute(name, value);
			if (log.isDebugEnabled()) log.debug("adding global attribute: name: " + name + ", value: " + value);
		}
	}	
	
}
