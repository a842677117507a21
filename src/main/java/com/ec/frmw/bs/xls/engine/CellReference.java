/*
 * Parses a spreadsheet reference such as "='Sheet'!$B$2:$D$5" into a sheet name, begin and end
 * cell names, and row/column index pairs, then reads, writes, clears, grows or clears part of that
 * rectangle in an Aspose Cells workbook. Every workbook operation looks up the sheet by name and
 * works on the rectangle between beginRC and endRC. The expand methods insert rows, columns or
 * cell ranges in the middle of the rectangle and return a new, larger reference; the original
 * keeps its old bounds. validate can be called first to confirm that the sheet and both corner
 * cells exist, because the other methods do not check the sheet lookup.
 */
package com.ec.frmw.bs.xls.engine;

import com.aspose.cells.CellArea;
import com.aspose.cells.Cells;
import com.aspose.cells.CellsHelper;
import com.aspose.cells.Range;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.text.ParseException;

import org.apache.log4j.Logger;

public class CellReference {

	protected Logger log = Logger.getLogger(getClass());
	private String sheetName;

	private String beginCellName;
	private String endCellName;

	/**
	 * Index pairs hold the row at [0] and the column at [1]; getWidth, getHeight and every loop
	 * read them that way.
	 */
	private int[] beginRC;
	private int[] endRC;

	/**
	 * Canonical form rebuilt by resetReferenceString, not the string that was parsed: the sheet is
	 * always quoted and "$" markers are gone.
	 */
	private String referenceString;

	/**
	 * Instances come only from parseReferenceString, rowExpand and colExpand, which fill every
	 * field.
	 */
	private CellReference() {
	}

	// parse reference string
	public static CellReference parseReferenceString(String referenceString, String mappingSheetName) {

		// A null input yields null rather than an empty reference.
		CellReference cellRef = null;

		if (referenceString != null) {

			cellRef = new CellReference();

			// strip leading equal sign
			if (referenceString.startsWith("=")) {
				referenceString = referenceString.substring(1);
			}

			// extract sheet name
			if (referenceString.lastIndexOf('!') > -1) {

				// lastIndexOf keeps any earlier "!" inside the sheet name. For "='Data'!$B$2:$D$5"
				// this gives sheetName "Data" after the quotes are stripped, and the rest becomes
				// "$B$2:$D$5".
				cellRef.sheetName = referenceString.substring(0, referenceString.lastIndexOf('!'));

				// strip leading and trailing apostrophe
				if (cellRef.sheetName.startsWith("'") && cellRef.sheetName.endsWith("'")) {
					cellRef.sheetName = cellRef.sheetName.substring(1);
					cellRef.sheetName = cellRef.sheetName.substring(0, cellRef.sheetName.length() - 1);
				}

				referenceString = referenceString.substring(referenceString.lastIndexOf('!') + 1);
			} else {
				// Without a "!" the caller's sheet name is used and may itself be null, which
				// validateSyntax reports.
				cellRef.sheetName = mappingSheetName;
			}

			String cellName = referenceString;

			// remove absolute positioning
			cellName = cellName.replace("$", "");

			// check if single or multiple cell reference (= range)
			if (cellName.contains(":")) {
				// Only the parts before the first and second colons are used; anything after a
				// second colon is dropped.
				cellRef.beginCellName = cellName.split(":")[0];
				cellRef.endCellName = cellName.split(":")[1];
			} else {
				// A single cell is stored as a range whose begin and end are the same cell, so
				// width and height are both 1.
				cellRef.beginCellName = cellName;
				cellRef.endCellName = cellName;
			}

			cellRef.beginRC = CellsHelper.cellNameToIndex(cellRef.beginCellName);
			cellRef.endRC = CellsHelper.cellNameToIndex(cellRef.endCellName);

			cellRef.resetReferenceString();
		}
		return cellRef;
	}

	/**
	 * Returns null when the reference is usable, otherwise an error message; it checks only the
	 * parsed fields and not the workbook.
	 */
	public String validateSyntax() {
		if (referenceString == null) {
			return "Invalid cell reference <null>";
		}
		if (sheetName == null || "".equals(sheetName)) {
			return "Invalid cell reference '" + referenceString + "'; missing sheet name";
		}
		if (beginCellName == null || "".equals(beginCellName) || endCellName == null || "".equals(endCellName)) {
			return "Invalid cell reference '" + referenceString + "'; missing cell name(s)";
		}
		if (beginRC == null || endRC == null) {
			return "Invalid cell reference '" + referenceString + "'; invalid cell name(s)";
		}
		return null;
	}

