package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Calculation node that can be used to resolve a set and load it into the context cache. If the set is resolved already the current
 * value of the cache is used.
 * 
 * 
 */

public class ResolveSetCalcNode extends CalculationNodeBase {

  String name;
  
  /**
   * Creates a new ResolveSet calculation node.
   * @param name The name of the set to resolve.
   */

  public ResolveSetCalcNode(String name) {
    this.name = name;
  }
  
  /**
   * Gets the name of the set that will be resolved using this node.
   */
  
  public String getSetName() {
    return this.name;
  }
  
  /**
   * Retrieves the set definition for the set that's also passed as parameter to this node. If no set definition has been found an
   * exception will be thrown.
   * 
   * <br>If the set is not resolved yet, the relevant definition will be calculated and the calculation result set loaded into
   * the context cache. The cached value of the set is returned.
   * 
   * @param ctx The current interpreter context to be applied.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    try {
      // The definition is evaluated only when the cache does not yet hold the set. Later calls
      // reuse the cached value without evaluating it again.
      if (!ctx.setCache.isResolvedSet(this.name)) {
        CalculationNode setDef = ctx.getSetDefinition(this.name);
        CalculationValue value = setDef.eval(ctx);
        ctx.setCache.setSet(this.name, value);
      }
      
      // The value is read back from the cache rather than returned directly, so the caller gets
      // whatever the cache holds for this name.
      return ctx.setCache.getSet(this.name);
    }
    catch (Exception ex) {
      // Wraps every failure, including a missing definition and errors in evaluating it, with the
      // set name.
      throw new EvaluationException("Couldn't resolve the current value of the set '" + this.name + "'.", ex);
    }
  }
  
  @Override
  public String toString() {
    return "Resolve set '" + this.name + "'";
  }
}
