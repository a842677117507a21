/*
 * Runs one calculation per test through CalcAction on a database opened once with two scripts, and
 * checks the written values and the run's log row. Before each test, clearResults removes every
 * result row and nulls every net_qty, so each assertion sees only that test's writes. run builds
 * the event from alternating name/value arguments. query reads the first column of the first row,
 * or null when there is no row, and turns a BigDecimal into a plain string without trailing zeros
 * (350.000 becomes "350"). assertLogged checks the response's log attributes and the log row's
 * exit status.
 */
package com.ec.frmw.bs.calc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

/**
 * Runs of the new engine through CalcAction for the calculation types PROCESS, WORKBOOK, LIBRARY
 * and PROXY, and of a PROCESS in run mode ECJBOSS (data: calc_equations_run.sql, whose CALC1 sums the
 * gross of wells W1 (100) and W2 (250) on 2024-01-01 into TotalQty, and CalcTypesTest.sql).
 */
public class CalcTypesTest {

	@BeforeClass
	public static void openDatabase() {
		// TestDatabase runs the scripts in the order given, on one connection.
		TestDatabase.open("CalcTypesTest", "calc_equations_run.sql", "CalcTypesTest.sql");
	}

	@Before
	public void clearResults() throws Exception {
		// Without this reset, rows from an earlier test could satisfy a later test's query, and
		// the simulate test could not see null.
		update("delete from dv_field_day_result");
		update("update dv_well_day_data set net_qty = null");
	}

	@Test
	public void proxyRunsItsMainCalculation() throws Exception {
		UserEventResponse response = run("PROXY1", "startdate", "2024-01-01T00:00:00");
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("350", query("select total_qty from dv_field_day_result where daytime = DATE '2024-01-01'"));
		assertLogged(response, "SUCCESS");
	}

	@Test
	public void processRunsStepsIterationsAndDecision() throws Exception {
		UserEventResponse response = run("PROC1", "startdate", "2024-01-01T00:00:00");
		assertEquals(response.getText(), 0, response.getStatusCode());
		// W1 gets 90 and W2 gets 225, 0.9 of their grosses 100 and 250, while the total stays
		// their gross sum, 350.
		assertEquals("90", query("select net_qty from dv_well_day_data where object_id = 'W1' and daytime = DATE '2024-01-01'"));
		assertEquals("225", query("select net_qty from dv_well_day_data where object_id = 'W2' and daytime = DATE '2024-01-01'"));
		assertEquals("350", query("select total_qty from dv_field_day_result where daytime = DATE '2024-01-01'"));
		assertLogged(response, "SUCCESS");
	}

	/**
	 * Run mode ECJBOSS: the runner and the engine are the EJBs of the JNDI stand-in.
	 */
	@Test
	public void processRunsInContainerMode() throws Exception {
		System.setProperty("calc.run.mode", "ECJBOSS");
		// Declared outside the try so the property is already cleared when the assertions run.
		UserEventResponse response;
		try {
			response = run("PROC1", "startdate", "2024-01-01T00:00:00");
		}
		finally {
			System.clearProperty("calc.run.mode");
		}
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("225", query("select net_qty from dv_well_day_data where object_id = 'W2' and daytime = DATE '2024-01-01'"));
		assertEquals("350", query("select total_qty from dv_field_day_result where daytime = DATE '2024-01-01'"));
		assertLogged(response, "SUCCESS");
	}

	@Test
	public void simulatedProcessWritesNothing() throws Exception {
		// With simulate=Y the exit status is SUCCESS_SIMULATE, and both queries return null:
		// net_qty stays null, and the result table has no row at all.
		UserEventResponse response = run("PROC1", "startdate", "2024-01-01T00:00:00", "simulate", "Y");
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals(null, query("select net_qty from dv_well_day_data where object_id = 'W1' and daytime = DATE '2024-01-01'"));
		assertEquals(null, query("select total_qty from dv_field_day_result"));
		assertLogged(response, "SUCCESS_SIMULATE");
	}

	@Test
	public void missingStartdateFails() throws Exception {
		// No startdate is passed; the response text starts with a newline before the message.
		UserEventResponse response = run("PROC1");
		assertEquals(2, response.getStatusCode());
		assertTrue(response.getText(), response.getText().startsWith("\nGot a Throwable: Missing mandatory parameters: 'startdate'"));
	}

