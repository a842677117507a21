/*
 * Builds the set of consecutive day, month or year starts from a start date up to an end date. The
 * constructor fixes the period from the function name. eval truncates both arguments to that
 * period and adds one step at a time while the current value is still before the truncated end.
 * The end is excluded, so the set is empty when the truncated start is not before it.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

import org.apache.log4j.Logger;

/**
 * A function node that takes a start and an end date and returns the
 * set of days, months or years from the start up to (not including) the end.
 */
public class DaysMonthsYearsCalcNode extends FunctionCalcNodeBase
{
	private Logger log = Logger.getLogger(this.getClass());
	private String period = null;

	public DaysMonthsYearsCalcNode(String function) throws CalculationException
	{
		// The base always gets "days", so fname and the error messages say "days" even for months
		// or years.
		super("days");

		if (function.equals("days")) {
			period = "DAY";
		} else if (function.equals("months")) {
			period = "MTH";
		} else if (function.equals("years")) {
			period = "YR";
		} else {
			throw new CompilationException("Invalid function '" + function + "'.");
		}
	}

	public void validate() throws CalculationException
	{
		validateSubscriptCount(0, 0);
		validateArgumentCount(2, 2);
	}

	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		try
		{
			CalculationValue start = getArgumentValue(0, ctx, fname);
			CalculationValue end = getArgumentValue(1, ctx, fname);
			// Truncating both ends keeps steps on period boundaries. For months, a start mid-way
			// through month 1 and an end early in month 3 give the starts of months 1 and 2.
			CalculationValue v = CalculationValueHelper.truncDate(start, period, period);
			end = CalculationValueHelper.truncDate(end, period, period);
			int num = 0;
			SetValueImpl res = new SetValueImpl();

			while(CalculationValueHelper.compare(v, end) < 0)
			{
				res.addValue(v);

				if (period.equals("DAY")) {
					v = CalculationValueHelper.addDays(v, RealValue.ONE);
				} else if (period.equals("MTH")) {
					v = CalculationValueHelper.addMonths(v, RealValue.ONE);
				} else {
					// A year is stepped as twelve months.
					v = CalculationValueHelper.addMonths(v, RealValue.TWELVE);
				}

				// num counts the values added. Adding the 1001st value throws, so at most 1000 are
				// ever returned.
				if (++num > 1000)
				{
					throw(new EvaluationException("Maximum number of dates in result set (" + (num - 1) + ") exceeded."));
				}
			}

			return(res);
		}
		catch (Exception ex)
		{
			// Every failure, including the size limit, is wrapped here again.
			throw(new EvaluationException("'days' function failed.", ex));
		}
	}
}
