package com.ec.eccore.controller.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor framework class of the same name: a task raised by an action (e.g. a
 * control point error or warning) with the records it concerns.
 */
public class TaskRecord {

	private String taskType;
	private String taskDescription;
	private final List<TaskDetailRecord> taskDetailRecords = new ArrayList<TaskDetailRecord>();

	/**
	 * Appends a detail record; the state (always "O", official) and the last argument are not kept.
	 */
	public void addTaskDetail(String className, String recordId, String state, String detailDescription, String extra) {
		taskDetailRecords.add(new TaskDetailRecord(className, recordId, detailDescription));
	}

	public List<TaskDetailRecord> getTaskDetailRecords() {
		return taskDetailRecords;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getTaskDescription() {
		return taskDescription;
	}

	public void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}
}
