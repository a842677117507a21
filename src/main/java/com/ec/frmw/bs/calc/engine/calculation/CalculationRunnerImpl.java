/*
 * Runs one calculation outside any container, with the same steps and reporting as the EJB runner.
 * createLogRecord writes the initial log record through a newly created log manager. execute
 * starts the context's log manager on a connection and runs a freshly built calculation engine.
 * Its finally block then records memory and timing statistics, maps the numeric response status to
 * a log exit status, fills the event response, and finishes the log before releasing the
 * connection.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.EventResponse;
import com.ec.eccore.controller.event.TaskRecord;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogMgr;
import com.ec.frmw.bs.calc.engine.common.ExceptionHelper;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.mathml.exception.UserException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Runs a calculation without container transaction handling.
 */
public class CalculationRunnerImpl implements	CalculationRunner 
{
	
	/**
	 * Exit status strings passed to the log manager when execute finishes, picked from the numeric
	 * response status.
	 */
	public class Status
	{
		public static final String SUCCESS = "SUCCESS";
		public static final String SUCCESS_SIMULATE = "SUCCESS_SIMULATE";
		public static final String FAILURE = "FAILURE";
	}
	  
	private Logger log = Logger.getLogger(getClass().getName());
	
	public CalculationRunnerImpl() 
	{
	}

