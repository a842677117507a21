package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class for those CalculationNode subclasses which take in parameters.
 */
public abstract class CalculationNodeBase extends CalculationNode {
	// A place to store the parameter nodes.
	ArrayList paramTrees = new ArrayList();

	protected int getParamCount() {
		return(paramTrees.size());
	}


	/**
	 * Helper method for various eval methods in CalculationNodeBase
	 * 
	 */
	protected CalculationValue getParamValue(int num, InterpreterContext ctx, String operationName) throws CalculationException {
		// num is zero-based but reported one-based, so num 0 with two parameters reads "parameter
		// 1 of 2". Every exception is wrapped, runtime ones included.
		try {
			return(((CalculationNode) paramTrees.get(num)).eval(ctx));
		}
		catch (Exception ex) {
			throw(new EvaluationException("Failed to evaluate " + operationName + " parameter " + (num + 1) + " of " + getParamCount() + ": " + getParamTree(num) + ".", ex));
		}
	}


	/**
	 * Get the tree node for the given parameter.
	 * 
	 */
	protected CalculationNode getParamTree(int num) {
		return (CalculationNode) paramTrees.get(num);
	}


	/**
	 * Adds a parameter tree node to the list of parameters.
	 * 
	 */
	public void addParameter(CalculationNode node) {
		paramTrees.add(node);
	}


	/**
	 * Returns my child nodes.
	 */
	public Collection getChildNodes() {
		// This returns the live parameter list, so adding to the returned collection adds a
		// parameter.
		return paramTrees;
	}


	/**
	 * Returns a debug representation of the calculation tree by
	 * looping through parameter trees and asking them to represent
	 * themselves as a string.
	 */
	public String printTree(String curIndent, String indentAdd) {
		// The node's own line comes from toString(), so subclasses override toString to get a
		// useful label.
		String str = curIndent + toString() + "\r\n";

		for (int p = 0; p < getParamCount(); p++)
			str += (getParamTree(p).printTree(curIndent + indentAdd, indentAdd));

		return str;
	}
}
