/*
 * Part of the stand-in for the spreadsheet library package com.aspose.cells: copies and moves
 * cells, formats and merged areas between positions of Apache POI HSSF sheets.
 */
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;

/**
 * Cell by cell: a position absent in the source becomes absent in the target.
 */
final class Copier {

	/** Format, value and formula; hyperlinks stay where they are. */
	private static final CellCopyPolicy COPY = new CellCopyPolicy.Builder().copyHyperlink(false).build();

	private Copier() {
	}

	static HSSFCell cell(HSSFSheet sheet, int row, int col) {
		HSSFRow r = sheet.getRow(row);
		return r == null ? null : r.getCell(col);
	}

	/**
	 * Copies a block as Excel's copy does: relative references of formulas move by the offset
	 * between source and target; merged areas inside the block are repeated.
	 */
	static void copyBlock(HSSFSheet src, int srcRow, int srcCol, HSSFSheet dst, int dstRow, int dstCol, int rows, int cols) {
		HSSFWorkbook wb = dst.getWorkbook();
		int srcIx = wb.getSheetIndex(src);
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				HSSFCell from = cell(src, srcRow + i, srcCol + j);
				String formula = null;
				if (from != null && from.getCellType() == CellType.FORMULA) {
					formula = RefShift.copied(wb, from.getCellFormula(), srcIx, dstRow - srcRow, dstCol - srcCol);
				}
				put(from, dst, dstRow + i, dstCol + j, formula);
			}
		}
		for (CellRangeAddress region : src.getMergedRegions()) {
			if (region.getFirstRow() >= srcRow && region.getLastRow() < srcRow + rows && region.getFirstColumn() >= srcCol
					&& region.getLastColumn() < srcCol + cols) {
				addMerged(dst, new CellRangeAddress(region.getFirstRow() + dstRow - srcRow, region.getLastRow() + dstRow - srcRow,
						region.getFirstColumn() + dstCol - srcCol, region.getLastColumn() + dstCol - srcCol));
			}
		}
	}

	/** Moves a cell to another position of its sheet, formula text unchanged. */
	static void move(HSSFSheet sheet, int row, int col, int toRow, int toCol) {
		HSSFCell from = cell(sheet, row, col);
		put(from, sheet, toRow, toCol, null);
		if (from != null) {
			from.getRow().removeCell(from);
		}
	}

	/**
	 * Writes the source cell's format and content (formula: the given text, else the source's)
	 * at the target position; a null source removes the target cell.
	 */
	private static void put(HSSFCell from, HSSFSheet dst, int row, int col, String formula) {
		HSSFRow r = dst.getRow(row);
		HSSFCell old = r == null ? null : r.getCell(col);
		if (old != null) {
			r.removeCell(old);
		}
		if (from == null) {
			return;
		}
		if (r == null) {
			r = dst.createRow(row);
		}
		HSSFCell to = r.createCell(col);
		CellUtil.copyCell(from, to, COPY, null);
		if (formula != null) {
			to.setCellFormula(formula);
		}
	}

	/**
	 * Moves the merged areas lying wholly inside rows r1..r2 and columns c1..c2 by the offset.
	 */
	static void moveMerged(HSSFSheet sheet, int r1, int c1, int r2, int c2, int rows, int cols) {
		List<Integer> indexes = new ArrayList<Integer>();
		List<CellRangeAddress> moved = new ArrayList<CellRangeAddress>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			if (region.getFirstRow() >= r1 && region.getLastRow() <= r2 && region.getFirstColumn() >= c1 && region.getLastColumn() <= c2) {
				indexes.add(Integer.valueOf(i));
				moved.add(new CellRangeAddress(region.getFirstRow() + rows, region.getLastRow() + rows, region.getFirstColumn() + cols,
						region.getLastColumn() + cols));
			}
		}
		sheet.removeMergedRegions(indexes);
		for (CellRangeAddress region : moved) {
			addMerged(sheet, region);
		}
	}

	/** Adds a merged area unless it would overlap one already there. */
	private static void addMerged(HSSFSheet sheet, CellRangeAddress region) {
		for (CellRangeAddress other : sheet.getMergedRegions()) {
			if (other.intersects(region)) {
				return;
			}
		}
		sheet.addMergedRegionUnsafe(region);
	}
}
