package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.engine.common.StringHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hierarchical log settings: a child profile overrides only the parameters it sets and falls back
 * to its parent for the rest.
 */
public class LogProfile
{
	/**
	 * The yes/no code type.
	 */
	public static final String YES_NO_CODE_TYPE = "YES_NO";
	
	/**
	 * The calculation log profile depth code type.
	 */
	public static final String CALC_LOG_PROFILE_DEPTH_CODE_TYPE = "CALC_LOG_PROFILE_DEPTH";
	
	/**
	 * All log parameter names.
	 */
	public static class LogParameter
	{
		public static final String EQN_VAR_VALUES = "EQN_VAR_VALUES";
		public static final String EQN_USER_MSGS = "EQN_USER_MSGS";
		public static final String VAR_DEFS = "VAR_DEFS";
		public static final String XLS_WORKBOOKS = "XLS_WORKBOOKS";
		public static final String OBJECTS = "OBJECTS";
		public static final String CALC_SETS = "CALC_SETS";
		public static final String CALC_VAR_VALUES = "CALC_VAR_VALUES";
		public static final String CALC_USER_MSGS = "CALC_USER_MSGS";
		public static final String XLS_DELETE_EC_SHEET = "XLS_DELETE_EC_SHEET";
		
		/**
		 * All yes/no parameters.
		 */
		private static final List<String> YES_NO_PARAMETERS = Arrays.asList(EQN_VAR_VALUES, EQN_USER_MSGS,
			VAR_DEFS, XLS_WORKBOOKS, XLS_DELETE_EC_SHEET, OBJECTS);
		
		/**
		 * All depth parameters.
		 */
		private static final List<String> DEPTH_PARAMETERS = Arrays.asList(CALC_SETS, CALC_VAR_VALUES,
			CALC_USER_MSGS);
		
		/**
		 * Returns true if the passed log parameter is defined as a yes-no parameter.
		 * 
		 * @param logParameter
		 *            the parameter name.
		 * @return true if the passed log parameter is defined as a yes-no parameter.
		 */
		public static boolean isYesNo(String logParameter)
		{
			return YES_NO_PARAMETERS.contains(logParameter);
		}
		
		/**
		 * Returns true if the passed log parameter is defined as a depth parameter.
		 * 
		 * @param logParameter
		 *            the parameter name.
		 * @return true if the passed log parameter is defined as a depth parameter.
		 */
		public static boolean isDepth(String logParameter)
		{
			return DEPTH_PARAMETERS.contains(logParameter);
		}
		
		/**
		 * Returns true if the passed log parameter is defined.
		 * 
		 * @param logParameter
		 *            the parameter name.
		 * @return true if the passed log parameter is defined.
		 */
		public static boolean isValid(String logParameter)
		{
			return isYesNo(logParameter) || isDepth(logParameter);
		}
	}
		
	/**
	 * The parent profile, if any.
	 */
	private LogProfile parentProfile = null;
	
	/**
	 * The yes-no log profile values by name.
	 */
	private Map<String, Boolean> yesNoValueByName = new HashMap<String, Boolean>();
	
	/**
	 * The depth log profile values by name.
	 */
	private Map<String, Integer> depthValueByName = new HashMap<String, Integer>();
	
	/**
	 * Creates a log profile with the passed values.
	 * 
	 * @param valueByName
	 *            the values by parameter name.
	 * @return the log profile.
	 */
	public static LogProfile createProfile(Map<String, String> valueByName)
	{
		LogProfile profile = new LogProfile();
		profile.setValues(valueByName);
		return profile;
	}
	
	/**
	 * Creates a child log profile for this profile with the passed values.
	 * 
	 * @param logPrflParamOverrideValueByCode
	 *            the override values by parameter code.
	 * @return the log profile.
	 */
	public LogProfile createChildProfile(Map<String, String> logPrflParamOverrideValueByCode)
	{
		LogProfile childProfile = new LogProfile();
		childProfile.parentProfile = this;
		childProfile.setValues(logPrflParamOverrideValueByCode);
		return childProfile;
	}
	
	/**
	 * Sets the log profile values, and throws an exception for unknown parameter names.
	 * 
	 * @param valueByName
	 *            the values by parameter name.
	 */
	public void setValues(Map<String, String> valueByName)
	{
		// A null or empty map leaves every parameter unset and skips the unknown-name check.
		if (valueByName == null || valueByName.isEmpty())
			return;
		
		for (String parameterName : LogParameter.YES_NO_PARAMETERS)
		{
			if (valueByName.containsKey(parameterName))
			{
				String value = valueByName.get(parameterName);
				
				// Any value other than exactly "Y", including null, "y" or "YES", turns the
				// parameter off.
				if ("Y".equals(value))
				{
					setValue(parameterName, true);
				}
				else
				{
					setValue(parameterName, false);
				}
			}
		}
		
		for (String parameterName : LogParameter.DEPTH_PARAMETERS)
		{
			if (valueByName.containsKey(parameterName))
			{
				String value = valueByName.get(parameterName);
				
				// A non-numeric or null value makes Integer.valueOf throw NumberFormatException,
				// and values already stored by this call stay set.
				setValue(parameterName, Integer.valueOf(value));
			}
		}
		
		// Unknown names are checked only after the known ones are stored, so a call that throws
		// here still leaves those values applied.
		Set<String> names = new HashSet<String>(valueByName.keySet());
		names.removeAll(LogParameter.YES_NO_PARAMETERS);
		names.removeAll(LogParameter.DEPTH_PARAMETERS);
		
		if (!names.isEmpty())
		{
			throw new IllegalArgumentException("Unknown log profile parameters "
				+ StringHelper.concat(", ", names) + " encountered.");
		}
	}
	
