/*
 * Terminal flowchart node: evaluating it does nothing and it runs no iterations. It accepts no
 * outgoing transitions, so any attempt to register one fails as a configuration error.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.util.ArrayList;
import java.util.List;

public class ExitElement extends ProcessElementBase {
    /** -------------------------------------------------------------------------------
     * @param objectId
     * @param code
     * @param name
     */
    public ExitElement(String objectId, String code, String name) {
        super(objectId, code, name);
    }

    /*
     * Interface implementation
     * */
    public boolean isEntryElement() {
        // Reports that this element is not the flowchart's start, unlike EntryElement.
        return false;
    }

    @Override
    public void eval(ExecutionContext ctx) {}

    @Override
    public List<ProcessElementIteration> getIterations() {
        // A fresh empty list on each call.
        return new ArrayList<ProcessElementIteration>();  // no iterations
    }

    @Override
    public void registerTransition(IProcessElement nextElement, String decisionValue) throws CalculationException {
        throw new InvalidConfigurationException("ExitElements do not support transitions.");
    }
}
