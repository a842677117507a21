/*
 * Exposes an entry's key strings and its row and column indexes.
 */
package com.ec.frmw.bs.xls.engine;

public interface ITableEntry {

	public String[] getKeys();
	public int getRowIndex();
	public int getColumnIndex();

}
