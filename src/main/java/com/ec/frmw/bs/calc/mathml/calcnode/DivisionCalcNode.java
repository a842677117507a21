/*
 * Divides one evaluated subtree by another. The constructor fixes the two operand subtrees; eval
 * evaluates the dividend first and then the divisor, and passes both results to
 * CalculationValueHelper.divide. getChildNodes and printTree expose the same two subtrees in the
 * same order.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

public class DivisionCalcNode extends CalculationNode {
	private CalculationNode dividend;
	private CalculationNode divisor;
	
	public DivisionCalcNode(CalculationNode dividend, CalculationNode divisor) {
		this.dividend = dividend;
		this.divisor = divisor;
	}
	
	/**
	 * Each operand is evaluated in its own try block, so the wrapping EvaluationException says
	 * whether the dividend or the divisor failed. The divisor is never evaluated if the dividend
	 * fails.
	 */
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		CalculationValue v1 = null;
		try {
			v1 = dividend.eval(ctx);
		} catch (Exception ex) {
			throw new EvaluationException("Failed to evaluate dividend.",ex);
		}
		CalculationValue v2 = null;
		try {
			v2 = divisor.eval(ctx);
		} catch (Exception ex) {
			throw new EvaluationException("Failed to evaluate divisor.",ex);
		}
		return CalculationValueHelper.divide(v1, v2);
	}
    /**
     * The dividend always comes before the divisor in the returned list.
     */
    public Collection getChildNodes() {
    	ArrayList children = new ArrayList(2);
    	children.add(dividend);
    	children.add(divisor);
    	return children;
    }
    /**
     * With curIndent "" and indentAdd "  ", the output lines are "Division", "  Dividend", the
     * dividend subtree at "    ", then "  Divisor" and the divisor subtree at "    ".
     */
    public String printTree(String curIndent, String indentAdd) {
    	String msg =
    		curIndent + "Division\r\n" +
    		curIndent + indentAdd + "Dividend\r\n" +
    		dividend.printTree(curIndent + indentAdd + indentAdd, indentAdd) +
    		curIndent + indentAdd + "Divisor\r\n" +
    		divisor.printTree(curIndent + indentAdd + indentAdd, indentAdd);
    	return msg;
    }

}
