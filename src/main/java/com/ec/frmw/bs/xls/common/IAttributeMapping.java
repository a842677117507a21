package com.ec.frmw.bs.xls.common;

public interface IAttributeMapping extends IMapping
{
	/**
	 * Attribute key (e.g. role type)
	 * 
	 * @return
	 */
	
	public String getAttributeName();
	
	/**
	 * Attribute value data type
	 * 
	 * @return
	 */
	
	public String getAttributeDataType();
	
	/**
	 * Sets the attribute data type
	 * 
	 * @param dataType
	 */
	
	public void setAttributeDataType(String dataType);
}
