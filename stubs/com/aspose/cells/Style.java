/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Style: a detached cell format, with
 * the work handed to Apache POI HSSF.
 */
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * A base POI style plus pending changes (number format, bold); a cell takes it on setStyle.
 */
public class Style {

	private final Workbook book;
	private final HSSFCellStyle base;
	private Integer number;
	private final Font font = new Font();

	Style(Workbook book, HSSFCellStyle base) {
		this.book = book;
		this.base = base;
	}

	/** Sets a built-in number format by index, e.g. 22 = "m/d/yy h:mm". */
	public void setNumber(int number) {
		this.number = Integer.valueOf(number);
	}

	public Font getFont() {
		return font;
	}

	HSSFCellStyle resolve() {
		return book.derivedStyle(base, number, font.bold);
	}
}