	/**
	 * Returns true if log parameter is enabled.
	 * 
	 * @param logParameter
	 *            the parameter name.
	 * @return true if log parameter is enabled.
	 */
	public boolean isEnabled(String logParameter)
	{
		if (LogParameter.isYesNo(logParameter))
			return getYesNoValue(logParameter);
		
		if (LogParameter.isDepth(logParameter))
			return getDepthValue(logParameter) > 0;
		
		throw new IllegalArgumentException("Unknown log profile parameter '" + logParameter + "'.");
	}
	
	/**
	 * Returns true if log parameter is enabled, for any ancestor.
	 * 
	 * @param logParameter
	 *            the parameter name.
	 * @return true if log parameter is enabled, for any ancestor.
	 */
	public boolean isEnabledForAnyAncestor(String logParameter)
	{
		// Only the explicit values of ancestors count here, with no depth decrement. A parent with
		// depth 1 counts even though its child inherits 0 through isEnabled.
		if (this.parentProfile == null)
			return false;
		
		if (LogParameter.isYesNo(logParameter))
		{
			// containsKey is checked first because get would return null and unboxing it would
			// throw.
			if (this.parentProfile.yesNoValueByName.containsKey(logParameter)
				&& this.parentProfile.yesNoValueByName.get(logParameter))
				return true;
			
			return this.parentProfile.isEnabledForAnyAncestor(logParameter);
		}
		
		if (LogParameter.isDepth(logParameter))
		{
			if (this.parentProfile.depthValueByName.containsKey(logParameter)
				&& this.parentProfile.depthValueByName.get(logParameter) > 0)
				return true;
			
			return this.parentProfile.isEnabledForAnyAncestor(logParameter);
		}
		
		throw new IllegalArgumentException("Unknown log profile parameter '" + logParameter + "'.");
	}
	
	/**
	 * Checks whether this profile or any ancestor has a yes-no log parameter value set.
	 * 
	 * @param logParameter
	 *            the parameter name.
	 * @return true if this profile or any ancestor has a yes-no log parameter value set.
	 */
	public boolean isYesNoContainValue(String logParameter)
	{
		// True when the parameter is set here or on any ancestor, whether the value is Y or N.
		boolean isContainValue = false;
		
		if (this.yesNoValueByName.containsKey(logParameter)) return true;
		if (this.parentProfile != null) return this.parentProfile.isYesNoContainValue(logParameter);
		
		return isContainValue;
	}
	
	/**
	 * Profiles are built only through createProfile and createChildProfile.
	 */
	private LogProfile()
	{
	}
	
	/**
	 * Sets the value of the passed log parameter.
	 * 
	 * @param logParameter
	 *            the parameter name.
	 * @param value
	 *            the parameter value.
	 */
	private void setValue(String logParameter, boolean value)
	{
		if (LogParameter.isYesNo(logParameter))
		{
			this.yesNoValueByName.put(logParameter, value);
		}
		else
		{
			throw new IllegalArgumentException("Log profile parameter '" + logParameter
				+ "' is not a yes/no parameter.");
		}
	}
	
	/**
	 * Sets the value of the passed log parameter.
	 * 
	 * @param logParameter
	 *            the parameter name.
	 * @param value
	 *            the parameter value.
	 */
	private void setValue(String logParameter, int value)
	{
		if (LogParameter.isDepth(logParameter))
		{
			this.depthValueByName.put(logParameter, value);
		}
		else
		{
			throw new IllegalArgumentException("Log profile parameter '" + logParameter
				+ "' is not a depth parameter.");
		}
	}
	
	/**
	 * Returns the value for the passed yes-no parameter. If the value isn't defined for this profile, the parent profile is checked, etc.
	 * 
	 * @param logParameter
	 *            the parameter name.
	 * @return the value for the passed yes-no parameter.
	 */
	private boolean getYesNoValue(String logParameter)
	{
		if (yesNoValueByName.containsKey(logParameter))
			return yesNoValueByName.get(logParameter);
		
		if (parentProfile != null)
			return parentProfile.getYesNoValue(logParameter);
		
		// A root that never set the parameter throws rather than defaulting to false, so every
		// queried parameter must be set somewhere up the chain.
		throw new IllegalArgumentException("Unknown log profile yes/no parameter '" + logParameter
			+ "' encontered.");
	}
	
	/**
	 * Returns the value for the passed depth parameter. If the value isn't defined for this profile, the parent
	 * profile is checked, etc.
	 * 
	 * @param logParameter
	 *            the parameter name.
	 * @return the value for the passed depth parameter.
	 */
	private int getDepthValue(String logParameter)
	{
		if (depthValueByName.containsKey(logParameter))
			return depthValueByName.get(logParameter);
		
		if (parentProfile != null)
			return Math.max(parentProfile.getDepthValue(logParameter) - 1, 0);
		
		throw new IllegalArgumentException("Unknown log profile depth parameter '" + logParameter
			+ "' encontered.");
	}
}
