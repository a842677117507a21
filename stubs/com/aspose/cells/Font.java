/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Font: the font part of a detached
 * Style, turned into a POI HSSF font when the style is applied.
 */
package com.aspose.cells;

/**
 * Holds the pending boldness (null = as in the base style).
 */
public class Font {

	Boolean bold;

	Font() {
	}

	public void setBold(boolean bold) {
		this.bold = Boolean.valueOf(bold);
	}
}
