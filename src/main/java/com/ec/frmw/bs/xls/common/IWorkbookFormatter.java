/*
 * Contract for code that formats an Aspose workbook, returning nothing.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Workbook;

public interface IWorkbookFormatter {

	void format(Workbook workbook);
}
