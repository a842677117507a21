/*
 * Truncates a single date argument to the start of a period. The constructor maps the function
 * name to a period code, and eval passes the argument and that code to
 * CalculationValueHelper.truncDate.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

/**
 * A function node that truncates its single date argument to the
 * period given by the function name.
 */
public class DateTruncCalcNode extends FunctionCalcNodeBase {
	private String truncPeriod;


	public DateTruncCalcNode(String fname) throws CompilationException {
		super(fname);

		// A null name or any name outside the four handled ones throws CompilationException, so
		// every constructed node has a period set.
		if (fname != null && fname.equals("midnight")) {
			truncPeriod = "DAY";
		} else if (fname != null && fname.equals("firstOfMonth")) {
			truncPeriod = "MTH";
		} else if (fname != null && fname.equals("firstOfYear")) {
			truncPeriod = "YR";
		} else if (fname != null && fname.equals("firstOfQuarter")) {
			truncPeriod = "QRT";
		} else {
			throw new CompilationException("DateTruncCalcNode can't understand the function name '" + fname + "'.");
		}
	}


	/**
	 * Exactly one argument and no subscripts are accepted.
	 */
	public void validate() throws CalculationException
	{
		validateSubscriptCount(0, 0);
		validateArgumentCount(1, 1);
	}


	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		CalculationValue arg = getArgumentValue(0, ctx, fname);
		// The last argument is "DAY" for every period.
		return CalculationValueHelper.truncDate(arg, truncPeriod, "DAY");
	}
}
