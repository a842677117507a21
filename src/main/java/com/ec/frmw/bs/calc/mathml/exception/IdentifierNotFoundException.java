package com.ec.frmw.bs.calc.mathml.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when an identifier names no known variable, set or object.
 */
public class IdentifierNotFoundException extends CalculationException {

	public IdentifierNotFoundException(String message) {
		super(message);
	}
}
