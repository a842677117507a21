/*
 * Engine error that LogMgr raises when the log record insert returns no run number or the
 * calculation type is unknown.
 */
package com.ec.frmw.bs.calc.engine.exception;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised by the calculation engine.
 */
public class EngineException extends CalculationException {

	public EngineException(String message) {
		super(message);
	}

	public EngineException(String message, Throwable cause) {
		super(message, cause);
	}
}
