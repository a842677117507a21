package com.ec.frmw.bs.calc.logger.config;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Raised when the logger configuration cannot be read.
 */
public class ConfigException extends CalculationException {

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