	/**
	 * Runs validateSyntax first, so the index arrays are known to be present before they are used
	 * to look up cells.
	 */
	public String validate(Workbook workbook) {

		String error = validateSyntax();
		if (error != null) {
			return error;
		}

		Worksheet sheet = workbook.getWorksheets().get(sheetName);
		if (sheet == null) {
			return "Invalid sheet name '" + sheetName + "'; no such sheet exists in workbook.";
		}
		if (sheet.getCells().get(beginRC[0], beginRC[1]) == null) {
			return "Invalid cell name '" + beginCellName + "'; no such cell found in workbook.";
		}
		if (sheet.getCells().get(endRC[0], endRC[1]) == null) {
			return "Invalid cell name '" + endCellName + "'; no such cell found in workbook.";
		}

		return null;
	}

	public int getWidth() {
		// B2:D5 gives a width of 3 (columns B to D) and a height of 4 (rows 2 to 5).
		return endRC[1] - beginRC[1] + 1;
	}

	public int getHeight() {
		return endRC[0] - beginRC[0] + 1;
	}

	public int getCellCount() {
		return getWidth() * getHeight();
	}

	public String getSheetName() {
		return sheetName;
	}

	public String getBeginCellName() {
		return beginCellName;
	}

	public String getEndCellName() {
		return endCellName;
	}

	public int[] getBeginRowCol() {
		return beginRC;
	}

	public int[] getEndRowCol() {
		return endRC;
	}

	public int getBeginRow() {
		return beginRC[0];
	}

	public int getBeginCol() {
		return beginRC[1];
	}

	public int getEndRow() {
		return endRC[0];
	}

	public int getEndCol() {
		return endRC[1];
	}

	public String getReferenceString() {
		return referenceString;
	}

	/**
	 * The string is converted once, and that same object is then written to every cell of the
	 * rectangle.
	 */
	public void setValue(Workbook workbook, String value, String dataType) throws ParseException {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		Object objectValue = DataTypeConverter.convertToObject(value, dataType);

		for (int row = beginRC[0]; row <= endRC[0]; row++) {
			for (int col = beginRC[1]; col <= endRC[1]; col++) {
				cells.get(row, col).setValue(objectValue);
			}
		}
	}

	public void setValue(Workbook workbook, Object value) throws ParseException {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		for (int row = beginRC[0]; row <= endRC[0]; row++) {
			for (int col = beginRC[1]; col <= endRC[1]; col++) {
				cells.get(row, col).setValue(value);
			}
		}
	}

	/**
	 * Only the top-left cell is read, even when the reference covers a range.
	 */
	public String getSingleValue(Workbook workbook, String dataType) throws ParseException {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		Object objectValue = cells.get(beginRC[0], beginRC[1]).getValue();
		return DataTypeConverter.convertToString(objectValue, dataType);
	}

	public Object getSingleValue(Workbook workbook) {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		return cells.get(beginRC[0], beginRC[1]).getValue();
	}

	private void resetReferenceString() {
		referenceString = "=";
		if (sheetName != null) {
			referenceString += "'" + sheetName + "'" + "!";
		}
		// A single cell is written without a colon; any larger rectangle is written as begin:end.
		if (getWidth() <= 1 && getHeight() <= 1) {
			referenceString += CellsHelper.cellIndexToName(beginRC[0], beginRC[1]);
		} else {
			referenceString += CellsHelper.cellIndexToName(beginRC[0], beginRC[1]) + ":" + CellsHelper.cellIndexToName(endRC[0], endRC[1]);
		}
	}

