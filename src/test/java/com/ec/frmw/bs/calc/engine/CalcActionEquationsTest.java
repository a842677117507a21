/*
 * Runs new-engine calculations through CalcAction, alone or after the abort validator, against an
 * in-memory database opened once per class, and checks the response, the written result rows and
 * the run's ALLOC_JOB_LOG row. The CALC1 run on 2024-01-01 happens once in the class setup, and
 * its response is shared through a static field. Each test reads the database over new
 * ConnectionFactory connections. readLogRow turns a run's log row into a column map plus the
 * summary XML, which is gunzipped from log_summary and parsed with dom4j.
 */
package com.ec.frmw.bs.calc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.TaskRecord;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

/**
 * New-engine EQUATIONS calculations run through CalcAction and the abort control point (data:
 * calc_equations_run.sql), and the run log they leave.
 */
public class CalcActionEquationsTest {

	/**
	 * Set only by runSumGross before any test runs; sumIsWrittenAndTheRunLogged reads it.
	 */
	private static UserEventResponse response;

	@BeforeClass
	public static void runSumGross() throws Exception {
		// Opening sets calc.db.url first, so every later ConnectionFactory connection in this
		// class reaches this class's own database.
		TestDatabase.open("CalcActionEquationsTest", "calc_equations_run.sql");
		response = run("CALC1");
	}

	private static UserEventResponse run(String calculationId) throws Exception {
		// Every run through this overload starts at 2024-01-01T00:00:00 and passes no enddate.
		return run(new CalcAction(), event(calculationId, "2024-01-01T00:00:00"));
	}

	private static UserEvent event(String calculationId, String startdate) {
		UserEvent event = new UserEvent();
		event.setParameter("jobid", calculationId);
		event.setParameter("startdate", startdate);
		event.setParameter("loglevel", "FULL");
		return event;
	}

	/**
	 * Calls init before execute, as the action needs, and closes the connection once execute
	 * returns.
	 */
	private static UserEventResponse run(AbstractBusinessAction action, UserEvent event) throws Exception {
		action.init(event);
		try (Connection conn = ConnectionFactory.getConnection()) {
			return (UserEventResponse) action.execute(conn);
		}
	}

	/**
	 * The run's ALLOC_JOB_LOG row: exit status and the summary document.
	 */
	private static Document readLogRow(long runNo, Map<String, String> columns) throws Exception {
		// daytime comes back as a YYYY-MM-DD string, so the tests compare it with plain strings.
		try (Connection c = ConnectionFactory.getConnection();
				PreparedStatement ps = c.prepareStatement("select exit_status, time_span, log_level, to_char(daytime, 'YYYY-MM-DD'), log_summary from alloc_job_log where run_no = ?")) {
			ps.setLong(1, runNo);
			try (ResultSet rs = ps.executeQuery()) {
				// Fails the test when no log row exists for the run number.
				assertTrue(rs.next());
				columns.put("exit_status", rs.getString(1));
				columns.put("time_span", rs.getString(2));
				columns.put("log_level", rs.getString(3));
				columns.put("daytime", rs.getString(4));
				// The blob stream is parsed inside the try, while the result set and connection
				// are still open.
				return new SAXReader().read(new GZIPInputStream(rs.getBinaryStream(5)));
			}
		}
	}

