package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Holds calculation variables addressed by name plus subscript values. getVariableValue throws for
 * an absent variable, lookupVariableValue returns null, so pick by whether absence is an error.
 */
public interface VariableCache {

	/**
	 * Gets a calculation variable from the attached variable cache.
	 *
	 * If the variable doesn't exist and cannot be created, then a CalculationException is thrown.
	 *
	 */
	public CalculationValue getVariableValue(final String calcVar, final CalculationValue[] subscriptVals)
			throws CalculationException; 
	
	/**
	 * Lookup a calculation variable in the variable cache and return its value.
	 * If the variable does not exist or if it cannot be created, then this method
	 * returns null instead of throwing an exception.
	 */
	public CalculationValue lookupVariableValue(final String calcVar, final CalculationValue[] subscriptVals)
			throws CalculationException;

	/**
	 * Set a calculation variable in the attached variable cache.
	 */
	public void setVariableValue(final String calcVar, final CalculationValue[] subscriptVals, final CalculationValue value)
			throws CalculationException;

	/**
	 * 
	 * Return the default number of decimals for a variable. The number of decimals
	 * is used when rounding fractional numbers when setting the value of a variable.
	 * 
	 * @param varName The name of the variable
	 * 
	 * @return The number of decimals of the variable
	 */
	public CalculationValue getDefaultNumberOfDecimals(String varName) throws CalculationException;

	/**
	 * Returns the keys in the specified variable that correspond to the specified dimensions.
	 * 
	 * @param varName
	 * @param dimensions
	 */
	public Set<CalculationValue> keySet(String varName, List dimensions) throws CalculationException; 

	/**
	 * Returns the object type for each dimension in the specified variable.
	 * 
	 * @param varName
	 */
	public String[] getDimensionObjectTypes(String varName) throws CalculationException;

	/**
	 * Prints the internal variables to a string in readable format.
	 * 
	 * @return the variables as a readable string.
	 */
	public String printVariables();

	/**
	 * The wildcard lets an implementation return a collection of any CalculationVariable subtype.
	 */
	public Collection<? extends CalculationVariable> getVariables();

}
