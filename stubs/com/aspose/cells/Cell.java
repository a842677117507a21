/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Cell: one cell position of a sheet,
 * with the work handed to Apache POI HSSF.
 */
package com.aspose.cells;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;

/**
 * A position (row, column) on a sheet. The POI cell is made on the first write, so reading never
 * adds cells to the sheet; an absent cell reads as blank.
 */
public class Cell {

	/** Dates are read into UTC calendars, so local daylight-saving gaps cannot move them. */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/** Built-in number formats "m/d/yy" and "m/d/yy h:mm". */
	private static final int FORMAT_DATE = 14;
	private static final int FORMAT_DATE_TIME = 22;

	private final Workbook book;
	private final HSSFSheet sheet;
	private final int row;
	private final int col;

	Cell(Workbook book, HSSFSheet sheet, int row, int col) {
		this.book = book;
		this.sheet = sheet;
		this.row = row;
		this.col = col;
	}

	/** The POI cell, or null when absent and create is false. */
	HSSFCell poi(boolean create) {
		HSSFRow r = sheet.getRow(row);
		if (r == null) {
			if (!create) {
				return null;
			}
			r = sheet.createRow(row);
		}
		HSSFCell cell = r.getCell(col);
		if (cell == null && create) {
			HSSFCellStyle style = book.newCellStyle(sheet, row, col);
			cell = r.createCell(col);
			cell.setCellStyle(style);
		}
		return cell;
	}

	/**
	 * The value, after calculation for formula cells: null (blank), String, Boolean, Double, a
	 * Calendar for numbers in a date format, or the error text ("#DIV/0!").
	 */
	public Object getValue() {
		HSSFCell cell = poi(false);
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA) {
			type = cell.getCachedFormulaResultType();
		}
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		case ERROR:
			return FormulaError.forInt(cell.getErrorCellValue()).getString();
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return DateUtil.getJavaCalendar(cell.getNumericCellValue(), book.wb.getInternalWorkbook().isUsing1904DateWindowing(), UTC);
			}
			return Double.valueOf(cell.getNumericCellValue());
		default:
			return null;
		}
	}

	/**
	 * Writes a value, replacing any formula: null blanks the cell; String, Boolean and Number are
	 * stored as such; a Calendar or Date becomes a date number and gets a date format if its style
	 * has none; anything else is stored as its text.
	 */
	public void setValue(Object value) {
		HSSFCell cell = poi(true);
		if (cell.getCellType() == CellType.FORMULA) {
			cell.setBlank();
		}
		if (value == null) {
			cell.setBlank();
		} else if (value instanceof String) {
			cell.setCellValue((String) value);
		} else if (value instanceof Boolean) {
			cell.setCellValue(((Boolean) value).booleanValue());
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Calendar) {
			cell.setCellValue((Calendar) value);
			dateStyle(cell);
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
			dateStyle(cell);
		} else {
			cell.setCellValue(value.toString());
		}
	}

	private void dateStyle(HSSFCell cell) {
		HSSFCellStyle style = cell.getCellStyle();
		if (!DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())) {
			double value = cell.getNumericCellValue();
			int format = value == Math.floor(value) ? FORMAT_DATE : FORMAT_DATE_TIME;
			cell.setCellStyle(book.derivedStyle(style, Integer.valueOf(format), null));
		}
	}

	/**
	 * The displayed text, "" for a blank cell; a formula cell shows its calculated result.
	 */
	public String getStringValue() {
		HSSFCell cell = poi(false);
		if (cell == null) {
			return "";
		}
		if (cell.getCellType() != CellType.FORMULA) {
			return book.formatter.formatCellValue(cell);
		}
		switch (cell.getCachedFormulaResultType()) {
		case NUMERIC:
			HSSFCellStyle style = cell.getCellStyle();
			return book.formatter.formatRawCellContents(cell.getNumericCellValue(), style.getDataFormat(), style.getDataFormatString(),
					book.wb.getInternalWorkbook().isUsing1904DateWindowing());
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
		case ERROR:
			return FormulaError.forInt(cell.getErrorCellValue()).getString();
		default:
			return "";
		}
	}

	/** The formula with a leading "=", or null when the cell holds none. */
	public String getFormula() {
		HSSFCell cell = poi(false);
		return cell != null && cell.getCellType() == CellType.FORMULA ? "=" + cell.getCellFormula() : null;
	}

	/** Sets a formula, given with or without the leading "="; its value comes with calculateFormula. */
	public void setFormula(String formula) {
		if (formula.startsWith("=")) {
			formula = formula.substring(1);
		}
		poi(true).setCellFormula(formula);
	}

	/** The cell name, e.g. "A3". */
	public String getName() {
		return CellsHelper.cellIndexToName(row, col);
	}

	public int getColumn() {
		return col;
	}

	/** A copy of the cell's style: changing it changes the cell only through setStyle. */
	public Style getStyle() {
		HSSFCell cell = poi(false);
		return new Style(book, cell != null ? cell.getCellStyle() : book.newCellStyle(sheet, row, col));
	}

	public void setStyle(Style style) {
		poi(true).setCellStyle(style.resolve());
	}
}
