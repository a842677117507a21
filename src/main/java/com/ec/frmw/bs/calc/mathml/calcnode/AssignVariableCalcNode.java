/*
 * Assigns a value to a possibly subscripted variable. eval first evaluates every subscript node in
 * order and turns each result into a scalar, then evaluates the right-hand side once. It stores
 * that value in ctx.variableCache under the name plus the subscript values, and passes it to
 * ctx.equationLogger when one is set. Any failure along the way is wrapped in one
 * EvaluationException that names the variable and shows whatever subscript values had been
 * computed.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class AssignVariableCalcNode extends CalculationNode {
	private String varName;
	private CalculationNode[] subscripts;
	private CalculationNode rhs;
	private Logger log = Logger.getLogger(this.getClass());


	public AssignVariableCalcNode(String varName, CalculationNode[] subscripts, CalculationNode rhs) {
		this.varName = varName;
		this.subscripts = subscripts;
		this.rhs = rhs;
	}

	public String getVarName() {
		return varName;
	}


	/**
	 * Returns null on success. The assigned value is only visible through the variable cache.
	 */
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		// Create an array to hold the subscript values.
		CalculationValue[] subscriptValues = new CalculationValue[subscripts.length];

		// This outer try wraps every inner EvaluationException a second time, so the final message
		// can add the variable and its subscripts.
		try {
			// First evaluate subscripts (if any) and cast them to scalar values.
			for (int i = 0; i < subscriptValues.length; i++) {
				// Evaluation of the subscript values.
				try {
					subscriptValues[i] = subscripts[i].eval(ctx);
				}
				catch (Exception ex) {
					throw new EvaluationException("Failed to evaluate left-hand side subscript " + (i + 1) + " of " + subscripts.length + ".", ex);
				}

				// Make sure each subscript is a scalar value.
				try {
					// With backwards compatibility on, a helper cast is used instead of the strict
					// scalar conversion. Its name suggests it handles a single-object set holding
					// several versions.
					if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
						subscriptValues[i] = CalculationValueHelper.tryCastSingleObjectSetWithMultipleVersions(subscriptValues[i]);
					} else {
						subscriptValues[i] = subscriptValues[i].toScalarValue();
					}
				}
				catch (Exception ex) {
					throw new EvaluationException("Can't convert left-hand side subscript " + (i + 1) + " of " + subscripts.length + " to a scalar value.", ex);
				}
			}

			// Next evaluate the right-hand side.
			CalculationValue result;

			try {
				// The right-hand side runs only after all subscripts succeed, and its result is
				// stored as is, not converted to a scalar.
				result = rhs.eval(ctx);
			}
			catch (Exception ex) {
				throw new EvaluationException("Failed to evaluate the right-hand side.", ex);
			}

			// Finally store the result in the variable cache.
			try {
				ctx.variableCache.setVariableValue(varName, subscriptValues, result);
				// The equation logger is only called after the cache accepted the value, so a
				// rejected store is never logged as output.
				if (ctx.equationLogger != null) {
					ctx.equationLogger.addOutputValue(varName, subscriptValues, result);
				}
			}
			catch (Exception ex) {
				throw new EvaluationException("Couldn't store the new value to the variable cache.", ex);
			}
		}
		catch (Exception ex) {
			// Slots still null print as "?". If the second subscript of x fails to evaluate after
			// the first gave A, the message reads "x[A, ?].". If it fails in conversion, the
			// unconverted value is shown instead. With no subscripts it reads "x[].".
			String msg = "Failed to calculate and/or assign a new value to variable " + varName + "[";

			for (int i = 0; i < subscriptValues.length; i++) {
				if (i > 0) msg = msg + ", ";
				msg = msg + (subscriptValues[i] == null ? "?" : subscriptValues[i].toString());
			}

			msg = msg + "].";

			throw new EvaluationException(msg, ex);
		}

		return null;
	}


	public Collection<CalculationNode> getChildNodes() {
		// The children are in evaluation order: subscripts first, then the right-hand side.
		List<CalculationNode> children = new ArrayList<CalculationNode>(subscripts.length + 2);
		// First add the subscript trees (they are calculated before the RHS).
		for (int i = 0; i < subscripts.length; i++) children.add(subscripts[i]);
		// Then finally the right-hand side.
		children.add(rhs);
		return children;
	}


	/** Returns the subscript trees. */
	public CalculationNode[] getSubscripts() {
		return subscripts;
	}

	/** Returns the right-hand side node. */
	public CalculationNode getRHS() {
		return rhs;
	}


	public String printTree(String curIndent, String indentAdd) {
		// Only the right-hand side is printed below the header; the subscript trees are left out.
		return (curIndent + "Variable assignment, variable '" + varName + "'" + "\r\n"
			+ rhs.printTree(curIndent + indentAdd, indentAdd));
	}
}
