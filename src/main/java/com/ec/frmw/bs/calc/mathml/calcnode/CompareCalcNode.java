package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.BooleanValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.MultiVersionKeyValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.VersionKeyValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;
import com.ec.frmw.bs.calc.mathml.exception.XMLFormatException;

import org.apache.log4j.Logger;

/**
 * A binary comparison. The operator is one of eq, neq, lt, leq, gt or geq.
 */
public class CompareCalcNode extends CalculationNodeBase {
	private Logger log = Logger.getLogger(this.getClass());

	String operator;

	/**
	 * A null operator fails at construction, but an unknown name fails only at evaluation.
	 */
	public CompareCalcNode(String operator) throws CalculationException {
		if (operator == null) {
			throw new CompilationException("CompareCalcNode only accepts non-NULL operators.");
		}
		this.operator = operator;
	}

	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		if (getParamCount() != 2)
		{
			throw new EvaluationException("Comparison requires exactly two parameters.");
		}

		// Get the values from children. We may get sets, lists
		// or scalars.
		CalculationValue v1 = getParamValue(0, ctx, "comparison");
		CalculationValue v2 = getParamValue(1, ctx, "comparison");

		/*
		 * In a single-day calculation, equality comparisons are
		 * allowed for versioned objects.
		 */
		if ((!operator.equals("eq") || !ctx.singleDayCalculation) && !CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
			// Compare operations don't allow versionable object
			// keys to be compared.
			if (v1 instanceof VersionKeyValue || v1 instanceof MultiVersionKeyValue || v2 instanceof VersionKeyValue || v2 instanceof MultiVersionKeyValue) {
				throw new EvaluationException("Use set compare operators when comparing versionable object keys.");
			}

			// Don't allow comparison for sets of versioned
			// objects. Use set comparison instead.
			SetValue s1 = CalculationValueHelper.toSetOrNull(v1);
			SetValue s2 = CalculationValueHelper.toSetOrNull(v2);

			if ((s1 != null && s1.containsVersionedObjects()) || (s2 != null && s2.containsVersionedObjects())) {
				throw new EvaluationException("Use set compare operators when comparing sets containing versionable objects.");
			}
		}

		boolean res;

		/*
		 * If either v1 or v2 is a missing value, the comparison results to
		 * false. Otherwise we have to check the operator, use the
		 * Calculation Value Helper to compare the values, and finally
		 * wrap the result into a BooleanValue.
		 */
		if (v1 instanceof MissingValue || v2 instanceof MissingValue) {
			res = false;
		} else {
			if (operator.equals("eq")) {
				res = CalculationValueHelper.equals(v1, v2);
			} else if (operator.equals("neq")) {
				res = !CalculationValueHelper.equals(v1, v2);
			} else if (operator.equals("lt")) {
				res = CalculationValueHelper.compare(v1, v2) < 0;
			} else if (operator.equals("leq")) {
				res = CalculationValueHelper.compare(v1, v2) <= 0;
			} else if (operator.equals("gt")) {
				res = CalculationValueHelper.compare(v1, v2) > 0;
			} else if (operator.equals("geq")) {
				res = CalculationValueHelper.compare(v1, v2) >= 0;
			} else {
				// This is reached only after both parameters are evaluated and neither is missing.
				throw new XMLFormatException("Unknown comparison operator '" + operator + "'.");
			}
		}

		return new BooleanValue(res);
	}


	public String toString() {
		return "CompareCalcNode, operator is '" + operator + "'";
	}
}
