package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.engine.common.CalculationObjectImpl;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

/**
 * Executable calculation object carrying a calculation type and sequence number.
 *
 * @see com.ec.frmw.bs.calc.common.CalculationObject
 */
public class ExecutionObjectImpl extends CalculationObjectImpl implements ExecutionObject 
{
	private String calcType = null;
	
	private int seqNo = -1;
	
	/**
	 * @param className the name of the class as instantiated.
	 * @param objectType the type of the object (SUBSTANCE, MACHINE etc)
	 */
	public ExecutionObjectImpl (Timespan timespan, String calcType, int seqNo, String className, String objectType) 
	throws InvalidConfigurationException
	{
		super(className, objectType, timespan);
		// calcType is required, so getCalcType never returns null. seqNo is stored as given
		// without any check.
		if (calcType == null)
		{
		    throw new InvalidConfigurationException("Tried to create executable calculation object with calcType=null"); 
        }
        
		this.calcType = calcType;
		this.seqNo = seqNo;
	}
	
	/**
	 * @return If it takes part in calculation  
	 */
	@Override
	public boolean isExecutable()
	{
		// Instances of this class always take part in calculation.
		return true;
	}

	// Read only interface

	@Override
	public String getCalcType() { return calcType; }

	@Override
	public int getSequenceNo() { return  seqNo; }
}
