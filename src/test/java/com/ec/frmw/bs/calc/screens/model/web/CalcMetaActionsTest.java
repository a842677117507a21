/*
 * The class setup loads the data and writes a small EC_MAP sheet into W1's xls_template, so that
 * renames can be checked inside a workbook too. run() wraps one object in a data document, puts
 * the args into an action configuration, and sets the NEW_DAYTIME and NEW_NAME parameters. It then
 * executes on the test's connection, and one(), list() and sheetRows() read back on that
 * connection, so uncommitted changes are seen. A missing argument shows up in two ways.
 * CopyCalcSetAction and RenameGlobalVariableAction throw BusinessActionExecuteException, while
 * RenameCalcSetAction and RenameLocalVariableAction answer with status 2 and the message.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

/**
 * Copy and rename of calculation sets and variables, run as the host runs them: on its
 * transactional connection, which each test rolls back.
 */
public class CalcMetaActionsTest {

	/**
	 * XPath args relative to the object element; the three set tests share them.
	 */
	private static final String SET_ARGS = "<arg name='objectId' value=\"property[@name='OBJECT_ID']/@datavalue\"/>"
			+ "<arg name='daytime' value=\"property[@name='DAYTIME']/@datavalue\"/>";

	/**
	 * Opened per test with auto-commit off and rolled back afterwards.
	 */
	private Connection conn;

	@BeforeClass
	public static void openDatabase() throws Exception {
		TestDatabase.open("CalcMetaActionsTest", "CalcMetaActionsTest.sql");
		// The mapping sheet of W1: a READ row of v[a] keyed by set S1, and a SET row of S1.
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("EC_MAP");
		// In the READ row, column 4 holds the variable signature and column 7 the set key. In the
		// SET row, column 4 names p:S1. The renames must rewrite v[a] and S1 inside these cells.
		String[][] rows = { { "", "READ", "", "", "v[a]", "", "", "[a:S1]" }, { "", "SET", "", "", "p:S1" } };
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The workbook is turned into bytes and stored as W1's template before any test runs.
		wb.write(out);
		wb.close();
		try (Connection c = ConnectionFactory.getConnection();
				PreparedStatement ps = c.prepareStatement("update calculation_version set xls_template = ? where object_id = 'W1'")) {
			ps.setBytes(1, out.toByteArray());
			ps.executeUpdate();
		}
	}

	@Before
	public void begin() throws Exception {
		conn = ConnectionFactory.getConnection();
		conn.setAutoCommit(false);
	}

	@After
	public void rollback() throws Exception {
		conn.rollback();
		conn.close();
	}

	@Test
	public void copySetToAnotherVersionRenamesItsSelfReferences() throws Exception {
		// The target is the same object P1, at the version given by NEW_DAYTIME, 2024-02-01.
		UserEventResponse response = run(new CopyCalcSetAction(), setObject("S1"), SET_ARGS
				+ "<arg name='calcSetName' value=\"property[@name='CALC_SET_NAME']/@datavalue\"/>"
				+ "<arg name='newObjectId' value='P1' type='const'/><arg name='newDaytime' value='$NEW_DAYTIME'/>");

		assertEquals(response.getText(), 0, response.getStatusCode());
		// the target version has a set S1 already, so the copy is S1_1, referring to itself
		assertEquals("[S1, S1_1]", list("select calc_set_name from calc_set where object_id = 'P1' and daytime = DATE '2024-02-01' order by 1"));
		// text() strips the XML from the iterations column. The copy's equation iterates over S1_1
		// at rev_no 1, while the original version still iterates over S1 at rev_no 0.
		assertEquals("S1_1 1", text(one("select iterations, rev_no from calc_set_equation where daytime = DATE '2024-02-01'")));
		assertEquals("S1 0", text(one("select iterations, rev_no from calc_set_equation where daytime = DATE '2024-01-01'")));

		try {
			// SET_ARGS alone gives no calcSetName.
			run(new CopyCalcSetAction(), setObject("S1"), SET_ARGS);
			fail("missing calcSetName accepted");
		} catch (BusinessActionExecuteException e) {
			assertEquals("Missing value for required arg 'calcSetName'.", e.getMessage());
		}
	}

