package com.ec.frmw.bs.calc.logger;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when the calculation log cannot be written.
 */
public class LoggerException extends CalculationException {

	public LoggerException(String message) {
		super(message);
	}

	public LoggerException(String message, Throwable cause) {
		super(message, cause);
	}
}
