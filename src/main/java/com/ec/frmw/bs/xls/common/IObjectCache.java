package com.ec.frmw.bs.xls.common;

/**
 * Wrapper for an object cache that provides the raw properties
 * data as a string.
 */

public interface IObjectCache
{
	/**
	 * Returns a property value.
	 * <br>
	 * The format of the value is up to the implementation.
	 * <br>
	 * The meaning of the keys in the array depends on the implementation.
	 * They may represent dates, object types, object keys or anything
	 * else.
	 * 
	 * @param property
	 * @param keys
	 * @return
	 * @throws WorkbookException
	 */
	
	public String getPropertyValue(String property, String[] keys) throws WorkbookException;
	
	/**
	 * Returns the data type for the given property.
	 *  
	 * @param property
	 * @return the property data type
	 */

	public String getPropertyDataType(String property) throws WorkbookException;
}
