package com.ec.eccore.controller.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the vendor framework class of the same name: the outcome of an event, as a status
 * code (0 success, 1 warning, 2 error), a text and named attributes.
 */
public class EventResponse {

	private int statusCode = 0;
	private String text = "";
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * Host side: all attributes, in the order they were first set.
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
