/*
 * Checks that exporting a calculation's stored Excel template replaces object GUIDs in the EC
 * sheet with {CLASS:CODE} keys and leaves unknown GUIDs unchanged. Setup builds a template with
 * one READ mapping and stores it for C_BOOK before any test runs. The test also checks the content
 * type and the attachment name. A second test shows that, with ERROR_HANDLING set, a missing
 * calculation is reported as plain text in the output instead of as an exception.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

public class XlsCalculationExporterTest {

	/**
	 * WELL_GUID is expected to be turned into {WELL:W-1}. UNKNOWN_GUID belongs to no object and
	 * must come back unchanged.
	 */
	static final String WELL_GUID = "0123456789ABCDEF0123456789ABCDEF";
	static final String UNKNOWN_GUID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

	@BeforeClass
	public static void openDatabase() throws Exception {
		TestDatabase.open("XlsCalculationExporterTest", "XlsCalculationExporterTest.sql");
		// the stored template: a READ mapping keyed by the well's GUID and by a GUID of no object
		Workbook template = new Workbook();
		Cells ec = template.getWorksheets().add("EC").getCells();
		// Row 1 holds the TYPE header in column B. Row 2 is a READ mapping, with the variable in
		// E2 and the two keys in H2 and I2; indices are zero-based.
		ec.get(0, 1).setValue("TYPE");
		ec.get(1, 1).setValue("READ");
		ec.get(1, 2).setFormula("=Sheet1!B2");
		ec.get(1, 4).setValue("rate");
		ec.get(1, 7).setValue(WELL_GUID);
		ec.get(1, 8).setValue(UNKNOWN_GUID);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		template.save(bytes, 5);
		// Replaces the template of C_BOOK in the database, so
		// downloadTurnsObjectKeysIntoClassAndCode reads this workbook.
		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement ps = conn.prepareStatement("update calculation_version set xls_template=? where object_id='C_BOOK'")) {
			ps.setBytes(1, bytes.toByteArray());
			ps.executeUpdate();
		}
	}

	@Test
	public void downloadTurnsObjectKeysIntoClassAndCode() throws Exception {
		// Request values are String arrays here, as in servlet parameters. The second test passes
		// plain Strings, so init is given both forms.
		Map<String, String[]> request = new HashMap<String, String[]>();
		request.put("OBJECT_ID", new String[] { "C_BOOK" });
		request.put("DAYTIME", new String[] { "2024-03-01T00:00:00" });
		XlsCalculationExporter exporter = new XlsCalculationExporter();
		exporter.init(request);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			exporter.writeContent(out);
		} finally {
			// cleanup runs in finally, so it happens even when writeContent throws.
			exporter.cleanup();
		}

		assertEquals("application/vnd.ms-excel", exporter.getContentType());
		// The attachment name is the object id in lower case with ".xls" added.
		assertEquals("attachment; filename=\"c_book.xls\"", exporter.getContentDisposition());
		Cells ec = new Workbook(new ByteArrayInputStream(out.toByteArray())).getWorksheets().get("EC").getCells();
		// H2 held WELL_GUID and now holds the class and code of that well. E2 shows that cells
		// other than keys pass through unchanged.
		assertEquals("{WELL:W-1}", ec.get(1, 7).getStringValue());
		assertEquals(UNKNOWN_GUID, ec.get(1, 8).getStringValue());
		assertEquals("rate", ec.get(1, 4).getStringValue());
	}

	@Test
	public void withErrorHandlingAnUnknownCalculationIsSentAsText() throws Exception {
		Map<String, String> request = new HashMap<String, String>();
		request.put("OBJECT_ID", "NO_SUCH_CALC");
		request.put("DAYTIME", "2024-03-01T00:00:00");
		// With ERROR_HANDLING set to true, the failure is written into the output and the content
		// type becomes text/plain.
		request.put("ERROR_HANDLING", "true");
		XlsCalculationExporter exporter = new XlsCalculationExporter();
		exporter.init(request);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.writeContent(out);
		exporter.cleanup();

		assertEquals("text/plain", exporter.getContentType());
		// The whole output is the assertion message, so a mismatch shows what was actually
		// written.
		assertTrue(out.toString(), out.toString().startsWith("ERROR: Operation failed with the following exception: No CALCULATION version found"));
	}
}
