package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Cell;

import java.util.List;
import java.util.Set;

/**
 * Mapping for multi-key cell ranges (e.g. property values 
 * that depend on date and unit keys).
 * <br>
 * Each key is mapped to a single Cell of the mapping's output range.
 */

public interface IMultiKeyMapping extends IDynamicMapping
{
	/**
	 * Returns the list containing the key cells.
	 * 
	 * @return
	 */
	
	public List<Cell> getKeyCells();
	
	/**
	 * Returns the list with the key values.
	 * @return
	 */
	
	public List<String> getKeyValues();
	
	/**
	 * Returns the cell for the key at keyIndex.
	 * 
	 * @param keyIndex
	 * @return
	 */
	
	public Cell getKeyCell(int keyIndex);
	
	/**
	 * Returns the key value at the given keyIndex.
	 * 
	 * @param keyIndex
	 * @return
	 */
	
	public String getKeyValue(int keyIndex);
	
	/**
	 * Returns the key sets.
	 * @return
	 */
	
	public Set<String> getKeySets();
	
	/**
	 * Refreshes the list of key values.
	 */
	
	public void refreshKeys();
}
