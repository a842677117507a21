/*
 * Shifts a date value by a number of days: validate fixes the shape to two arguments with no
 * subscripts, and eval passes the evaluated date and offset to CalculationValueHelper.addDays.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class AddDaysCalcNode extends FunctionCalcNodeBase
{
	public AddDaysCalcNode()
	{
		super("addDays");
	}
	
	/**
	 * Both bounds are equal, so exactly two arguments and zero subscripts are accepted, matching
	 * the two argument indices eval reads.
	 */
	public void validate() throws CalculationException
	{
		validateSubscriptCount(0,0);
		validateArgumentCount(2,2);
	}
	
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		CalculationValue value = getArgumentValue(0, ctx, fname);
		CalculationValue offset = getArgumentValue(1, ctx, fname);
		CalculationValue res;
		// Any exception from the helper reaches the caller as thrown, without an extra wrapping
		// message.
		res = CalculationValueHelper.addDays(value, offset);
		return res;
	}
}
