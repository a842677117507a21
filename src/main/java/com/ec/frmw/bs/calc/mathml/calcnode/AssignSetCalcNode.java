package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.logger.SetEquationLogger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Evaluates a set and assigns the value to a set variable.
 *
 */
public class AssignSetCalcNode extends CalculationNode {

    String setName;
    CalculationNode rhs;

    /**
     * Constructor.
     */
    public AssignSetCalcNode(String setName, CalculationNode rhs) {
            this.setName = setName;
            this.rhs = rhs;
    }

    /**
     * The type check runs before setSet, so a rejected value leaves the cached set unchanged. Any
     * failure, including those already wrapped inside, is wrapped once more with the set name.
     */
    public CalculationValue eval(InterpreterContext ctx) throws CalculationException
    {
            try
            {
                    CalculationValue rhs_val;

                    // Evaluate the right-hand side.
                    try {
                            rhs_val = rhs.eval(ctx);
                    }
                    catch (Exception ex) {
                            throw new EvaluationException("Evaluation of the right-hand side failed.", ex);
                    }

                    // Convert right-hand side to a set.
                    SetValue set;
                    try {
                            set = rhs_val.toSetValue();
                    }
                    catch (Exception ex) {
                            throw new EvaluationException("The right-hand side is not a set.", ex);
                    }

                    /*
                     * If the existing set is defined or assigned with a
                     * non-simple object type, we must check that all the
                     * values in the right-hand side have the same object
                     * type. If the set has simple type, we allow assigning
                     * values with any object type to it (it's a "typeless"
                     * set).
                     */
                    String destType = ctx.setCache.getSetObjectType(setName);

                    // The check applies only when the destination already has a non-empty,
                    // non-simple object type. A null, empty or simple type accepts values of any
                    // type. A value with a null object type is always rejected, and an empty
                    // right-hand side set always passes.
                    if (destType != null && destType.length() > 0 && !ctx.objectCache.isSimpleObjectType(destType))
                    {
                            // Loop through each value in the right-hand side.
                            for (int i = 0; i < set.getNumberOfValues(); i++)
                            {
                                    // Get a scalar value to compare.
                                    ScalarValue val = set.getValue(i).toScalarValue();

                                    // Get the object type of the value.
                                    String srcType = val.getObjectType();

                                    /*
                                     * If the object types don't match, we have
                                     * a problem.
                                     */
                                    if (srcType == null || !destType.equals(srcType))
									{
										throw new EvaluationException("Wrong object type: Can't assign value "
											+ val + " with object type '" + srcType + "' to set '" + setName
											+ "' with object type '" + destType + "'.");
									}
                            }
                    }

                    // Set the evaluated value as the value of the specified set.
                    ctx.setCache.setSet(setName, set);

                    /*
                     * If a logger is available, we log the assigned set.
                     */
                    if (ctx.calcObjectLogger != null) {
						// The type is read again after setSet, so the logger records the type as
						// the cache holds it after the assignment.
						String objectType = ctx.setCache.getSetObjectType(setName);
						SetEquationLogger sl = ctx.calcObjectLogger.getSetEquationLogger();
						// The structured set logger is preferred when the context provides one;
						// otherwise the set is logged in plain list form.
						if (sl != null) {
							sl.setAttribute("name", setName);
							sl.setAttribute("object-type", objectType);
							sl.logSet(set);
						} else {
							ctx.calcObjectLogger.logSet(setName, objectType, set.asList());
						}
					}

                    // Return the assigned set.
                    return set;
            }
            catch (Exception ex) {
                    throw new EvaluationException("Failed to calculate and/or assign new value for the set '" + setName + "'.", ex);
            }
    }

    public Collection getChildNodes()
    {
            // The set name is a plain string, so the right-hand side is the only child.
            ArrayList children = new ArrayList(1);
            children.add(rhs);
            return children;
    }


	public String printTree(String curIndent, String indentAdd) {
		return (curIndent + "Set assignment, set '" + setName + "'" + "\r\n"
			+ rhs.printTree(curIndent + indentAdd, indentAdd));
	}
}
