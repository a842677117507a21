/*
 * Stand-in for the spreadsheet library class com.aspose.cells.CellsHelper: cell-name arithmetic,
 * with the work handed to Apache POI.
 */
package com.aspose.cells;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.Version;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.CellReference;

/**
 * Names like "B12" (no '$', no sheet) against zero-based [row, column] indexes.
 */
public class CellsHelper {

	private static final Pattern CELL_NAME = Pattern.compile("([A-Z]{1,3})([0-9]{1,7})");
	private static final SpreadsheetVersion XLS = SpreadsheetVersion.EXCEL97;

	private CellsHelper() {
	}

	/**
	 * "B12" gives {11, 1}. A name that is not a cell of an Excel 97-2003 sheet throws.
	 */
	public static int[] cellNameToIndex(String cellName) {
		Matcher m = CELL_NAME.matcher(cellName == null ? "" : cellName.toUpperCase(Locale.ROOT));
		if (m.matches()) {
			int col = CellReference.convertColStringToIndex(m.group(1));
			int row = Integer.parseInt(m.group(2)) - 1;
			if (row >= 0 && row <= XLS.getLastRowIndex() && col <= XLS.getLastColumnIndex()) {
				return new int[] { row, col };
			}
		}
		throw new CellsException("Invalid cell name '" + cellName + "'.");
	}

	/** {11, 1} gives "B12". */
	public static String cellIndexToName(int row, int column) {
		return columnIndexToName(column) + (row + 1);
	}

	/** 0 gives "A", 27 gives "AB". */
	public static String columnIndexToName(int column) {
		return CellReference.convertNumToColString(column);
	}

	public static String getVersion() {
		return "stand-in over Apache POI " + Version.getVersion();
	}
}
