/*
 * Runs a calculation job described by a user event. It checks and copies the event's parameters
 * into CalcParameters and builds the global and system calculation objects. It then splits the
 * date range into intervals and runs each one, or all of them together in SINGLE mode, through a
 * transaction bean looked up via JNDI. Data is loaded once, before the first transaction, and the
 * same DataManager is reused for every interval. In normal mode each transaction gets a database
 * log record, created before it runs and updated after; validate mode forces simulation and
 * attaches a task list built from the record cache. init must run before execute, and the first
 * failing interval stops the loop.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calcrule.transactionEjb.CalcTransactionEJB;
import com.ec.frmw.bs.calc.engine.common.CalculationObjectImpl;
import com.ec.frmw.bs.calc.engine.common.ExceptionHelper;
import com.ec.frmw.bs.calc.engine.exception.CreateTransactionException;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.engine.exception.MissingMandatoryParamException;
import com.ec.frmw.bs.calc.logger.LogMgr;
import com.ec.frmw.bs.calc.logger.LoggerException;
import com.ec.frmw.bs.calc.logger.PeriodLogger;
import com.ec.frmw.bs.calc.logger.layout.CalcLogEJB;
import com.ec.frmw.bs.calc.logger.layout.CalcLogEntityPK;
import com.ec.frmw.bs.calc.logger.layout.CalcLogHome;
import com.ec.frmw.bs.calc.logger.layout.CalcLogLocal;

import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

public class CalcRuleAction extends AbstractBusinessAction {
        /**
         * Set by init and read throughout execute, so init must be called before execute.
         */
        private UserEvent inputParams = null;

        @Override
        public Object execute(Connection con) throws BusinessActionExecuteException {
                log.info("Start Calculation Engine");
                log.info("com.ec.transaction.extended.timeout=[" + System.getProperty("com.ec.transaction.extended.timeout", "PROPERTY NOT FOUND!") + "]");

                // Holds the start time until it is replaced by the total elapsed milliseconds near
                // the end of execute.
                long totalExecTime = System.currentTimeMillis();

                UserEventResponse response = new UserEventResponse();
                // Status 0 means nothing has failed yet; the transaction loop only continues while
                // it stays 0, and every failure handler sets it to 2.
                response.setStatusCode(0);
                // Collects one line per interval, plus error and timing lines, and is written to
                // the response text at the end.
                String responseMsg = "";
                CalculationDaytimeHelper daytimeHelper = new CalculationDaytimeHelper();

                LogMgr logMgr = null;
                PeriodLogger periodLogger = null;
                CalcParameters params = new CalcParameters();
                CalculationObjectImpl globalObj = null;
                CalculationObjectImpl systemObj = null;
                RecordCache recordCache = null;
                String execmode = null;

                try {
                        // These keys are handled explicitly below; they are removed from a copy of
                        // the parameters so that all remaining keys pass through as extra STRING
                        // parameters. execmode is not in this list, so it is passed on that way
                        // too.
                        String[] predefinedParams = {
                                        "startdate",
                                        "context",
                                        "jobcode",
                                        "loglevel",
                                        "period",
                                        "enddate",
                                        "simulate",
                                        "calc_collection_id",
                                        "jobname",
                                        "dataset",
                                        "transactionmode"
                        };

                        // The defaults put below for execmode and simulate are written into this
                        // same map, so setAllParams sees them.
                        Map args = inputParams.getParmeters();

                        execmode = (String) args.get("execmode");

                        // A missing or blank execmode becomes "normal"; because it is read again
                        // below, execmode is never null after this point.
                        if (execmode == null || execmode.trim().length() == 0) {
                                args.put("execmode", "normal");
                        }

                        execmode = (String) args.get("execmode");

                        // Validate mode forces simulate to "Y" before the map is copied into
                        // params, so the simulate check further down turns simulation on.
                        if (execmode.equals("validate")) {
                                args.put("simulate", "Y");
                        }

                        // The cache gets a flag that is true only in validate mode; it is marked
                        // complete after the loop and, in validate mode, turned into the
                        // response's task list.
                        recordCache = new RecordCache(execmode.equals("validate"));

                        params.setAllParams(args);

                        // Each getMandatoryArg call throws MissingMandatoryParamException on an
                        // absent or empty value; the outer handlers catch it, so the run ends with
                        // status 2 before any transaction starts.
                        params.setFromDate(getMandatoryArg(args, "startdate"));
                        params.setContext(getMandatoryArg(args, "context"));
                        params.setJobCode(getMandatoryArg(args, "jobcode"));
                        params.setLogLevel(getMandatoryArg(args, "loglevel"));
                        params.setPeriod(getMandatoryArg(args, "period"));

                        String enddate = (String) args.get("enddate");

                        // For MTH or YR periods with no enddate, the end is derived from
                        // startdate: MTH gives the first day of the next month, YR the first day
                        // of the next year. A start in the middle of a month therefore ends at the
                        // start of the following month. Every other period must supply enddate.
                        if ((params.getPeriod().equalsIgnoreCase("MTH") || params.getPeriod().equalsIgnoreCase("YR")) && (enddate == null || enddate.equals(""))) {
                                enddate = params.getPeriod().equalsIgnoreCase("MTH") ? DateHelper.getFirstOfNextMonth(params.getFromDate()) : DateHelper.getFirstOfNextYear(params.getFromDate());
                        }
                        else {
                                enddate = getMandatoryArg(args, "enddate");
                        }

                        params.setToDate(enddate);

                        String simulate = (String) args.get("simulate");
                        // Only the exact string "Y" turns simulation on; "y", "N" or a missing
                        // value all mean false.
                        params.setSimulate(simulate != null && simulate.equals("Y"));
                        String transactionMode = (String) args.get("transactionmode");

                        // The helper is initialised before any of its period or interval queries
                        // below.
                        daytimeHelper.init();

                        // The period is read again through getMandatoryArg; it is the same value
                        // already stored in params.
                        boolean subDayCalc = daytimeHelper.isSubDailyTimeScopeCode(getMandatoryArg(args, "period"));
                        daytimeHelper.getMinutesForTimeScopeCode(getMandatoryArg(args, "period"));

                        // Lägg till ytterligare parametrar i inparameter-mängden.
                        params.addAdditionalParam("CalcCollectionId", getOptionalArg(args, "calc_collection_id"), "STRING");
                        // JobName is mandatory, while CalcCollectionId and DataSet become empty
                        // strings when absent.
                        params.addAdditionalParam("JobName", getMandatoryArg(args, "jobname"), "STRING");
                        params.addAdditionalParam("DataSet", getOptionalArg(args, "dataset"), "STRING");

                        // Övriga, ej fördefinierade parametrar läggs till som extra parametrar.
                        Map xargs = new HashMap(inputParams.getParmeters());
                        // The removal happens on the HashMap copy, so the event's own map keeps
                        // the predefined keys.
                        for (int i = 0; i < predefinedParams.length; i++)
                        {
                                xargs.remove(predefinedParams[i]);
                        }

                        for (Iterator it = xargs.keySet().iterator(); it.hasNext();) {
                                String name = (String) it.next();
                                String value = (String) xargs.get(name);
                                // Entries with null values are skipped; the cast above expects
                                // every value to be a String, and a value of another type raises
                                // an exception that the outer handlers catch.
                                if (value != null) {
                                        params.addAdditionalParam(name, value, "STRING");
                                }
                        }

                        // Create Globaliser- and Systemizer-CalculationObject.

                        globalObj = createGlobal(params);
                        // Both objects use an open timespan (null, null) and are shared by every
                        // transaction of the run.
                        systemObj = createSystem();

                        DataManager dataMgr = null;

                        long startLoad = 0;
                        long endLoad = 0;
                        boolean invalidFromDate = false;
                        boolean invalidToDate = false;

                        // Lost-hour (DST) checks apply only to sub-daily periods. The results are
                        // only recorded here and thrown inside the loop, so the error lands in the
                        // first interval's period log and log record.
                        if (subDayCalc) {
                                if (daytimeHelper.isLostHour(params.getFromDate())) {
                                        invalidFromDate = true;
                                }
                                if (daytimeHelper.isLostHour(params.getToDate())) {
                                        invalidToDate = true;
                                }
                        }
                        // Varje intervall körs i sin egen transaktion, om inte transactionmode är SINGLE.
                        String[][] transactions = null;
                        // Each row of intervals holds a start and an end date for one period.
                        String[][] intervals = daytimeHelper.getIntervals(params.getFromDate(), params.getToDate(), params.getPeriod());
                        // SINGLE collapses the run into one transaction from the first interval's
                        // start to the last interval's end; for example, three daily intervals
                        // become one row. Any other value, or none, gives one transaction per
                        // interval.
                        if (transactionMode != null && transactionMode.equals("SINGLE")) {
                                transactions = new String[1][2];
                                transactions[0][0] = intervals[0][0];
                                transactions[0][1] = intervals[intervals.length - 1][1];
                        }
                        else {
                                transactions = intervals;
                        }

                        // The status-code condition makes the loop stop after the first interval
                        // that fails.
                        for (int i = 0; response.getStatusCode() == 0 && i < transactions.length; i++) {

                                long start = System.currentTimeMillis();
                                String status = null;
                                String periodStart = null;
                                String periodEnd = null;
                                // Stays -1 outside normal mode, where no log record is created.
                                long runNo = -1;
                                long t0 = 0, t1 = 0, t2 = 0;

                                try {
                                        t0 = System.currentTimeMillis();
                                        periodStart = transactions[i][0];
                                        periodEnd = transactions[i][1];

                                        String timestamp;
                                        // If DateHelper cannot produce a calendar, a plain
                                        // GregorianCalendar is used instead, so a timestamp is
                                        // always available for the log record.
                                        try {
                                                timestamp = DateHelper.toIsoDate(DateHelper.getCalendarInstance());
                                                log.debug("Found date " + timestamp + " using DateHelper.getCalendarInstance()");
                                        } catch (Throwable e) {
                                                log.warn(e);
                                                // If anything is wrong we just use new gregoreancalendar
                                                timestamp = DateHelper.toIsoDate(new GregorianCalendar());
                                                log.error("Found date " + timestamp + " using GregorianCalendar");
                                        }

                                        // Create a log record only in normal execution mode.
                                        if (execmode.equals("normal")) {
                                                // The log record stores a copy of all parameters
                                                // plus this interval's bounds and the timestamp,
                                                // leaving the shared params unchanged.
                                                Map parameterMap = new HashMap(params.getAllParams());
                                                parameterMap.put("transaction-startdate", periodStart);
                                                parameterMap.put("transaction-enddate", periodEnd);
                                                parameterMap.put("timestamp", timestamp);

                                                runNo = createLogRecord(parameterMap);
                                        }

                                        // A new LogMgr is made for each transaction; after its
                                        // finish call it is set to null so the finally block does
                                        // not finish it a second time.
                                        logMgr = new LogMgr(runNo, params.getLogLevel());
                                        logMgr.init();

                                        periodLogger = logMgr.getPeriodLogger();
                                        periodLogger.setAttribute("period-start", periodStart);
                                        periodLogger.setAttribute("period-end", periodEnd);
                                        periodLogger.logInputParameters(params);

                                        // Endast start- och slutdatum kontrolleras mot
                                        // timmar som försvinner pga sommartid.
                                        if (invalidFromDate) {
                                                throw new EngineException("Invalid parameter value: startdate='" + params.getFromDate() + "'. The hour is lost due to DST.");
                                        }
                                        if (invalidToDate) {
                                                throw new EngineException("Invalid parameter value: enddate='" + params.getToDate() + "'. The hour is lost due to DST.");
                                        }

                                        // Data läses in endast inför första transaktionen.
                                        if (i == 0) {
                                                dataMgr = new DataManager(con, globalObj, systemObj, recordCache);
                                                startLoad = System.currentTimeMillis();
                                                dataMgr.initialize(params, daytimeHelper);
                                                endLoad = System.currentTimeMillis();
                                        }

                                        // start is reset here so that the transaction's own time
                                        // excludes log setup; the load time is added separately
                                        // below.
                                        start = System.currentTimeMillis();
                                        log.info("About to create new transaction...");
                                        // A fresh bean is looked up through JNDI for each
                                        // transaction.
                                        CalcTransactionEJB trans = getTransactionBean();

                                        trans.newTransaction(dataMgr, params, globalObj, systemObj, periodStart, periodEnd, periodLogger, runNo, daytimeHelper);

                                        t1 = System.currentTimeMillis();
                                        log.info("Transaction execution time (excl. log write) was " + (t1 - t0) + "ms.");

                                        // The seconds shown use integer division, so 1999 ms
                                        // appears as 1sec.
                                        responseMsg += "\nCalculation for period [" + periodStart + " - " + periodEnd + "]: OK [" + (t1 - t0) / 1000 + "sec]";

                                        logMgr.finish();
                                        logMgr = null;

                                        t2 = System.currentTimeMillis();
                                        log.info("Log write took " + (t2 - t1) + "ms.");

                                        // In simulate mode a successful run is recorded as
                                        // SUCCESS_SIMULATE rather than SUCCESS.
                                        if (params.isSimulate()) {
                                                status = "SUCCESS_SIMULATE";
                                        }
                                        else {
                                                status = "SUCCESS";
                                        }
                                } catch (Throwable e) {
                                        // Any failure in one transaction, including Errors, is
                                        // handled here; the status code of 2 ends the loop after
                                        // this pass.
                                        response.setStatusCode(2);
                                        log.error("Got an exception: " + e.getMessage(), e);
                                        responseMsg += "\nCalculation for period [" + periodStart + " - " + periodEnd + "] FAILURE:" + e.getMessage() + "[" + (System.currentTimeMillis() - t0) / 1000 + "sec]";

                                        // Hantering av 'out of memory'-exceptions
                                        if (ExceptionHelper.isOutOfMemoryException(e)) {
                                                dataMgr.clear();
                                                logMgr.reset();
                                                periodLogger = logMgr.getPeriodLogger();

                                                log.error("Got an out of memory, clearing data and previous log." + e.getMessage(), e);
                                                responseMsg += "\nOut of memory error:" + e.getMessage();
                                        }

                                        try {
                                                if (periodLogger != null) {
                                                        // periodLogger is still null if the failure happened
                                                        // before the log manager was set up.
                                                        periodLogger.error(e, null);
                                                }
                                        } catch (LoggerException e1) {
                                                log.error("Failed to log error message in calculation log", e1);
                                        }

                                        status = "FAILURE";

                                        if (e instanceof CalculationException) {
                                                // CalculationExceptions get extra detail from
                                                // ExceptionHelper in the response text.
                                                responseMsg += "\nCalculationException message:" + e.getMessage() + "\n\n" + ExceptionHelper.getReadException(e);
                                        }
                                } finally {
                                        // Finishes the log only when an exception skipped the
                                        // normal finish call in the try block.
                                        if (logMgr != null) {
                                                logMgr.finish();
                                                logMgr = null;
                                        }
                                }

                                long end = System.currentTimeMillis();
                                // Elapsed seconds are this transaction's time plus an equal share
                                // of the data load time. For example, 4000 ms of work, 9000 ms of
                                // load and 3 transactions give (4000 + 3000) / 1000 = 7. The
                                // result is 0 if no data was ever loaded.
                                long elapsedTime = (endLoad == 0) ? 0 : ((end - start) + (endLoad - startLoad) / transactions.length) / 1000;
                                // Loggposten uppdateras endast i normal-läge.
                                if (execmode.equals("normal")) {
                                        // The record created before the transaction is updated
                                        // with its final status and time, on success or failure
                                        // alike.
                                        updateLogRecord(runNo, status, elapsedTime, params.getLogLevel());
                                }
                        } // for transaktioner
                } catch (CalculationException e) {
                        log.error("Got a CalculationException: " + e.getMessage(), e);
                        responseMsg += "\nGot a CalculationException: " + e.getMessage();
                        response.setText(responseMsg);
                        response.setStatusCode(2);
                } catch (Exception e) {
                        log.error("Got an Exception: " + e.getMessage(), e);
                        responseMsg += "\nGot an Exception: " + e.getMessage();
                        response.setText(responseMsg);
                        response.setStatusCode(2);
                } catch (Throwable e) {
                        log.error("Got a Throwable: " + e.getMessage(), e);
                        responseMsg += "\nGot a Throwable: " + e.getMessage();
                        response.setText(responseMsg);
                        response.setStatusCode(2);
                }

                // The cache counts as complete only when every transaction succeeded.
                recordCache.setIsComplete(response.getStatusCode() == 0);

                // In validate mode the task description is the name attribute of /data/action in
                // the event's XML; it stays null when there is no document or no such element.
                if (execmode.equals("validate")) {
                        String taskDescription = null;
                        Document doc = userEvent.getDocument();

                        if (doc != null) {
                                Element action = (Element) doc.selectSingleNode("/data/action");

                                if (action != null) {
                                        taskDescription = action.attributeValue("name");
                                }
                        }
                        response.setAttribute("TASK_LIST", recordCache.toTaskRecordList(taskDescription));
                }

                // Total run time, including parameter handling, data load and all transactions, is
                // reported in whole seconds.
                totalExecTime = System.currentTimeMillis() - totalExecTime;
                responseMsg += "\nEC Calculation Engine Completed in " + (totalExecTime / 1000) + "Sec";
                log.info("Respons Message [" + response.getStatusCode() + "]: " + responseMsg);

                response.setText(responseMsg);
                return response;
        }

        @Override
        public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
                // The event is kept in inputParams so that execute and updateLogRecord can reach
                // its parameters and user principal.
                super.init(userEvent);
                inputParams = userEvent;
        }

        /**
         * Hämtar en stateless session bean (transaktion) via JNDI.
         *
         * @return ett objekt utifrån vilket man kan använda affärsfunktionella
         *         metoder.
         * @throws CreateTransactionException
         */
        private CalcTransactionEJB getTransactionBean() throws CreateTransactionException {
                // Naming and EJB failures are both wrapped in CreateTransactionException, which
                // the per-transaction handler catches as a failure of that interval.
                try {
                        InitialContext initialContext = new InitialContext();
                        CalcTransactionEJB calcTrans = (CalcTransactionEJB) initialContext.lookup(CalcTransactionEJB.JNDI_APP_NAME);
                        log.debug("New transaction object successfully created");
                        return calcTrans;
                } catch (NamingException ex) {
                        throw new CreateTransactionException("Failed to create a new transaction (stateless session bean). " + "Something is wrong with the context.", ex);
                } catch (EJBException ex) {
                        throw new CreateTransactionException("Failed to create a new transaction (stateless session bean), " + "i.e. the execution of a remote method call failed.", ex);
                }
        }

        private String getMandatoryArg(Map values, String key) throws MissingMandatoryParamException {
                // The value is turned into text with toString; null or empty text throws, but text
                // made only of whitespace is accepted.
                Object val = values.get(key);
                String strVal = (val == null) ? null : val.toString();

                if (strVal == null || strVal.length() == 0) {
                        throw new MissingMandatoryParamException("Missing value for mandatory input parameter " + key);
                }

                return strVal;
        }

        private String getOptionalArg(Map values, String key) {
                // Unlike getMandatoryArg, this returns "" for an absent or empty value, so callers
                // never get null.
                Object val = values.get(key);
                String strVal = (val == null) ? null : val.toString();

                if (strVal == null || strVal.length() == 0) {
                        return "";
                }

                return strVal;
        }

        /**
         * Create Globaliser-CalculationObject.
         */
        private static CalculationObjectImpl createGlobal(CalcParameters params) throws CalculationException {
                // The global object has Key and Code GLOBAL, type GLOBAL and a Period attribute
                // set to the job's period code.
                Timespan globalObjTimespan = new Timespan(null, null);
                CalculationObjectImpl globalObj = new CalculationObjectImpl(globalObjTimespan);
                globalObj.setAttribute("Key", CalculationValueHelper.getCalculationValue("global", "STRING", "GLOBAL"));
                globalObj.setAttribute("Code", CalculationValueHelper.getCalculationValue("global", "STRING", "GLOBAL"));
                globalObj.setAttribute("ObjectType", CalculationValueHelper.getCalculationValue("GLOBAL", "STRING", null));
                globalObj.setAttribute("Period", CalculationValueHelper.getCalculationValue(params.getPeriod(), "STRING", null));
                return globalObj;
        }

        /**
         * Create Systemizer-CalculationObject.
         */
        private static CalculationObjectImpl createSystem() throws CalculationException {
                // The system object has only Key and ObjectType attributes; unlike the global
                // object it sets no Code or Period.
                Timespan systemObjTimespan = new Timespan(null, null);
                CalculationObjectImpl systemObj = new CalculationObjectImpl(systemObjTimespan);
                systemObj.setAttribute("Key", CalculationValueHelper.getCalculationValue("system", "STRING", "SYSTEM"));
                systemObj.setAttribute("ObjectType", CalculationValueHelper.getCalculationValue("SYSTEM", "STRING", null));
                return systemObj;
        }

        /**
         * Skapar en loggpost i databasen.
         *
         * @param params
         * @return körningsnumret för den skapade loggposten
         * @throws EngineException
         */
        private long createLogRecord(Map params) throws EngineException {
                // Creating a CalcLog entity through its home inserts the record, and the run
                // number is read from the new entity's primary key.
                long runNo = -1;

                try {
                        InitialContext init = new InitialContext();
                        CalcLogHome calcLogHome = (CalcLogHome) init.lookup(CalcLogEJB.JNDI_APP_NAME);
                        CalcLogLocal calcLog = calcLogHome.create(params);
                        runNo = calcLog.getId().getRunNo();
                } catch (NamingException | CreateException e) {
                        throw new EngineException("Error creating Log Record " + e.getMessage(), e);
                }

                return runNo;
        }

        private void updateLogRecord(long runNo, String status, long time, String logLevel) throws EngineException {
                try {
                        // The record is found by a key built from the caller's system name and the
                        // run number, then updated and stored. Any failure is wrapped in
                        // EngineException, which the surrounding execute code catches.
                        CalcLogEntityPK pk = new CalcLogEntityPK(ECSessionContext.getSystemName(inputParams.getUserPrincipal()), runNo);

                        InitialContext init = new InitialContext();
                        CalcLogLocal calcLog = (CalcLogLocal) init.lookup(CalcLogEJB.JNDI_APP_NAME);
                        calcLog.activateEJB(pk);
                        calcLog.setStatus(status);
                        calcLog.setElapsedTime(time);
                        calcLog.setLogLevel(logLevel);
                        calcLog.ejbStore();
                } catch (Exception e) {
                        throw new EngineException("Error updating log record", e);
                }
        }
}
