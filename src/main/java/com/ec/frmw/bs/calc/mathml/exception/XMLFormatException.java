/*
 * A CompilationException subtype whose constructors pass the message, and optionally the cause,
 * straight to the superclass.
 */
package com.ec.frmw.bs.calc.mathml.exception;

public class XMLFormatException extends CompilationException {

	public XMLFormatException(String message, Throwable cause) {
		super(message, cause);
	}
	public XMLFormatException(String message) {
		super(message);
	}
}
