/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Range: a named range, or a block of
 * cells to copy, with the work handed to Apache POI HSSF.
 */
package com.aspose.cells;

/**
 * Either a workbook name (name and refers-to text) or a block on a sheet (from
 * Cells.createRange).
 */
public class Range {

	private final String name;
	private final String refersTo;
	private final Worksheet ws;
	private final int row;
	private final int col;
	private final int rows;
	private final int cols;

	Range(String name, String refersTo) {
		this(name, refersTo, null, 0, 0, 0, 0);
	}

	Range(Worksheet ws, int row, int col, int rows, int cols) {
		this(null, null, ws, row, col, rows, cols);
	}

	private Range(String name, String refersTo, Worksheet ws, int row, int col, int rows, int cols) {
		this.name = name;
		this.refersTo = refersTo;
		this.ws = ws;
		this.row = row;
		this.col = col;
		this.rows = rows;
		this.cols = cols;
	}

	public String getName() {
		return name;
	}

	/** The referred range with a leading "=", e.g. "=Data!$B$2:$B$4". */
	public String getRefersTo() {
		return refersTo;
	}

	/**
	 * Copies values, formulas (relative references moved by the offset between the blocks),
	 * formats and merged areas of the source block into this block, from its top-left corner.
	 */
	public void copy(Range source) {
		if (ws == null || source.ws == null) {
			throw new CellsException("Only cell blocks can be copied, not the named range " + (name != null ? name : source.name) + ".");
		}
		Copier.copyBlock(source.ws.sheet, source.row, source.col, ws.sheet, row, col, source.rows, source.cols);
	}
}
