/*
 * Evaluates a logical AND over two or more parameters, converting each to a boolean with
 * CalculationValueHelper.toBoolean and returning a BooleanValue. Evaluation stops at the first
 * false parameter, so later parameters are never evaluated.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.BooleanValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class AndCalcNode extends CalculationNodeBase
{
	public AndCalcNode()
	{
		// nothing to do
	}
	
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		if (getParamCount() < 2)
			throw new EvaluationException("AND requires at least two parameters.");
		
		boolean res = true;
		
		// The res condition makes the loop short-circuit: for parameters true, false, x the loop
		// ends after the second, and x is neither evaluated nor converted.
		for (int i = 0 ; i < getParamCount() && res ; i++)
		{
			CalculationValue v = getParamValue(i,ctx,"AND");
			
			try
			{
				res = res && CalculationValueHelper.toBoolean(v);
			}
			catch (Exception ex)
			{
				// Only conversion failures are wrapped here; an exception while evaluating a
				// parameter comes straight from getParamValue.
				throw new EvaluationException("Couldn't transform AND parameter " + (i+1) + " of " + getParamCount() + " to a boolean.",ex);
			}
		}
		
		return new BooleanValue(res);
	}
}
