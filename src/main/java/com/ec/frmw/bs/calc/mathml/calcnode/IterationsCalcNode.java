package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A calculation node that can be used to process iterations of any kind. This node allows to store all crucial node that are
 * required to process iterations. This node also takes care whether a condition has been provided and calculates if the condition
 * has been met if necessary.
 * 
 * 
 */

public class IterationsCalcNode extends CalculationNode {
  
  /**
   * The nodes to calculate all possible value combinations for the involved iterations.
   */
  private CalculationNode[] iterations;
  
  /**
   * The optional node to calculate the condition.
   */
  private CalculationNode condition;
  
  /**
   * The node to calculate the equation.
   */
  private CalculationNode equation;
  
  /**
   * Holds the value chosen for each iteration, by position, in the current pass. It is read only
   * to build the error message in eval.
   */
  private CalculationValue[] iteratorValues;
  

  /**
   * Initializes a new calculation node.
   * @param iterations The nodes to calculate all possible value combinations for the involved iterations.
   * @param condition The optional node to calculate the condition.
   * @param equation The node to calculate the equation.
   */

  public IterationsCalcNode(CalculationNode[] iterations, CalculationNode condition, CalculationNode equation,
      boolean isNewEngine) {
    this.iterations = iterations;
    this.condition = condition;
    this.equation = equation;
    
    // Sized once from iterations, so iterations must be non-null here, and both arrays must keep
    // the same length.
    this.iteratorValues = new CalculationValue[iterations.length];
  }
  
  /**
   * Returns a name only when the equation is an AssignVariableCalcNode; any other equation gives
   * null.
   */
  public String getVarName() {
    if (equation instanceof AssignVariableCalcNode) {
      AssignVariableCalcNode var = (AssignVariableCalcNode)equation;
      return var.getVarName();
    }
    
    return null;
  }
  
  /**
   * Sets the condition tree to use from within this iteration node. Note that
   * this does NOT clean up the previous conditional tree node.
   * @param condition the new condition tree to use
   */
  public void setCondition(CalculationNode condition) {
    this.condition = condition;
  }

  /**
   * Evaluates the calculation defined by this node.
   * @param ctx The current interpreter context to be applied.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    try {
      innerEval(ctx, 0);
    }
    catch (Exception ex) {
      // For example, if the second of two iterations fails while the first holds 3, the message
      // ends in "[3, ?].".
      String msg = "Failed to evaluate iteration, condition or equation. Current iterator combination is [";
      for (int i = 0; i < iteratorValues.length; i++) {
        if (i > 0) {
          msg += ", ";
        }
        msg += (iteratorValues[i] == null ? "?" : iteratorValues[i].toString());
      }
      msg += "].";
      throw new EvaluationException(msg, ex);
    }

    // The node yields no value of its own; its effect comes only from evaluating the equation.
    return null;
  }

  /**
   * Works recursively. Each level fixes a value for iteration indexNum and descends; past the last
   * level, the condition and equation run once per combination. For example, iterations with 3 and
   * 4 values give up to 12 equation runs. Null iterations go straight to the condition and
   * equation.
   */
  protected void innerEval(InterpreterContext ctx, int indexNum) throws CalculationException {
    if ((iterations != null) && (indexNum < iterations.length)) {
      // Iterate over all possible values and create all possible combinations. Values left from an
      // earlier pass are cleared, so an error message shows "?" for positions not reached yet.
      Arrays.fill(iteratorValues, indexNum, iteratorValues.length, null);
      
      CalculationValue ival;
      IterationValue iteration;

      try {
        ival = iterations[indexNum].eval(ctx);
        iteration = null;
      }
      catch (Exception ex) {
        throw new EvaluationException("Failed to evaluate iteration " + (indexNum + 1) + " of " + iterations.length + ".", ex);
      }
      
      // A value that does not convert to an iteration is taken as a scalar, so this level makes a
      // single pass.
      try {
        iteration = ival.toIterationValue();
      } catch (CalculationException ex) {
        // this is ok, just means we don't have an iteration value
      }
      
      if (iteration != null) {
        String itName = iteration.getIteratorName();
        List<CalculationValue> values = iteration.getIterationValues();
  
        // The iterator exists in the cache only around this loop, so deeper levels, the condition
        // and the equation can read it by name. An empty value list means nothing deeper runs for
        // this branch.
        ctx.iteratorCache.createIterator(itName);
        try {
    
        for (CalculationValue value : values) {
          ctx.iteratorCache.setIteratorValue(itName, value);
          iteratorValues[indexNum] = value;
          innerEval(ctx, indexNum + 1);
        }
    
        } finally {
          ctx.iteratorCache.destroyIterator(itName);
        }
      }
      else {
        ScalarValue scalar;
        
        try {
          scalar = ival.toScalarValue();
        }
        catch (Exception ex) {
          throw new EvaluationException("Can't convert iteration " + (indexNum + 1) + " of " + iterations.length + " to a scalar or an iteration.", ex);
        }
        // A scalar is not put into the iterator cache; it only fills its position for error
        // messages.
        iteratorValues[indexNum] = scalar;
        innerEval(ctx, indexNum + 1);
      }
    }
    else {
      // All values have been set.
      boolean exec = true;
  
      // Without a condition, the equation runs for every combination.
      if (condition != null) {
        // Determine whether the condition is met
        CalculationValue conVal;
  
        try {
          conVal = condition.eval(ctx);
        }
        catch (Exception ex) {
          throw new EvaluationException("Failed to evaluate the condition.", ex);
        }
        
        try {
          exec = CalculationValueHelper.toBoolean(conVal);
        }
        catch (Exception ex) {
          throw new EvaluationException("Couldn't convert the condition to a boolean.", ex);
        }
      }
  
      if (exec) {
        // Execute the equation
        try {
          equation.eval(ctx);
        }
        catch (Exception ex) {
          throw new EvaluationException("Failed to evaluate the equation side.", ex);
        }
      }
    }
  }

  /** @see CalculationNode#getChildNodes() */

  @Override
  public Collection<CalculationNode> getChildNodes() {
    // Capacity covers the iterations plus condition and equation. The order is condition, then
    // iterations, then equation.
    List<CalculationNode> children = new ArrayList<>(iterations.length + 2);

    if (condition != null) {
      children.add(condition);
    }
    
    for (int i = 0; i < iterations.length; i++) {
      children.add(iterations[i]);
    }
    
    children.add(equation);

    return children;
  }

  /** @see CalculationNode#printTree(String, String) */

  @Override
  public String printTree(String curIndent, String indentAdd) {
    // Only the equation subtree is printed.
    return curIndent + "Equation\r\n" + equation.printTree(curIndent + indentAdd, indentAdd);
  }

}
