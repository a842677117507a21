package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Class to represent the calculation of a logarithm value with either an unknown (='log') or fixed ln base.
 * 
 * 
 */

public class LogarithmCalcNode extends CalculationNodeBase {
  
  /**
   * Matched exactly and case-sensitively against "log" and "ln"; must be non-null, because equals
   * is called on it.
   */
  String type = null;
  
  /**
   * Constructor.
   * @param type Defines the source mathml source tag (log or ln).
   */

  public LogarithmCalcNode(String type) {
    this.type = type;
  }

  /**
   * Evaluates the logarithm.
   * @param ctx The interpreter context that provides the var cache.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    CalculationValue res;
    
    // Evaluated outside the try, so a failure in the parameter is not wrapped with the logarithm
    // message.
    CalculationValue value = getParamValue(0, ctx, type);
    
    try {
      res = null;
      
      if (type.equals("log")) {
        res = CalculationValueHelper.logarithm(value);
      }
      else if (type.equals("ln")) {
        res = CalculationValueHelper.ln(value);
      }
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to calculate the " + type + " value of " + value, ex);
    }
    
    return res;
  }

}
