/*
 * Tracks, in validate mode, which database records a calculation used and how it used them, then
 * turns the findings into error and warning TaskRecords. register adds a record under the key
 * "className:recId" and returns that key. The key travels with jobs, passes and values, and touch
 * uses it to mark the record and OR in role bits. toTaskRecordList reports touched records that
 * are unofficial or that yielded a null value. When validate mode is off, every method is a no-op
 * that returns null or an empty list.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.eccore.controller.event.TaskRecord;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.NullValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValueBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecordCache {
	
    /**
     * Role bit flags that are combined with OR. For example, THIS | ATTRIBUTE = 17 marks a record
     * used both as the executed object and as an attribute source.
     */
    public static final int THIS = 1;
    public static final int RULE = 4;
    public static final int JOB = 8;
    public static final int ATTRIBUTE = 16;
    public static final int VARIABLE = 32;

	private class Record
	{
		public String className;
		public String approvalState;
		public String recId;
		public boolean touched;
		public boolean nullFlag;
		public int roles;
	}
	
	/**
	 * Records keyed by className + ":" + recId, for example "ALLOC_JOB_PASS:12".
	 */
	private Map<String, Record> cache = new HashMap<String, Record>();
	private boolean isComplete = false;
	private boolean validateMode = false;
	
	public RecordCache(boolean validateMode) {
		this.validateMode = validateMode;
	}
	
	public void setIsComplete(boolean flag) {
		this.isComplete = flag;
	}
	
	public int size() {
		return cache.size();
	}

	public boolean isInValidateMode() {
		return this.validateMode;
	}
	
	/**
	 * A null recId yields a null key and no record. Registering an existing key again keeps the
	 * first approval state.
	 */
	public String register(String className, String approvalState, String recId) {
		if (!this.validateMode) {
			return null;
		}
		
		String key = null;		
		if (recId != null)  {
			key = className + ":" + recId;
			if (!cache.containsKey(key)) {
				Record rec = new Record();
				rec.className = className;
				rec.approvalState = approvalState;
				rec.recId = recId;
				rec.touched = false;
				rec.nullFlag = false;
				rec.roles = 0;
				cache.put(key, rec);
			}

		}		
		return key;
	}
	
	/**
	 * Keys that are null or were never registered are ignored.
	 */
	public void touch(String recKey, int roles) {
		if (!this.validateMode) {
			return;
		}
		if (recKey != null && cache.containsKey(recKey)) {
			cache.get(recKey).touched = true;
			cache.get(recKey).roles |= roles;
		}
	}
	
	/**
	 * Only ScalarValueBase values carrying a registered record key are marked. A NullValue also
	 * sets nullFlag, which toTaskRecordList reports as an error even when the record is official.
	 */
	public void touch(CalculationValue value, int roles) {
		if (!this.validateMode) {
			return;
		}
		if (value != null && value instanceof ScalarValueBase) {
			ScalarValueBase sv = (ScalarValueBase)value;
			if (sv.getRecordKey() != null && cache.containsKey(sv.getRecordKey())) {
				cache.get(sv.getRecordKey()).touched = true;
				cache.get(sv.getRecordKey()).roles |= roles;
				if (sv instanceof NullValue) {
					cache.get(sv.getRecordKey()).nullFlag = true;
				}
			}
		}
	}

	/**
	 * Untouched records are skipped, and a null approval state counts as "O". Records in state "O"
	 * without a null read are skipped as well. For a record in another state, an ATTRIBUTE role
	 * alone produces a warning. Roles RULE | ATTRIBUTE (20) produce the error text "Executed
	 * unofficial calculation rule; Accessed unofficial attribute value", with warnings appended
	 * after errors. The result holds at most two tasks, CP_ERROR before CP_WARNING. Detail order
	 * follows HashMap iteration order.
	 */
	public List<TaskRecord> toTaskRecordList(String taskDescription) {
		if (!this.validateMode) {
			return new ArrayList<TaskRecord>();
		}

		TaskRecord errorTask = new TaskRecord();
		TaskRecord warningTask = new TaskRecord();
		
		Iterator<String> it = cache.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Record rec = cache.get(key);
			if (rec.touched) {
				String state = rec.approvalState == null ? "O" : rec.approvalState;
				if (state.equals("O") && !rec.nullFlag) {
					continue;
				}
				List<String> errors = new ArrayList<String>();
				List<String> warnings = new ArrayList<String>();
				if (!state.equals("O")) {
					if ((rec.roles & THIS) > 0) {
						errors.add("Executed unofficial object");
					}					
					if ((rec.roles & RULE) > 0) {
						errors.add("Executed unofficial calculation rule");
					}
					if ((rec.roles & JOB) > 0) {
						errors.add("Executed unofficial calculation job");
					}					
					if ((rec.roles & ATTRIBUTE) > 0) {
						warnings.add("Accessed unofficial attribute value");
					}
					if ((rec.roles & VARIABLE) > 0) {
						errors.add("Accessed unofficial variable value");
					}
				}
				if (rec.nullFlag) {
					errors.add("Accessed null value");			
				}

				if (errors.size() > 0) {
					errors.addAll(warnings);
					errorTask.addTaskDetail(rec.className, rec.recId, "O", concat(errors, "; "), null);					
				} else if (warnings.size() > 0)	{
					warningTask.addTaskDetail(rec.className, rec.recId, "O", concat(warnings, "; "), null);					
				}
			}
		}
		List<TaskRecord> records = new ArrayList<TaskRecord>();
		if (errorTask.getTaskDetailRecords().size() > 0) {
			errorTask.setTaskDescription(taskDescription);
			errorTask.setTaskType("CP_ERROR");
			records.add(errorTask);
		}
		
		if (warningTask.getTaskDetailRecords().size() > 0) {
			warningTask.setTaskDescription(taskDescription);
			warningTask.setTaskType("CP_WARNING");
			records.add(warningTask);
		}		
		
		return records;
	}
		
	/**
	 * Joins the items with the delimiter between them. For example, ["a", "b"] gives "a; b", and
	 * an empty list gives "".
	 */
	private String concat(List<String> list, String delimiter) 
	{
		String str = "";
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			if (str.length() > 0) {
				str += delimiter;
			}
			str += it.next();
		}
		return str;
	}
}
