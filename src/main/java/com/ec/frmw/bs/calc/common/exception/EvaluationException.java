package com.ec.frmw.bs.calc.common.exception;

/**
 * Raised when an expression cannot be evaluated.
 */
public class EvaluationException extends CalculationException {

	public EvaluationException(String message) {
		super(message);
	}

	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