	// expand to 'rowCount' rows
	public CellReference rowExpand(Workbook workbook, int rowCount, boolean insertRangeFlag) throws WorkbookException {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		// When rowCount is not larger than the current height nothing is inserted and this same
		// reference is returned.
		CellReference newRef = this;

		// expand
		int count = rowCount - getHeight();
		if (count > 0) {

			// Last row of the upper half. Begin row 10 with height 4 gives copyRow 11 and
			// insertRow 12. With height 1, copyRow is the begin row itself and insertion starts
			// just below it.
			int copyRow = Math.max(getBeginRow(), getBeginRow() + (getHeight() / 2) - 1);
			int insertRow = copyRow + 1;

			if (insertRangeFlag) {

				// insert cells with shift down
				int fromRow = insertRow;
				int fromCol = beginRC[1];
				// With insertRow 12 and count 3, the inserted block covers rows 12 to 14, limited
				// to the reference's own columns.
				int toRow = insertRow + count - 1;
				int toCol = endRC[1];

				if (log.isDebugEnabled()) {
					log.debug("Insert range shift down in sheet '" + sheetName + "' from cell "
							+ CellsHelper.cellIndexToName(fromRow, fromCol) + " to cell " + CellsHelper.cellIndexToName(toRow, toCol) + ".");
				}

				CellArea area = CellArea.createCellArea(fromRow, fromCol, toRow, toCol);
				cells.insertRange(area, count, 0, true);

				// copy cell style (format, etc)
				for (int i = 0; i < count; i++) {

					// The source is always the row just above the inserted block (copyRow), so
					// each new row takes the cells of the upper half's last row.
					Range sourceRange = cells.createRange(fromRow - 1, fromCol, 1, getWidth());
					Range targetRange = cells.createRange(fromRow + i, fromCol, 1, getWidth());

					try {
						targetRange.copy(sourceRange);
					} catch (Exception e) {
						throw new WorkbookException("Error occured when copying range of cells.", e);
					}
				}
			} else {

				// insert whole rows and copy the middle row into them
				if (log.isDebugEnabled()) {
					log.debug("Insert " + count + " rows in sheet '" + sheetName + "' before row " + (insertRow + 1) + ".");
				}
				// Whole-row insertion shifts everything below insertRow across the full sheet, not
				// only the reference's columns.
				cells.insertRows(insertRow, count, true);
				for (int i = 0; i < count; i++) {

					try {
						cells.copyRow(cells, copyRow, insertRow + i);
					} catch (Exception e) {
						throw new WorkbookException("Error occured when copying row.", e);
					}
				}
			}

			// create new cell reference
			newRef = new CellReference();
			newRef.sheetName = sheetName;
			newRef.beginRC = new int[] { beginRC[0], beginRC[1] };
			newRef.endRC = new int[] { endRC[0] + count, endRC[1] };
			newRef.beginCellName = beginCellName;
			newRef.endCellName = CellsHelper.cellIndexToName(newRef.endRC[0], newRef.endRC[1]);
			newRef.resetReferenceString();
		}
		return newRef;
	}

	// expand to 'colCount' columns
	public CellReference colExpand(Workbook workbook, int colCount, boolean insertRangeFlag) throws WorkbookException {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		CellReference newRef = this;

		// expand
		int count = colCount - getWidth();
		if (count > 0) {

			// Begin column 2 with width 5 gives copyCol max(2, 2 + 2 - 1) = 3 and insertCol 4;
			// with width 1 copyCol is the begin column.
			int copyCol = Math.max(getBeginCol(), getBeginCol() + (getWidth() / 2) - 1);
			int insertCol = copyCol + 1;

			if (insertRangeFlag) {

				// insert cells with shift right
				int fromRow = beginRC[0];
				int fromCol = insertCol;
				int toRow = endRC[0];
				int toCol = insertCol + count - 1;

				if (log.isDebugEnabled()) {
					log.debug("Insert range shift to right in sheet '" + sheetName + "' from cell "
							+ CellsHelper.cellIndexToName(fromRow, fromCol) + " to cell " + CellsHelper.cellIndexToName(toRow, toCol) + ".");
				}

				CellArea area = CellArea.createCellArea(fromRow, fromCol, toRow, toCol);
				cells.insertRange(area, count, 3, true);

				// copy cell style (format, etc)
				for (int i = 0; i < count; i++) {

					// Each new column receives a copy of the column just left of the inserted
					// block, over the reference's height.
					Range sourceRange = cells.createRange(fromRow, fromCol - 1, getHeight(), 1);
					Range targetRange = cells.createRange(fromRow, fromCol + i, getHeight(), 1);

					try {
						targetRange.copy(sourceRange);
					} catch (Exception e) {
						throw new WorkbookException("Error occured when copying range of cells.", e);
					}
				}

			} else {

				// insert whole columns and copy the middle column into them
				if (log.isDebugEnabled()) {
					log.debug("Insert " + count + " columns in sheet '" + sheetName + "' before column "
							+ CellsHelper.columnIndexToName(insertCol) + ".");
				}
				cells.insertColumns(insertCol, count, true);
				for (int i = 0; i < count; i++) {
					cells.copyColumn(cells, copyCol, insertCol + i);
				}
			}

			// create new cell reference
			newRef = new CellReference();
			newRef.sheetName = sheetName;
			newRef.beginRC = new int[] { beginRC[0], beginRC[1] };
			newRef.endRC = new int[] { endRC[0], endRC[1] + count };
			newRef.beginCellName = beginCellName;
			newRef.endCellName = CellsHelper.cellIndexToName(newRef.endRC[0], newRef.endRC[1]);
			newRef.resetReferenceString();

		}
		return newRef;
	}

