package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Class to represent a multiplication of values.
 * 
 * 
 */

public class MultiplicationCalcNode extends CalculationNodeBase {

  /**
   * Evaluates this node. This will multiply all provided parameters and return the result.
   * @param ctx The current interpreter context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    // Rejected before any parameter is evaluated.
    if (getParamCount() < 2) {
      throw new EvaluationException("Multiplication requires at least two parameters.");
    }
    
    CalculationValue result = getParamValue(0, ctx, "multiplication");
    
    // A left-to-right fold: 2, 3, 4 gives 6, then 24. A failure names the 1-based parameter, for
    // example "parameter 3 of 3".
    for (int i = 1; i < getParamCount(); i++) {
      CalculationValue v = getParamValue(i, ctx, "multiplication");

      try {
        result = CalculationValueHelper.multiply(result, v);
      }
      catch (Exception ex) {
        throw new EvaluationException("Failed to multiply parameter " + (i + 1) + " of " + getParamCount() +
          " to current result.", ex);
      }
    }

    return result;
  }
}
