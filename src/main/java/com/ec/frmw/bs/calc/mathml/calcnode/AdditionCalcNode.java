/*
 * Adds two or more parameters left to right, folding each new parameter into the running result
 * with CalculationValueHelper.add. A single add failure is reported with the 1-based position of
 * the parameter that could not be added.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class AdditionCalcNode extends CalculationNodeBase
{
	public AdditionCalcNode()
	{
		// nothing to do
	}
	
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		// Checked at evaluation time rather than in a validate step, so a one-parameter addition
		// only fails when it is evaluated.
		if (getParamCount() < 2)
			throw new EvaluationException("Addition requires at least two parameters.");
		
		CalculationValue res = null;
		
		for (int i = 0 ; i < getParamCount() ; i++)
		{
			CalculationValue val = getParamValue(i,ctx,"addition");
			
			// The first value seeds the result, so n parameters cause n-1 add calls; for example
			// 2, 3 and 4 give add(2,3)=5 and then add(5,4)=9.
			if (i == 0)
				res = val;
			else
			try
			{
				res = CalculationValueHelper.add(res,val);
			}
			catch (Exception ex)
			{
				throw new EvaluationException("Failed to add addition parameter " + (i+1) + " of " + getParamCount() + " to current result.",ex);
			}
		}
		
		return res;
	}
}
