package com.ec.eccore.util.customise.model.ejb;

/**
 * Stand-in for the vendor framework class of the same name: one customisation setting.
 */
public class CustomiseProperty {

	private final String valueString;

	CustomiseProperty(String valueString) {
		this.valueString = valueString;
	}

	public String getValueString() {
		return valueString;
	}
}
