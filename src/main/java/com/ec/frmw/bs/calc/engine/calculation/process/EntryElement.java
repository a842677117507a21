/*
 * Start node of a flowchart: it has no implementation, does nothing when evaluated, and holds one
 * unlabelled transition to the first real element. Process begins its walk here and follows
 * nextElement onward.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.util.ArrayList;
import java.util.List;

public class EntryElement extends ProcessElementBase {
    /**
     * Stays null until a transition is registered; a Process whose entry has none stops right
     * after it.
     */
    private IProcessElement nextElement = null;

    /** -------------------------------------------------------------------------------
     * @param objectId
     * @param code
     * @param name
     */
    public EntryElement(String objectId, String code, String name) {
        super(objectId, code, name);
        nextElement = null;
    }


    /*
     * Interface implementation
     * */
    @Override
    public void eval(ExecutionContext ctx) {};

    public boolean isEntryElement() {
        return true;
    }

    @Override
    public IProcessElement getNextElement() {
        return nextElement;
    }

    @Override
    public ICalculation getImplementation() {
        return null;
    }

    @Override
    public List<ProcessElementIteration> getIterations() {
        return new ArrayList<ProcessElementIteration>();  // no iterations
    }

    @Override
    public boolean hasImplementation() {
        return false;
    }

    @Override
    public void registerTransition(IProcessElement nextElement, String decisionValue) throws CalculationException {
        // Registering the same target again leaves nothing changed, while a labelled transition or
        // a second, different target is rejected as a configuration error.
        if (decisionValue != null && decisionValue.trim().length() > 0)
            throw new InvalidConfigurationException("Non-null decision value detected for EntryElement transition (Decision Value '"+decisionValue+"').");
        else if (this.nextElement != null && this.nextElement!=nextElement)
            throw new InvalidConfigurationException("Attempt to add multiple transitions from EntryElement. ");
        else
            this.nextElement = nextElement;
    }
}
