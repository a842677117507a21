/*
 * Sums an operand expression over every value of an iteration taken from the subscript. The
 * subscript is evaluated to an IterationValue. Each of its values is bound in turn to the iterator
 * name in the context's iterator cache, so the operand can read the current value. The iterator
 * exists only while the loop runs. Results are folded left to right with
 * CalculationValueHelper.add, and an empty iteration gives MissingValue.MISSING.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SumCalcNode extends CalculationNode {
	
	@Override
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		try {
			CalculationValue subVal;
			String iteratorName;
			List<CalculationValue> iterationValues;
			// Every failure here is rewrapped, including the version-key rule violation thrown
			// just below, so that message arrives as the cause.
			try {
				subVal = subscript.eval(ctx);
				IterationValue iteration = subVal.toIterationValue();
				
				// Summing over version keys is rejected unless the backwards-compatibility
				// parameter is enabled.
				if (!iteration.isGroupingVersions() && !CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
					throw new EvaluationException("It is not allowed to sum version keys, use object keys in Sum iteration.");
				}
				
				iteratorName = iteration.getIteratorName();
				iterationValues = iteration.getIterationValues();
			} catch (Exception ex) {
				throw new EvaluationException("Couldn't evaluate or extract the iteration.", ex);
			}
			
			// The empty check comes before the iterator is created, so an empty sum never touches
			// the iterator cache.
			if (iterationValues.size() == 0)
				return MissingValue.MISSING;
			
			ctx.iteratorCache.createIterator(iteratorName);
			CalculationValue res = null;
			// The finally removes the iterator binding even when an operand or addition fails, so
			// no stale binding remains in the cache.
			try {
			for (CalculationValue iteratorValue : iterationValues) {
				ctx.iteratorCache.setIteratorValue(iteratorName, iteratorValue);
				CalculationValue val;
				try {
					val = operand.eval(ctx);
				} catch (Exception ex) {
					throw new EvaluationException("Couldn't evaluate operand for " + iteratorName + " = " + iteratorValue, ex);
				}
				// The first operand value becomes the result as-is, and later ones are added. For
				// values 1, 2 and 3 this gives 1, then add(1,2)=3, then add(3,3)=6. A single value
				// is returned without any add call.
				if (res == null) {
					res = val;
				} else {
					try {
						res = CalculationValueHelper.add(res, val);
					} catch (Exception ex) {
						throw new EvaluationException("Couldn't add current result to operand for " + iteratorName + " = " + iteratorValue, ex);
					}
				}
			}
			} finally {
				ctx.iteratorCache.destroyIterator(iteratorName);
			}
			return res;
		} catch (Exception ex) {
			throw new EvaluationException("Sum function failed.", ex);
		}
	}
	
	@Override
	public Collection<CalculationNode> getChildNodes() {
		// Children are listed subscript first, then operand.
		List<CalculationNode> children = new ArrayList<CalculationNode>(2);
		children.add(subscript);
		children.add(operand);
		return children;
	}

	public SumCalcNode(
			CalculationNode subscript,
			CalculationNode operand)
	{
		this.subscript = subscript;
		this.operand = operand;
	}
	
	public CalculationNode getSubscript() {
		return subscript;
	}

	public CalculationNode getOperand() {
		return operand;
	}
	
	CalculationNode subscript;
	CalculationNode operand;
	
	@Override
	public String printTree(String curIndent, String indentAdd) {
		String msg = curIndent + "Sum" + "\r\n" +
					 curIndent + indentAdd + "Sum subscript" + "\r\n" +
					 subscript.printTree(curIndent + indentAdd + indentAdd, indentAdd) +
					 curIndent + indentAdd + "Sum operand" + "\r\n" +
					 operand.printTree(curIndent + indentAdd + indentAdd, indentAdd)
					 ;
		return msg;
	}
}
