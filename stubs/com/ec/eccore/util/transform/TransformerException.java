package com.ec.eccore.util.transform;

/**
 * Stand-in for the vendor framework exception of the same name: a screen document transformer
 * failed.
 */
public class TransformerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformerException(String message, Throwable cause) {
		super(message, cause);
	}
}
