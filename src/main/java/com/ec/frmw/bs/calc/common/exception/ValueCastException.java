package com.ec.frmw.bs.calc.common.exception;

/**
 * Raised when a value cannot be cast to the type asked for.
 */
public class ValueCastException extends CalculationException {

	public ValueCastException(String message) {
		super(message);
	}

	public ValueCastException(String message, Throwable cause) {
		super(message, cause);
	}
}