	@Test
	public void libraryRunsTheCalculationItImports() throws Exception {
		UserEventResponse response = run("LIB1", "startdate", "2024-01-01T00:00:00");
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("350", query("select total_qty from dv_field_day_result where daytime = DATE '2024-01-01'"));
		assertLogged(response, "SUCCESS");
	}

	/**
	 * The template's EC sheet reads GrossQty of the WELLS into Calc!A1:A2, writes TotalQty from
	 * Calc!B1 (twice their sum) and warns from Calc!C1 when the total is above 500.
	 */
	@Test
	public void workbookReadsCalculatesAndWrites() throws Exception {
		// The Calc sheet gives B1 = (100 + 250) * 2 = 700; since 700 > 500, C1 holds the warning
		// text, which sets warnFlag to "1".
		HSSFWorkbook template = new HSSFWorkbook();
		HSSFSheet calc = template.createSheet("Calc");
		calc.createRow(0).createCell(1).setCellFormula("SUM(A1:A2)*2");
		calc.getRow(0).createCell(2).setCellFormula("IF(B1>500,\"Total above 500\",\"\")");
		HSSFSheet ec = template.createSheet("EC");
		// Row 0 of the EC sheet holds only the header "Type" in column 1; the mappings follow in
		// rows 1 to 3.
		ec.createRow(0).createCell(1).setCellValue("Type");
		mapping(ec, 1, "READ", "Calc!A1:A2", "GrossQty[WELL]", "[ROWS:WELLS]");
		mapping(ec, 2, "WRITE", "Calc!B1", "TotalQty");
		mapping(ec, 3, "WARN", "Calc!C1", "");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		template.write(bytes);
		// The template has to be stored on XLS1's calculation_version row before the run that
		// reads it.
		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement ps = conn.prepareStatement("update calculation_version set xls_template = ? where object_id = 'XLS1'")) {
			ps.setBytes(1, bytes.toByteArray());
			ps.executeUpdate();
		}

		UserEventResponse response = run("XLS1", "startdate", "2024-01-01T00:00:00");
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("700", query("select total_qty from dv_field_day_result where daytime = DATE '2024-01-01'"));
		assertLogged(response, "SUCCESS");
	}

	/**
	 * Row layout: column 1 holds the type, column 2 the target as a formula area reference, column
	 * 4 the source, and columns 5 and 6 "NONE"; column 3 stays empty, and keys start at column 7.
	 */
	private static void mapping(HSSFSheet ec, int row, String type, String target, String source, String... keys) {
		HSSFRow r = ec.createRow(row);
		r.createCell(1).setCellValue(type);
		r.createCell(2).setCellFormula(target);
		r.createCell(4).setCellValue(source);
		r.createCell(5).setCellValue("NONE");
		r.createCell(6).setCellValue("NONE");
		for (int k = 0; k < keys.length; k++)
			r.createCell(7 + k).setCellValue(keys[k]);
	}

	/**
	 * The response names the run's log row, which holds the exit status and a summary. Every run
	 * meets a warning (CALC1's "Check W2", or the workbook's).
	 */
	private static void assertLogged(UserEventResponse response, String exitStatus) throws Exception {
		String runNo = (String) response.getAttribute("RUN_NO_STR");
		assertNotNull(response.getAttribute("EC.logUrl"));
		assertEquals("1", response.getAttribute("EC.warnFlag"));
		// A row whose log_summary is null matches nothing, so query returns null and the check
		// fails.
		assertEquals(exitStatus, query("select exit_status from alloc_job_log where run_no = ? and log_summary is not null",
				Long.parseLong(runNo)));
	}

	private static UserEventResponse run(String jobId, String... params) throws Exception {
		UserEvent event = new UserEvent();
		event.setParameter("jobid", jobId);
		event.setParameter("loglevel", "FULL");
		// Arguments are read in pairs; an odd count makes params[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			event.setParameter(params[i], params[i + 1]);
		CalcAction action = new CalcAction();
		action.init(event);
		try (Connection conn = ConnectionFactory.getConnection()) {
			return (UserEventResponse) action.execute(conn);
		}
	}

	private static void update(String sql) throws Exception {
		try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	private static String query(String sql, Object... params) throws Exception {
		try (Connection conn = ConnectionFactory.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			// Only the first row is read; an empty result gives null rather than a failure.
			Object value = rs.next() ? rs.getObject(1) : null;
			return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : (String) value;
		}
	}
}
