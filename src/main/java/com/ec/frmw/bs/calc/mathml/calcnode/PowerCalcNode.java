package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class to represent a calculation of a power.
 * 
 * 
 */

public class PowerCalcNode extends CalculationNode {
  
  private CalculationNode base;
  private CalculationNode exponent;

  /**
   * Constructor.
   * @param base The subtree to calculate the base value.
   * @param exponent The subtree to calculate the exponent value.
   */

  public PowerCalcNode(CalculationNode base, CalculationNode exponent) {
    this.base = base;
    this.exponent = exponent;
  }

  /**
   * Evaluates this node. This will perform all actual calculation operations.
   * @param ctx The current interpreter context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    CalculationValue baseVal;
    
    try {
      // The base is evaluated before the exponent. Each failure is wrapped separately so the
      // message names the side that failed.
      baseVal = base.eval(ctx);
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to evaluate the power base.", ex);
    }

    CalculationValue expVal;
    
    try {
      expVal = exponent.eval(ctx);
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to evaluate the exponent.", ex);
    }
    
    // Not wrapped, so an exception from power propagates unchanged.
    return CalculationValueHelper.power(baseVal, expVal);
  }
  
  /** @see CalculationNode#getChildNodes() */

  @Override
  public Collection getChildNodes() {
    // Order is base, then exponent.
    ArrayList children = new ArrayList(2);

    children.add(base);
    children.add(exponent);

    return children;
  }

  /** @see CalculationNode#printTree(String, String) */

  @Override
  public String printTree(String curIndent, String indentAdd) {
    String msg = curIndent + "Power\r\n";

    // Labels are indented one step and the subtrees two steps.
    msg += curIndent + indentAdd + "Power base\r\n" + base.printTree(curIndent + indentAdd + indentAdd, indentAdd);
    msg += curIndent + indentAdd + "Power exponent\r\n" + exponent.printTree(curIndent + indentAdd + indentAdd, indentAdd);

    return msg;
  }
}
