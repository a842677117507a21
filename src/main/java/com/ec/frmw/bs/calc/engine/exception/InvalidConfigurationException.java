/*
 * A CalculationException that carries a message, or a message and the exception that led to it;
 * both constructors pass these straight to the superclass.
 */
package com.ec.frmw.bs.calc.engine.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when a calculation's configuration is invalid.
 */
public class InvalidConfigurationException extends CalculationException {

	public InvalidConfigurationException(String message) {
		super(message);
	}

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
