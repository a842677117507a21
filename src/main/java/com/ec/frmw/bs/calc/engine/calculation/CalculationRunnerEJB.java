/*
 * Runs one calculation inside the container and reports the outcome through an event response and
 * a run log. createLogRecord opens a connection and has a freshly created log manager write the
 * initial log record. execute takes the context's log manager, starts the run on a connection,
 * then builds a calculation engine and runs it over the execution context. Whatever happens, the
 * finally block records memory and timing statistics, maps the numeric response status to a log
 * exit status, copies response parameters onto the response, and finishes the log before releasing
 * the connection.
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

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Stateless with a no-interface local view, so the factory can cast its JNDI lookup straight to
 * this class; callers need the WEB role, and each business call runs in a new transaction that
 * suspends any caller transaction.
 */
@Stateless
@LocalBean
@RolesAllowed({ "WEB" })

@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class CalculationRunnerEJB  implements	CalculationRunner 
{

	/**
	   * JNDI Global name.
	   */
	  public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-calc/" + CalculationRunnerEJB.class.getSimpleName();
	  /**
	   * JNDI Application name.
	   */
	  public static final String JNDI_APP_NAME = "java:app/frmw-calc/" + CalculationRunnerEJB.class.getSimpleName();
	  /**
	   * JNDI Module name.
	   */
	  public static final String JNDI_MODULE_NAME = "java:module/" + CalculationRunnerEJB.class.getSimpleName();

	  
	  private Logger log = Logger.getLogger(getClass().getName());
		@Resource
		private SessionContext sessionContext;
		
		// Exit status strings handed to the log manager's finish call, chosen from the numeric
		// response status at the end of execute.
		public class Status
		{
			public static final String SUCCESS = "SUCCESS";
			public static final String SUCCESS_SIMULATE = "SUCCESS_SIMULATE";
			public static final String FAILURE = "FAILURE";
		}

	// Every failure, checked or not, is rethrown as an EngineException with the same message, and
	// the finally block releases the connection on both paths; this method uses createLogManager,
	// while execute reads the context's manager with getLogManager.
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
	
	
	// The catch takes any Throwable and does not rethrow it, so engine failures, including errors
	// such as running out of memory, end up in the response status and text.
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

		// Response status codes here are 0 success, 1 warning and 2 failure; only the branch where
		// validation passes sets 0.
		int responseStatus = 2; // failure
		
		try 
		{
			t0 = System.currentTimeMillis();
			// Used heap in whole megabytes: 536870912 total minus 268435456 free bytes is
			// 268435456, and two integer divisions by 1024 give 256.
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
			// Starting the run log comes before the delayed error check, so a delayed error is
			// still passed to logError in the catch block.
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
            	// as errors from the run itself.
            	throw new BusinessActionExecuteException(
    					"Failed to create CalculationEngine.", e);
            }
			
			 engine.run(executionContext);           
            t1 = System.currentTimeMillis();
			
            // The outcome depends on the engine leaving "validation_status" set to "Y" in the
            // response parameters; any other value, or none, counts as failure even though the
            // engine finished without throwing.
            String validationStatus = (String) executionContext.getResponseParameterMap().get("validation_status");
         
            if ("Y".equals(validationStatus))
            {
            	responseStatus = 0; // success

    			// Integer division truncates the seconds, so a run of 12345 ms reads as [12sec].
    			responseMsg = "Calculation for period ["+periodStart+" - "+periodEnd+"]:"
    					+" OK" + " ["+(t1-t0)/1000+"sec]";
            }	
            else
            {
            	responseStatus = 2; // failure
            	responseMsg = "Validation failed";
            }

            String taskDescription = "DailyProductionAllocationNewEngine11";
            // The task list is attached only when the calculation completes without an exception.
            List<TaskRecord> tasklist = executionContext.getRecordCache().toTaskRecordList(taskDescription);
            
			response.setAttribute("TASK_LIST", tasklist);
		} 	
		catch (Throwable t)
		{
			t1 = System.currentTimeMillis();
			responseStatus = 2; // failure
			
			// The log exit message comes from the deepest cause: its message, or its class name
			// when that message is null.
			Throwable rc = ExceptionHelper.getRootCause(t);
			if (rc.getMessage() != null) 
				exitMsg = rc.getMessage();
			else
				exitMsg = rc.getClass().getName();
			
			// The error reported is a UserException from the cause chain when ExceptionHelper
			// finds one; otherwise the thrown object itself, or its direct cause when that is a
			// CalculationException. For example, an EngineException wrapping a
			// CalculationException reports the inner exception, which also adds the read-exception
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
			
			// logMgr is still null if the failure happened before getLogManager returned, in which
			// case nothing is written to the run log.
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
					
					// Timings already logged by the run are subtracted, so "Execution" holds the
					// remaining time: a 12000 ms run with 9500 ms logged records 2500.
					long totLoggedRunTime = statistics.getTotal("Timing [ms]");
					statistics.addStatistics("Timing [ms]", "Execution", totRunTime - totLoggedRunTime);
					
					String statMsg = "Execution Statistics:\r\n";
					// Each group is written as a header line followed by one " * item = value"
					// line per item.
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
				
				// For example, status 0 with SIMULATE "Y" gives SUCCESS_SIMULATE, status 0
				// otherwise gives SUCCESS, and status 2 gives FAILURE.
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
				// min caps the warn flag at 1, so zero warnings give "0" and a count such as 7
				// gives "1"; any exception in this block is only logged, leaving the status and
				// text already set.
				try 
				{
					// expose log url and warn flag for response code
					executionContext.setResponseParameter("EC.warnFlag", String.valueOf(Math.min(1, logMgr.getWarningCount())));
					executionContext.setResponseParameter("EC.logUrl", logMgr.getLogViewerUrl());
				
					// Each entry of the response parameter map is copied to the response as an
					// attribute under the same name.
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
					// replaced it) and the response parameters. It is passed the connection, so it
					// must run before cleanup, and its failures are only logged.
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
