package com.ec.eccore.controller.event;

/**
 * Stand-in for the vendor framework class of the same name: one record a task refers to.
 */
public class TaskDetailRecord {

	private final String className;
	private final String recordID;
	private final String detailDescription;

	public TaskDetailRecord(String className, String recordID, String detailDescription) {
		this.className = className;
		this.recordID = recordID;
		this.detailDescription = detailDescription;
	}

	public String getClassName() {
		return className;
	}

	public String getRecordID() {
		return recordID;
	}

	public String getDetailDescription() {
		return detailDescription;
	}
}
