package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Assigns a scalar value to a named response parameter in the interpreter context. The subscript
 * gives the name and the right-hand side gives the value.
 */
public class AssignResponseParamCalcNode extends CalculationNode {
	private CalculationNode subscript;
	private CalculationNode rhs;


	public AssignResponseParamCalcNode(CalculationNode subscript, CalculationNode rhs) {
		this.subscript = subscript;
		this.rhs = rhs;
	}


	/**
	 * The subscript is evaluated before the right-hand side, so a bad name stops evaluation before
	 * the right-hand side runs. The method always returns null; the map entry is its only effect.
	 */
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		CalculationValue value = null;

		// Evaluate the subscript to get the parameter name.
		try {
			value = subscript.eval(ctx);
		}
		catch (Exception ex) {
			throw new EvaluationException("Failed to evaluate left-hand side subscript.", ex);
		}

		// We assume the subscript always refers to a scalar value.
		try {
			value = value.toScalarValue();
		}
		catch (Exception ex) {
			// value is reassigned only when the conversion succeeds, so this message shows the
			// unconverted subscript value.
			throw new EvaluationException("Can't convert left-hand side subscript to a scalar value: " + value, ex);
		}

		// We assume the parameter name is always a string.
		String parameterName = CalculationValueHelper.toString(value);

		// Evaluate the right-hand side to get the parameter value.
		try {
			value = rhs.eval(ctx);
		}
		catch (Exception ex) {
			throw new EvaluationException("Failed to evaluate the right-hand side (response parameter value).", ex);
		}

		// We assume the parameter value is always a scalar value.
		try {
			value = value.toScalarValue();
		}
		catch (Exception ex) {
			throw new EvaluationException("Can't convert right-hand side to a scalar value: " + value, ex);
		}

		// We assume the parameter value is always a string.
		String parameterValue = CalculationValueHelper.toString(value.toScalarValue());

		// Cache the value so it can be used later.
		// Note that existing value is overwritten.
		ctx.responseParameterValueByName.put(parameterName, parameterValue);

		// Return null to signify a no-operation.
		return null;
	}


	public Collection getChildNodes() {
		ArrayList<CalculationNode> children = new ArrayList<CalculationNode>();
		children.add(subscript);
		children.add(rhs);
		return children;
	}


	public String printTree(String curIndent, String indentAdd) {
		return (curIndent + "Response Parameter Assignment "
			+ ("\r\n"
				+ rhs.printTree(curIndent + indentAdd, indentAdd)));
	}
}
