/*
 * Negates the boolean reading of its single parameter, as given by
 * CalculationValueHelper.toBoolean, and returns the result as a new BooleanValue.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.BooleanValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Class to represent a NOT calculation.
 * 
 * 
 */

public class NotCalcNode extends CalculationNodeBase {
  
  /**
   * Evaluates this node.
   * @param ctx The current interpreter context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    // The count is checked before any parameter is evaluated, so a wrong count fails without
    // touching the subtrees.
    if (getParamCount() != 1) {
      throw new EvaluationException("NOT requires exactly one parameter.");
    }
    
    CalculationValue v = getParamValue(0, ctx, "NOT");
    
    boolean res = false;
    
    // Only conversion errors are wrapped here, and the message names NOT.
    try {
      res = !CalculationValueHelper.toBoolean(v);
    }
    catch (Exception ex) {
      throw new EvaluationException("Couldn't transform NOT parameter to a boolean.", ex);
    }
    
    return new BooleanValue(res);
  }
}
