/*
 * Implements "isValid", which takes one argument and returns a BooleanValue. The result is true
 * only when the argument's scalar value is non-null and not MISSING, and the context's null flag
 * is not set. The evaluation is bracketed by enterIsValid and leaveIsValid on the context.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.BooleanValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import org.apache.log4j.Logger;

public class IsValidCalcNode extends FunctionCalcNodeBase {
	private Logger log = Logger.getLogger(this.getClass());

	public IsValidCalcNode() {
        super("isValid");
    }

	public void validate() throws CalculationException {
        validateSubscriptCount(0,0);
        validateArgumentCount(1,1);
    }

    public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    	boolean res = false;
    	// enterIsValid runs before the argument is evaluated, so the argument is evaluated inside
    	// that bracket. The finally block guarantees the matching leaveIsValid even when
    	// evaluation throws.
    	ctx.enterIsValid();
    	try {
    		CalculationValue v = getArgumentValue(0,ctx,fname);
        
    		// The null flag is read after the argument has been evaluated, so it reflects any
    		// state that evaluation left on the context.
    		v = v.toScalarValue();
    		if (v == null)
    			res = false;
    		else if (v instanceof MissingValue)
    			res = false;
    		else if (ctx.getNullFlag())
    			res = false;
    		else 
    			res = true;
    	}
    	catch (Exception ex) {
    		throw new EvaluationException("Error occurred during evaluation of 'IsValid' expression. ", ex);
    	}
    	finally {
    		ctx.leaveIsValid();
    	}
        return new BooleanValue(res);
    }
}
