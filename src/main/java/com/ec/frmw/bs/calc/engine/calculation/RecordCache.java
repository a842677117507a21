/*
 * Tracks the records a calculation run reads or writes, then turns the problem cases into error
 * and warning task records. Callers first call register to add a record under a "className:recId"
 * key. They then mark it through touch or written, which OR role bits into the record. At the end,
 * toTaskRecordList or getTouchedRecords reads the marked records. When the cache is built
 * disabled, register returns null, the marking methods do nothing and both list methods return
 * empty lists.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.controller.event.TaskRecord;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.NullValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValueBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * Cache of records that are used during a calculation execution.
 */
public class RecordCache
{
    /**
     * Role bit flags that are OR-ed into Record.roles and tested with AND when reporting, so one
     * record can carry several roles, e.g. RULE|ATTRIBUTE gives 20.
     */
    public static final int THIS = 1;
    public static final int RULE = 4;
    public static final int JOB = 8;
    public static final int ATTRIBUTE = 16;
    public static final int VARIABLE = 32;
    
    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Keyed by className + ":" + recId, so there is one entry per class and record id.
     */
    private Map <String, Record > cache = new HashMap<String,Record>();
    private boolean enabled=true;
    
    /**
     * Per-record state: touched is set by either marking method, written only by written, nullFlag
     * only when a NullValue is touched, and roles keeps every bit ever passed in.
     */
    protected class Record
    {
        public String dataTarget;
        public String className;
        public String approvalState;
        public String recId;
        public boolean touched;
        public boolean written;
        public boolean nullFlag;
        public int roles;
    }

    public RecordCache(boolean enabled)
    {
       this.enabled=enabled;
    }
    
    public int size()
    {
        return cache.size();
    }
    
    /*
     * Register a record. Return a unique key
     */
    public String register (String className, String dataTarget, String approvalState, String recId )
    {
        if (!enabled)
            return null;
        
        String key = null;
        log.debug("recordCache values are:"+approvalState);
        log.debug("recordCache values are:"+recId);
        log.debug("recordCache values are:"+className);
        
        // A null recId stores nothing and returns a null key.
        if (recId!=null)
        {
            key= className+":"+recId;
            // A repeat registration keeps the first entry, so later dataTarget or approvalState
            // values are ignored.
            if (!cache.containsKey(key))
            {
                RecordCache.Record rec = new Record();
                rec.className = className;
                rec.dataTarget = dataTarget;
                rec.approvalState = approvalState;
                rec.recId = recId;
                rec.touched = false;
                rec.written = false;
                rec.nullFlag = false;
                rec.roles = 0;
                cache.put (key, rec);
            }
        }
        
        return key;
    }
  
    public void written (String className, String recKey, int roles)
    {
        if (!enabled)
            return;
        
        // The key is rebuilt from className and the record id here, so recKey must be the bare id
        // rather than the key register returned; unregistered keys are ignored.
        recKey=className+":"+recKey;
        
        if (recKey!=null && cache.containsKey(recKey))
        {
            // Setting touched as well makes written records appear in the touched list and the
            // report.
            cache.get(recKey).touched=true;
            cache.get(recKey).roles |= roles;
            cache.get(recKey).written=true;
        }
    }

    public void touch (String className, String recKey, int roles)
    {
        if (!enabled)
            return;
        
        // Same key form as written, but the written flag is left unchanged.
        recKey=className+":"+recKey;
        if (recKey!=null && cache.containsKey(recKey))
        {
            cache.get(recKey).touched=true;
            cache.get(recKey).roles |= roles;
        }
    }

