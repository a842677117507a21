/*
 * Stand-in for the spreadsheet library class com.aspose.cells.WorksheetCollection: the sheets and
 * named ranges of a workbook, with the work handed to Apache POI HSSF.
 */
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;

/**
 * A view on the workbook's sheets; it holds no state of its own.
 */
public class WorksheetCollection {

	private final Workbook book;

	WorksheetCollection(Workbook book) {
		this.book = book;
	}

	public int getCount() {
		return book.wb.getNumberOfSheets();
	}

	public Worksheet get(int index) {
		return new Worksheet(book, book.wb.getSheetAt(index));
	}

	/** The sheet of that name (case-insensitive), or null if there is none. */
	public Worksheet get(String name) {
		HSSFSheet sheet = book.wb.getSheet(name);
		return sheet == null ? null : new Worksheet(book, sheet);
	}

	/** Appends a new empty sheet. */
	public Worksheet add(String name) {
		return new Worksheet(book, book.wb.createSheet(name));
	}

	public void removeAt(int index) {
		book.wb.removeSheetAt(index);
	}

	/** Removes the sheet of that name; a missing sheet is ignored. */
	public void removeAt(String name) {
		int index = book.wb.getSheetIndex(name);
		if (index >= 0) {
			book.wb.removeSheetAt(index);
		}
	}

	/**
	 * The names that refer to one cell or one rectangular range; names of functions, formulas,
	 * deleted or multi-area references are left out. Refers-to text starts with "=".
	 */
	public Range[] getNamedRanges() {
		List<Range> ranges = new ArrayList<Range>();
		for (HSSFName name : book.wb.getAllNames()) {
			if (name.isFunctionName() || name.isDeleted() || name.getRefersToFormula() == null) {
				continue;
			}
			String refersTo = name.getRefersToFormula();
			Ptg[] ptgs = HSSFFormulaParser.parse(refersTo, book.wb, FormulaType.NAMEDRANGE, name.getSheetIndex());
			if (ptgs.length != 1 || !(ptgs[0] instanceof AreaPtgBase || ptgs[0] instanceof RefPtgBase)) {
				continue;
			}
			ranges.add(new Range(name.getNameName(), "=" + refersTo));
		}
		return ranges.toArray(new Range[ranges.size()]);
	}
}
