package com.ec.eccore.util.customise.model.ejb;

import java.util.Properties;

/**
 * Stand-in for the vendor framework class of the same name: a view of the customisation settings.
 */
public class CustomiseView {

	private final Properties properties;

	CustomiseView(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the setting, or null when it is not set
	 */
	public CustomiseProperty getProperty(String key) {
		String value = System.getProperty(key, properties.getProperty(key));
		return value == null ? null : new CustomiseProperty(value);
	}
}