	// shrink to 'requiredHeight' rows
	public CellReference rowShrink(Workbook workbook, int requiredHeight) {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		CellReference newRef = this;

		// shrink
		int count = getHeight() - requiredHeight;
		if (count > 0) {

			int beginRow = getBeginRow();
			// Height 5 starting at row 10 with requiredHeight 2 gives endRow 11, so rows 12 to 14
			// are cleared across the reference's columns.
			int endRow = beginRow + requiredHeight - 1;

			// clear cells to be removed
			cells.clearContents(endRow + 1, getBeginCol(), getEndRow(), getEndCol());
		}
		return newRef;
	}

	// shrink to 'requiredWidth' columns
	public CellReference colShrink(Workbook workbook, int requiredWidth) {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		CellReference newRef = this;

		// shrink
		int count = getWidth() - requiredWidth;
		if (count > 0) {

			int beginCol = getBeginCol();
			// Width 5 starting at column 2 with requiredWidth 3 gives endCol 4, so columns 5 and 6
			// are cleared across the reference's rows.
			int endCol = beginCol + requiredWidth - 1;

			// clear cells to be removed
			cells.clearContents(getBeginRow(), endCol + 1, getEndRow(), getEndCol());
		}
		return newRef;
	}

	public void clearContent(Workbook workbook) throws ParseException {

		Cells cells = workbook.getWorksheets().get(getSheetName()).getCells();

		cells.clearContents(beginRC[0], beginRC[1], endRC[0], endRC[1]);
	}

	/**
	 * Returns the single cell at an offset from the begin cell; a 1D range takes the one non-zero
	 * offset along its own direction, and a 2D range reads offset[0] as rows and offset[1] as
	 * columns.
	 */
	public CellReference getCellReference(int[] offset) throws WorkbookException {

		int rowOffset = 0;
		int colOffset = 0;

		// Builds the offset text such as "[1, 2]" used only in error messages.
		String offsetString = "[" +
				(offset.length > 1 ? offset[0] + ", " + offset[1] : (offset.length > 0 ? offset[0] : "")) + "]";

		if (getWidth() == 1 && getHeight() == 1) {

			// single cell: the offset is ignored
		}

		else if (getHeight() == 1) {

			if (offset.length == 1) {

				colOffset = offset[0];
			}

			if (offset.length == 2) {

				if (offset[0] > 0 && offset[1] > 0) {
					throw new WorkbookException("Tried to access cell with offset " + offsetString
							+ " in the 1D horizontal range '" + this.referenceString + "'.");
				}

				// In a horizontal range [0, 3] and [3, 0] both give column offset 3; if offset[0]
				// is not positive, offset[1] is used as it is, including negatives.
				colOffset = offset[0] > 0 ? offset[0] : offset[1];
			}

		}
		else if (getWidth() == 1) {

			if (offset.length == 1) {

				rowOffset = offset[0];
			}

			if (offset.length == 2) {

				if (offset[0] > 0 && offset[1] > 0) {
					throw new WorkbookException("Tried to access cell with offset " + offsetString
							+ " in the 1D vertical range '" + this.referenceString + "'.");
				}

				rowOffset = offset[0] > 0 ? offset[0] : offset[1];
			}
		}
		else {

			if (offset.length == 1) {

				// A single value on a 2D range moves down rows only, and the column offset stays
				// 0.
				rowOffset = offset[0];
			}

			if (offset.length == 2) {

				rowOffset = offset[0];
				colOffset = offset[1];
			}
		}

		int row = this.beginRC[0] + rowOffset;
		int col = this.beginRC[1] + colOffset;

		// Negative offsets, or offsets past the end row or end column, are rejected here, before a
		// new reference is built.
		if (row < this.beginRC[0] || row > this.endRC[0] ||
				col < this.beginRC[1] || col > this.endRC[1]) {
			throw new WorkbookException("Failed to create CellReference from '" + this.referenceString
					+ "' with offset " + offsetString + ". Out of range!");
		}

		// The result is parsed again, so it gets fresh index arrays and a canonical reference
		// string for the chosen single cell.
		return CellReference.parseReferenceString(sheetName + "!" + CellsHelper.cellIndexToName(row, col), null);
	}
}
