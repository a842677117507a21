/*
 * Stores a short XML log as run 7 in alloc_job_log, written through ZIPBlockOutputStream the way
 * the engine writes it. It then downloads the log through LogDownloader and checks that the text
 * comes back unchanged, with the XML content type and an attachment file name. The row written in
 * the class setup is the only state the test relies on.
 */
package com.ec.frmw.bs.calc.logger.web;

import static org.junit.Assert.assertEquals;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;
import com.ec.frmw.bs.calc.engine.calculation.logger.ZIPBlockOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class LogDownloaderTest {

	/**
	 * The expected download, compared exactly after UTF-8 decoding, including its CRLF line ends
	 * and tabs.
	 */
	private static final String LOG = "<calculation-log>\r\n\t<calculation exec-id=\"1\" name=\"Daily\">\r\n"
			+ "\t</calculation>\r\n</calculation-log>\r\n";

	@BeforeClass
	public static void openDatabase() throws Exception {
		TestDatabase.open("LogDownloaderTest");
		// the run's log as the engine stores it: gzip blocks of 16 bytes and their index
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		// The try block closes the stream before the two arrays are read below, so the data and
		// index taken from them are complete.
		try (OutputStream out = new ZIPBlockOutputStream(data, index, 16)) {
			out.write(LOG.getBytes(StandardCharsets.UTF_8));
		}
		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement ps = conn.prepareStatement(
						"insert into alloc_job_log (run_no, detail_binary_log, detail_log_block_index) values (7, ?, ?)")) {
			ps.setBytes(1, data.toByteArray());
			ps.setBytes(2, index.toByteArray());
			ps.executeUpdate();
		}
	}

	@Test
	public void downloadsTheRunLogThroughTheHelperBean() throws Exception {
		LogDownloader downloader = new LogDownloader();
		// RUN_NO is given as the string "7", the run number of the inserted row.
		downloader.init(Collections.singletonMap("RUN_NO", "7"));
		String content = new String(downloader.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// cleanup runs after the content is read; the content type and disposition are still read
		// after it.
		downloader.cleanup();

		assertEquals(LOG, content);
		assertEquals("text/xml", downloader.getContentType());
		assertEquals("attachment; filename=calclog.xml", downloader.getContentDisposition());
	}
}
