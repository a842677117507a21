/*
 * Stand-in for the spreadsheet library class com.aspose.cells.ColumnCollection: the columns of a
 * sheet (Apache POI HSSF keeps their widths, set through Cells).
 */
package com.aspose.cells;

/**
 * Any column index gives a column.
 */
public class ColumnCollection {

	ColumnCollection() {
	}

	public Column get(int index) {
		return new Column();
	}
}