	@Test
	public void sumIsWrittenAndTheRunLogged() throws Exception {
		assertEquals(0, response.getStatusCode());
		assertEquals("Y", response.getAttribute("validation_status"));
		// The flag is "1" because the run met a warning: its second user message has level
		// WARNING.
		assertEquals("1", response.getAttribute("EC.warnFlag"));
		long runNo = Long.parseLong((String) response.getAttribute("RUN_NO_STR"));
		String logUrl = (String) response.getAttribute("EC.logUrl");
		// The URL itself is the failure message, so a mismatch shows the value that was got.
		assertTrue(logUrl, logUrl.startsWith("/FrontController") && logUrl.contains("RUN=" + runNo + "&TYPE=SUMMARY"));

		try (Connection c = ConnectionFactory.getConnection();
				ResultSet rs = c.createStatement().executeQuery("select total_qty, to_char(daytime, 'YYYY-MM-DD') from dv_field_day_result")) {
			assertTrue(rs.next());
			// compareTo ignores scale, so a stored 350.00 passes as well as 350.
			assertEquals(0, new BigDecimal("350").compareTo(rs.getBigDecimal(1)));
			assertEquals("2024-01-01", rs.getString(2));
			// Exactly one result row; this holds only while no other test in the class leaves a
			// row, and the abort test asserts that its own day stays empty.
			assertTrue(!rs.next());
		}

		Map<String, String> row = new HashMap<String, String>();
		Document summary = readLogRow(runNo, row);
		assertEquals("SUCCESS", row.get("exit_status"));
		assertEquals("DAY", row.get("time_span"));
		assertEquals("FULL", row.get("log_level"));
		assertEquals("2024-01-01", row.get("daytime"));
		List<Element> msgs = summary.selectNodes("/calculation-log/user-msgs/user-msg");
		assertEquals(2, msgs.size());
		assertEquals("Total gross = 350", msgs.get(0).getText());
		assertEquals("WARNING", msgs.get(1).attributeValue("level"));
		assertEquals("1", summary.valueOf("/calculation-log/calculation/@exec-id"));
		assertEquals("SUCCESS", summary.valueOf("/calculation-log/summary/@exit-status"));
	}

	@Test
	public void failedRunKeepsTheErrorInTheSummary() throws Exception {
		// CALC2 runs on the same start day as CALC1; the log row is read by its own run number, so
		// CALC1's row does not get in the way.
		UserEventResponse failed = run("CALC2");

		assertEquals(2, failed.getStatusCode());
		assertFailureLineOnce(failed.getText());
		Map<String, String> row = new HashMap<String, String>();
		Document summary = readLogRow(Long.parseLong((String) failed.getAttribute("RUN_NO_STR")), row);
		assertEquals("FAILURE", row.get("exit_status"));
		assertEquals("Stop here", summary.valueOf("/calculation-log/summary/error/message"));
		assertTrue(summary.valueOf("/calculation-log/summary/error/exception").contains("UserException: Stop here"));
	}

	/**
	 * Run mode ECJBOSS: the runner EJB of the JNDI stand-in answers the same way.
	 */
	@Test
	public void failedRunInContainerModeGivesItsFailureLineOnce() throws Exception {
		// Cleared in finally, so later tests in the same JVM run in the default mode even when the
		// run throws.
		System.setProperty("calc.run.mode", "ECJBOSS");
		try {
			assertFailureLineOnce(run("CALC2").getText());
		}
		finally {
			System.clearProperty("calc.run.mode");
		}
	}

	private static void assertFailureLineOnce(String text) {
		int line = text.indexOf("FAILURE:Stop here");
		// indexOf equal to lastIndexOf means the line occurs exactly once; the line >= 0 check
		// rejects text without it, where both return -1.
		assertTrue(text, line >= 0 && line == text.lastIndexOf("FAILURE:Stop here"));
	}

	/**
	 * At the abort control point a new-engine calculation only gets the calculation validator; the
	 * event's CalcAction, run after it on the same event, then refuses the unofficial value.
	 */
	@Test
	public void validatorOfTheAbortControlPointStopsTheEventsRun() throws Exception {
		// One event is shared by both actions, so the CalcAction sees whatever the validator left
		// on it; 2024-01-03 is a day no other test uses.
		UserEvent event = event("CALC1", "2024-01-03T00:00:00");
		assertEquals(0, run(new ValidateAbortCalcAction(), event).getStatusCode());
		UserEventResponse validated = run(new CalcAction(), event);

		assertEquals(2, validated.getStatusCode());
		assertEquals("N", validated.getAttribute("validation_status"));
		// The first task holds the control-point error, and its first detail record names D4.
		List<TaskRecord> tasks = (List<TaskRecord>) validated.getAttribute("TASK_LIST");
		assertEquals("CP_ERROR", tasks.get(0).getTaskType());
		assertEquals("D4", tasks.get(0).getTaskDetailRecords().get(0).getRecordID());
		try (Connection c = ConnectionFactory.getConnection();
				ResultSet rs = c.createStatement().executeQuery("select count(*) from dv_field_day_result where daytime = DATE '2024-01-03'")) {
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
	}
}
