/*
 * Declares the one factory method that creates a mapping from a worksheet row.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

public interface IMappingFactory
{
	public IMapping createMapping(Worksheet sheet, Row row);
}