	@Test
	public void renameSetUpdatesReferencesOfTheProcessAndItsPrivateCalculations() throws Exception {
		// The new name S2 comes from the NEW_NAME parameter, which run() sets to S2 because the
		// object is a CALC_SET.
		UserEventResponse response = run(new RenameCalcSetAction(), setObject("S1"), SET_ARGS
				+ "<arg name='oldName' value=\"property[@name='CALC_SET_NAME']/@datavalue\"/>"
				+ "<arg name='newName' value='$NEW_NAME'/><arg name='updateRefs' value='true' type='const'/>");

		assertEquals(response.getText(), 0, response.getStatusCode());
		// S1 becomes S2 next to the existing S3, and S3's base set and rev_no are updated below.
		assertEquals("[S2, S3]", list("select calc_set_name from calc_set where object_id = 'P1' and daytime = DATE '2024-01-01' order by 1"));
		assertEquals("S2 1", one("select base_calc_set_name, rev_no from calc_set where calc_set_name = 'S3'"));
		assertEquals("S2", one("select op_calc_set_name from calc_set_combination"));
		assertEquals("S2", text(one("select iterations from calc_set_equation where daytime = DATE '2024-01-01'")));
		assertEquals("S2 1", one("select calc_set_name, rev_no from calc_proc_elm_iteration"));
		assertEquals("S2 1", text(one("select iterations, rev_no from calc_equation")));
		// The sheet cells are rewritten too: [a:S1] becomes [a:S2] and p:S1 becomes p:S2.
		assertEquals("[, READ, , , v[a], , , [a:S2]][, SET, , , p:S2]", sheetRows());

		// a missing argument is answered with status 2
		response = run(new RenameCalcSetAction(), setObject("S2"), SET_ARGS);
		assertEquals(2, response.getStatusCode());
		assertEquals("Missing value for required arg 'oldName'.", response.getText());
	}

	@Test
	public void renameGlobalVariableUpdatesEquationsRulesAndWorkbooks() throws Exception {
		// NEW_NAME is w here, so the signature v[a] becomes w[a] and keeps its dimension.
		UserEventResponse response = run(new RenameGlobalVariableAction(), variableObject("CTX1"),
				"<arg name='objectId' value=\"property[@name='OBJECT_ID']/@datavalue\"/>"
						+ "<arg name='signature' value=\"property[@name='CALC_VAR_SIGNATURE']/@datavalue\"/>"
						+ "<arg name='newName' value='$NEW_NAME'/><arg name='updateRefs' value='true' type='const'/>");

		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("[w[a]]", list("select calc_var_signature from calc_variable"));
		assertEquals("[w[a]]", list("select calc_var_signature from calc_var_read_mapping"));
		// The equation's global v[a] becomes w[a], the local lv[a] is left alone, and rev_no goes
		// up to 1.
		assertEquals("w[a] lv[a] w[a] 1", text(one("select equation, rev_no from calc_equation")));
		assertEquals("w[a] lv[a]", text(one("select equation from calc_set_equation where daytime = DATE '2024-01-01'")));
		assertEquals("w[a] 1", text(one("select calc_rule_definition, rev_no from calc_rule_version")));
		assertEquals("[, READ, , , w[a], , , [a:S1]][, SET, , , p:S1]", sheetRows());
		// W1's version gets rev_no 1 because its mapping sheet changed.
		assertEquals("1", one("select rev_no from calculation_version where object_id = 'W1'"));

		try {
			// Only objectId is given, so the signature is missing.
			run(new RenameGlobalVariableAction(), variableObject("CTX1"), "<arg name='objectId' value='CTX1' type='const'/>");
			fail("missing signature accepted");
		} catch (BusinessActionExecuteException e) {
			assertEquals("Missing value for required arg 'signature'.", e.getMessage());
		}
	}

