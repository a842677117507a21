package com.ec.frmw.bs.calc.engine.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when data cannot be read or written.
 */
public class DataAccessException extends CalculationException {

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
