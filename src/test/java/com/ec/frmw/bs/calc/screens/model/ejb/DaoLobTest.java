/*
 * Each test opens its own connection with auto-commit off and rolls it back afterwards. The after
 * method also clears both access-level properties, so a lowered level does not carry over to a
 * later test. show() builds the model document of NOTE_VIEW over CALC_NOTE. save() runs
 * DaoLobAction on the test's connection, and rows() reads back on that same connection, so
 * uncommitted saves are visible to it.
 */
package com.ec.frmw.bs.calc.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;
import com.ec.frmw.bs.calc.screens.model.web.DaoLobModel;

/**
 * CLOB attributes in the generic DAO screens: shown by DaoLobModel, saved by DaoLobAction on the
 * host's connection, which each test rolls back. The access level of a screen comes from
 * DAOSecurity (system property calc.access.level.&lt;view or state&gt;, default 20).
 */
public class DaoLobTest {

	/**
	 * Opened fresh for each test and used by save() and rows().
	 */
	private Connection conn;

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("DaoLobTest", "DaoLobTest.sql");
	}

	@Before
	public void begin() throws Exception {
		conn = ConnectionFactory.getConnection();
		// With auto-commit off, every change a test makes stays in one transaction that the
		// rollback below discards.
		conn.setAutoCommit(false);
	}

	@After
	public void rollback() throws Exception {
		conn.rollback();
		conn.close();
		// Cleared on every test, so a property one test set cannot change another test's access
		// level.
		System.clearProperty("calc.access.level.NOTE_VIEW");
		System.clearProperty("calc.access.level.NOTE_STATE");
	}

	@Test
	public void modelShowsClobsEditableOnlyWithFullAccess() throws Exception {
		Document doc = show();
		assertEquals("A long first note", doc.valueOf("/data/object[1]/property[@name='NOTE_TEXT']/@datavalue"));
		// The second seeded note has no datavalue attribute at all, not an empty one.
		assertNull(doc.selectSingleNode("/data/object[2]/property[@name='NOTE_TEXT']/@datavalue"));
		// At the default level the CLOB column is editable.
		assertEquals("true", doc.valueOf("/data/class/property[@name='NOTE_TEXT']/@vieweditable"));

		// Level 10 on the view still shows the note text, but vieweditable becomes empty.
		System.setProperty("calc.access.level.NOTE_VIEW", "10");
		doc = show();
		assertEquals("A long first note", doc.valueOf("/data/object[1]/property[@name='NOTE_TEXT']/@datavalue"));
		assertEquals("", doc.valueOf("/data/class/property[@name='NOTE_TEXT']/@vieweditable"));
	}

	@Test
	public void actionSavesClobsBesideTheGenericUpdate() throws Exception {
		UserEvent ue = saveEvent();
		UserEventResponse response = save(ue);

		// The response text is the failure message, so a failed save shows why.
		assertEquals(response.getText(), 0, response.getStatusCode());
		// Expected rows: the first row's note becomes Short. The second row keeps its empty note,
		// which reads back as null and is written out as "null", while its title changes to
		// Renamed. The third row is created with New note.
		assertEquals("First Short|Renamed null|Third New note", rows());
		// the CLOB properties are taken out of the document the generic save sees
		assertEquals(0, ue.getDocument().selectNodes("//property[@name='NOTE_TEXT']").size());
	}

	@Test
	public void actionDropsClobEditsWithoutFullAccess() throws Exception {
		// With NOTE_STATE at 10, titles and the new row are still saved but no CLOB is written.
		// The first row keeps its note and the third row's note reads back as empty text.
		System.setProperty("calc.access.level.NOTE_STATE", "10");
		UserEventResponse response = save(saveEvent());

		assertEquals(0, response.getStatusCode());
		assertEquals("First A long first note|Renamed null|Third ", rows());
	}

	@Test
	public void clobNamesThatAreNoSqlNamesAreRefused() throws Exception {
		UserEvent ue = new UserEvent();
		// The property name holds spaces and a comment marker, so it is no SQL name, and the
		// action throws before writing anything.
		ue.setDocument(DocumentHelper.parseText("<data><class name='BAD_NOTE'/><object name='BAD_NOTE'><property name='ID' datavalue='1'/>"
				+ "<property name='NOTE_TEXT FROM DUAL --' datavalue='x' status='modify'/></object></data>"));
		try {
			save(ue);
			fail("bad CLOB name accepted");
		} catch (BusinessActionExecuteException e) {
			assertEquals("Unable to storeClob - provided PL/SQL Procedure is invalid: tableName or propName.", e.getMessage());
		}
	}

	private static Document show() throws Exception {
		ViewEvent ev = new ViewEvent("NOTE_VIEW");
		ev.setParameter("CLASS_NAME", "CALC_NOTE");
		DaoLobModel model = new DaoLobModel();
		model.init(ev);
		return model.toDocument();
	}

	/** A CLOB edit of the first note, a title edit of the second and a new note. */
	private static UserEvent saveEvent() throws Exception {
		UserEvent ue = new UserEvent();
		// STATE_ID names the state whose access level applies, here calc.access.level.NOTE_STATE.
		ue.setParameter("STATE_ID", "NOTE_STATE");
		ue.setDocument(DocumentHelper.parseText("<data><class name='CALC_NOTE'/>"
				+ "<object name='CALC_NOTE' status='modify'><property name='CALC_ID' datavalue='C1'/>"
				+ "<property name='DAYTIME' datavalue='2024-01-01T00:00:00'/><property name='TITLE' datavalue='First'/>"
				+ "<property name='NOTE_TEXT' datavalue='Short' status='modify'/></object>"
				+ "<object name='CALC_NOTE' status='modify'><property name='CALC_ID' datavalue='C1'/>"
				+ "<property name='DAYTIME' datavalue='2024-02-01T00:00:00'/><property name='TITLE' datavalue='Renamed' status='modify'/>"
				+ "<property name='NOTE_TEXT'/></object>"
				+ "<object name='CALC_NOTE' status='create'><property name='CALC_ID' datavalue='C1'/>"
				+ "<property name='DAYTIME' datavalue='2024-03-01T00:00:00'/><property name='TITLE' datavalue='Third'/>"
				+ "<property name='NOTE_TEXT' datavalue='New note' status='create'/></object></data>"));
		return ue;
	}

	private UserEventResponse save(UserEvent ue) throws Exception {
		DaoLobAction action = new DaoLobAction();
		action.init(ue);
		return (UserEventResponse) action.execute(conn);
	}

	/** Title and note of each row, rows in daytime order. */
	private String rows() throws Exception {
		StringBuilder rows = new StringBuilder();
		// Ordering by daytime gives the January, February and March rows, that is the first,
		// second and third notes.
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select title, note_text from calc_note order by daytime")) {
			while (rs.next()) {
				// A null column goes through append as the text "null".
				rows.append(rows.length() == 0 ? "" : "|").append(rs.getString(1)).append(' ').append(rs.getString(2));
			}
		}
		return rows.toString();
	}
}
