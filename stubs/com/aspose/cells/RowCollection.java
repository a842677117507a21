/*
 * Stand-in for the spreadsheet library class com.aspose.cells.RowCollection: the rows of a sheet
 * (Apache POI HSSF does the work).
 */
package com.aspose.cells;

/**
 * Any row index gives a row, existing or not.
 */
public class RowCollection {

	private final Worksheet ws;

	RowCollection(Worksheet ws) {
		this.ws = ws;
	}

	public Row get(int index) {
		return new Row(ws, index);
	}
}
