/*
 * Exposes a table's row and column counts and expands it into table entries.
 */
package com.ec.frmw.bs.xls.engine;

import com.ec.frmw.bs.xls.common.WorkbookException;

import java.util.List;

public interface ITableLayout {

	int getColumnCount();
	int getRowCount();

	List<ITableEntry> expand() throws WorkbookException;

}
