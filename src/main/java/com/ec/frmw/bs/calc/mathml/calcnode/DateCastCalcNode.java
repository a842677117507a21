package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

/**
 * A function node that casts its single argument to a date of the
 * object type given by the function name.
 */
public class DateCastCalcNode extends FunctionCalcNodeBase {
	private String objectType;


	/**
	 * The function name fixes the target type: toSubDay gives SUB_DAY, toDay gives DAY, toMonth
	 * gives MTH and toYear gives YR. Any other name, including null, fails at compile time.
	 */
	public DateCastCalcNode(String fname) throws CompilationException {
		super(fname);

		if (fname != null && fname.equals("toSubDay")) {
			objectType = "SUB_DAY";
		} else if (fname != null && fname.equals("toDay")) {
			objectType = "DAY";
		} else if (fname != null && fname.equals("toMonth")) {
			objectType = "MTH";
		} else if (fname != null && fname.equals("toYear")) {
			objectType = "YR";
		} else {
			throw new CompilationException("DateCastCalcNode can't understand the function name '" + fname + "'.");
		}
	}

	/**
	 * The function takes no subscripts and exactly one argument.
	 */
	public void validate() throws CalculationException
	{
		validateSubscriptCount(0, 0);
		validateArgumentCount(1, 1);
	}

	/**
	 * Cast the argument to SUB_DAY, DAY, MTH or YR as specified by the
	 * internal variable objectType (which, in turn, is set by the constructor).
	 */
    public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
        CalculationValue arg = getArgumentValue(0, ctx, fname);
        CalculationValue res;

		// SUB_DAY goes through toSubDate because it needs the context's daytime helper. The other
		// types use toDate.
		if ("SUB_DAY".equalsIgnoreCase(objectType)) {
			res = CalculationValueHelper.toSubDate(arg, ctx.daytimeHelper);
		} else {
			res = CalculationValueHelper.toDate(arg, objectType);
		}

        return res;
    }
}
