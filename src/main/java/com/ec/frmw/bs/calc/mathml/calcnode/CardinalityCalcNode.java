package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Returns the number of values in its single set parameter as a RealValue.
 */
public class CardinalityCalcNode extends CalculationNodeBase {
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		// The parameter count is checked on every evaluation, not at construction.
		if (getParamCount() != 1) {
			throw new EvaluationException("Cardinality requires exactly one parameter.");
		}
		// Get the value of the only parameter. Note that
		// getParamValue throws an exception if something
		// goes wrong.
		CalculationValue v = getParamValue(0, ctx, "cardinality");

		try {
			// Cast parameter to a set value.
			SetValue set = v.toSetValue();

			// Don't use cardinality() for sets containing versionable
			// objects. Use objectCount or versionCount instead.
			if (!ctx.singleDayCalculation && set.containsVersionedObjects() && !CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
				throw new EvaluationException("Can't use cardinality for sets with versionable objects, use objectCount or versionCount instead.");
			}

			// Calculate the number of values in the set,
			// with versions grouped together.
			int n = set.asListWithGroupedVersions().size();

			// Return the number wrapped in a RealValue object.
			return (new RealValue(n));
		}
		catch (Exception ex) {
			throw (new EvaluationException(
				"Failed to calculate the number of values in " + v,
				ex));
		}
	}
}
