package com.ec.frmw.bs.calc.mathml.logger;

import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Describes a logger for events for a specific set of objects for which the 
 * equations are defined using the CalculationEngine.
 */
public interface SetEquationLogger {
	
	/**
	 * Logs the attribute specified.
	 * @param attributeName	the attribute to which the value pertains.
	 * @param value the value of the attribute.
	 * @throws CalculationException
	 */
	public abstract void setAttribute(String attributeName, String value) throws CalculationException;

	/**
	 * Receives the whole set value; unlike CalcObjectLogger.logSet, no separate name, type or key
	 * list is passed.
	 */
	void logSet(SetValue set) throws CalculationException;
}
