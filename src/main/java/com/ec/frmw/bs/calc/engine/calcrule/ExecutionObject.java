package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.CalculationObject;

/**
 * The interface wraps the execution of the underlying object and responsible for the 
 * actual calculation. 
 *
 * @see com.ec.frmw.bs.calc.common.CalculationObject
 */
public interface ExecutionObject extends CalculationObject 
{
	
	/**
	 * Returns the Calculation type of the Calulation Object.
	 */
	public String getCalcType();
	
	
	/**
	 * Returns the sequence number used to setup dependencies internally. 
	 */
	public int getSequenceNo();
	
	
}
