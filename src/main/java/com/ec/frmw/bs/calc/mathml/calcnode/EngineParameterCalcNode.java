/*
 * Implements the "engineParameter" function, which takes one argument: a parameter name. The name
 * is converted to a scalar string and looked up in the context's engineParameters map. The stored
 * entry is turned into a value of type "STRING", and MISSING is returned when the name is absent.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import org.apache.log4j.Logger;

public class EngineParameterCalcNode extends FunctionCalcNodeBase {
	private Logger log = Logger.getLogger(this.getClass());

	public EngineParameterCalcNode() {
		super("engineParameter");
	}
	
	public void validate() throws CalculationException {
		validateSubscriptCount(0,0);
		validateArgumentCount(1,1);
	}
		
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		// The whole body is inside this try block, so every failure is rewrapped as
		// "engineParameter function failed". This includes argument evaluation and the
		// name-conversion EvaluationException below.
		try {
			CalculationValue v1 = getArgumentValue(0,ctx,fname);
			
			String parameterName = null;
			try {
				v1 = v1.toScalarValue();
				parameterName = CalculationValueHelper.toString(v1);
			} catch (Exception ex) {
				throw new EvaluationException("Couldn't convert parameter name (parameter 1 of 1) to a scalar string.",ex);
			}
			
			CalculationValue res = MissingValue.MISSING;
			// containsKey, rather than a get followed by a null check, decides between MISSING and
			// a converted value.
			if (ctx.engineParameters.containsKey(parameterName))
				res = CalculationValueHelper.getCalculationValue(ctx.engineParameters.get(parameterName),"STRING",null);
			
			return res;
		}
		catch (Exception ex) {
			throw new EvaluationException("engineParameter function failed.", ex);
		}
	}
}
