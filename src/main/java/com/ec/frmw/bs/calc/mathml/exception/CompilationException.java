package com.ec.frmw.bs.calc.mathml.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when a MathML expression cannot be compiled.
 */
public class CompilationException extends CalculationException {

	public CompilationException(String message) {
		super(message);
	}

	public CompilationException(String message, Throwable cause) {
		super(message, cause);
	}
}
