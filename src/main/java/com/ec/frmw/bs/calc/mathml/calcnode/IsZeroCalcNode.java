/*
 * Implements "isZero", which takes exactly one argument, by returning
 * CalculationValueHelper.isZero of the evaluated value. No exceptions are wrapped here, so
 * argument failures surface from getArgumentValue as they are.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import org.apache.log4j.Logger;

public class IsZeroCalcNode extends FunctionCalcNodeBase {
	private Logger log = Logger.getLogger(this.getClass());

	public IsZeroCalcNode() {
		super("isZero");
	}
	
	public void validate() throws CalculationException {
		validateSubscriptCount(0,0);
		validateArgumentCount(1,1);
	}
		
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		CalculationValue v = getArgumentValue(0,ctx,fname);
		return CalculationValueHelper.isZero(v);
	}
}
