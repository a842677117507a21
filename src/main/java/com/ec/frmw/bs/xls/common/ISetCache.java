package com.ec.frmw.bs.xls.common;

import java.util.List;

/**
 * Access to defined sets. A "defined set" is a named list of objects.
 */

public interface ISetCache
{
	/**
	 * Initializes the cache with the workbook's parameter handler.
	 * 
	 * @param parameterHandler
	 * @throws WorkbookException
	 */
	
	public void init(IParameterHandler parameterHandler) throws WorkbookException;
	
	/**
	 * Returns a set as a list of object code strings.
	 * 
	 * @param setName
	 * @return list of object code strings
	 * @throws WorkbookException
	 */
	
	public List<String> getNamedSet(String setName) throws WorkbookException;
	
	/**
	 * Returns the data type for the named set.
	 * 
	 * @param setName
	 * @return
	 * @throws WorkbookException
	 */
	
	public String getDataTypeForNamedSet(String setName) throws WorkbookException;
}
