package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Calculation node that can be used to resolve the current value of an iterator variable.
 * 
 * 
 */

public class ResolveIteratorCalcNode extends CalculationNodeBase {

  /**
   * The name under which the value is looked up in the iterator cache.
   */
  String name;
  
  /**
   * Creates a new calculation node to resolve an iterator variable.
   * @param name The name of the iterator.
   */

  public ResolveIteratorCalcNode(String name) {
    this.name = name;
  }
  
  /**
   * Gets the name of the iterator that's retrieved from the cache if this node is executed.
   */
  
  public String getIteratorName() {
    return this.name;
  }
  
  /**
   * Retrieves the name of the iterator from the interpreter context and returns the value that's defined for this iterator.
   * @param ctx The current interpreter context.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    // Reads the value IterationsCalcNode stores for this name on each pass. Not wrapped, so cache
    // exceptions propagate unchanged.
    return ctx.iteratorCache.getIteratorValue(this.name);
  }
  
  @Override
  public String toString() {
    return "Resolve iterator '" + this.name + "'";
  }

}
