/*
 * Implements the "elementAt" function, which takes exactly two arguments: a set and a position.
 * eval converts the second argument to an integer offset and returns the set's value at that
 * offset. It returns MISSING when the offset is greater than the number of values.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.ECRealNumber;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

public class ElementAtCalcNode extends FunctionCalcNodeBase {

	public ElementAtCalcNode() {
		super("elementAt");
	}

	public void validate() throws CalculationException {
		validateSubscriptCount(0,0);
		validateArgumentCount(2,2);
	}

	/**
	 * Both arguments are evaluated before the try block, so their failures come straight from
	 * getArgumentValue. Every later failure is wrapped in one EvaluationException that names the
	 * offset and the set. This includes the inner EvaluationException and ValueCastException, and
	 * a ClassCastException when the scalar is not a RealValue.
	 */
	public CalculationValue eval(InterpreterContext ctx)
			throws CalculationException {
		CalculationValue set = getArgumentValue(0,ctx,fname);
		CalculationValue value = getArgumentValue(1,ctx,fname);
		try {
			ScalarValue sc1 = value.toScalarValue();
			if (sc1 instanceof MissingValue)
				throw new EvaluationException("Argument two is missing");
			RealValue rv = (RealValue)sc1;
			ECRealNumber pos = rv.getUnderlyingValue();
			int n;
			try {
				n = pos.toIntegerExact();
			} catch (Exception ex) {
				throw new ValueCastException("The offset must be an integer.",ex);
			}
			SetValue setvalue = set.toSetValue();
			// For a set of 3 values, offset 4 returns MISSING. Offsets 3 and below, including
			// negative ones, go on to getValue.
			if (setvalue.getNumberOfValues()<n)
				return MissingValue.MISSING;
			return setvalue.getValue(n);
		} catch (Exception ex) {
			throw new EvaluationException("Can't find the element at " + value + " in set " + set,ex);
		}
	}

}
