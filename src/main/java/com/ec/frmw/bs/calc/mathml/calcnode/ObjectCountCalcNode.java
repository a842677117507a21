package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Calculation node that represents a count operation (count all items of a given set).
 * 
 * 
 */

public class ObjectCountCalcNode extends FunctionCalcNodeBase {
  
  /**
   * Creates a new ObjectCount calculation node.
   */

  public ObjectCountCalcNode() {
    super("objectCount");
  }
  
  /**
   * Evaluates this calculation.
   * @param ctx The current calculation context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    // Count the number of objects in the set given as parameter.
    CalculationValue set = getArgumentValue(0, ctx, fname);
    
    try {
      // Counts the entries of the list with grouped versions rather than the set directly. A value
      // that is not a set fails here.
      int count = set.toSetValue().asListWithGroupedVersions().size();
      // The count is returned as a real number.
      return new RealValue(count);
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to calculate the number of values in " + set, ex);
    }
  }
  
  /**
   * Exactly one argument and no subscripts.
   */
  @Override
  public void validate() throws CalculationException {
    validateSubscriptCount(0, 0);
    validateArgumentCount(1, 1);
  }
}
