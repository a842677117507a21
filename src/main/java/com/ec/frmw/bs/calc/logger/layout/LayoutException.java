package com.ec.frmw.bs.calc.logger.layout;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when a log entry cannot be laid out.
 */
public class LayoutException extends CalculationException {

	public LayoutException(String message) {
		super(message);
	}

	public LayoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
