package com.ec.frmw.bs.calc.engine.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when a transaction cannot be created.
 */
public class CreateTransactionException extends CalculationException {

	public CreateTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
