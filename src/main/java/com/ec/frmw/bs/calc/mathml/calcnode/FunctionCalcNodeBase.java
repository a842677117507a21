package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base for named functions whose subscripts and arguments are held as separate lists in insertion
 * order. Subclasses check the counts in validate and evaluate entries by zero-based index.
 */
public abstract class FunctionCalcNodeBase extends CalculationNode {
	/**
	 * Used in every error message and in toString.
	 */
	protected String fname;
	private ArrayList subscripts = new ArrayList();
	private ArrayList arguments = new ArrayList();
	
	public FunctionCalcNodeBase(String fname) {
		this.fname = fname;
	}
	
	protected int getSubscriptCount() {
		return subscripts.size();
	}
	
	protected int getArgumentCount() {
		return arguments.size();
	}
	
	/**
	 * Evaluate the given subscript. Subscripts are numbered 0 to (number of subscripts - 1)
	 * @param num Subscript number
	 * @param ctx Interpreter context
	 * @param functionName Name of the function to be displayed in error messages
	 * @return The calculated value
	 */
	protected CalculationValue getSubscriptValue(int num, InterpreterContext ctx, String functionName) throws CalculationException {
		try {
			return ((CalculationNode)subscripts.get(num)).eval(ctx);
		}
		catch (Exception ex) {
			// The message numbers subscripts from 1, so index 0 of 3 reads "subscript 1 of 3" and
			// includes the subscript's tree.
			throw new EvaluationException("Failed to evaluate " + functionName + " subscript " + (num + 1) + " of " + getSubscriptCount() + ": " + getSubscriptTree(num) + ".",ex);
		}
	}
	
	/**
	 * Evaluate the given argument. Arguments are numbered 0 to (number of arguments - 1)
	 * @param num Argument number
	 * @param ctx Interpreter context
	 * @param functionName Name of the function to be displayed in error messages
	 * @return The calculated value
	 */
	protected CalculationValue getArgumentValue(int num, InterpreterContext ctx, String functionName) throws CalculationException {
		try {
			return ((CalculationNode)arguments.get(num)).eval(ctx);
		}
		catch (Exception ex) {
			// Same numbering as for subscripts: index 1 of 2 reads "argument 2 of 2".
			throw new EvaluationException("Failed to evaluate " + functionName + " argument " + (num + 1) + " of " + getArgumentCount() + ": " + getArgumentTree(num) + ".",ex);
		}
	}
	
	protected CalculationNode getSubscriptTree(int num) {
		return ((CalculationNode)subscripts.get(num));
	}
	
	protected CalculationNode getArgumentTree(int num) {
		return ((CalculationNode)arguments.get(num));
	}
	
	/**
	 * Add the evaluation tree for a function subscript
	 */
	public void addSubscript(CalculationNode node) {
		subscripts.add(node);
	}
	
	/**
	 * Add the evaluation tree for a function argument
	 */
	public void addArgument(CalculationNode node) {
		arguments.add(node);
	}
	
    public Collection getChildNodes() {
    	// Arguments come before subscripts here, the reverse of the order printTree uses.
    	ArrayList children = new ArrayList(arguments.size() + subscripts.size());
    	children.addAll(arguments);
    	children.addAll(subscripts);
    	return children;
    }
    
	/**
	 * Implementations call validateSubscriptCount and validateArgumentCount. A count outside the
	 * allowed range raises a CompilationException.
	 */
	public abstract void validate() throws CalculationException;
	
    public String printTree(String curIndent, String indentAdd) {
	// Each section header is indented one step and each subtree two steps. Empty sections are
	// omitted.
	String str = curIndent + toString() + "\r\n";
    if (getSubscriptCount()>0) {
    	str += curIndent + indentAdd + "Subscripts:\r\n";
	    for (int p=0; p<getSubscriptCount(); p++) {
	    	str +=
	    		getSubscriptTree(p).printTree(curIndent + indentAdd + indentAdd, indentAdd);
	    }
    }
    if (getArgumentCount()>0) {
    	str += curIndent + indentAdd + "Arguments:\r\n";
	    for (int p=0; p<getArgumentCount(); p++) {
	    	str +=
	    		getArgumentTree(p).printTree(curIndent + indentAdd + indentAdd, indentAdd);
	    }
    }
    return str;
    }
    
    public String toString() {
    	return "CSymbol function '" + fname + "'"; 
    }

    /**
     * Raise an exception if the number of subscripts is not between min and max
     */
    protected void validateSubscriptCount(int min, int max) throws CompilationException {
		int num = getSubscriptCount();
		// Both bounds are inclusive: min 1, max 2 accepts 1 or 2.
		if (num>=min && num<=max)
			return;
		// The message wording follows the shape of the bounds. Max 0 means none allowed, min 0
		// means only an upper limit, and Integer.MAX_VALUE means only a lower limit.
		if (max==0)
			throw new CompilationException("Function '" + fname + "' can't have subscripts, but found " + num + ".");
		else if (min==0)
			throw new CompilationException("Function '" + fname + "' can have maximum " + max + " subscripts, but found " + num + ".");
		else if (max==Integer.MAX_VALUE)
			throw new CompilationException("Function '" + fname + "' can have minimum " + min + " subscripts, but found " + num + ".");
		else if (max==min)
			throw new CompilationException("Function '" + fname + "' must have exactly " + min + " subscripts, but found " + num + ".");
		else throw new CompilationException("Function '" + fname + "' must have between " + min + " and " + max + " subscripts, but found " + num + ".");
    }
    
    /**
     * Raise an exception if the number of arguments is not between min and max
     */
    protected void validateArgumentCount(int min, int max) throws CompilationException {
		int num = getArgumentCount();
		// Same bound rules and messages as validateSubscriptCount, applied to arguments.
		if (num>=min && num<=max)
			return;
		if (max==0)
			throw new CompilationException("Function '" + fname + "' can't have arguments, but found " + num + ".");
		else if (min==0)
			throw new CompilationException("Function '" + fname + "' can have maximum " + max + " arguments, but found " + num + ".");
		else if (max==Integer.MAX_VALUE)
			throw new CompilationException("Function '" + fname + "' can have minimum " + min + " arguments, but found " + num + ".");
		else if (max==min)
			throw new CompilationException("Function '" + fname + "' must have exactly " + min + " arguments, but found " + num + ".");
		else throw new CompilationException("Function '" + fname + "' must have between " + min + " and " + max + " arguments, but found " + num + ".");
    }
    
}
