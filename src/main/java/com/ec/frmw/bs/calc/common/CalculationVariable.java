/*
 * Describes a calculation variable by its name, types and dimensions, and gives its sampled and
 * unsampled values as untyped Objects, along with read and write flags and a default number of
 * decimals.
 */
package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

/**
 * This interface represents an attribute in calculation engine.
 * 
 */
public interface CalculationVariable {

	public String getName();

	public String getObjectType();
	
	public String getDataType();	
	
	public String[] getDimensionObjectTypes();
	
	public int getNumberOfDimensions();
	
	public Object getUnsampledValues();	
	
	public Object getSampledValues();	
	
	public boolean isReadable();
	
	public boolean isWriteable();
	
	public CalculationValue getDefaultNumberOfDecimals();

}
