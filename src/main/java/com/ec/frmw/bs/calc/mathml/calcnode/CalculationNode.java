/*
 * Base type of a calculation tree. Each node computes a value against an InterpreterContext,
 * exposes its children and prints an indented debug tree, which the no-argument printTree starts
 * at a fixed indent.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.Collection;

public abstract class CalculationNode {
	public abstract CalculationValue eval(InterpreterContext ctx) throws CalculationException;


	public abstract Collection getChildNodes();


	public String printTree() {
		return printTree("   ", ".. ");
	}


	public abstract String printTree(String curIndent, String indentAdd);
}
