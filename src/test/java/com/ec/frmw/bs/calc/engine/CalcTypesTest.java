package com.ec.frmw.bs.calc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

/**
 * Runs of the new engine through CalcAction for the calculation types PROCESS, WORKBOOK, LIBRARY
 * and PROXY (data in CalcTypesTest.sql: W1 gross 100, W2 gross 250 on 2024-01-01).
 */
public class CalcTypesTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("CalcTypesTest", "CalcTypesTest.sql");
	}

	@Before
	public void clearResults() throws Exception {
		update("delete from dv_field_day_result");
		update("update dv_well_day_data set net_qty = null");
	}

	@Test
	public void proxyRunsItsMainCalculation() throws Exception {
		UserEventResponse response = run("PROXY1", "startdate", "2024-01-01T00:00:00");
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("350", query("select to_char(total_qty) from dv_field_day_result where daytime = DATE '2024-01-01'"));
	}

	@Test
	public void processRunsStepsIterationsAndDecision() throws Exception {
		UserEventResponse response = run("PROC1", "startdate", "2024-01-01T00:00:00");
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("90", query("select to_char(net_qty) from dv_well_day_data where object_id = 'W1' and daytime = DATE '2024-01-01'"));
		assertEquals("225", query("select to_char(net_qty) from dv_well_day_data where object_id = 'W2' and daytime = DATE '2024-01-01'"));
		assertEquals("350", query("select to_char(total_qty) from dv_field_day_result where daytime = DATE '2024-01-01'"));
	}

	@Test
	public void libraryRunsTheCalculationItImports() throws Exception {
		UserEventResponse response = run("LIB1", "startdate", "2024-01-01T00:00:00");
		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("350", query("select to_char(total_qty) from dv_field_day_result where daytime = DATE '2024-01-01'"));
	}

	private static UserEventResponse run(String jobId, String... params) throws Exception {
		UserEvent event = new UserEvent();
		event.setParameter("jobid", jobId);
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

	private static String query(String sql) throws Exception {
		try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
