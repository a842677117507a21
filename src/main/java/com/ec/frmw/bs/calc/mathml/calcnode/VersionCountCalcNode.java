/*
 * Implements the versionCount function. It takes exactly one argument and no subscripts, converts
 * the argument to a set and returns the number of values in it as a RealValue. For example, a set
 * holding three values yields 3.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class VersionCountCalcNode extends FunctionCalcNodeBase {

	public VersionCountCalcNode() {
		super("versionCount");
	}
	
	@Override
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		CalculationValue set = getArgumentValue(0, ctx, fname);
		
		try {
			// A non-set argument fails in toSetValue, and the failure is rewrapped with the
			// offending value in the message.
			int count = set.toSetValue().getNumberOfValues();
			return new RealValue(count);
		} catch (Exception ex) {
			throw new EvaluationException("Failed to calculate the number of values in " + set, ex);
		}
	}

	@Override
	public void validate() throws CalculationException {
		// The minimum and maximum are equal here, so exactly zero subscripts and exactly one
		// argument are required.
		validateSubscriptCount(0, 0);
		validateArgumentCount(1, 1);
	}
}
