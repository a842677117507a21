package com.ec.eccore.model;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.ec.eccore.controller.event.ViewEvent;

/**
 * Stand-in for the vendor framework class of the same name: base of the web models the host
 * initialises with a view event and renders as documents ({@link DocumentModel}).
 */
public abstract class AbstractWebModel {

	private ViewEvent viewEvent;
	private Element configuration;

	/**
	 * Keeps the event and the model's configuration (the event's configuration element, else an
	 * empty &lt;model/&gt;).
	 */
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		this.viewEvent = viewEvent;
		Element conf = viewEvent.getConfiguration();
		this.configuration = conf != null ? conf : DocumentHelper.createElement("model");
	}

	protected ViewEvent getViewEvent() {
		return viewEvent;
	}

	protected Element getConfiguration() {
		return configuration;
	}
}
