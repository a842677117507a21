/*
 * Implements floor for a single parameter by delegating to CalculationValueHelper.floor.
 * Evaluation failures of the parameter come from getParamValue, and only failures of the floor
 * step itself are wrapped here.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class FloorCalcNode extends CalculationNodeBase {
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		CalculationValue value = getParamValue(0,ctx,"floor");
		try {
			return CalculationValueHelper.floor(value);
		} catch (Exception ex) {
			throw new EvaluationException("Failed to calculate the floor value of " + value,ex);
		}
	}
}
