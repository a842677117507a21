package com.ec.frmw.bs.xls.common;

public interface IParameterMapping extends IMapping
{
	/**
	 * Parameter key (e.g. object type)
	 * 
	 * @return
	 */
	
	public String getParameterName();
	
	/**
	 * Parameter value data type
	 * 
	 * @return
	 */
	
	public String getParameterDataType();
	
	/**
	 * Sets the parameter data type
	 * 
	 * @param dataType
	 */
	
	public void setParameterDataType(String dataType);
}
