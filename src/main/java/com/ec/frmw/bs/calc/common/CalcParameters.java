/*
 * Holds the settings of one calculation run in three places: typed fields set through individual
 * setters, a name-keyed map of Param entries, and a raw map replaced wholesale through
 * setAllParams. The three stores are independent, so setting a value in one never shows up in
 * another. The versioning flag is static and kept through ThreadGlobals under the current thread's
 * id, so it is visible only to the thread that set it.
 */
package com.ec.frmw.bs.calc.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
* This class stores the calculation parameters (job code, period, log level, dates, context ...)
* and provides methods for setting/getting them. Any other parameters can be added
* as additional parameters and retrieved by name.
*/
@SuppressWarnings("unchecked")
public class CalcParameters {
	/**
	 * Key names for parameters; nothing in this class reads them, since the values themselves live
	 * in the fields and maps below.
	 */
	public static final String JOBCODE = "jobcode";
	public static final String PERIOD = "period";
	public static final String LOGLEVEL = "loglevel";
	public static final String LOGCLASS = "logclass";
	public static final String CONTEXT = "context";    	
	public static final String STARTDATE = "startdate";
	public static final String ENDDATE = "enddate";    
	public static final String TRANS_STARTDATE = "transaction-startdate";
	public static final String TRANS_ENDDATE = "transaction-enddate";
	public static final String TIMESTAMP = "timestamp";
	
    //jobcode
    private String jobCode;    
  //period
    private String period;
  //loglevel
    private String logLevel;
  //simulate
    private boolean simulate;
  //date
    private String fromDate;
    private String toDate;
  //cdlc context
	private String context;

	//any other additional parameters
    private HashMap additionalParams = new HashMap();
    
    /**
     * Separate from additionalParams and from the typed fields; getAllParams returns this live
     * map, so changes a caller makes to it are seen here.
     */
    private HashMap allParams     = new HashMap();
   
    // parameter for backwards compatibility for versioning objects
 	private static final String VERSIONING_BACKWARDS_COMPATIBILITY = "VERSIONING_BACKWARDS_COMPATIBILITY";

    /**
     * Being a non-static inner class, each Param keeps a reference to its enclosing
     * CalcParameters; it has no setters, so an entry changes only by adding a new one under the
     * same name.
     */
    public class Param {
        private String name;
        private String value;
        private String dataType;
        public Param(String name, String value, String dataType) {
            this.name=name;
            this.value=value;
            this.dataType=dataType;
        }
        public String getDataType() {
    		return dataType;
    	}
    	public String getName() {
    		return name;
    	}
    	public String getValue() {
    		return value;
    	}
        
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromdate) {
        this.fromDate=fromdate;
    }

    public String getJobCode() {
        return jobCode;
    }

    public void setJobCode(String jobcode) {
        this.jobCode=jobcode;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String loglevel) {
        this.logLevel=loglevel;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public boolean isSimulate() {
        return simulate;
    }

    /**
     * Stores a shallow copy, so later changes to the caller's map are not reflected; a null map
     * makes the HashMap constructor throw NullPointerException.
     */
    public void setAllParams(Map params) {
        allParams = new HashMap(params);
    }

    public Map getAllParams() {
        return allParams;
    }

    public void setSimulate(boolean simulate) {
        this.simulate = simulate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String todate) {
        this.toDate=todate;
    }

    /**
     * Null is returned both for an unknown name and for an entry stored with a null value; use
     * getAdditionalParam to tell these apart.
     */
    public String getAdditionalParamValue(String name) {
        Param p = (Param)additionalParams.get(name);
        if (p==null) {        	
        	return null;
        } else {
        	return p.getValue();
        }
    }
    
    public String getAdditionalParamDataType(String name) {
        Param p = (Param)additionalParams.get(name);
        if (p==null) { 
        	return null;
        } else {
        	return p.getDataType();
        }
    }
    
    public Param getAdditionalParam(String name) {
        return (Param)additionalParams.get(name);
    }
    
    /**
     * The array order follows HashMap iteration, not insertion order; with no entries it is a
     * zero-length array.
     */
    public Param[] getAdditionalParams() {
    	Collection v = additionalParams.values();
    	Param[] vals = new Param[v.size()];
    	v.toArray(vals);
    	return vals;
    	
    }

    /**
     * Adding under an existing name replaces the earlier entry, so the last value and data type
     * win.
     */
    public void addAdditionalParam(String name, String value, String dataType) {
		Param p = new Param(name,value, dataType);
        additionalParams.put(name, p);
    }
    
    /**
     * The boolean is autoboxed and stored only for the calling thread; other threads still read
     * false.
     */
    public static void setVersioningBackwardsCompatibility(boolean enable) {
    	ThreadGlobals.setValue(VERSIONING_BACKWARDS_COMPATIBILITY, enable);
    }
    
    @Deprecated
	public static boolean isVersioningBackwardsCompatibilityEnabled() {
		// An unset flag yields null here, which the next line turns into false.
		Boolean value = (Boolean)ThreadGlobals.getValue(VERSIONING_BACKWARDS_COMPATIBILITY);
		return value != null && value.booleanValue();
	}
    
}
