/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Worksheet: one sheet, with the work
 * handed to Apache POI HSSF.
 */
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Wraps the live POI sheet.
 */
public class Worksheet {

	final Workbook book;
	final HSSFSheet sheet;

	Worksheet(Workbook book, HSSFSheet sheet) {
		this.book = book;
		this.sheet = sheet;
	}

	public String getName() {
		return sheet.getSheetName();
	}

	public void setName(String name) {
		book.wb.setSheetName(book.wb.getSheetIndex(sheet), name);
	}

	public Cells getCells() {
		return new Cells(this);
	}
}
