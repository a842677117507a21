package com.ec.frmw.bs.calc.xls;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * Interface for classes receiving calculation data.
 */
public interface DataLogger {
	
	/**
	 * Logs a user message, for example when a warning or error cell has detected a problem.
	 */
	void logUserMsg(String type, String message, CalculationValue indices);

	/**
	 * Records a variable value being read from the cache.
	 */
	void addInputValue(String variable, CalculationValue[] indices, CalculationValue value) throws CalculationException;

	/**
	 * Records a value being written to a variable.
	 */
	void addOutputValue(String variable, CalculationValue[] indices, CalculationValue value) throws CalculationException;

}
