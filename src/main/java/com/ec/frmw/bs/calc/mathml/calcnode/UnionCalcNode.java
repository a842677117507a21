/*
 * Evaluates two or more parameters and folds them left to right with CalculationValueHelper.union.
 * The first parameter is the starting result, and each later one is united into it.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class UnionCalcNode extends CalculationNodeBase {
	@Override
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		// Fewer than two parameters is rejected at evaluation time, before any parameter is
		// evaluated.
		if (getParamCount() < 2)
			throw new EvaluationException("Union requires at least two parameters."); 
		
		CalculationValue res = getParamValue(0, ctx, "union");
		for (int i = 1; i < getParamCount(); i++) {
			CalculationValue v = getParamValue(i, ctx, "union");
			try {
				res = CalculationValueHelper.union(res, v);
			} catch (Exception ex) {
				// The reported parameter position is one-based. The failure at i=1 reads
				// "parameter 2 of n".
				throw new EvaluationException("Failed to calculate the union of parameter " + (i+1) + " of " + getParamCount() + " and current result.", ex);
			}
		}
		return res;
	}
}
