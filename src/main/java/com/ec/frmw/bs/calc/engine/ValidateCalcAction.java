/*
 * Runs CalcAction in validate mode and, when the returned response has error status 2, writes a
 * failure log record with the event's parameters, the start timestamp and the elapsed time. It
 * relies on the status the engine returns and does not scan the task list for CP_ERROR itself. The
 * execmode and timestamp parameters are set only for the run and restored in finally blocks. Each
 * listed checked exception becomes status 2, with its message as the text.
 */
package com.ec.frmw.bs.calc.engine;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractControlPointAction;
import com.ec.eccore.controller.event.EventResponse;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.logger.LoggerException;
import com.ec.frmw.bs.calc.logger.config.ConfigException;
import com.ec.frmw.bs.calc.logger.layout.LayoutException;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.CreateException;
import javax.naming.NamingException;

public class ValidateCalcAction extends AbstractControlPointAction
{
	public EventResponse executeAction(Connection conn)
		throws BusinessActionExecuteException 
	{
		UserEventResponse response = new UserEventResponse();
		try {
			String execMode = userEvent.getParameter("execmode");				// save
			// Forces validate mode for CalcAction. The saved value is restored when the run ends,
			// also when an exception is thrown.
			userEvent.setParameter("execmode", "validate");
			try {

			// A new CalcAction is built for each call; its init chooses the engine from the jobid
			// parameter and must run before execute.
			CalcAction calcAction = new CalcAction();
			if (log.isDebugEnabled()){log.debug("Initialising CalcAction with userEvent "+userEvent.getDocument().asXML());}
	        
			calcAction.init(userEvent);
			if (log.isDebugEnabled()){log.debug("Executing of CalcAction with userEvent "+userEvent.getDocument().asXML());}
	        // Only execute is timed, so init's database lookup is excluded; the timestamp records
	        // when the run started.
	        long elapsedMillis = System.currentTimeMillis();
	        String timestamp = DateHelper.toIsoDate(DateHelper.getCalendarInstance());
	        
	        // An ExecutionException inside execute arrives as BusinessActionExecuteException,
	        // which none of the catches below handle, but the finally still restores execmode.
	        response = (UserEventResponse)calcAction.execute(conn);
	        
	        elapsedMillis = System.currentTimeMillis() - elapsedMillis;
			if (log.isDebugEnabled()){log.debug("Received CalcAction response "+response);}

	        
	        // when validation fails (error status 2) then write the error message to the log		      
			if(response.getStatusCode() == 2){
		        // The timestamp travels to createValidateErrorLog as an event parameter and is
		        // cleared even if writing the log fails.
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
			// The text and status go on whichever response is held at that point: the one execute
			// returned, or the fresh empty one if the failure came earlier.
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
