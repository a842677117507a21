package com.ec.eccore.controller.ejb;

/**
 * Stand-in for the vendor framework exception of the same name: raised by a business action
 * when its work fails. Unchecked, as the callers throw it from methods that do not declare it.
 */
public class BusinessActionExecuteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusinessActionExecuteException(String message) {
		super(message);
	}

	public BusinessActionExecuteException(String message, Throwable cause) {
		super(message, cause);
	}
}
