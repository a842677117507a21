package com.ec.frmw.bs.calc.mathml.logger;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Describes a logger for events for a specific object for which the equations 
 * are defined using the CalculationEngine.
 * The events can be of multiple types, for instance a change of a crisp or fuzzy value 
 * is an event. If the same 'type' of event can occur multiple times within a single calculation,
 * it should be implemented in such a way that all the occurrences can be logged.
 */
public interface EquationBlockLogger {
	
	/**
	 * Logs the attribute specified.
	 * @param attributeName	the attribute to which the value pertains.
	 * @param value the value of the attribute.
	 * @throws CalculationException
	 */
	void setAttribute(String attributeName, String value) throws CalculationException;

	/**
	 * Gets an <code>EquationLogger</code> to log events for a specific equation evaluation.
	 * Log events for an equation can be multiple.
	 * @return the equation logger.
	 */
	EquationLogger getConditionLogger();
	
	/**
	 * Gets an <code>EquationLogger</code> to log events for a specific equation evaluation.
	 * Log events for an equation can be multiple.
	 * @return the equation logger.
	 */
	EquationLogger getEquationLogger();
}
