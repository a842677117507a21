/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Row: one row of a sheet, with the
 * work handed to Apache POI HSSF.
 */
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFRow;

/**
 * A row position; the POI row is made on the first write to one of its cells.
 */
public class Row {

	private final Worksheet ws;
	private final int index;

	Row(Worksheet ws, int index) {
		this.ws = ws;
		this.index = index;
	}

	/** The cell in that column, blank if not written yet; never null. */
	public Cell get(int column) {
		return new Cell(ws.book, ws.sheet, index, column);
	}

	/** The right-most cell that exists (with a value or a format), or null for an empty row. */
	public Cell getLastCell() {
		HSSFRow row = ws.sheet.getRow(index);
		if (row == null || row.getLastCellNum() <= 0) {
			return null;
		}
		return get(row.getLastCellNum() - 1);
	}

	public int getIndex() {
		return index;
	}
}
