package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.calcnode.CalculationNode;

/**
 * Looks up set definitions by name. Sets of a get-set function are keyed "objectType.setName".
 */
public  interface SetDefinitionCache {
	
	/**
	 * Return set definition.
	 * @param setName <tt>objectType.setName</tt> for get-set function of <tt>objectType</tt> 
	 * object type. Otherwise plain set name 
	 * @return set definition
	 */
	CalculationNode getSetDefinition(String setName )throws CalculationException;
	
}
