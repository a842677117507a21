package com.ec.eccore.controller.ejb;

/**
 * Stand-in for the vendor framework exception of the same name: a business action could not be
 * initialised from its event.
 */
public class UnableToMakeBusinessAction extends Exception {

	private static final long serialVersionUID = 1L;

	public UnableToMakeBusinessAction(String message) {
		super(message);
	}
}
