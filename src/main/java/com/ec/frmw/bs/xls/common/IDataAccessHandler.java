package com.ec.frmw.bs.xls.common;

import java.util.List;

public interface IDataAccessHandler
{
	/**
	 * Validates the implementation-specific mapping. This method
	 * is called after validation of the basic mapping syntax.
	 * 
	 * @param mapping
	 * @return
	 */
	
	public String validate(IMapping mapping) throws WorkbookException;
	
	/**
	 * Returns a time scope code based on the implementation-specific
	 * interpretation of the key at position keyIndex of the mapping.
	 * 
	 * @param mapping
	 * @param keyIndex
	 * @return
	 */
	
	public String getTimeScopeCode(IMultiKeyMapping mapping, int keyIndex) throws WorkbookException;
	
	/**
	 * Returns the whole number of keys for the mapping. The meaning 
	 * of these keys depends on the implementation.
	 * 
	 * @param mapping
	 * @return
	 */
	
	public int getKeyCount(IMultiKeyMapping mapping) throws WorkbookException;
	
	/**
	 * Returns true if the key at position keyIndex describes a date.
	 * The meaning and order of the keys are implementation-specific.
	 * 
	 * @param mapping
	 * @param keyIndex
	 * @return
	 */
	
	public boolean isDateKey(IMultiKeyMapping mapping, int keyIndex) throws WorkbookException;
	
	/**
	 * Processes a list of read mappings by retrieving the underlying data.
	 * 
	 * @param mappings
	 */
	
	public void processReadMappings(List<IMapping> mappings) throws WorkbookException;
	
	/**
	 * Processes a list of write mappings by writing the output values.
	 * 
	 * @param mappings
	 */
	
	public void processWriteMappings(List<IMapping> mappings) throws WorkbookException;
	
	/**
	 * Returns the value of the given attribute.
	 * 
	 * @param attributeName
	 * @return
	 */
	
	public String getAttributeValue(String attributeName) throws WorkbookException;
}
