package com.ec.eccore.util.date;

/**
 * Stand-in for the vendor framework class com.ec.eccore.util.date.DaytimeException: the checked
 * exception of DaytimeHelper (bad daytime text, unknown time scope code).
 */
public class DaytimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DaytimeException(String message) {
		super(message);
	}

	public DaytimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
