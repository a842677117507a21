package com.ec.frmw.bs.calc.mathml.exception;

import com.ec.frmw.bs.calc.common.exception.EvaluationException;

/**
 * Exception raised by a fatal user log statement.
 */
public final class UserException extends EvaluationException {
	/**
	 * Constructs a new user exception with the specified detail message.
     *
	 * @param message	The detail message.
	 */
	public UserException(String message) { 
		// The user's log message becomes the detail message unchanged.
		super(message);
	}
}
