package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This calculation node is used to resolve the value of an object attribute by its name, taken from the owner object
 * calculated by a subtree and optionally for a given version date.
 * 
 */
public class ResolveAttributeCalcNode extends CalculationNode {
  
  private String name;
  private CalculationNode ownerTree;
  /**
   * Optional; null means no version date is passed to the attribute lookup.
   */
  private CalculationNode dateTree;

  
  /**
   * Intiailizes a new attribute resolver node.
   * @param name The name of the attribute to resolve.
   * @param owner The tree that calculates the attribute owner.
   * @param date Optional tree that defines the effective date to resolve the attribute for versioned objects.
   */

  public ResolveAttributeCalcNode(String name, CalculationNode owner, CalculationNode date) {
    this.name = name;
    this.ownerTree = owner;
    this.dateTree = date;
  }
  
  /**
   * Used in messages; it names only the attribute, not the owner.
   */
  @Override
  public String toString() {
    return "ResolveAttributeCalcNode, attribute name = '" + name + "'";
  }

  /**
   * Evaluates the operation this node stands for.
   */

  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    // First evaluate the passed owner object tree.
    CalculationValue owner;
    
    try {
      owner = ownerTree.eval(ctx);
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to resolve owner object for attribute '" + name + "'", ex);
    }
    
    // Stays null when there is no date tree, and is passed on as null.
    CalculationValue date = null;
    
    if (dateTree != null) {
      try {
        date = dateTree.eval(ctx);
      }
      catch (Exception ex) {
        throw new EvaluationException("Failed to resolve version date for attribute '" + name + "'", ex);
      }
    }
    
    // With the compatibility flag on, the owner is replaced before the lookup. The error message
    // below then shows the replaced owner.
    if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
      owner = CalculationValueHelper.tryCastSingleObjectSetWithMultipleVersions(owner);
    }
    
    // Then determine the relevant attribute from the owner object (the cache context determines with which value).
    try {
      CalculationValue value = ctx.objectCache.getObjectAttribute(owner, this.name, date);
      // Turns a null result into an exception, so callers never receive null. The catch below
      // wraps it with the attribute and owner.
      if (value == null) throw new EvaluationException("Value is <null>.");
      return value;
    }
    catch (Exception ex) {
      throw new EvaluationException("Failed to resolve attribute '" + this.name + "' with owner object '" + owner + "'.", ex);
    }
  }

  /** @see CalculationNode#getChildNodes() */
  
  @Override
  @SuppressWarnings("unchecked")
  public Collection getChildNodes() {
    // Lists only the owner tree.
    ArrayList children = new ArrayList(1);
    children.add(ownerTree);
    
    return children;
  }

  /** @see CalculationNode#printTree(String, String) */
  
  @Override
  public String printTree(String curIndent, String indentAdd) {
    String msg = curIndent + "Resolve attribute '" + this.name + "'\r\n";
    
    // The owner subtree is indented two steps below the heading.
    msg += ownerTree.printTree(curIndent + indentAdd + indentAdd, indentAdd);
    return msg;
  }
}
