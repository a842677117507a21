package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * This interface defines methods to be implemented by external functions that are referenced in calculation rules.
 *
 */
public interface ExternalFunction {

	/**
	 * execute receives all arguments packed in one CalculationValue. init receives the engine's
	 * execution context.
	 */
	public CalculationValue execute(CalculationValue parameters)
			throws CalculationException;

	public void init(ExternalFunctionContext context)
			throws CalculationException;

}
