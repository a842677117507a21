package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Stand-in for the vendor framework class of the same name: a request for a screen view, holding
 * the view id, request parameters, an optional screen document, the data value objects of the
 * request (e.g. "REQUEST_PROPERTIES") and the configuration element of the model (its &lt;arg&gt;
 * children). The host builds it with the constructor and the setters.
 */
public class ViewEvent {

	private final String viewID;
	private Map<String, String> parameters = new HashMap<String, String>();
	private Document document;
	private Map<String, Object> dataValueObjects = new HashMap<String, Object>();
	private Element configuration;

	public ViewEvent(String viewID) {
		this.viewID = viewID;
	}

	public String getViewID() {
		return viewID;
	}

	/**
	 * @return the parameter value, or null when absent
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * @return the screen document sent with the request, or null
	 */
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * @return the live map of data value objects of the request
	 */
	public Map getDataValueObjects() {
		return dataValueObjects;
	}

	public void setDataValueObject(String name, Object value) {
		dataValueObjects.put(name, value);
	}

	public Element getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Element configuration) {
		this.configuration = configuration;
	}
}
