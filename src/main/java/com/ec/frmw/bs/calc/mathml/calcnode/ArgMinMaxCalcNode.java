/*
 * Finds, over every combination of the subscript iterations, the point where the first argument is
 * smallest (argmin) or largest (argmax), and returns the second argument evaluated at that point.
 * eval resets the running best, then eval_recursive handles one subscript per level as nested
 * loops, binding each iterator in ctx.iteratorCache before descending and destroying it
 * afterwards. At the deepest level the first argument is compared with the best so far, and the
 * second argument is evaluated only when it wins.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

import java.util.List;

public class ArgMinMaxCalcNode extends FunctionCalcNodeBase
{
	/**
	 * Running state for one eval call: bestToNow is the best first-argument value seen,
	 * resultToNow the second argument taken at that point.
	 */
	private CalculationValue bestToNow;
	private CalculationValue resultToNow;

	public ArgMinMaxCalcNode(String fname) throws CalculationException
	{
		super(fname);

		// The function name chooses the comparison direction later, so only the two names handled
		// in eval_recursive are accepted.
		if (fname == null || (!fname.equals("argmin") && !fname.equals("argmax")))
		{
			throw new CompilationException(
				"ArgMinMaxCalcNode can only be used with the argmin and argmax functions, found '" + fname + "'.");
		}
	}

	public void validate() throws CalculationException
	{
		if (getSubscriptCount() < 1)
			throw new CompilationException(fname + " must have at least one iteration.");

		if (getArgumentCount() != 2)
			throw new CompilationException(fname + " must have exactly two arguments, found " + getArgumentCount() + ".");
	}

	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		try
		{
			bestToNow = null;
			// Stays MISSING when every first-argument value is missing, or when an iteration is
			// empty, because the leaf level is then never reached.
			resultToNow = MissingValue.MISSING;

			eval_recursive(ctx, 0);

			return resultToNow;
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Failed to evaluate function '" + fname + "'.", ex);
		}
	}

	protected void eval_recursive(InterpreterContext ctx, int level) throws CalculationException
	{
		// Each level fixes one subscript iterator; for two subscripts with 3 and 4 values the leaf
		// runs 12 times.
		if (level < getSubscriptCount())
		{
			String itName;
			List<CalculationValue> values;
			int numValues;
			int i;

			try
			{
				CalculationValue subVal = getSubscriptValue(level,ctx,fname);
				IterationValue it = subVal.toIterationValue();
				itName = it.getIteratorName();
				values = it.getIterationValues();
				numValues = values.size();
				ctx.iteratorCache.createIterator(itName);
				i = 0;
			}
			catch (Exception ex)
			{
				throw new EvaluationException("Failed to initialise iteration " + (level+1) + " of " + getSubscriptCount() + ".",ex);
			}

			try
			{
			while (i < numValues)
			{
				CalculationValue curVal;
				
				try
				{
					curVal = values.get(i);
					ctx.iteratorCache.setIteratorValue(itName, curVal);
				}
				catch (Exception ex)
				{
					throw new EvaluationException("Failed to set iterator value " + (i+1) + " of " + numValues + " for iteration " + (level+1) + " of " + getSubscriptCount() + ".",ex);
				}

				try
				{
					eval_recursive(ctx, level + 1);
					// The index advances only after the deeper levels succeed; a failure is
					// rethrown with the current iterator value attached.
					i++;
				}
				catch (Exception ex)
				{
					throw new EvaluationException("Value for subscript " + (level+1) + " is " + curVal,ex);
				}
			}
			}
			finally
			{
			try
			{
				ctx.iteratorCache.destroyIterator(itName);
			}
			catch (Exception ex)
			{
				throw new EvaluationException("Failed to destroy iteration " + (level+1) + " of " + getSubscriptCount() + ".",ex);
			}
			}
		}
		else
		{
			CalculationValue val = getArgumentValue(0,ctx,fname);

			boolean better = false;

			// Missing values never win and never become the best, so they are skipped instead of
			// being compared.
			if (val instanceof MissingValue)
			{
				better = false;
			}
			else
			if (bestToNow == null)
			{
				better = true;
			}
			else
			{
				int cmp = CalculationValueHelper.compare(val, bestToNow);
				// The comparison is strict, so on ties the first combination reached is kept; for
				// argmax over values 3, 7, 7 the result comes from the first 7.
				better = (fname.equals("argmin") && cmp < 0) || (fname.equals("argmax") && cmp > 0);
			}

			if (better)
			{
				bestToNow = val;
				// Evaluated while the winning iterator values are still bound, so the second
				// argument sees the same point as the first.
				resultToNow = getArgumentValue(1,ctx,fname);
			}
		}
	}
}
