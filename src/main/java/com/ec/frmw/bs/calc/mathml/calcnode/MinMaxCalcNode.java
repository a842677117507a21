/*
 * Reduces two or more parameters to their smallest or largest value, choosing min or max from the
 * operator string given at construction. Parameters are evaluated left to right and each one is
 * compared with the running result through CalculationValueHelper.compare. MissingValue parameters
 * are skipped, so the result is a MissingValue only when every parameter is missing.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Class to represent a minimum or maximum calculation.
 * 
 * 
 */

public class MinMaxCalcNode extends CalculationNodeBase {
  
  private String operator;

  /**
   * Constructor.
   * @param operator The operator to calculate the minimum or maximum.
   */

  public MinMaxCalcNode(String operator) {
    super();
    this.operator = operator;
  }

  /**
   * Evaluates this node. This will perform all actual calculation operations.
   * @param ctx The current interpreter context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    if (getParamCount() < 2) {
      throw new EvaluationException(operator + " requires at least two parameters.");
    }
    
    CalculationValue res = getParamValue(0, ctx, operator);
    
    for (int i = 1; i < getParamCount(); i++) {
      CalculationValue v = getParamValue(i, ctx, operator);

      // A missing running result is replaced by the next parameter whatever it is, so leading
      // missing values drop out; e.g. missing, 4, 2 under min gives 4, then 2.
      if (res instanceof MissingValue) {
        res = v;
      }
      else {
        if (!(v instanceof MissingValue)) {
          boolean better;
          int cmp;
          
          try {
            cmp = CalculationValueHelper.compare(res, v);
          }
          catch (Exception ex) {
            throw new EvaluationException("Couldn't compare " + operator + " parameter " + (i + 1) + " of " + getParamCount() +
              " with the previous result.", ex);
          }
          
          // A positive cmp means the running result is larger, so min takes v (res 5, v 3 gives
          // 3). Ties keep the earlier value.
          if (operator.equals("min")) {
            better = cmp > 0;
          }
          else if (operator.equals("max")) {
            better = cmp < 0;
          }
          else {
            // The operator is checked only once two non-missing values meet, so with fewer such
            // values an unknown operator raises no error.
            throw new EvaluationException("Unknown operator '" + operator + "'.");
          }
  
          if (better) {
            res = v;
          }
        }
      }
    }

    return res;
  }

}
