package com.ec.eccore.model;

/**
 * Stand-in for the vendor framework exception of the same name: a web model could not be
 * initialised from its view event.
 */
public class WebModelInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebModelInitException() {
		super();
	}

}
