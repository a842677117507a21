/*
 * Writes the detail records of tasks into a task element, one task-detail-msg per detail. Each
 * message is labelled with a description that LogMgr looks up in the database.
 */
package com.ec.frmw.bs.calc.logger;

import com.ec.eccore.controller.event.TaskDetailRecord;
import com.ec.eccore.controller.event.TaskRecord;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TaskLogger extends Logger {

    public TaskLogger(Logger parent,LogMgr logMgr) {
        parentLogger = parent;
        this.logMgr = logMgr;
        logElement = DocumentHelper.createElement("task");
    }

    private void logTaskDetail(String level, TaskDetailRecord taskDetail) throws LoggerException {

        try {
            // One database lookup per detail; a failed lookup yields an empty description, so the
            // text then starts with a colon.
            String recordDescription = logMgr.getTaskDetailDescription(taskDetail.getClassName(),taskDetail.getRecordID());

            Element e = DocumentHelper.createElement("task-detail-msg");
            e.addAttribute("level",level);
            e.addAttribute("class-name",taskDetail.getClassName());
            e.addAttribute("rec-id",taskDetail.getRecordID());
            e.setText(recordDescription+": "+taskDetail.getDetailDescription());
            logElement.add(e);
        } catch (Exception e) {
            throw new LoggerException("Error logging task details. ",e);
        }
    }


    public void logTasks(List<TaskRecord> tasks) throws LoggerException {

        try {

            // Attaching through setLogged happens before any detail is written, so even an empty
            // task list leaves an empty task element in the tree.
            if (!logged) {
                setLogged(true);
            }

            for (Iterator<TaskRecord> taskIt = tasks.iterator();taskIt.hasNext();) {
                TaskRecord task = taskIt.next();
                List<TaskDetailRecord> taskDetails = task.getTaskDetailRecords();
                for (Iterator<TaskDetailRecord> taskDetailIt = taskDetails.iterator();taskDetailIt.hasNext();) {
                    TaskDetailRecord taskDetail = taskDetailIt.next();

                    // The task type becomes the level attribute of each of its details.
                    logTaskDetail(task.getTaskType(), taskDetail);
                }
            }
        } catch (Exception e) {
            throw new LoggerException("Error logging tasks. ",e);
        }
    }




}
