/*
 * Computes the arc tangent of a single argument node held in its own field, evaluating that node
 * and passing the result to CalculationValueHelper.arcTan. Only the argument evaluation is wrapped
 * in an EvaluationException.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class ArcusTanCalcNode
	extends CalculationNodeBase
{
	private Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Set once by the constructor; eval and getChildNodes read this field rather than the base
	 * class parameter list.
	 */
	CalculationNode tangentValue;
	
	public ArcusTanCalcNode(CalculationNode argument)
	{
		this.tangentValue = argument;
	}
	
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		CalculationValue res;
		CalculationValue v1;

		try
		{
			v1 = tangentValue.eval(ctx);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Failed to evaluate the inverse tangentValue.",ex);
		}

		// Errors from arcTan itself are not wrapped and reach the caller as thrown.
		res = CalculationValueHelper.arcTan(v1);
		return res;
	}
	
	public Collection getChildNodes()
	{
		// Returns only the single argument node; the initial capacity has no effect on the
		// contents.
		ArrayList children = new ArrayList(2);
		children.add(tangentValue);
		return children;
	}
}
