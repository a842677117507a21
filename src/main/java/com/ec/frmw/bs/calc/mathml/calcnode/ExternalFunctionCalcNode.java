/*
 * Implements the "extfn" function, which takes two arguments: a class name and an input value.
 * eval loads the named class by reflection and creates a fresh instance as an ExternalFunction. It
 * calls init with the interpreter context and then returns execute applied to the second argument.
 * Each stage fails with its own EvaluationException message.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.ExternalFunction;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import org.apache.log4j.Logger;

public class ExternalFunctionCalcNode extends FunctionCalcNodeBase {
	private Logger log = Logger.getLogger(this.getClass());

	public ExternalFunctionCalcNode() {
		super("extfn");
	}
	
	public void validate() throws CalculationException {
		validateSubscriptCount(0,0);
		validateArgumentCount(2,2);
	}
		
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		// Both arguments are evaluated before the class is loaded, so a failing second argument is
		// reported even when the class name is valid.
		CalculationValue v1 = getArgumentValue(0,ctx,fname);
		CalculationValue v2 = getArgumentValue(1,ctx,fname);
		
		String extClassName = null;
		try {
			v1 = v1.toScalarValue();
			extClassName = CalculationValueHelper.toString(v1);
		} catch (Exception ex) {
			throw new EvaluationException("Couldn't convert parameter name (parameter 1 of 2) to a scalar string.",ex);
		}
		
		ExternalFunction obj = null;
		try {
			// A missing class, a class without an accessible no-argument constructor, and a class
			// that is not an ExternalFunction all land in the same catch block.
			Class extClass = Class.forName(extClassName);
			obj = (ExternalFunction)extClass.newInstance();
		} catch (Exception e) {
			throw new EvaluationException("Class " + extClassName + " not exists or is not an ExternalFunction",e);
		}
		
		// init must run before execute on every call, because each eval works on a new instance.
		// Throwable is caught here and below, so errors raised inside the external code are
		// wrapped as well.
		try {
			obj.init(ctx);
		}
		catch (Throwable et) {
			throw new EvaluationException("Exception when initializing external function in class " + extClassName, et);
		}

		try {
			return obj.execute(v2);
		}
		catch (Throwable et) {
			throw new EvaluationException("Exception when evaluating external function in class " + extClassName, et);
		}
	}
}
