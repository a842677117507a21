package com.ec.frmw.bs.calc.engine;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.TaskRecord;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calcrule.CalcRuleAction;
import com.ec.frmw.bs.calc.engine.calculation.CalculationAction;
import com.ec.frmw.bs.calc.logger.LogMgr;
import com.ec.frmw.bs.calc.logger.PeriodLogger;
import com.ec.frmw.bs.calc.logger.TaskLogger;
import com.ec.frmw.bs.calc.logger.layout.CalcLogEJB;
import com.ec.frmw.bs.calc.logger.layout.CalcLogHome;
import com.ec.frmw.bs.calc.logger.layout.CalcLogLocal;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Works as unique entry point for executing calculation.
 * It checks whether a calculation exists for the job and according to this chooses new or old logic.
 */
public class CalcAction extends AbstractBusinessAction 
{
	/**
	 * Business action executes calculation.
	 */
	protected AbstractBusinessAction businessAction = null;
	/**
	 * Flag shows what calculation logic must be used.
	 * True means new calculation engine is used.
	 * Calculation exists.
	 */	
	protected boolean isNewEngine = false;
		
	/**
	 * Filled as a side effect of existsCalculation when a row is found. In new-engine mode execute
	 * uses it in place of the caller's "period".
	 */
	protected String calcPeriod = null;
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException 
	{
		// --------- Save global parameters
		// Save 'period' parameters to restore it after executing of the calculation.
		String period = userEvent.getParameter("period"); 
		
		// ---------- If new execution mode 
		if(isNewEngine){
			// The job id doubles as the calculation id, and the stored calc period overrides the
			// requested period for the delegate.
			userEvent.setParameter("calculation_id", userEvent.getParameter("jobid"));
			userEvent.setParameter("period", calcPeriod);
		}

		Object response = null;
		try{
			// The two overrides are undone only after a normal return. An exception from the
			// delegate leaves calculation_id and the stored period in userEvent.
			response = businessAction.execute(conn);

			// --------- Restore global parameters
			if(isNewEngine){
				userEvent.setParameter("calculation_id", null);
				userEvent.setParameter("period", period);
			}
		}catch (ExecutionException ex){
			// Only ExecutionException is wrapped here; any other exception propagates as thrown.
			throw new BusinessActionExecuteException("Executing CalcAction",ex);
		}
		return response;
	}

	/**
	 * Chooses calculation engine and initializes it.
	 * @param userEvent
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		//------------ Looks for existence of the calculation
		String jobId = userEvent.getParameter("jobid");
		String jobCode = userEvent.getParameter("jobcode");
		// Null is written bare and other values quoted, so jobid=null and jobid='' stay
		// distinguishable in the log.
		String paramTxt = "jobid="+(jobId==null?"null":("'"+jobId+"'"))+", jobcode="+(jobCode==null?"null":("'"+jobCode+"'"));
		log.debug("Choose engine based on parameters: "+paramTxt);
		// This query also sets calcPeriod, so it must run before execute. A null or blank jobid
		// skips the query and selects the old engine.
		if(existsCalculation(jobId)){
			log.info("New calculation engine chosen.");
			isNewEngine = true;
			businessAction =  new CalculationAction();
		}else{
			log.info("Old calculation engine chosen.");
			isNewEngine = false;
			businessAction = new CalcRuleAction();
		}		
		// The chosen delegate is initialised with the same userEvent before this action's own
		// init.
		businessAction.init(userEvent);

		//Call super processing.
		super.init(userEvent);
	}

	/**
	 * Checks existence of calculation for defined object_id.
	 * @param objectId
	 * @return true if calculation exists, and false otherwise.
	 * @throws UnableToMakeBusinessAction 
	 */
	public boolean existsCalculation(String objectId) throws UnableToMakeBusinessAction
	{
		// --- if no object id
		if(objectId==null || (objectId!=null && objectId.trim().length()==0))
			return false;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;

		// Only the first returned row is read. If several rows share the object_id, whichever
		// calc_period comes first is used.
		final String query = 
			"select calc_period from ov_calculation where object_id=?";
		
		if(log.isDebugEnabled()){
			log.debug("Performing CALCULATION existence check for object_id='"+objectId+"' using sql: "+query );		
		}		
		try {
			// Uses its own pooled connection, not the caller's, and always releases it in finally.
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, objectId);
			rs = stmt.executeQuery();		
			
			if (rs.next()) {
				calcPeriod = rs.getString("calc_period");
				found = true;
			}		
		} catch (SQLException e) {
			log.error("CALCULATION existence check failed. ",e);
			// The SQL or naming exception is only logged; the thrown exception carries the message
			// alone.
			throw new UnableToMakeBusinessAction(
					"CALCULATION existence check failed.");
		} catch (NamingException e) {
			log.error("CALCULATION existence check failed. ",e);
			throw new UnableToMakeBusinessAction(
					"CALCULATION existence check failed. ");
		}finally{
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}

		if(log.isDebugEnabled()){
			// Logs calcPeriod, which can be null even when found is true if the column is null.
			log.debug("CALCULATION existence check for object_id='"+objectId+"' returns "+calcPeriod );		
		}		
		return found;
	}
	
	
	/**
	 * Stores a FAILURE calc log record for a failed validation run. It logs the period, input
	 * parameters and the response's TASK_LIST.
	 */
	public void createValidateErrorLog(UserEvent userEvent, UserEventResponse response, long elapsedMillis)
		throws NamingException, RemoteException, CreateException, CalculationException
	{
		// Creating log record and storing validation log
		InitialContext     init = new InitialContext();												

        // jndi lookup
        CalcLogHome calcLogHome =  (CalcLogHome)init.lookup(CalcLogEJB.JNDI_APP_NAME);
        // The created record supplies the run number that ties the LogMgr output to it.
        CalcLogLocal calcLog = calcLogHome.create(userEvent.getParmeters());
        long runNo = calcLog.getId().getRunNo();
        
		String logLevel = userEvent.getParameter("loglevel");									

		{	// init log manager
			LogMgr logMgr = new LogMgr(runNo, logLevel);
			logMgr.init();
		
		
			// log period and input parameters
	        PeriodLogger periodLogger = logMgr.getPeriodLogger();
			periodLogger.setAttribute("period-start", userEvent.getParameter("startdate")); 
			periodLogger.setAttribute("period-end", userEvent.getParameter("enddate"));
			periodLogger.logInputParameters(userEvent);
			
			
			{	// log the validation result
				TaskLogger taskLogger = periodLogger.getTaskLogger();
				if(response.getAttribute("TASK_LIST") != null){	    		
					final List<TaskRecord> tasks = (List)response.getAttribute("TASK_LIST");
					taskLogger.logTasks(tasks);		    	
				}					
			}
			
	        calcLog.setStatus("FAILURE");
	        // Stored in whole seconds, truncated: 1999 ms becomes 1.
	        calcLog.setElapsedTime(elapsedMillis/1000);
	        calcLog.setLogLevel(logLevel);	        
	        calcLog.ejbStore();
	        
			if(logMgr != null) {
				logMgr.finish();
				logMgr = null;
			}
		}
	}

}
