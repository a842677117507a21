package com.ec.frmw.bs.calc.mathml.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.List;

/**
 * Interface describing a logger to log events for objects of which the 
 * equations are defined using the CalculationEngine.
 */
public interface CalcObjectLogger {
	
	/**
	 * Gets an <code>EquationBlockLogger</code> to log events for a specific object.
	 * Log events for an object can be multiple.
	 * @return the equation block logger.
	 */
	EquationBlockLogger getEquationBlockLogger();

	/**
	 * Gets an <code>SetEquationLogger</code> to log events for a specific object set.
	 * @return the set equation block logger.
	 */
	SetEquationLogger getSetEquationLogger();

	/**
	 * Notifies that a set is defined.
	 * @param name the name of the set
	 * @param type the type (as a string) of each object in the set
	 * @param values the values of the object keys in the set
	 */
	void logSet(String name, String type, List<CalculationValue> values) throws CalculationException;
}
