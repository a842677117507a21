package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A node that always evaluates to a fixed value.
 */
public class ConstantCalcNode extends CalculationNode {

	private CalculationValue value;

	public ConstantCalcNode(CalculationValue value) {
		this.value = value;
	}

	/**
	 * Returns the same instance on every evaluation; ctx is ignored.
	 */
	public CalculationValue eval(InterpreterContext ctx) {
		return value;
	}


	public String printTree(String curIndent, String indentAdd) {
		// printTree calls value.toString(), so it needs a non-null value.
		return curIndent + "Constant: " + value.toString() + "\r\n";
	}


	/*
	 * Constants have no child nodes.
	 */
	public Collection getChildNodes() {
		return (new ArrayList(0));
	}
}
