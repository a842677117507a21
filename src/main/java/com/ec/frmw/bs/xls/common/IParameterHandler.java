package com.ec.frmw.bs.xls.common;

import java.util.Map;

/**
 * Wrapper for a parameter handler.
 * <br>
 * Parameters consist of name/value pairs.
 * <br>
 * Two parameters are named by this interface:
 * <ul>
 * <li>Time scope code</li>
 * <li>Execution daytime</li>
 * </ul>
 */

public interface IParameterHandler
{
	/**
	 * Name of the time_scope_code parameter
	 */
	
	public final static String TIME_SCOPE_CODE_PARAM_NAME = "time_scope_code";
	
	/**
	 * Name of the daytime parameter
	 */
	
	public final static String EXECUTION_DAYTIME_PARAM_NAME = "daytime";
	
	/**
	 * Initializes the parameter handler instance.
	 * 
	 * @param parameters
	 */
	
	public void init(Map<String,String> parameters);
	
	/**
	 * Verifies that mandatory parameters are present and that
	 * their values are valid.
	 * 
	 * @return null if OK, else an error string
	 */
	
	public String validateMandatory();

	/**
	 * Returns the time scope code parameter.
	 * 
	 * @return
	 */
	
	public String getTimeScopeCode();
	
	/**
	 * Returns the execution daytime parameter.
	 * 
	 * @return
	 */
	
	public String getExecutionDaytime();
	
	/**
	 * Returns the value of the given parameter. 
	 * 
	 * @param name
	 * @return
	 */
	
	public String getParameterValue(String name);
	
	/**
	 * Returns the parameter map.
	 *  
	 * @return
	 */
	
	public Map<String,String> getParameters();
}
