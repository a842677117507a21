/*
 * Computes an interval between two parameters. The optional constructor subscripts supply a
 * period, which defaults to MISSING, and a factor, which defaults to 1. The calculation itself,
 * using the context's daytimeHelper, is left to CalculationValueHelper.interval.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.List;

public class IntervalCalcNode extends CalculationNodeBase {
    private List<CalculationNode> subscripts = new ArrayList<CalculationNode>();
    private int numSubscripts = 0;

    /**
     * A null list keeps the empty default. numSubscripts is fixed here, so later changes to the
     * passed list do not change how many subscripts eval reads.
     */
    public IntervalCalcNode(List<CalculationNode> subscripts) {
    	if (subscripts != null) {
    		this.subscripts = subscripts;
    		this.numSubscripts = subscripts.size();
		}
	}

	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		CalculationValue fromValue = getParamValue(0,ctx,"interval");
		CalculationValue toValue = getParamValue(1,ctx,"interval");

		// default values when no subscripts are given
		CalculationValue factor = new RealValue(1);
		CalculationValue period = MissingValue.MISSING;
		// With one subscript, the period comes from subscript 0 and the factor stays 1. Subscripts
		// beyond the second are ignored, and their evaluation errors are not wrapped.
		if (numSubscripts>0)
			period = subscripts.get(0).eval(ctx);
		if (numSubscripts>1)
			factor = subscripts.get(1).eval(ctx);

		try {
			return CalculationValueHelper.interval(fromValue, toValue, period, factor, ctx.daytimeHelper);
		} catch (Exception ex) {
			throw new EvaluationException("Failed to calculate the interval value of " + fromValue + " and " + toValue,ex);
		}
	}
}
