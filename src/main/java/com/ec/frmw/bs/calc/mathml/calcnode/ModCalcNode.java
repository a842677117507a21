package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class to represent a modulus calculation.
 * 
 * 
 */

public class ModCalcNode extends CalculationNode {
  
  private CalculationNode dividend;
  private CalculationNode divisor;

  /**
   * Constructor.
   * @param dividend The subtree to calculate the dividend value.
   * @param divisor The subtree to calculate the divisor value.
   */

  public ModCalcNode(CalculationNode dividend, CalculationNode divisor) {
    this.dividend = dividend;
    this.divisor = divisor;
  }

  /**
   * Evaluates this node. This will perform all actual calculation operations.
   * @param ctx The current interpreter context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    CalculationValue v1;
    
    // The dividend is evaluated before the divisor. Each failure is wrapped separately so the
    // message names the side that failed.
    try {
      v1 = dividend.eval(ctx);
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to evaluate dividend.", ex);
    }

    CalculationValue v2;
    
    try {
      v2 = divisor.eval(ctx);
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to evaluate divisor.", ex);
    }

    // Not wrapped, so an exception from mod, such as a zero divisor if mod rejects it, propagates
    // unchanged.
    return CalculationValueHelper.mod(v1, v2);
  }
  
  /** @see CalculationNode#getChildNodes() */

  @Override
  public Collection getChildNodes() {
    // Order is dividend, then divisor.
    ArrayList children = new ArrayList(2);

    children.add(dividend);
    children.add(divisor);

    return children;
  }

  /** @see CalculationNode#printTree(String, String) */

  @Override
  public String printTree(String curIndent, String indentAdd) {
    String msg = curIndent + "Modulus\r\n";

    // Labels are indented one step and the subtrees two steps.
    msg += curIndent + indentAdd + "Dividend\r\n" + dividend.printTree(curIndent + indentAdd + indentAdd, indentAdd);
    msg += curIndent + indentAdd + "Divisor\r\n" + divisor.printTree(curIndent + indentAdd + indentAdd, indentAdd);

    return msg;
  }
}
