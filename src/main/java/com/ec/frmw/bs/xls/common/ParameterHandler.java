/*
 * Holds the parameters of one execution. init scans the supplied map for time_scope_code and
 * daytime, matching those two names in any case, and keeps the map itself for later lookups.
 * validateMandatory then requires that daytime was found and that each name given to the
 * constructor has a non-null value. init must run first, or the daytime check fails.
 */
package com.ec.frmw.bs.xls.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Reads the execution parameters (time scope code, daytime and other event-specific
 * parameters) and checks that the mandatory ones are present.
 */
public class ParameterHandler implements IParameterHandler {
	
	protected Map<String,String> userEventParameters = new HashMap<String,String>();	
	/**
	 * Kept when init finds no time_scope_code entry.
	 */
	protected String timeScopeCode = "DAY";
	protected String executionDaytime = null;
	protected Set<String> mandatoryParamNames = null;
	
	public ParameterHandler(Set<String> mandatoryParamNames) {
		// The names are copied, so later changes to the caller's set have no effect here.
		this.mandatoryParamNames = new HashSet<String>(mandatoryParamNames);
	}
	
	@Override
	public void init(Map<String, String> userEventParameters) {
		Set<String> paramNames = userEventParameters.keySet();
		for (Iterator<String> it = paramNames.iterator(); it.hasNext();) {
			String paramName = it.next();
			if  ("time_scope_code".equalsIgnoreCase(paramName)) {
				timeScopeCode = userEventParameters.get(paramName);
			}
			if ("daytime".equalsIgnoreCase(paramName)) {
				executionDaytime = userEventParameters.get(paramName);
			}
		}
		// The map is kept by reference, not copied. getParameterValue matches names exactly,
		// unlike the two names scanned above.
		this.userEventParameters = userEventParameters;
	}

	
	@Override
	public String getTimeScopeCode() {
		return this.timeScopeCode;
	}
	
	@Override
	public String getExecutionDaytime() {
		return this.executionDaytime;
	}	
	
	@Override
	public String getParameterValue(String parameterName) {
		return userEventParameters.containsKey(parameterName) ? userEventParameters.get(parameterName) : null;
	}	
	
	@Override
	public Map<String,String> getParameters() {
		return this.userEventParameters;
	}		
	
	@Override
	public String validateMandatory() {
		if (this.executionDaytime == null) {
			return "Missing mandatory parameter 'daytime'.";
		}
		// Returns the first missing name it meets; when several are missing, which one is reported
		// depends on HashSet iteration order.
		for (Iterator<String> it=mandatoryParamNames.iterator(); it.hasNext();) {
			String name = it.next();
			String value = getParameterValue(name);
			if (value == null) {
				return "Mandatory parameter '" + name + "' is missing or null.";
			}
		}	
		return null;
	}
}
