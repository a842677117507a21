/*
 * Runs one calculation end to end and is driven entirely by run(). It reads the calculation, then
 * the object, set and variable metadata and caches, publishes period dates as global attributes,
 * opens a root log entry and registers the variables the calculation references. It then executes
 * the calculation and runs an optional listed pre-save validator. The validator's result decides
 * whether variable values are written and a user exit is called, and a calculation event may also
 * be linked to the touched records. Any failure surfaces as an EngineException, and thread globals
 * are cleared at both the start and the end.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.ThreadGlobals;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.CalculationPreSaveValidator;
import com.ec.frmw.bs.calc.engine.calculation.logger.CalculationLogger;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogMgr;
import com.ec.frmw.bs.calc.engine.calculation.logger.UserMsgHelper;
import com.ec.frmw.bs.calc.engine.calculation.process.ICalculation;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.engine.exception.EngineException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CalculationEngineImpl implements CalculationEngine {
  
  /**
   * Logs a message when a step starts and the elapsed milliseconds when it stops; stop reuses the
   * message and start time of the latest start call, so each stop must follow its own start.
   */
  public static class Timer {
    private long startMillis = -1;
    private long stopMillis = -1;
    private String message = null;
    private Logger logger = null;
    private Level level = Level.INFO;
    public Timer(Logger log) {
      startMillis = System.currentTimeMillis();
      logger = log;
    }
    public void start(String msg) {
      startMillis = System.currentTimeMillis();
      message = msg;
      logger.log(level, message);
    }
    public void stop() {
      stopMillis = System.currentTimeMillis();
      logger.log(level, message + " took " + (stopMillis-startMillis) + "ms.");
    }
  }

  private Logger log = Logger.getLogger(getClass().getName());

  /**
   * Fixed key name passed to the database numbering function that assigns event numbers.
   */
  private static String EVENT_TABLE_NAME = "RECORD_EVENT";

  public CalculationEngineImpl() {
    super();
  }

  public void run(ExecutionContext ctx) throws CalculationException {
    EngineParameters parameters = null;
    ICalculation calculation = null;
    Timer timer = null;
    ExecutionStatistics statistics = null;
    try {
      // Clears values left on this thread by an earlier run so they cannot reach this one; the
      // finally block clears them again afterwards.
      ThreadGlobals.removeAllValues();
      parameters = ctx.getParameters();
      statistics = ctx.getStatistics();

      // TIMING: get calculation, initialise metadata and cache
      long configReadStart = System.currentTimeMillis();
      timer = new Timer(log);
      timer.start("Read and initialise calculation");
      // The calculation is read first because registration below needs its name, type, object id
      // and referenced variable names.
      calculation = ctx.readCalculation();
      timer.stop();

      timer.start("Read object metadata");
      ctx.initObjectMeta();
      timer.stop();

      timer.start("Initialise object cache");
      ctx.initObjectCache();
      timer.stop();

      timer.start("Read set metadata");
      ctx.initSetMeta();
      timer.stop();

      timer.start("Read variable metadata");
      ctx.initVariableMeta();
      timer.stop();
      // Covers only the steps from reading the calculation through variable metadata; the set and
      // variable cache initialisations below are timed but not added to this figure.
      long configReadTime = System.currentTimeMillis() - configReadStart;
      statistics.addStatistics("Timing [ms]", "Config read", configReadTime);

      timer.start("Initialise set cache");
      ctx.initSetCache();
      timer.stop();

      timer.start("Initialise variable cache");
      ctx.initVariableCache();
      timer.stop();

      // Set possible global variables
      String transStart = parameters.getValue("transaction-startdate");
      String transEnd = parameters.getValue("transaction-enddate");

      // Sub-daily periods use the SUB_DAY object type
      String calcPeriod = parameters.getValue("period");
      String calcPeriodObjectType = calcPeriod;
      // For a sub-daily period code the date values are typed as SUB_DAY; otherwise the raw period
      // parameter is used as the object type.
      if (ctx.getDaytimeHelper().isSubDailyTimeScopeCode(calcPeriod)) {
    	  calcPeriodObjectType = "SUB_DAY";	  
      }
      
      CalculationValue startValue = CalculationValueHelper.getCalculationValue(transStart, "DATE", calcPeriodObjectType);
      ctx.getObjectCache().setGlobalAttribute("PeriodStartDate", startValue);
      CalculationValue endValue = CalculationValueHelper.getCalculationValue(transEnd, "DATE", calcPeriodObjectType);
      ctx.getObjectCache().setGlobalAttribute("PeriodEndDate", endValue);

      // The time-of-day globals are derived from the date values just built, so the date globals
      // must be created first.
      CalculationValue startTimeValue = CalculationValueHelper.toSubDate(startValue, ctx.getDaytimeHelper());
      ctx.getObjectCache().setGlobalAttribute("PeriodStartTime", startTimeValue);
      CalculationValue endTimeValue = CalculationValueHelper.toSubDate(endValue, ctx.getDaytimeHelper());
      ctx.getObjectCache().setGlobalAttribute("PeriodEndTime", endTimeValue);

      // Write calculation run header
      LogMgr logMgr = ctx.getLogManager();
      // The root logger is attached to the context before execution so the calculation can log
      // into this run; logMgr is kept for the run number and event output later.
      CalculationLogger logger = logMgr.createRootCalculation(calculation.getName(), calculation.getType());
      ctx.setLogger(logger);

      // Register all variables visible to this calculation
      VariableCache varCache = ctx.getVariableCache();
      VariableMeta varMeta = ctx.getVariableMeta();

      // The returned set is extended in place with the names referenced by set metadata.
      Set<String> refVarNames = calculation.getReferencedVariableNamesRecursive();
      refVarNames.addAll(ctx.getSetMeta().getReferencedVariableNames());

      Map<String, VariableMeta.CalcVariable> globalVariables = varMeta.getGlobalVariables();

      // Global definitions are entered first and local ones second, so a local variable with the
      // same name replaces the global one; referenced names defined in neither map are not
      // registered.
      Map<String, VariableMeta.CalcVariable> variableBySignature = new HashMap<String, VariableMeta.CalcVariable>();
      for (String varName : refVarNames) {
        if (globalVariables.containsKey(varName)) {
          variableBySignature.put(varName, globalVariables.get(varName));
        }
      }

      Map<String, VariableMeta.CalcVariable> localVariables = varMeta.getLocalVariables(calculation.getObjectId());
      for (String varName : refVarNames) {
        if (localVariables.containsKey(varName)) {
          variableBySignature.put(varName, localVariables.get(varName));
        }
      }

      // Register a virtual error count variable
      variableBySignature.put("ErrorCount", new VariableMeta.CalcVariable(ctx.getCalculationId(), ctx.getPath(), "ErrorCount", "NUMBER", null));

      // Register remaining variables to the cache
      varCache.registerVariables(variableBySignature);


    // Used heap is total minus free memory, integer-divided to megabytes; for example 268435456
    // bytes gives 256.
    statistics.addStatistics("Memory (MB]" , "After config read and init" , (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);

    // TIMING: main calculation
    timer.start("Execute main calculation");
    calculation.execute(ctx);
    timer.stop();
    statistics.addStatistics("Memory (MB]" , "After execution (before GC)" , (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);
    statistics.addStatistics("Memory (MB]", "After execution (after GC)",
        (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);

    boolean validation_status = false;

    //Validate the execution if CalculationPreSaveValidator class parameter is defined
    String validatorClassName = parameters.getValue("validatorclass");

    // A null or empty class name counts as valid; a listed name is instantiated by reflection and
    // its result used; any other name throws EngineException, which the catch below wraps again.
    if (validatorClassName != null && validatorClassName.length() > 0) {
      //Only known validator classes may be instantiated
      if (CalculationPreSaveValidator.IMPLEMENTATION_CLASSES.contains(validatorClassName)) {
        Class<?> validatorClass = Class.forName(validatorClassName);
        CalculationPreSaveValidator validator = (CalculationPreSaveValidator)validatorClass.newInstance();
        validation_status = validator.validate(ctx) ? true : false;
        log.debug("CalculationPreSaveValidator.validate() : " + validation_status);
      } else {
        log.debug("Invalid calculation validator class had been defined - " + validatorClassName + ". Please correct it.");
        throw new EngineException("Invalid calculation validator class had been defined - " + validatorClassName + ". Please correct it.");
      }
    } else {
      log.debug("com.ec.frmw.bs.calc.engine.calculation.EngineParameter.VALIDATOR_CLASS not defined.");
      log.debug("No validation performed");
      //Consider undefined validation result as valid
      validation_status = true;
    }

    //Set validation status.
    ctx.setResponseParameter("validation_status", (validation_status ? "Y" : "N"));

    //Write the variable data to database if simulation is not defined as 'Y'
    //and if validation_status is true
    if ((!"Y".equals(parameters.getValue("simulate"))) && validation_status){
      // TIMING: write variable values
      timer.start("Write variable values");
      varCache.write();

      // The user exit runs only after a write and inside the same timed step; the call removes the
      // standard keys from the map it is given.
      callUserExitCalcEngine("postDataWrite", logMgr.getRunNo(), calculation.getContextId(), ctx.getParameters().getParametersRaw());
      timer.stop();
      statistics.addStatistics("Memory (MB]", "After data write", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);
    }
    else
    {
      log.info("No data written to database, data write is skipped.");
    }

    log.debug("Create Calculation Event : " + parameters.getValue("linktoevent"));

    // An event is created only when linktoevent is exactly "Y", after the data-write decision.
    if ("Y".equals(parameters.getValue("linktoevent"))) {
      createCalculationEvent(ctx);
    }

    }
    catch (Throwable error){
      log.error("Transaction will be ROLLED BACKED! Got an exception: ", error);
      throw new EngineException("Transaction will be ROLLED BACKED", error);
    } finally {
      ThreadGlobals.removeAllValues();
    }
  }

  /**
   * Does no database work when no records were touched. Otherwise it takes the next event number,
   * inserts the event row with the calculation id as description and batch-inserts one link
   * statement per touched record. It then writes the event number to the run output.
   */
  private void createCalculationEvent(ExecutionContext ctx) throws SQLException, NamingException, IOException {
    RecordCache recordCache = ctx.getRecordCache();
    List<RecordCache.Record> touchedRecords = recordCache.getTouchedRecords();

    if (touchedRecords.size() == 0) {
      log.debug("No records touched, no calculation event created");
      return;
    }

    //Using EVENT_TABLE_NAME constant "RECORD_EVENT" which cannot be controlled
    // outside the code. Direct injection of SQL is prevented.
    String getEventNoSQL = "SELECT TO_CHAR(EcDp_System_Key.assignNextNumber('" + EVENT_TABLE_NAME + "')) FROM DUAL";
    String insertEventSQL = "INSERT INTO DV_CALCULATION_EVENT (EVENT_NO, DESCRIPTION) VALUES (?,?)";

    if (log.isDebugEnabled()) {
      log.debug("getEventNoSQL : " + getEventNoSQL);
      log.debug("insertEventSQL : " + insertEventSQL);
    }

    String calcDescription = ctx.getCalculationId();

    // One connection carries the number lookup, the event insert and the link batch, and is closed
    // when the block ends.
    try (Connection conn = ConnectionFactory.getConnection()) {
      String eventNo = null;
      // Finding event no
      try (PreparedStatement pstm = conn.prepareStatement(getEventNoSQL);
          ResultSet rs = pstm.executeQuery()) {
        // If the query returns no row, eventNo stays null and the event row is inserted with a
        // null number.
        if (rs.next()) {
          eventNo = rs.getString(1);
        }
        if (log.isDebugEnabled()) {
          log.debug("Found new event no " + eventNo);
        }
      }
      try (PreparedStatement pstm1 = conn.prepareStatement(insertEventSQL);) {
        pstm1.setString(1, eventNo);
        pstm1.setString(2, calcDescription);
        try (ResultSet rs = pstm1.executeQuery()) {
          // Nothing to be done here, just need a resultset...
        }
      }
      // OK, event done, now link to records
      try (Statement stm = conn.createStatement();) {
        for (RecordCache.Record record : touchedRecords) {
            // Each record is checked before it joins the batch; the first one that fails throws a
            // NamingException before executeBatch, so no link statements are sent, although the
            // event insert has already been executed on this connection.
            if (TextResourceHelper.isValidSqlObjectName(record.dataTarget.trim())
                    && TextResourceHelper.isValidHexString(record.recId.trim())) {
                stm.addBatch(buildInsertConnectionSQL(eventNo, record.recId, record.dataTarget));
            } else {
                log.warn("Invalid parameters for SQL Insert into evt_tran_data_con. dataTarget: "
                        + TextResourceHelper.removeCRLF(record.dataTarget) + " recordId: "
                        + TextResourceHelper.removeCRLF(record.recId));
                throw new NamingException("Invalid parameters for SQL Insert into evt_tran_data_con. dataTarget: "
                        + TextResourceHelper.removeCRLF(record.dataTarget) + " recordId: "
                        + TextResourceHelper.removeCRLF(record.recId));
            }
        }
        stm.executeBatch();
      }
      // Write event number to output file
      LogMgr logMgr = ctx.getLogManager();
      // Writes "Event no : <number>" as an INFO message and flushes it through the log manager to
      // the run output and summary.
      com.ec.frmw.bs.calc.engine.calculation.logger.UserMsgHelper msgHelper = new UserMsgHelper();
      msgHelper.logMsg("sourceExecId", "INFO", "Event no : " + eventNo, null);
      msgHelper.writeToOutputAndSummary(logMgr, "");
    }
  }

  /**
   * Builds an INSERT ... SELECT that copies rev_no from the table named by ref_source. For
   * example, event "12", id "AB" and source "T" select '12', 'AB', rev_no, 'T' from T where
   * rec_id='AB', adding one link row per matching row.
   */
  private String buildInsertConnectionSQL(String event_no, String ref_rec_id, String ref_source) {
    String sql = "INSERT INTO evt_tran_data_con (EVENT_NO, REF_REC_ID, REF_REV_NO, REF_SOURCE_NAME) " + 
            "SELECT '" + event_no + "', '" + ref_rec_id + "',  rev_no ," + "'" + ref_source + "' \n" + 
            "FROM " + ref_source + "  WHERE rec_id='" + ref_rec_id + "'";
    log.debug(sql);
    return sql;
  }

  /*
   * Needs to handle basic parameters. For userdefined parameters just a concatenation is made
   */
  private void callUserExitCalcEngine(final String PROC_NAME, long runNumber, String contextId, Map<String, String> params) throws CalculationException {
    // The two lists stay index-aligned; the value at index i is bound to the marker at position
    // i+1, giving twelve procedure arguments in this fixed order.
    List<String> parameterMarkers = new ArrayList<String>();
    List<String> parameterVals = new ArrayList<String>();

    parameterVals.add(Long.toString(runNumber));
    parameterMarkers.add("to_number(?)");

    // remove both returns the value and drops the key, so standard parameters do not reappear in
    // the extras string.
    parameterVals.add(params.remove("transaction-startdate"));
    parameterMarkers.add("?");

    parameterVals.add(params.remove("transaction-enddate"));
    parameterMarkers.add("?");

    parameterVals.add(params.remove("startdate"));
    // Start and end dates must be text in the form YYYY-MM-DD, a literal T, then HH24:MI:SS, and
    // are converted in the database.
    parameterMarkers.add("to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')");

    parameterVals.add(params.remove("enddate"));
    parameterMarkers.add("to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')");

    parameterVals.add(contextId);
    parameterMarkers.add("?");

    parameterVals.add(params.remove("jobid"));
    parameterMarkers.add("?");

    parameterVals.add(params.remove("loglevel"));
    parameterMarkers.add("?");
    
    // Add 'period' parameter as additional
    parameterVals.add(params.remove("period"));
    parameterMarkers.add("?");
    
    // Add 'calc_collection_id' parameter as additional
    parameterVals.add(params.remove("calc_collection_id"));
    parameterMarkers.add("?");
    
    parameterVals.add(params.remove("dataset"));
    parameterMarkers.add("?");
    // The remaining parametervalues are put into their own strings
    String extras = StringHelper.concat(";", "=", params);
    parameterVals.add(extras);
    parameterMarkers.add("?");

    // For postDataWrite this yields {CALL Ue_Calc_Engine.postDataWrite(to_number(?), ?, ?, ...)}
    // with twelve markers.
    String pckProcName = "Ue_Calc_Engine." + PROC_NAME;
    String ueProcCall = "{CALL " +  pckProcName + "(" + StringHelper.concat(", ", parameterMarkers) + ")}";

    log.info(StringHelper.getSqlQueryLogMessage("Calling user exit procedure", ueProcCall, parameterVals));

    // Execute user exit
    try (Connection conn = ConnectionFactory.getConnection();
         CallableStatement stmt = conn.prepareCall(ueProcCall);) {
      String val;
      for (int index = 0; index < parameterVals.size(); index++) {
        val = parameterVals.get(index);
        // Null, empty and whitespace-only values are bound as "NOVALUE", so a missing jobid
        // reaches the procedure as that text; the run number is bound as text and converted by
        // to_number.
        stmt.setString(index + 1, val == null || val.trim().length() == 0 ? "NOVALUE" : val);
      }
      stmt.execute();
      stmt.close();
    } catch (SQLException | NamingException e) {
      // SQL and lookup failures become DataAccessException, which run() wraps again in
      // EngineException.
      throw new DataAccessException("Exception occured in call to user exit procedure: " + pckProcName + ".", e);
    }

  }

}
