/*
 * Unites the operand's value over every value of one iteration. The subscript is evaluated to an
 * IterationValue; the named iterator is created in ctx.iteratorCache, bound to each value in turn
 * while the operand is evaluated, and always destroyed afterwards. Results are folded pairwise
 * with CalculationValueHelper.union, and every failure ends up wrapped in an outer
 * EvaluationException.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArbitraryUnionCalcNode extends CalculationNode
{
	/**
	 * The subscript must evaluate to something convertible to an IterationValue; the operand is
	 * evaluated once per iteration value.
	 */
	CalculationNode subscript;
	CalculationNode operand;

	public ArbitraryUnionCalcNode(CalculationNode subscript, CalculationNode operand)
	{
		this.subscript = subscript;
		this.operand = operand;
	}

	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		try
		{
			String iteratorName;
			List<CalculationValue> iterationValues;
			
			try
			{
				CalculationValue subVal = subscript.eval(ctx);
				IterationValue iteration = subVal.toIterationValue();
				iteratorName = iteration.getIteratorName();
				iterationValues = iteration.getIterationValues();
			}
			catch (Exception ex)
			{
				throw new EvaluationException("Couldn't evaluate or extract the iteration.", ex);
			}
	
			// An empty iteration yields an empty set instead of null, and returns before the
			// iterator is created, so there is nothing to destroy.
			if (iterationValues.size() == 0)
				return new SetValueImpl();
	
			// The iterator exists only for the duration of the loop; operand nodes that resolve
			// iteratorName depend on it being set here.
			ctx.iteratorCache.createIterator(iteratorName);
	
			CalculationValue res = null;
			try
			{
	
			for (CalculationValue iteratorValue : iterationValues)
			{
				ctx.iteratorCache.setIteratorValue(iteratorName, iteratorValue);
				CalculationValue val;
		
				try
				{
					val = operand.eval(ctx);
				}
				catch (Exception ex)
				{
					throw new EvaluationException("Couldn't evaluate operand for " + iteratorName + " = " + iteratorValue,ex);
				}
	
				// The first operand value seeds the result, so for values v1, v2, v3 the result is
				// union(union(v1,v2),v3).
				if (res == null)
				{
					res = val;
				}
				else
				{
					try
					{
						res = CalculationValueHelper.union(res, val);
					}
					catch (Exception ex)
					{
						throw new EvaluationException("Couldn't add current result to operand for " + iteratorName + " = " + iteratorValue,ex);
					}
				}
			}
	
			}
			finally
			{
				// Runs even when an operand evaluation or union throws, so a failed evaluation
				// does not leave the iterator in the shared cache.
				ctx.iteratorCache.destroyIterator(iteratorName);
			}
	
			return res;
		}
		catch (Exception ex)
		{
			throw new EvaluationException("ArbitraryUnion function failed.",ex);
		}
	}
	
	@Override
	public Collection<CalculationNode> getChildNodes()
	{
		// Children are listed subscript first, operand second, matching the order in which eval
		// uses them.
		ArrayList<CalculationNode> children = new ArrayList<CalculationNode>(2);
		children.add(subscript);
		children.add(operand);
		return children;
	}
	
	public String printTree(String curIndent, String indentAdd)
	{
		// Each child is printed two indent steps deeper than this node, under a one-step label
		// line, with CRLF line endings.
		String msg = 
			curIndent + "ArbitraryUnion"										+ "\r\n" +
			curIndent + indentAdd + "ArbitraryUnion subscript"					+ "\r\n" + subscript.printTree		(curIndent + indentAdd + indentAdd, indentAdd) +
			curIndent + indentAdd + "ArbitraryUnion operand"					+ "\r\n" + operand.printTree		(curIndent + indentAdd + indentAdd, indentAdd);
		
		return msg;
	}
}
