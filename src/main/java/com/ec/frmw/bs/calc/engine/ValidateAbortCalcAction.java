/*
 * Runs a calculation in validate mode and turns the run into an error when any returned task has
 * type CP_ERROR, writing a failure log record in that case. It first asks CalcAction whether a
 * calculation row exists for the job id; when one exists, it only sets the validatorclass
 * parameter and returns an empty response, otherwise it runs CalcAction's init and execute in
 * turn. The execmode and timestamp parameters of the shared user event are changed only for the
 * run and put back in finally blocks. Each listed checked exception becomes status 2, with its
 * message as the response text.
 */
package com.ec.frmw.bs.calc.engine;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractControlPointAction;
import com.ec.eccore.controller.event.EventResponse;
import com.ec.eccore.controller.event.TaskRecord;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.logger.LoggerException;
import com.ec.frmw.bs.calc.logger.config.ConfigException;
import com.ec.frmw.bs.calc.logger.layout.LayoutException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.naming.NamingException;

public class ValidateAbortCalcAction extends AbstractControlPointAction
{
	public EventResponse executeAction(Connection conn)
		throws BusinessActionExecuteException 
	{
		UserEventResponse response = new UserEventResponse();
		CalcAction calcAction = new CalcAction();

		String jobId = userEvent.getParameter("jobid");
		boolean newEngine = false;
		try{
			// existsCalculation opens its own connection from ConnectionFactory instead of using
			// conn. A lookup failure is logged with its cause and leaves as
			// BusinessActionExecuteException carrying only the message.
			newEngine = calcAction.existsCalculation(jobId);
		} catch (UnableToMakeBusinessAction e) {
			log.error(e,e.getCause());
			throw new BusinessActionExecuteException(e.getMessage());
		}
		// With no braces, the else takes the whole try statement below as its body, so the run,
		// the CP_ERROR scan and the error log happen only when no calculation exists for the job
		// id.
		if (newEngine)
			userEvent.setParameter("validatorclass", "com.ec.frmw.bs.calc.engine.CalculationValidator");
		else
		
		try {
			// Saved here and restored when the run ends, also when an exception is thrown.
			String execMode = userEvent.getParameter("execmode");				// save
			userEvent.setParameter("execmode", "validate");
			try {
			if (log.isDebugEnabled()){log.debug("Initialising CalcAction with userEvent "+userEvent.getDocument().asXML());}
	        
			
			// init repeats the existence query and picks CalculationAction or CalcRuleAction; it
			// must come before execute, which delegates to the chosen action.
			calcAction.init(userEvent);
			if (log.isDebugEnabled()){log.debug("Executing of CalcAction with userEvent "+userEvent.getDocument().asXML());}
	        // Only execute is timed, and the timestamp taken here is the run's start time, which
	        // is later handed to the error log.
	        long elapsedMillis = System.currentTimeMillis();
	        String timestamp = DateHelper.toIsoDate(DateHelper.getCalendarInstance());
	        
	        response = (UserEventResponse)calcAction.execute(conn);
	        
	        elapsedMillis = System.currentTimeMillis() - elapsedMillis;
			if (log.isDebugEnabled()){log.debug("Received CalcAction response "+response);}

			// status code 2 is the error status
			if(response.getStatusCode() != 2){
	            // A response not already in status 2 is scanned for a task of type CP_ERROR; the
	            // first one found sets status 2 and ends the scan.
	            if(response.getAttribute("TASK_LIST") != null){
	        	   	List<TaskRecord> tasks = (List)response.getAttribute("TASK_LIST");
	        	   	
	                for(Iterator<TaskRecord> it = tasks.iterator(); it.hasNext();){
	                	   TaskRecord rec = it.next();
	                    if(rec.getTaskType() != null && rec.getTaskType().equals("CP_ERROR")){
	        				if(log.isDebugEnabled()){
	        					log.debug("Found task with task_type 'CP_ERROR'. Force response status to UserEventResponse.ERROR.");
	        				}            	
	                        response.setStatusCode(2);
	                        break;		        	   	
	        			}			
	    			}
	            }
			}	        
	        
	        // when validation fails then write the error message to the log		      
			if(response.getStatusCode() == 2){
		        // Setting timestamp puts it among the event parameters that createValidateErrorLog
		        // passes when it creates the log record. That method stores status FAILURE and
		        // whole elapsed seconds: elapsedMillis/1000, so 2500 ms is stored as 2.
		        userEvent.setParameter("timestamp", timestamp);					// save
				try {
					calcAction.createValidateErrorLog(userEvent, response, elapsedMillis);
				} finally {
					userEvent.setParameter("timestamp", null);					// restore
				}
			}		    
			} finally {
				userEvent.setParameter("execmode", execMode);				// restore
			}
		}catch(UnableToMakeBusinessAction e1){
			// When the exception comes after execute, the text and status go on the response
			// execute returned; earlier failures mark the fresh empty response.
			// BusinessActionExecuteException is not caught here and propagates to the caller.
			response.setText("Got an Exception: "+e1.getMessage());
			response.setStatusCode(2);			
		} catch (RemoteException e) {
            response.setText("Got an Exception: "+e.getMessage());
            response.setStatusCode(2);
		} catch (LayoutException e) {
            response.setText("Got an Exception: "+e.getMessage());
            response.setStatusCode(2);
		} catch (LoggerException e) {
            response.setText("Got an Exception: "+e.getMessage());
            response.setStatusCode(2);
		} catch (ConfigException e) {
            response.setText("Got an Exception: "+e.getMessage());
            response.setStatusCode(2);
		} catch (NamingException e) {
            response.setText("Got an Exception: "+e.getMessage());
            response.setStatusCode(2);
		} catch (CreateException e) {
            response.setText("Got an Exception: "+e.getMessage());
            response.setStatusCode(2);
		} catch (CalculationException e) {
            response.setText("Got an Exception: "+e.getMessage());
            response.setStatusCode(2);
		}
		return response;
	}
}
