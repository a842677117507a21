package com.ec.eccore.controller.event;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the vendor framework class of the same name: a user event sent from a screen to a
 * business action, holding request parameters, the screen document (/data/object ..., /data/action),
 * the user principal and the action's configuration element (its &lt;arg&gt; children).
 * The host builds it with the no-arg constructor and the setters.
 */
public class UserEvent {

	private Map<String, String> parameters = new HashMap<String, String>();
	private Document document = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
	private Principal userPrincipal;
	private Element configuration;

	/**
	 * @return the parameter value, or null when absent
	 */
	public String getParameter(String name) {
		Object value = parameters.get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * Sets a parameter; a null value is kept as null (read back as absent).
	 */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * @return the live parameter map; changes are seen by later reads
	 */
	public Map<String, String> getParmeters() {
		return parameters;
	}

	public void setParmeters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Principal getUserPrincipal() {
		return userPrincipal;
	}

	public void setUserPrincipal(Principal userPrincipal) {
		this.userPrincipal = userPrincipal;
	}

	/**
	 * @return the configuration element of the action the event is sent to, or null
	 */
	public Element getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Element configuration) {
		this.configuration = configuration;
	}
}
