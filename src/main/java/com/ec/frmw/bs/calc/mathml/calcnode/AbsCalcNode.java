/*
 * Returns the absolute value of the first parameter, computed by CalculationValueHelper.abs; a
 * failure there is rethrown as an EvaluationException that names the offending value.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class AbsCalcNode extends CalculationNodeBase
{
	public AbsCalcNode()
	{
		// nothing to do
	}
	
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		// Only parameter 0 is read, so any further parameters are never evaluated; a failure while
		// evaluating it propagates from the base class unwrapped.
		CalculationValue value = getParamValue(0,ctx,"abs");
		
		try
		{
			return CalculationValueHelper.abs(value);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Failed to calculate the absolute value of " + value,ex);
		}
	}
}
