/*
 * The class setup runs process PROC1 once and keeps its run number for all tests. viewer() builds
 * the viewer's parameter map from RUN plus name/value pairs and calls init. content() renders the
 * page into a byte array. The tests request each page type and check the HTML or workbook it
 * returns, and check that a missing run or calculation ends in DownloadContentException.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;
import com.ec.frmw.bs.calc.engine.CalcAction;

/**
 * The log viewer's pages of a finished run of the process PROC1, whose steps run SUM_GROSS and the
 * workbook SUM_BOOK (calc_equations_run.sql, calc_process_run.sql).
 */
public class CalcLogViewerTest {

	/**
	 * Set once in runProcess and read by every test, which all depend on that one run.
	 */
	private static String runNo;

	@BeforeClass
	public static void runProcess() throws Exception {
		TestDatabase.open("CalcLogViewerTest", "calc_equations_run.sql", "calc_process_run.sql");
		UserEvent ev = new UserEvent();
		ev.setParameter("jobid", "PROC1");
		ev.setParameter("startdate", "2024-01-01T00:00:00");
		ev.setParameter("loglevel", "FULL");
		CalcAction action = new CalcAction();
		action.init(ev);
		try (Connection conn = ConnectionFactory.getConnection()) {
			UserEventResponse response = (UserEventResponse) action.execute(conn);
			runNo = (String) response.getAttribute("RUN_NO_STR");
		}
	}

	private static CalcLogViewer viewer(String run, String... args) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("RUN", run);
		// args are read in name/value pairs; an odd count would fail at args[i + 1].
		for (int i = 0; i < args.length; i += 2) {
			params.put(args[i], args[i + 1]);
		}
		CalcLogViewer viewer = new CalcLogViewer();
		viewer.init(params);
		return viewer;
	}

	private static byte[] content(CalcLogViewer viewer) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		viewer.writeContent(out);
		return out.toByteArray();
	}

	@Test
	public void everyPageTypeGivesHtmlOfTheRun() throws Exception {
		// TYPE, argument name, argument value, a text the page shows
		String[][] pages = {
			{ "SUMMARY", "-", "", "Total gross = 350" },
			{ "OBJECTS", "-", "", "Well two" },
			{ "OBJECT", "KEY", "W1", "Well one" },
			{ "VAR_DEFS", "-", "", "GrossQty[WELL]" },
			{ "CALCULATION", "EXEC-ID", "1", "Sum step [Sum gross]" },
			{ "STEP", "EXEC-ID", "1_1", "TYPE=CALCULATION&amp;EXEC-ID=1_1_1" },
			{ "CALCULATION", "EXEC-ID", "1_1_1", "TYPE=EQN_INPUT&amp;EXEC-ID=1_1_1_1" },
			{ "CALC_INPUT", "EXEC-ID", "1_1_1", "250" },
			{ "CALC_OUTPUT", "EXEC-ID", "1_1_1", "350" },
			{ "CALC_MSGS", "EXEC-ID", "1_1_1", "Check well" },
			{ "EQN_INPUT", "EXEC-ID", "1_1_1_1", "250" },
			{ "EQN_OUTPUT", "EXEC-ID", "1_1_1_1", "350" },
			{ "EQN_MSGS", "EXEC-ID", "1_1_1_2", "Total gross = 350" },
			{ "CALC_SETS", "EXEC-ID", "1", "WELLS" },
		};
		for (String[] p : pages) {
			// A new viewer is made for every page, so no state from one page carries into the
			// next.
			CalcLogViewer viewer = viewer(runNo, "TYPE", p[0], p[1], p[2]);
			String html = new String(content(viewer), StandardCharsets.UTF_8);
			assertEquals("text/html", viewer.getContentType());
			// The message names the page type and argument, then gives the HTML.
			assertTrue(p[0] + " " + p[2] + ": " + html, html.startsWith("<html>") && html.contains(p[3]));
		}
		// the workbook of the workbook step, as the run left it
		CalcLogViewer viewer = viewer(runNo, "TYPE", "WORKBOOK", "EXEC-ID", "1_2_1");
		// The bytes are parsed back as an HSSF workbook. Cell B1 of sheet Data holds the total,
		// 350, and the delta of 0 requires that exact value.
		HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(content(viewer)));
		assertEquals("application/vnd.ms-excel", viewer.getContentType());
		assertEquals(350, workbook.getSheet("Data").getRow(0).getCell(1).getNumericCellValue(), 0);
	}

	@Test
	public void missingRunIsRefused() throws Exception {
		try {
			// There is no run 999 in the database; the failure is wrapped in the HTML page error.
			content(viewer("999", "TYPE", "SUMMARY"));
			fail();
		} catch (DownloadContentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to generate HTML page: "));
		}
	}

	@Test
	public void workbookOfACalculationNotInTheRunsLogIsRefused() throws Exception {
		try {
			// The run's log has no calculation 1_9_1, so the workbook request fails.
			content(viewer(runNo, "TYPE", "WORKBOOK", "EXEC-ID", "1_9_1"));
			fail();
		} catch (DownloadContentException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Calculation with exec id '1_9_1' not found in log."));
		}
	}
}
