/*
 * Runs the report action on a database connection and reads back the Excel file it writes into the
 * directory named by the jboss.server.temp.dir property. The test points that property at a
 * temporary folder and clears it again afterwards. It checks a single sheet, "ExportReport", with
 * a header row and two data rows. It then reopens the same file with Apache POI HSSF to check that
 * the header font is bold and the data font is not.
 */
package com.ec.frmw.bs.xls.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

public class ExcelExpressReportBusinessActionTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("ExcelExpressReportBusinessActionTest", "ExcelExpressReportBusinessActionTest.sql");
	}

	@Test
	public void reportOfTheQueryIsWrittenToTheTempDirectory() throws Exception {
		// The action writes its file into the directory this property names. Pointing it at the
		// rule's temporary folder keeps output per test, and the finally clears it.
		System.setProperty("jboss.server.temp.dir", temp.getRoot().getPath());
		try (Connection conn = ConnectionFactory.getConnection()) {
			new ExcelExpressReportBusinessAction().execute(conn);
		} finally {
			System.clearProperty("jboss.server.temp.dir");
		}

		Workbook report;
		// The report is expected under the fixed name "testfile" in that folder.
		try (InputStream in = new FileInputStream(new File(temp.getRoot(), "testfile"))) {
			report = new Workbook(in);
		}
		assertEquals(1, report.getWorksheets().getCount());
		Worksheet sheet = report.getWorksheets().get(0);
		assertEquals("ExportReport", sheet.getName());
		Cells cells = sheet.getCells();
		// getMaxRow is zero-based, so 2 means three rows: the header plus the WELL and STREAM
		// rows.
		assertEquals(2, cells.getMaxRow());
		// The headers are "Class" and "DB_OBJECT_NAME", in that column order, followed by each
		// class with its database object name.
		assertEquals("Class", cells.get(0, 0).getStringValue());
		assertEquals("DB_OBJECT_NAME", cells.get(0, 1).getStringValue());
		assertEquals("WELL", cells.get(1, 0).getStringValue());
		assertEquals("TV_WELL", cells.get(1, 1).getStringValue());
		assertEquals("STREAM", cells.get(2, 0).getStringValue());
		assertEquals("TV_STREAM", cells.get(2, 1).getStringValue());
		// headers are bold, data is not
		try (InputStream in = new FileInputStream(new File(temp.getRoot(), "testfile")); HSSFWorkbook poi = new HSSFWorkbook(in)) {
			assertTrue(poi.getSheetAt(0).getRow(0).getCell(1).getCellStyle().getFont(poi).getBold());
			assertFalse(poi.getSheetAt(0).getRow(1).getCell(1).getCellStyle().getFont(poi).getBold());
		}
	}
}
