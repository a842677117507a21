/*
 * Stand-in for the spreadsheet library class com.aspose.cells.CellArea: a rectangle of cells,
 * used by Cells.insertRange (which hands the work to Apache POI HSSF).
 */
package com.aspose.cells;

/**
 * Zero-based, inclusive bounds.
 */
public class CellArea {

	final int startRow;
	final int startColumn;
	final int endRow;
	final int endColumn;

	private CellArea(int startRow, int startColumn, int endRow, int endColumn) {
		this.startRow = startRow;
		this.startColumn = startColumn;
		this.endRow = endRow;
		this.endColumn = endColumn;
	}

	public static CellArea createCellArea(int startRow, int startColumn, int endRow, int endColumn) {
		return new CellArea(startRow, startColumn, endRow, endColumn);
	}
}