	/**
	 * Wraps every failure in an EngineException with one message and always releases the
	 * connection; unlike execute, it creates a new log manager instead of reading the context's.
	 */
	@Override
	public void createLogRecord(ExecutionContext executionContext) throws RemoteException, CalculationException
	{
		LogMgr logMgr = null;
		Connection conn = null;
		try 
		{
			EngineParameters parameters = executionContext.getParameters();

			conn = ConnectionFactory.getConnection();

			logMgr = executionContext.createLogManager();
			logMgr.createLogRecord(conn, parameters.getParametersRaw());

		} 
		catch (SQLException e) 
		{
			throw new EngineException("Failed to create log record. ", e);
		} 
		catch (NamingException e) 
		{
			throw new EngineException("Failed to create log record. ", e);
		} 
		catch (Exception e) 
		{
			throw new EngineException("Failed to create log record. ", e);
		} 
		finally
		{
			ConnectionFactory.cleanUp(conn);
		}
	
		
	}
	
	
	/**
	 * Catches any Throwable without rethrowing it, so an engine failure, including an error such
	 * as running out of memory, is reported through the response status and text.
	 */
	@Override
	public void execute(ExecutionContext executionContext, String delayedError, EventResponse response) throws RemoteException, CalculationException 
	{
		EngineParameters parameters = null;
		LogMgr logMgr = null;
		Connection conn = null;
		long t0 = -1;
		long t1 = -1;
		String periodStart = null;
		String periodEnd = null;
		String responseMsg = null;
		String exitMsg = "Ok";

		// Codes are 0 success, 1 warning and 2 failure; only the branch where validation passes
		// sets 0.
		int responseStatus = 2; // failure
		
		try 
		{
			t0 = System.currentTimeMillis();
			// Heap in use, in whole MB: 805306368 total minus 536870912 free bytes is 268435456,
			// and dividing twice by 1024 gives 256.
			executionContext.getStatistics().addStatistics(
					"Memory (MB]",
					"Start", 
					(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);
			parameters = executionContext.getParameters();
			
			periodStart = parameters.getValue(EngineParameter.TRANS_STARTDATE);
			periodEnd = parameters.getValue(EngineParameter.TRANS_ENDDATE);

			conn = ConnectionFactory.getConnection();
			
			parameters = executionContext.getParameters();
			
			logMgr = executionContext.getLogManager();
			// The log is started before the delayed error check, so that error is still passed to
			// logError in the catch block.
			logMgr.start(conn, parameters.getParametersRaw());
			
			// if there was some error, throw it now. it was delayed so logging can be done
			if (delayedError != null) {
				throw new EngineException(delayedError);
			}
	
			CalculationEngine engine = null;
            try
            {
                engine = CalculationEngineFactory.createCalculationEngine();
            }
            catch (Exception e)
            {
            	// Wrapping engine creation failures routes them through the same failure reporting
            	// as errors from the run.
            	throw new BusinessActionExecuteException(
    					"Failed to create CalculationEngine.", e);
            }
			
			 engine.run(executionContext);           
            t1 = System.currentTimeMillis();
			
            // Success needs the engine to have left "validation_status" as "Y" in the response
            // parameters; a missing or different value reports failure even though the run
            // finished.
            String validationStatus = (String) executionContext.getResponseParameterMap().get("validation_status");
         
            if ("Y".equals(validationStatus))
            {
            	responseStatus = 0; // success

    			// Integer division drops the fraction, so 65999 ms shows as [65sec].
    			responseMsg = "Calculation for period ["+periodStart+" - "+periodEnd+"]:"
    					+" OK" + " ["+(t1-t0)/1000+"sec]";
            }	
            else
            {
            	responseStatus = 2; // failure
            	responseMsg = "Validation failed";
            }

            String taskDescription = "DailyProductionAllocationNewEngine11";
            // Attached only on the path that finishes without an exception.
            List<TaskRecord> tasklist = executionContext.getRecordCache().toTaskRecordList(taskDescription);
            
			response.setAttribute("TASK_LIST", tasklist);
		} 	
		catch (Throwable t)
		{
			t1 = System.currentTimeMillis();
			responseStatus = 2; // failure
			
			// The log's exit message is the root cause's message, or its class name if that
			// message is null.
			Throwable rc = ExceptionHelper.getRootCause(t);
			if (rc.getMessage() != null) 
				exitMsg = rc.getMessage();
			else
				exitMsg = rc.getClass().getName();
			
			// A UserException found in the cause chain wins; otherwise t is used, unless its
			// direct cause is a CalculationException. For example, an EngineException wrapping a
			// CalculationException reports the wrapped exception and appends its read-exception
			// detail below.
			Throwable e = ExceptionHelper.getCause(t, UserException.class);
			if (e==null) {
				e=t;
				// unwrap a CalculationException carried as the direct cause
				if (t.getCause() instanceof CalculationException)
					e = t.getCause();
			}

			log.error("Got an exception: "+e.getMessage(), e);
						
			responseMsg = "Calculation for period ["+periodStart+" - "+periodEnd+"] FAILURE:"+e.getMessage()+"["+(t1-t0)/1000+"sec]";
			
			// Null when the failure came before getLogManager returned, in which case nothing is
			// written to the run log.
			if (logMgr != null)
				logMgr.logError(e);
			
            if (ExceptionHelper.isOutOfMemoryException(e)) {
            	log.error("Got an out of memory, clearing data and previous log."+e.getMessage(), e);
            	responseMsg = responseMsg+"\nOut of memory error:"+e.getMessage();
            }
			
            if (e instanceof CalculationException) 
			{
            	responseMsg = responseMsg + "\nCalculationException message:"+e.getMessage()+"\n\n"+ExceptionHelper.getReadException(e);
			}
		} 
		finally {
				
				try
				{
					// log statistics
					ExecutionStatistics statistics = executionContext.getStatistics();
					
					executionContext.getStatistics().addStatistics(
							"Memory (MB]",
							"Finished (before GC)", 
							(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);
					
					executionContext.getStatistics().addStatistics(
							"Memory (MB]",
							"Finished (after GC)", 
							(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);
					
					t1 = System.currentTimeMillis();
					long totRunTime = t1 - t0;
					log.info("Total run time is " + totRunTime + " ms.");
					
					// Subtracting the timings already logged leaves the unaccounted time under
					// "Execution": 8000 ms total with 6000 ms logged adds 2000.
					long totLoggedRunTime = statistics.getTotal("Timing [ms]");
					statistics.addStatistics("Timing [ms]", "Execution", totRunTime - totLoggedRunTime);
					
					String statMsg = "Execution Statistics:\r\n";
					// Each group becomes a header line followed by one " * item = value" line per
					// item.
					for (String group : statistics.getGroups()) {
						statMsg += group + ":\r\n";
						for (String item : statistics.getItems(group)) {
							statMsg += " * "+item+" = " + statistics.getStatistics(group, item) + "\r\n";
						}
					}
					
					log.info(statMsg);
				} 
				catch (Exception e) 
				{
					log.error(e.getMessage(), e);
				}
				
				// map the response status to the log exit status
				String exitStatus = null;
				
				exitStatus = Status.SUCCESS;
				
				// For example, status 0 with SIMULATE "Y" maps to SUCCESS_SIMULATE, status 0
				// otherwise to SUCCESS, and status 2 to FAILURE.
				if (0 == responseStatus) 
				{
					exitStatus = Status.SUCCESS;
	
					if ("Y".equals(parameters.getValue(EngineParameter.SIMULATE))) { 
						exitStatus = Status.SUCCESS_SIMULATE;
					}
				}
				// warning still counts as success
				else if (1 == responseStatus) 
				{
					exitStatus = Status.SUCCESS;
				}
				// failure
				else if (2 == responseStatus) 
				{
					exitStatus = Status.FAILURE;
				}
				
				Map<String, Object> valueByResponseParamName = null;
				valueByResponseParamName = executionContext.getResponseParameterMap();
					
				response.setStatusCode(responseStatus);
				response.setText(responseMsg);
				// The warn flag is capped at 1 by min, so 0 warnings give "0" and 3 give "1"; any
				// exception in this block is only logged, leaving the status and text already set.
				try 
				{
					// expose log url and warn flag for response code
					executionContext.setResponseParameter("EC.warnFlag", String.valueOf(Math.min(1, logMgr.getWarningCount())));
					executionContext.setResponseParameter("EC.logUrl", logMgr.getLogViewerUrl());
				
					// Every entry of the response parameter map becomes a response attribute with
					// the same name.
					for(String name : valueByResponseParamName.keySet()) 
					{
						Object value = valueByResponseParamName.get(name);
						response.setAttribute(name, value);
					}
									
					response.setAttribute("RUN_NO_STR", Long.toString(logMgr.getRunNo()));
				} 
				catch (Exception e) 
				{
					log.error(e.getMessage(), e);
				}
	
				try 
				{
					// Receives the exit status, the exit message ("Ok" unless the catch block
					// replaced it) and the response parameters. It uses the connection, so it runs
					// before cleanup, and its failures are only logged.
					logMgr.finish(conn, exitStatus, exitMsg, valueByResponseParamName);				
					
				} 
				catch (Exception e) 
				{
					log.error(e.getMessage(), e);
				}
			// The connection is released last, after both the start and the finish of the run log
			// have used it.
			ConnectionFactory.cleanUp(conn);
		} // end finally
	} // end execute


}
