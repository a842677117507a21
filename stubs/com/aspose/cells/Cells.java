/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Cells: the cells of one sheet and
 * the edits on them (inserts, copies, clears), with the work handed to Apache POI HSSF.
 */
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * A view on the sheet; inserts and copies carry formats and merged areas, and references move
 * with the cells as in Excel.
 */
public class Cells {

	private final Worksheet ws;
	private final HSSFSheet sheet;

	Cells(Worksheet ws) {
		this.ws = ws;
		this.sheet = ws.sheet;
	}

	/** The cell at (row, column), blank if not written yet; never null. */
	public Cell get(int row, int column) {
		return new Cell(ws.book, sheet, row, column);
	}

	/** The zero-based index of the last row holding a cell (value or format), -1 if none. */
	public int getMaxRow() {
		for (int r = sheet.getLastRowNum(); r >= 0; r--) {
			HSSFRow row = sheet.getRow(r);
			if (row != null && row.getLastCellNum() > 0) {
				return r;
			}
		}
		return -1;
	}

	public RowCollection getRows() {
		return new RowCollection(ws);
	}

	public ColumnCollection getColumns() {
		return new ColumnCollection();
	}

	/** Sets a column width in characters (at most 255). */
	public void setColumnWidth(int column, double width) {
		sheet.setColumnWidth(column, (int) Math.round(Math.min(width, 255) * 256));
	}

	/**
	 * Inserts cells: shiftType 0 moves the cells of area's columns, from its first row on, down by
	 * shiftNumber rows; 3 moves the cells of area's rows, from its first column on, right by
	 * shiftNumber columns. Other cells stay where they are.
	 */
	public void insertRange(CellArea area, int shiftNumber, int shiftType, boolean updateReference) {
		if (shiftType != 0 && shiftType != 3) {
			throw new CellsException("Shift type " + shiftType + " is not supported; only 0 (down) and 3 (right) are.");
		}
		boolean down = shiftType == 0;
		if (updateReference) {
			RefShift.inserted(ws.book, ws.book.wb.getSheetIndex(sheet), area, shiftNumber, down);
		}
		if (down) {
			for (int r = sheet.getLastRowNum(); r >= area.startRow; r--) {
				for (int c = area.startColumn; c <= area.endColumn; c++) {
					Copier.move(sheet, r, c, r + shiftNumber, c);
				}
			}
			Copier.moveMerged(sheet, area.startRow, area.startColumn, RefShift.MAX_ROW, area.endColumn, shiftNumber, 0);
		} else {
			for (int r = area.startRow; r <= area.endRow; r++) {
				HSSFRow row = sheet.getRow(r);
				for (int c = row == null ? -1 : row.getLastCellNum() - 1; c >= area.startColumn; c--) {
					Copier.move(sheet, r, c, r, c + shiftNumber);
				}
			}
			Copier.moveMerged(sheet, area.startRow, area.startColumn, area.endRow, RefShift.MAX_COL, 0, shiftNumber);
		}
	}

	/** A block of rows x columns cells from (row, column), for copying. */
	public Range createRange(int firstRow, int firstColumn, int totalRows, int totalColumns) {
		return new Range(ws, firstRow, firstColumn, totalRows, totalColumns);
	}

	/**
	 * Inserts whole rows before rowIndex; formulas, names and merged areas of the workbook always
	 * follow the moved rows (POI's row shift), and ranges across the insert point grow.
	 */
	public void insertRows(int rowIndex, int totalRows, boolean updateReference) {
		int last = sheet.getLastRowNum();
		if (rowIndex <= last) {
			sheet.shiftRows(rowIndex, last, totalRows, true, false);
		}
	}

	/**
	 * Inserts whole columns before columnIndex; references always follow (POI's column shift), and
	 * widths move with the columns.
	 */
	public void insertColumns(int columnIndex, int totalColumns, boolean updateReference) {
		int last = -1;
		for (org.apache.poi.ss.usermodel.Row row : sheet) {
			last = Math.max(last, row.getLastCellNum() - 1);
		}
		if (columnIndex > last) {
			return;
		}
		sheet.shiftColumns(columnIndex, last, totalColumns);
		for (int c = last; c >= columnIndex; c--) {
			sheet.setColumnWidth(c + totalColumns, sheet.getColumnWidth(c));
		}
	}

	/** Copies a row (cells, formats, height, merged areas) of source over row destIndex here. */
	public void copyRow(Cells source, int sourceIndex, int destIndex) {
		HSSFRow from = source.sheet.getRow(sourceIndex);
		HSSFRow to = sheet.getRow(destIndex);
		int cols = Math.max(from == null ? 0 : from.getLastCellNum(), to == null ? 0 : to.getLastCellNum());
		Copier.copyBlock(source.sheet, sourceIndex, 0, sheet, destIndex, 0, 1, cols);
		if (from != null) {
			// Fetched again: the copy may have made the row, and createRow would replace it.
			to = sheet.getRow(destIndex);
			(to != null ? to : sheet.createRow(destIndex)).setHeight(from.getHeight());
		}
	}

	/** Copies a column (cells, formats, width, merged areas) of source over column destIndex here. */
	public void copyColumn(Cells source, int sourceIndex, int destIndex) {
		int rows = Math.max(source.sheet.getLastRowNum(), sheet.getLastRowNum()) + 1;
		Copier.copyBlock(source.sheet, 0, sourceIndex, sheet, 0, destIndex, rows, 1);
		sheet.setColumnWidth(destIndex, source.sheet.getColumnWidth(sourceIndex));
	}

	/** Clears values and formulas in the block, keeping the formats. */
	public void clearContents(int startRow, int startColumn, int endRow, int endColumn) {
		for (int r = startRow; r <= endRow; r++) {
			for (int c = startColumn; c <= endColumn; c++) {
				HSSFCell cell = Copier.cell(sheet, r, c);
				if (cell != null) {
					cell.setBlank();
				}
			}
		}
	}
}
