/*
 * Flowchart branch point that runs an optional implementation in a child context, reads the string
 * it leaves in the variable DecisionValue, and maps that string to the next element. Transitions
 * are registered by value, and a null or blank value is stored under DEFAULT, which also catches
 * unknown or missing decision values. eval stores its choice in nextElement and getNextElement
 * returns it, so getNextElement reflects the most recent eval.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.calculation.VariableMeta;
import com.ec.frmw.bs.calc.engine.calculation.logger.CalculationLogger;
import com.ec.frmw.bs.calc.engine.calculation.logger.ProcessCalculationLogger;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecisionElement extends ProcessElementBase {
    /**
     * Next element keyed by decision value; keys are unique because registerTransition rejects
     * duplicates.
     */
    private Map<String, IProcessElement> transitions;

    /**
     * Set by each eval; null until the first eval.
     */
    private IProcessElement nextElement = null;

    /**
     * Declares the STRING variable DecisionValue, built from the child context's calculation id
     * and path, which the implementation assigns to choose a branch.
     */
    class DecisionValue extends VariableMeta.CalcVariable {
        public DecisionValue(String calculationId, String path) {
            super(calculationId, path, "DecisionValue", "STRING", null);
        }
    }

    /** -------------------------------------------------------------------------------
     * @param objectId
     * @param code
     * @param name
     */
    public DecisionElement(String objectId, String code, String name) {
        super(objectId, code, name);
        transitions = new HashMap<String, IProcessElement>();
    }

    /*
     * Interface implementation
     * */
    @Override
    public IProcessElement getNextElement() {
        return nextElement;
    }

    @Override
    public void eval(ExecutionContext ctx) throws CalculationException {
        CalculationValue decisionValue = null;

        ICalculation impl = getImplementation();
        if (impl != null)
        {
            ProcessCalculationLogger parentLogger = (ProcessCalculationLogger)ctx.getLogger();
            String childName = impl.getName();
            // When the implementation's name differs from the element's, the log name combines
            // both; for example, element Check with implementation Rule logs as Check [Rule].
            if (!name.equals(childName))
                childName = name + " [" + childName + "]";
            parentLogger.addStep(childName, null);

            ExecutionContext childCtx = ctx.createChildContext(impl, childName);
            // The child logger is built from the parent's iterators and the child context's log
            // profile, so the sub-calculation appears nested under this step.
            CalculationLogger childLogger = parentLogger.addSubCalculation(childName, impl.getType(), null, ctx.getIterators(), childCtx.getLogProfile());
            try {
                childCtx.setLogger(childLogger);

                registerLocalVariables(childCtx);
                // DecisionValue is registered in the child context before execute, so the
                // implementation can assign it and the read below can find it.
                registerDecisionValue(childCtx);

                impl.execute(childCtx);

                decisionValue = childCtx.getVariableCache().getVariableValue("DecisionValue", new CalculationValue[0]);
            } finally {
                // Merged in finally so the child's log is kept even when the implementation
                // throws.
                parentLogger.mergeChild(childLogger);
            }
        }

        // DecisionValue can be missing or null
        String transitionKey = null;
        // With no implementation decisionValue stays null, so the element takes the DEFAULT
        // transition.
        if (decisionValue == null || decisionValue instanceof MissingValue) {
            transitionKey = "DEFAULT";
        }
        else {
            transitionKey = CalculationValueHelper.toString(decisionValue);
            // An unknown value falls back to DEFAULT only when one exists. For example, with
            // transitions YES and DEFAULT the value NO selects DEFAULT, while with only YES the
            // key stays NO and the check below throws.
            if (!transitions.containsKey(transitionKey) &&
                 transitions.containsKey("DEFAULT")) {
                transitionKey = "DEFAULT";
            }
        }

        if (!transitions.containsKey(transitionKey))
            throw new EvaluationException("No transition defined for DecisionValue=" + decisionValue + " for element with objectId='" + objectId + "'.");
        else {
            nextElement = transitions.get(transitionKey);
        }
    }

    @Override
    public void registerTransition(IProcessElement nextElement, String decisionValue) throws CalculationException {
        // Null and blank values share the DEFAULT key, so two unlabelled transitions from one
        // decision count as duplicates.
        if (decisionValue == null || "".equals(decisionValue.trim()))
            decisionValue = "DEFAULT";

        if (transitions.containsKey(decisionValue))
            throw new InvalidConfigurationException("Multiple transitions with DecisionValue='" + decisionValue + "' detected for element with objectId='" + objectId + "'.");
        else
            transitions.put(decisionValue, nextElement);
    }

    @Override
    public List<ProcessElementIteration> getIterations() {
        // A fresh empty list on each call; decisions run no iterations.
        return new ArrayList<ProcessElementIteration>();  // no iterations
    }


    /*
     * Private methods
     * */
    private void registerDecisionValue(ExecutionContext ctx) throws CalculationException {
        VariableMeta.CalcVariable decisionValue = new DecisionValue(ctx.getCalculationId(), ctx.getPath());

        Map<String, VariableMeta.CalcVariable> variableBySignature = new HashMap<String, VariableMeta.CalcVariable>();
        variableBySignature.put(decisionValue.getSignature(), decisionValue);

        ctx.getVariableCache().registerVariables(variableBySignature);
    }
}
