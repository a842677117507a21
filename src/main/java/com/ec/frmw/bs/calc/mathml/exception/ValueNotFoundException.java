package com.ec.frmw.bs.calc.mathml.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when a value asked for is not found.
 */
public class ValueNotFoundException extends CalculationException {

	public ValueNotFoundException(String message) {
		super(message);
	}

	public ValueNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
