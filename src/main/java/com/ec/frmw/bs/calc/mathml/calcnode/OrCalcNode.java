/*
 * Computes a logical OR over two or more parameters, converting each one to a boolean with
 * CalculationValueHelper.toBoolean and returning the result as a BooleanValue.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.BooleanValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Class to represent a OR calculation.
 * 
 * 
 */

public class OrCalcNode extends CalculationNodeBase {

  /**
   * Evaluates this node.
   * @param ctx The current interpreter context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    if (getParamCount() < 2) {
      throw new EvaluationException("OR requires at least two parameters.");
    }

    boolean res = false;
    
    // The loop stops at the first true parameter, so later ones are never evaluated or converted;
    // e.g. with true followed by a failing parameter, no error is raised.
    for (int i = 0; (i < getParamCount()) && !res; i++) {
      CalculationValue v = getParamValue(i, ctx, "OR");
      
      try {
        // res is always false when this line runs, because the loop exits as soon as it turns
        // true.
        res = res || CalculationValueHelper.toBoolean(v);
      }
      catch (Exception ex) {
        throw new EvaluationException("Couldn't transform OR parameter " + (i + 1) + " of " + getParamCount() + " to a boolean.", ex);
      }
    }
    
    return new BooleanValue(res);
  }
}