	@Test
	public void renameLocalVariableUpdatesTheProcessAndItsPrivateCalculations() throws Exception {
		// For P1, variableObject gives the local signature lv[a], which becomes w[a].
		UserEventResponse response = run(new RenameLocalVariableAction(), variableObject("P1"), SET_ARGS
				+ "<arg name='signature' value=\"property[@name='CALC_VAR_SIGNATURE']/@datavalue\"/>"
				+ "<arg name='newName' value='$NEW_NAME'/><arg name='updateRefs' value='true' type='const'/>");

		assertEquals(response.getText(), 0, response.getStatusCode());
		assertEquals("[w[a]]", list("select calc_var_signature from calc_variable_local"));
		// Only lv[a] changes; both v[a] references stay.
		assertEquals("v[a] w[a] v[a] 1", text(one("select equation, rev_no from calc_equation")));
		assertEquals("v[a] w[a]", text(one("select equation from calc_set_equation")));
		// the global variable and the calc rule are not touched
		assertEquals("[v[a]]", list("select calc_var_signature from calc_variable"));
		assertEquals("0", one("select rev_no from calc_rule_version"));

		// SET_ARGS gives no signature; the answer is status 2 with the message.
		response = run(new RenameLocalVariableAction(), variableObject("P1"), SET_ARGS);
		assertEquals(2, response.getStatusCode());
		assertEquals("Missing value for required arg 'signature'.", response.getText());
	}

	private UserEventResponse run(AbstractBusinessAction action, String object, String args) throws Exception {
		UserEvent ue = new UserEvent();
		ue.setDocument(DocumentHelper.parseText("<data>" + object + "</data>"));
		// The root of the configuration is the action element that holds the args.
		ue.setConfiguration(DocumentHelper.parseText("<action>" + args + "</action>").getRootElement());
		ue.setParameter("NEW_DAYTIME", "2024-02-01T00:00:00");
		// "CALC_VARIABLE" does not contain "CALC_SET", so set objects get S2 and variable objects
		// get w.
		ue.setParameter("NEW_NAME", object.contains("CALC_SET") ? "S2" : "w");
		action.init(ue);
		return (UserEventResponse) action.execute(conn);
	}

	private static String setObject(String name) {
		// A CALC_SET of object P1 at the 2024-01-01 version.
		return "<object name='CALC_SET'><property name='OBJECT_ID' datavalue='P1'/>"
				+ "<property name='DAYTIME' datavalue='2024-01-01T00:00:00'/><property name='CALC_SET_NAME' datavalue='" + name + "'/></object>";
	}

	private static String variableObject(String objectId) {
		// P1 carries the local signature lv[a]; any other object carries the global v[a].
		return "<object name='CALC_VARIABLE'><property name='OBJECT_ID' datavalue='" + objectId + "'/>"
				+ "<property name='DAYTIME' datavalue='2024-01-01T00:00:00'/><property name='CALC_VAR_SIGNATURE' datavalue='"
				+ (objectId.equals("P1") ? "lv[a]" : "v[a]") + "'/></object>";
	}

	/** The columns of the single row, joined with spaces. */
	private String one(String sql) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			// Exactly one row is required; no rows or a second row fails with the SQL as the
			// message.
			assertTrue(sql, rs.next());
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				// A null column is written as "null".
				row.append(i > 1 ? " " : "").append(rs.getString(i));
			}
			assertTrue(sql, !rs.next());
			return row.toString();
		}
	}

	/** The text of the XML in a value, words separated by single spaces. */
	private static String text(String value) {
		// Tags become spaces, then the ends are trimmed and runs of spaces collapse to one. For
		// example, "<x>S1_1</x> 1" gives "S1_1 1".
		return value.replaceAll("<[^>]*>", " ").trim().replaceAll(" +", " ");
	}

	private String list(String sql) throws Exception {
		StringBuilder values = new StringBuilder();
		try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				values.append(values.length() == 0 ? "" : ", ").append(rs.getString(1));
			}
		}
		// With no rows the result is "[]".
		return "[" + values + "]";
	}

	/** The cells of the mapping sheet of W1, a bracketed list per row. */
	private String sheetRows() throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("select xls_template from calculation_version where object_id = 'W1'");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			try (InputStream in = rs.getBinaryStream(1); HSSFWorkbook wb = new HSSFWorkbook(in)) {
				StringBuilder text = new StringBuilder();
				for (org.apache.poi.ss.usermodel.Row row : wb.getSheet("EC_MAP")) {
					StringBuilder cells = new StringBuilder();
					// getLastCellNum is one past the last cell index, so every cell is visited. An
					// absent cell prints as empty, and the SET row gives five entries.
					for (int c = 0; c < row.getLastCellNum(); c++) {
						cells.append(c == 0 ? "" : ", ").append(row.getCell(c) == null ? "" : row.getCell(c).getStringCellValue());
					}
					text.append("[").append(cells).append("]");
				}
				return text.toString();
			}
		}
	}
}
