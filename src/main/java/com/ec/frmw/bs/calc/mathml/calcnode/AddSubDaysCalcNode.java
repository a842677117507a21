/*
 * Shifts a value by an offset interpreted through a period code, requiring three arguments and no
 * subscripts. eval evaluates the arguments in order and delegates to
 * CalculationValueHelper.addSubDay together with the context's daytime helper.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class AddSubDaysCalcNode extends FunctionCalcNodeBase
{
	public AddSubDaysCalcNode()
	{
		super("addSubDays");
	}

	public void validate() throws CalculationException
	{
		validateSubscriptCount(0,0);
		// Exactly three arguments, because eval reads indices 0, 1 and 2 and would otherwise fail
		// at evaluation time.
		validateArgumentCount(3,3);
	}
	
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		CalculationValue value = getArgumentValue(0, ctx, fname);
		CalculationValue offset = getArgumentValue(1, ctx, fname);
		CalculationValue periodCode = getArgumentValue(2, ctx, fname);
		CalculationValue res;
		// The context's daytimeHelper is handed through, so the result depends on how that helper
		// is configured for this evaluation.
		res = CalculationValueHelper.addSubDay(value, offset, periodCode, ctx.daytimeHelper);
		return res;
	}
}
