/*
 * Checks the upload direction. A workbook whose EC sheet holds {CLASS:CODE} keys is turned back
 * into object GUIDs and stored as C_BOOK's template. The importer then reports how many keys and
 * cells it replaced and records the user from the calc.user property. Each importer is built from
 * request properties put on a ViewEvent and passed to init before canLoad or upload is called. A
 * second test shows that without DAYTIME nothing can be loaded and upload fails with a
 * RemoteException.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

public class XlsCalculationImporterTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("XlsCalculationImporterTest", "XlsCalculationImporterTest.sql");
	}

	/**
	 * Puts the name/value pairs into a Properties object under REQUEST_PROPERTIES, where init
	 * reads the request from. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static XlsCalculationImporter importer(String... nameValues) {
		Properties props = new Properties();
		for (int i = 0; i < nameValues.length; i += 2) {
			props.setProperty(nameValues[i], nameValues[i + 1]);
		}
		ViewEvent event = new ViewEvent("CALCULATION");
		event.setDataValueObject("REQUEST_PROPERTIES", props);
		XlsCalculationImporter importer = new XlsCalculationImporter();
		importer.init(event);
		return importer;
	}

	@Test
	public void uploadTurnsClassAndCodeIntoIdsAndReplacesTheTemplate() throws Exception {
		// Mirrors the exported layout, but as a WRITE mapping with one key of an existing well in
		// H2 and one of no well in I2.
		Workbook upload = new Workbook();
		Cells ec = upload.getWorksheets().add("EC").getCells();
		ec.get(0, 1).setValue("TYPE");
		ec.get(1, 1).setValue("WRITE");
		ec.get(1, 2).setFormula("=Sheet1!B2");
		ec.get(1, 4).setValue("rate");
		ec.get(1, 7).setValue("{WELL:W-1}");
		ec.get(1, 8).setValue("{WELL:NO-SUCH-WELL}");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		upload.save(file, 5);
		// the old template is longer than the new one
		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement ps = conn.prepareStatement("update calculation_version set xls_template=? where object_id='C_BOOK'")) {
			// The stored bytes exceed the upload by 5000. Unless the new template replaces the
			// whole value, tail bytes would survive and the length checks below would fail.
			ps.setBytes(1, new byte[file.size() + 5000]);
			ps.executeUpdate();
		}

		// The importer takes the updating user's name from this system property, and the stored
		// row is checked for it afterwards.
		System.setProperty("calc.user", "uploader");
		XlsCalculationImporter importer = importer("OBJECT_ID", "C_BOOK", "DAYTIME", "2024-01-01T00:00:00");
		assertTrue(importer.canLoad());
		importer.upload(new ByteArrayInputStream(file.toByteArray()));
		System.clearProperty("calc.user");

		// Two distinct keys are found, and only {WELL:W-1} resolves. So 1 of 2 keys is replaced,
		// in 1 of 2 cells.
		assertEquals("1 (of 2) distinct external keys replaced in 1 (of 2) cells.", importer.getSummary());
		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement ps = conn.prepareStatement("select xls_template, last_updated_by from calculation_version where object_id='C_BOOK'");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			byte[] stored = rs.getBytes(1);
			assertEquals("uploader", rs.getString(2));
			// The byte count the importer reports equals the length stored in the database.
			assertEquals(stored.length, importer.getByteCount());
			Cells saved = new Workbook(new ByteArrayInputStream(stored)).getWorksheets().get("EC").getCells();
			assertEquals("0123456789ABCDEF0123456789ABCDEF", saved.get(1, 7).getStringValue());
			// An unresolved key stays in the cell as the user wrote it.
			assertEquals("{WELL:NO-SUCH-WELL}", saved.get(1, 8).getStringValue());
			ByteArrayOutputStream resaved = new ByteArrayOutputStream();
			new Workbook(new ByteArrayInputStream(stored)).save(resaved, 5);
			// Saving the stored workbook again gives the same size, so the stored value is exactly
			// one workbook with nothing left over from the longer old template.
			assertEquals(resaved.size(), stored.length);
		}
	}

	@Test
	public void withoutDaytimeNothingCanBeLoaded() throws Exception {
		XlsCalculationImporter importer = importer("OBJECT_ID", "C_BOOK");
		// Both OBJECT_ID and DAYTIME are needed. Without DAYTIME canLoad is false, and upload
		// fails before reading the stream.
		assertFalse(importer.canLoad());
		try {
			importer.upload(new ByteArrayInputStream(new byte[0]));
			fail();
		} catch (RemoteException e) {
			assertEquals("Missing value for mandatory argument DAYTIME.", e.getMessage());
		}
	}
}
