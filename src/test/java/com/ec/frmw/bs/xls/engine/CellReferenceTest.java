package com.ec.frmw.bs.xls.engine;

import static org.junit.Assert.assertEquals;

import com.aspose.cells.Workbook;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class CellReferenceTest {

	/**
	 * A target range that grows by inserted cells pushes the cells below it down, only in its own
	 * columns, and the total under it still covers the whole range after recalculation.
	 */
	@Test
	public void rowExpandByInsertedCellsKeepsTheTotalBelowOverTheWholeRange() throws Exception {
		HSSFWorkbook template = new HSSFWorkbook();
		HSSFSheet data = template.createSheet("Data");
		data.createRow(1).createCell(1).setCellValue(5);
		data.createRow(2).createCell(1).setCellValue(7);
		data.createRow(3).createCell(1).setCellFormula("SUM(B2:B3)");
		data.getRow(3).createCell(2).setCellValue("beside");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		template.write(bytes);
		Workbook workbook = new LicensedWorkbook(new ByteArrayInputStream(bytes.toByteArray()));

		CellReference range = CellReference.parseReferenceString("='Data'!$B$2:$B$3", null).rowExpand(workbook, 4, true);
		for (int i = 0; i < 4; i++) {
			range.getCellReference(new int[] { i }).setValue(workbook, String.valueOf(i + 1), "NUMBER");
		}
		workbook.calculateFormula();

		assertEquals("='Data'!B2:B5", range.getReferenceString());
		assertEquals("10", CellReference.parseReferenceString("Data!B6", null).getSingleValue(workbook, "NUMBER"));
		assertEquals("beside", CellReference.parseReferenceString("Data!C4", null).getSingleValue(workbook, "STRING"));
	}

	/**
	 * A target range that grows by whole rows gets copies of its middle row, also where the rows
	 * below it do not exist yet.
	 */
	@Test
	public void rowExpandByWholeRowsCopiesTheMiddleRowBelowTheLastRow() throws Exception {
		HSSFWorkbook template = new HSSFWorkbook();
		template.createSheet("Data").createRow(1).createCell(1).setCellFormula("ROW()*10");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		template.write(bytes);
		Workbook workbook = new LicensedWorkbook(new ByteArrayInputStream(bytes.toByteArray()));

		CellReference range = CellReference.parseReferenceString("='Data'!$B$2:$B$3", null).rowExpand(workbook, 4, false);
		workbook.calculateFormula();

		assertEquals("='Data'!B2:B5", range.getReferenceString());
		assertEquals("40", CellReference.parseReferenceString("Data!B4", null).getSingleValue(workbook, "NUMBER"));
	}

	/**
	 * A one-row target range grows by copies of its own row; the row above it stays as it is.
	 */
	@Test
	public void oneRowRangeExpandsWithCopiesOfItsOwnRow() throws Exception {
		HSSFWorkbook template = new HSSFWorkbook();
		HSSFSheet data = template.createSheet("Data");
		data.createRow(0).createCell(1).setCellValue("Head");
		data.createRow(1).createCell(1).setCellFormula("ROW()*10");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		template.write(bytes);
		Workbook workbook = new LicensedWorkbook(new ByteArrayInputStream(bytes.toByteArray()));

		CellReference range = CellReference.parseReferenceString("='Data'!$B$2", null).rowExpand(workbook, 3, false);
		workbook.calculateFormula();

		assertEquals("='Data'!B2:B4", range.getReferenceString());
		assertEquals("30", CellReference.parseReferenceString("Data!B3", null).getSingleValue(workbook, "NUMBER"));
		assertEquals("Head", CellReference.parseReferenceString("Data!B1", null).getSingleValue(workbook, "STRING"));
	}
}
