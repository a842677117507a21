/*
 * Builds an iteration value for a named iterator over a set. eval evaluates the single value
 * subtree and converts the result to a set. It then decides whether versions are grouped and wraps
 * everything in an IterationValueImpl. getChildNodes and printTree expose that one subtree.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValueImpl;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

public class ElementOfCalcNode extends CalculationNode {
	private String iteratorName;
	private CalculationNode valueTree;
	private boolean groupVersions;
	
	public ElementOfCalcNode(String iteratorName, CalculationNode valueTree, boolean groupVersions) {
		this.iteratorName = iteratorName;
		this.valueTree = valueTree;
		this.groupVersions = groupVersions;
	}
	
	/**
	 * Evaluation and set conversion share one try block, so the error message names only the
	 * iterator and does not say which step failed.
	 */
	public CalculationValue eval(InterpreterContext ctx)
		throws CalculationException {
		
		SetValue setvalue;
		try {
			CalculationValue value = valueTree.eval(ctx);
			setvalue = value.toSetValue();
		} catch (Exception ex) {
			throw new EvaluationException("Failed to resolve values for iterator '" + iteratorName + "'.", ex);
		}
		
		// Starts from the constructor flag and can only turn grouping off, never on. Without the
		// backwards-compatibility parameter, the flag is used unchanged.
		boolean reallyGroupVersions = groupVersions;
		if (groupVersions && CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
			// If the set already contains grouped versions, then it is not to be grouped again
			// i.e if the number of values in sets with and without grouped versions is the same, then
			// don't group versions
			int numVersions = setvalue.asList().size();
			int numObjects = setvalue.asListWithGroupedVersions().size();
			// A set holding 5 versions of 2 objects gives 5 > 2, so grouping stays on. A set whose
			// 2 entries already map to 2 objects gives 2 > 2, which is false, so grouping is
			// turned off.
			reallyGroupVersions = (numVersions > numObjects);
		}
		return new IterationValueImpl(iteratorName, setvalue, reallyGroupVersions);
	}

	public Collection<CalculationNode> getChildNodes() {
		Collection <CalculationNode> children = new ArrayList<CalculationNode>(1);
		children.add(valueTree);
		return children;
	}

	public String getIteratorName() {
		return iteratorName;
	}
	
	/**
	 * The value subtree is indented one level below the iteration line.
	 */
	public String printTree(String curIndent, String indentAdd) {
		return
			curIndent + "Iteration, iterator name is '" + iteratorName + "'\r\n" +
			valueTree.printTree(curIndent + indentAdd, indentAdd);
	}

}
