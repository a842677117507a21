/*
 * Part of the stand-in for the spreadsheet library package com.aspose.cells: rewrites the cell
 * references of formulas (parsed and rendered by Apache POI HSSF) for copies and partial inserts.
 */
package com.aspose.cells;

import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.Area3DPtg;
import org.apache.poi.ss.formula.ptg.AreaErrPtg;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.DeletedArea3DPtg;
import org.apache.poi.ss.formula.ptg.DeletedRef3DPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.Ref3DPtg;
import org.apache.poi.ss.formula.ptg.RefErrorPtg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;

/**
 * Works on parsed formulas; a reference pushed off the sheet becomes #REF!.
 */
final class RefShift {

	/** The last row and column index of an Excel 97-2003 sheet. */
	static final int MAX_ROW = 65535;
	static final int MAX_COL = 255;

	private RefShift() {
	}

	/**
	 * The formula as a copy moved by (rows, cols) reads: relative row and column parts move,
	 * absolute ones and whole-row/whole-column spans stay.
	 */
	static String copied(HSSFWorkbook wb, String formula, int sheetIx, int rows, int cols) {
		Ptg[] ptgs = HSSFFormulaParser.parse(formula, wb, FormulaType.CELL, sheetIx);
		for (int i = 0; i < ptgs.length; i++) {
			if (ptgs[i] instanceof RefPtgBase) {
				RefPtgBase ref = (RefPtgBase) ptgs[i];
				int row = ref.getRow() + (ref.isRowRelative() ? rows : 0);
				int col = ref.getColumn() + (ref.isColRelative() ? cols : 0);
				if (row < 0 || row > MAX_ROW || col < 0 || col > MAX_COL) {
					ptgs[i] = error(ref);
				} else {
					ref.setRow(row);
					ref.setColumn(col);
				}
			} else if (ptgs[i] instanceof AreaPtgBase) {
				AreaPtgBase area = (AreaPtgBase) ptgs[i];
				boolean allRows = area.getFirstRow() == 0 && area.getLastRow() == MAX_ROW;
				boolean allCols = area.getFirstColumn() == 0 && area.getLastColumn() == MAX_COL;
				int r1 = area.getFirstRow() + (area.isFirstRowRelative() && !allRows ? rows : 0);
				int r2 = area.getLastRow() + (area.isLastRowRelative() && !allRows ? rows : 0);
				int c1 = area.getFirstColumn() + (area.isFirstColRelative() && !allCols ? cols : 0);
				int c2 = area.getLastColumn() + (area.isLastColRelative() && !allCols ? cols : 0);
				if (Math.min(r1, r2) < 0 || Math.max(r1, r2) > MAX_ROW || Math.min(c1, c2) < 0 || Math.max(c1, c2) > MAX_COL) {
					ptgs[i] = error(area);
				} else {
					area.setFirstRow(r1);
					area.setLastRow(r2);
					area.setFirstColumn(c1);
					area.setLastColumn(c2);
				}
			}
		}
		return HSSFFormulaParser.toFormulaString(wb, ptgs);
	}

	/**
	 * Updates every formula and name of the workbook for an insert that moves the cells of one
	 * sheet from area's first row (down) or first column (right) by n, within area's columns
	 * (down) or rows (right). References into the moved cells follow them; ranges within those
	 * columns (rows) that end in the moved part grow by n.
	 */
	static void inserted(Workbook book, int sheetIx, CellArea area, int n, boolean down) {
		HSSFWorkbook wb = book.wb;
		for (HSSFCell cell : book.formulaCells()) {
			int cellSheetIx = wb.getSheetIndex(cell.getSheet());
			String formula = inserted(wb, cell.getCellFormula(), FormulaType.CELL, cellSheetIx, sheetIx, area, n, down);
			if (formula != null) {
				cell.setCellFormula(formula);
			}
		}
		for (HSSFName name : wb.getAllNames()) {
			if (name.isFunctionName() || name.getRefersToFormula() == null) {
				continue;
			}
			String formula = inserted(wb, name.getRefersToFormula(), FormulaType.NAMEDRANGE, name.getSheetIndex(), sheetIx, area, n, down);
			if (formula != null) {
				name.setRefersToFormula(formula);
			}
		}
	}

	/** One formula after the insert, or null when no reference changes. */
	private static String inserted(HSSFWorkbook wb, String formula, FormulaType type, int formulaSheetIx, int sheetIx, CellArea area,
			int n, boolean down) {
		int from = down ? area.startRow : area.startColumn;
		int cross1 = down ? area.startColumn : area.startRow;
		int cross2 = down ? area.endColumn : area.endRow;
		int max = down ? MAX_ROW : MAX_COL;
		Ptg[] ptgs = HSSFFormulaParser.parse(formula, wb, type, formulaSheetIx);
		boolean changed = false;
		for (int i = 0; i < ptgs.length; i++) {
			if (sheetOf(wb, ptgs[i], formulaSheetIx) != sheetIx) {
				continue;
			}
			if (ptgs[i] instanceof RefPtgBase) {
				RefPtgBase ref = (RefPtgBase) ptgs[i];
				int line = down ? ref.getRow() : ref.getColumn();
				int cross = down ? ref.getColumn() : ref.getRow();
				if (cross >= cross1 && cross <= cross2 && line >= from) {
					changed = true;
					if (line + n > max) {
						ptgs[i] = error(ref);
					} else if (down) {
						ref.setRow(line + n);
					} else {
						ref.setColumn(line + n);
					}
				}
			} else if (ptgs[i] instanceof AreaPtgBase) {
				AreaPtgBase a = (AreaPtgBase) ptgs[i];
				int first = down ? a.getFirstRow() : a.getFirstColumn();
				int last = down ? a.getLastRow() : a.getLastColumn();
				int crossFirst = down ? a.getFirstColumn() : a.getFirstRow();
				int crossLast = down ? a.getLastColumn() : a.getLastRow();
				if (crossFirst < cross1 || crossLast > cross2 || last < from) {
					continue;
				}
				changed = true;
				if (first >= from) {
					first += n;
				}
				last = Math.min(last + n, max);
				if (first > max) {
					ptgs[i] = error(a);
				} else if (down) {
					a.setFirstRow(first);
					a.setLastRow(last);
				} else {
					a.setFirstColumn(first);
					a.setLastColumn(last);
				}
			}
		}
		return changed ? HSSFFormulaParser.toFormulaString(wb, ptgs) : null;
	}

	/** The sheet a reference points to: its own for 3D references, else the formula's. */
	private static int sheetOf(HSSFWorkbook wb, Ptg ptg, int formulaSheetIx) {
		if (ptg instanceof Ref3DPtg) {
			return wb.getInternalWorkbook().getFirstSheetIndexFromExternSheetIndex(((Ref3DPtg) ptg).getExternSheetIndex());
		}
		if (ptg instanceof Area3DPtg) {
			return wb.getInternalWorkbook().getFirstSheetIndexFromExternSheetIndex(((Area3DPtg) ptg).getExternSheetIndex());
		}
		return formulaSheetIx;
	}

	private static Ptg error(Ptg ptg) {
		if (ptg instanceof Ref3DPtg) {
			return new DeletedRef3DPtg(((Ref3DPtg) ptg).getExternSheetIndex());
		}
		if (ptg instanceof Area3DPtg) {
			return new DeletedArea3DPtg(((Area3DPtg) ptg).getExternSheetIndex());
		}
		return ptg instanceof AreaPtgBase ? new AreaErrPtg() : new RefErrorPtg();
	}
}
