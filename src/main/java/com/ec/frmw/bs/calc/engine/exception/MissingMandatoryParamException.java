package com.ec.frmw.bs.calc.engine.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when a mandatory parameter is missing.
 */
public class MissingMandatoryParamException extends CalculationException {

	public MissingMandatoryParamException(String message) {
		super(message);
	}
}
