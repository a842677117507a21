package com.ec.frmw.bs.calc.mathml.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Describes a logger for events relating to an evaluation of an equation.
 * The events can be of multiple types, for instance a change of a crisp or fuzzy value 
 * is an event. If the same 'type' of event can occur multiple times within a single calculation,
 * it should be implemented in such a way that all the occurrences can be logged.
 */
public interface EquationLogger {
	/**
	 * Logs the attribute specified.
	 * @param attributeName	the attribute to which the value pertains.
	 * @param value the value of the attribute.
	 * @throws CalculationException
	 */
	void setAttribute(String attributeName, String value) throws CalculationException;

	/**
	 * Stores the result of the calculation.
	 *  
	 * @param result
	 */
	void setResult(CalculationValue result) throws CalculationException;
	
	/**
	 * Notifies that a key is used as 'input' (i.e. RHS value) of the equation.
	 * @param objectPropertyName the object property of which the value pertains.
	 * @param objectKeysArray the object keys.
	 * @param value the input value.
	 */
	void addInputValue(String objectPropertyName, CalculationValue[] objectKeysArray, CalculationValue value) throws CalculationException;

	/**
	 * Notifies that a key is used as 'output' (i.e. LHS value) of the equation.
	 * @param objectPropertyName the object property of which the value pertains.
	 * @param objectKeysArray the object keys.
	 * @param value the output value.
	 */
	void addOutputValue(String objectPropertyName, CalculationValue[] objectKeysArray, CalculationValue value) throws CalculationException;
	
	/**
	 * Notifies that a user log message is executed with the specified parameters.
	 * @param level
	 * @param message
	 * @param refObj
	 */
	public void logUserMsg(String level, String message, CalculationValue refObj) throws CalculationException;

	/**
	 * Called once the equation has been fully evaluated and all events have been logged.
	 * @throws CalculationException
	 */
	public void finish() throws CalculationException;
}
