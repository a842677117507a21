/*
 * Intersects all parameters from left to right. For parameters A, B and C, the result is
 * intersect(intersect(A, B), C).
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class IntersectCalcNode extends CalculationNodeBase {
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		// If there is no parameter at all or only one parameter then the intersection is undefined
		if (getParamCount()<2)
			throw new EvaluationException("Intersection requires at least two parameters.");
		// Parameters are evaluated one at a time inside the loop. A failed intersection stops
		// evaluation before any later parameter is evaluated.
		CalculationValue res = getParamValue(0,ctx,"intersection");
		for (int i=1; i<getParamCount(); i++) {
			CalculationValue v = getParamValue(i,ctx,"intersection");
			try {
				res = CalculationValueHelper.intersect(res,v);
			} catch (Exception ex) {
				throw new EvaluationException("Failed to intersect parameter " + (i+1) +
						" of " + getParamCount() + " with current result.",ex);
			}
		}
		return res;
	}
}
