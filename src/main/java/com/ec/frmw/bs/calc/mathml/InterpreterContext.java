package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.ExternalFunctionContext;
import com.ec.frmw.bs.calc.common.IteratorCache;
import com.ec.frmw.bs.calc.common.ObjectCache;
import com.ec.frmw.bs.calc.common.SetCache;
import com.ec.frmw.bs.calc.common.VariableCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.calcnode.CalculationNode;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;
import com.ec.frmw.bs.calc.mathml.logger.CalcObjectLogger;
import com.ec.frmw.bs.calc.mathml.logger.EquationLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Encapsulates the context for the interpretation of an equation.
 */
public class InterpreterContext implements ExternalFunctionContext {

	/**
	 * Engine parameters.
	 */
	public Map<String,String> getEngineParameters() {
		// Returns the map itself, not a copy.
		return this.engineParameters;
	}

    /**
     * Maps parameter names onto parameter values.
     */
    public Map<String,String> responseParameterValueByName = new HashMap<String,String>();
	
	/**
	 * Engine parameters.
	 */
	public Map<String,String> engineParameters;

	/**
	 * Variable cache.
	 */
	public VariableCache variableCache;
	
	/**
	 * Set cache.
	 */
	public SetCache setCache;

    /**
	 * Object cache.
	 */
    public ObjectCache objectCache;
    
    /**
	 * Iterator cache.
	 */
    public IteratorCache iteratorCache;
    
    /**
     * Object which can be used to find the measure
     * for a day hour.
     */
    public CalculationDaytimeHelper daytimeHelper;
    
    /**
     * Logger for the entire calculation.
     */
    public CalcObjectLogger calcObjectLogger;
    
    /**
     * Logger for the equations or condition being executed at the moment.
     */
    public EquationLogger equationLogger;
	
	/**
	 * Labels.
	 */
	public HashMap labels;
	
	/** Compiled mathml for the calculation rule currently being executed, 
	 * or null if we're executing a single statement directly.
	 */
	public CompiledMathml calcRuleMathml;
	
	/** Compiled mathml for the current statement, or null if we're
	 * executing a full calculation rule.
	 */
	public CompiledMathml statementMathml;

    /** Might be a SetDefinitionCache being used in this context. */
	public SetDefinitionCache setDefinitionCache;
	
	/**
	 * The index of the equation currently being executed within 
	 * the current equation block. 
	 */
	public int currentEquationNum;
	
	/**
	 * The index of the next equation to be executed within the current
	 * equation block.
	 */
	public int nextEquationNum;
	
	/**
	 * defines whether or not this is a single or multi-day calculation
	 */
	public boolean singleDayCalculation;
    
    /** Stack of boolean objects of negated null, used for evaluating an IsValidCondition. */
    private Stack<Boolean> isValidNullStack = new Stack<Boolean>();
    
    /** Whether we're evaluating a condition that has a isValid function. */
    public boolean inIsValid() {
    	// The stack holds one flag per nested isValid evaluation, with the innermost flag on top.
    	return (this.isValidNullStack.size()>0);
    }
    
    public void enterIsValid() {
    	// Each enterIsValid must be paired with exactly one leaveIsValid. The new level starts
    	// with no null seen.
    	this.isValidNullStack.push(false);
    }
    
    public void leaveIsValid() {
    	this.isValidNullStack.pop();
    }
    
    /** Flag that a null value was encountered. */
    public void setNullFlag() {
    	// Marks only the innermost level. Outside any isValid the size is 0, and
    	// setElementAt(true,-1) throws ArrayIndexOutOfBoundsException.
    	int sz = this.isValidNullStack.size();
    	this.isValidNullStack.setElementAt(true,sz-1);
    }
    
    /** Do we have a null value? */
    public boolean getNullFlag() {
    	// Throws EmptyStackException when called outside any isValid evaluation.
    	return this.isValidNullStack.peek();
    }

	public VariableCache getVariableCache() {
		return variableCache;
	}

	public CalculationValue getNamedSet(String namedSetCache) throws CalculationException {
		return this.setCache.getSet(namedSetCache);
	}

	public ObjectCache getObjectCache() {
		return objectCache;
	}

	public CalculationValue getIterator(String name) throws CalculationException {
		return this.iteratorCache.getIteratorValue(name);
	}

    public CalculationNode getSetDefinition(String name) throws CalculationException {
        // The running calculation rule's own set definitions take precedence over
        // setDefinitionCache. When the rule has no set of that name, this returns null rather than
        // throwing. The exception is thrown only when neither source exists.
        if (this.calcRuleMathml!=null) {
            return this.calcRuleMathml.calcRule.getSetDefinition(name);
        }
        else if (this.setDefinitionCache!=null) {
            return this.setDefinitionCache.getSetDefinition(name);
        }
        else {
            throw new IdentifierNotFoundException("Cannot find set definition for set '"+name+"'.");
        }
    }
    
}