    public void touch (CalculationValue value, int roles)
    {
        if (!enabled)
            return;

        if (value!=null && (value instanceof ScalarValueBase))
        {
            ScalarValueBase sv = (ScalarValueBase) value;
            // The value's record key is used as the whole cache key, so it must equal the key
            // register returned; non-scalar values and unregistered keys are ignored.
            if (sv.getRecordKey() != null && cache.containsKey(sv.getRecordKey()))
            {
                cache.get(sv.getRecordKey()).touched = true;
                cache.get(sv.getRecordKey()).roles |= roles;
                // nullFlag later forces this record into the report even when its approval state
                // is official.
                if (sv instanceof NullValue)
                    cache.get(sv.getRecordKey()).nullFlag = true;
            }
        }
    }

    public List<Record> getTouchedRecords()
    {
        List<Record> touchedRecords = new ArrayList();
        if (!enabled)
            return touchedRecords;

        // HashMap iteration gives no fixed order, so the returned list order is unspecified.
        Iterator<String> it = cache.keySet().iterator();
        while (it.hasNext())
        {
            String key=it.next();
            Record rec = cache.get(key);
            if (rec.touched)
            {
                if (log.isDebugEnabled())
                    log.debug ("Touched : "+rec.className+" "+rec.recId);
                touchedRecords.add(rec);
            }
        }
        
        return touchedRecords;
    }

    public List <TaskRecord> toTaskRecordList (String taskDescription)
    {
        if (!enabled)
            return new ArrayList();
        
        TaskRecord errorTask = new TaskRecord();
        TaskRecord warningTask = new TaskRecord();
        Iterator<String> it = cache.keySet().iterator();
        while (it.hasNext())
        {
            String key=it.next();
            Record rec = cache.get(key);
            if (rec.touched)
            {
                //official records without a null access are skipped
                String state = (rec.approvalState==null)?"O":rec.approvalState;
                if (state.equals("O") && !rec.nullFlag)
                    continue;
                
                List <String> errors = new ArrayList();
                List <String> warnings = new ArrayList();
                // Role messages apply only to non-official records; ATTRIBUTE alone yields only a
                // warning, every other role an error.
                if (!state.equals("O"))
                {
                    if ((rec.roles & THIS) > 0)
                        errors.add("Executed unofficial object");
                    if ((rec.roles & RULE) > 0)
                        errors.add("Executed unofficial calculation rule");
                    if ((rec.roles & JOB) > 0)
                        errors.add("Executed unofficial calculation job");
                    if ((rec.roles & ATTRIBUTE) > 0)
                        warnings.add("Accessed unofficial attribute value");
                    if ((rec.roles & VARIABLE) > 0)
                        errors.add("Accessed unofficial variable value");
                }
                if (rec.nullFlag)
                        errors.add("Accessed null value");
                
                // Errors take precedence, e.g. unofficial roles 20 give one detail in the error
                // task: "Executed unofficial calculation rule; Accessed unofficial attribute
                // value".
                if (errors.size() > 0)
                {
                    errors.addAll(warnings);
                    errorTask.addTaskDetail (rec.className, rec.recId, "O", concat (errors,"; "), null);
                }
                else if (warnings.size() > 0)
                {
                    warningTask.addTaskDetail (rec.className, rec.recId, "O", concat (warnings,"; "), null);
                }
            }
        }

        List<TaskRecord> records = new ArrayList();
        // A task is added only if it got at least one detail, error task before warning task, so
        // the result holds zero, one or two entries.
        if (errorTask.getTaskDetailRecords().size() > 0)
        {
            errorTask.setTaskDescription(taskDescription);
            errorTask.setTaskType("CP_ERROR");
            records.add(errorTask);
        }
        
        if (warningTask.getTaskDetailRecords().size() > 0 )
        {
            warningTask.setTaskDescription(taskDescription);
            warningTask.setTaskType("CP_WARNING");
            records.add(warningTask);
        }
        
        return records;
    }
    
    private String concat (List <String> list, String delimiter)
    {
        // Joins with the delimiter only between items: ["a","b"] with "; " gives "a; b", and an
        // empty list gives "".
        String str="";
        Iterator <String> it = list.iterator();
        while (it.hasNext())
        {
            if (str.length()>0)
                str+=delimiter;
            str+=it.next();
        }
        return str;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
}
