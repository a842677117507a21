/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Column: a column position (its
 * width lives in the Apache POI HSSF sheet).
 */
package com.aspose.cells;

/**
 * Holds nothing: the callers use no member.
 */
public class Column {

	Column() {
	}
}
