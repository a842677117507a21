/*
 * Checks the engine's cached task records before saving and fails validation on a task of type
 * CP_ERROR. When such a task is found, each of its detail records becomes a user message, and the
 * messages are written through the context's log manager.
 */
package com.ec.frmw.bs.calc.engine;

import com.ec.eccore.controller.event.TaskDetailRecord;
import com.ec.eccore.controller.event.TaskRecord;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogMgr;
import com.ec.frmw.bs.calc.engine.calculation.logger.UserMsgHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Pre-save validator for the new calculation engine.
 * Fails when a task of type 'CP_ERROR' is found and writes its details as user messages.
 */
public class CalculationValidator implements CalculationPreSaveValidator 
{
	private Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validate(ExecutionContext ctx) 
	{
		String taskDescription = null;
			// This fixed description is the argument from which the record cache builds the task
			// list scanned below.
			taskDescription = "DailyProductionAllocationNewEngine11";
		
		List<TaskRecord> tasklist = ctx.getRecordCache().toTaskRecordList(taskDescription);
		
		boolean return_status = true;
		// The loop condition also tests return_status, so the scan stops right after the first
		// CP_ERROR task; any later error tasks get no messages.
		for(Iterator<TaskRecord> it = tasklist.iterator(); it.hasNext() && return_status;){

    	   	TaskRecord rec = it.next();
    	   	
    	   	
            if(rec.getTaskType() != null && rec.getTaskType().equals("CP_ERROR")){
				if(log.isDebugEnabled()){
					log.debug("Found task with task_type 'CP_ERROR'. Force response status to UserEventResponse.ERROR.");
				}            	
            	return_status = false;
            	
				LogMgr logMgr = ctx.getLogManager();
            	UserMsgHelper userMsgHelper = new UserMsgHelper();
            	
    	   		for(Iterator<TaskDetailRecord> taskDetailIterator = rec.getTaskDetailRecords().iterator();taskDetailIterator.hasNext();){
    	   			TaskDetailRecord taskDetail = taskDetailIterator.next();
    	   			// Each message has the form "X: Y", where X is the log manager's description
    	   			// of the detail's class and record id and Y is the detail's own description.
    	   			String recordDescription = logMgr.getTaskDetailDescription(taskDetail.getClassName(), taskDetail.getRecordID());
    	   			recordDescription += ": "+taskDetail.getDetailDescription();
    	   			userMsgHelper.logMsg("SourceExecId","CP_ERROR",recordDescription, null);
    	   		}  		
    	   		
				// A failed write is only logged; validate still returns false because
				// return_status is already set.
				try{
					userMsgHelper.writeToOutputAndSummary(logMgr,"");
				}catch(IOException e){
					log.error(e);
				}
    			
            }
		}
		return return_status;
	}
}
