package com.ec.frmw.bs.xls.common;

/**
 * Mapping that holds a reference to a predefined set,
 * which can be retrieved using a ISetCache implementation.
 */

public interface ISetMapping extends IDynamicMapping
{
	/**
	 * Returns the name of the set.
	 * 
	 * @return
	 */
	
	public String getSetName();

	/**
	 * Returns the preferred direction.
	 * 
	 * @return
	 */
	public String getDirection();
}
