package com.ec.eccore.util.customise.model.ejb;

import java.io.IOException;

/**
 * Stand-in for the vendor framework class of the same name: reads one customisation setting.
 */
public class CustomiseHelper {

	/**
	 * @return the value of the setting, or null when it is not set
	 */
	public static String getValueFromCustomise(String key) throws IOException {
		CustomiseProperty prop = CustomiseMgr.getCustomiseView().getProperty(key);
		return prop == null ? null : prop.getValueString();
	}
}
