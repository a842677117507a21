package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Workbook;

/**
 * Changes a workbook in place; getSummary reports what the last transform did.
 */
public interface IWorkbookTransformer {
	
	/**
	 * Returns a string summarizing the transformations performed.
	 */
	String getSummary();
	
	/**
	 * Performs the actual transformations in the Workbook
	 */
	void transform(Workbook workbook, IMappingFactory mf) throws WorkbookException;
}
