/*
 * Sends DeleteProcessObjectsAction a document with a removed element, a removed transition and a
 * modified element. It then checks that only the modified object is left in the document and that
 * the removed rows are gone from the database. ids() reads through a separate connection, so the
 * test commits before checking.
 */
package com.ec.frmw.bs.calc.screens.model.ejb;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

public class DeleteProcessObjectsActionTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("DeleteProcessObjectsActionTest", "DeleteProcessObjectsActionTest.sql");
	}

	@Test
	public void removedElementsAndTransitionsAreDeletedAndDroppedFromTheDocument() throws Exception {
		UserEvent ue = new UserEvent();
		ue.setDocument(DocumentHelper.parseText("<data>"
				+ "<object name='CALC_PROCESS_ELEMENT' status='remove'><id>E3</id></object>"
				+ "<object name='CALC_PROCESS_TRANSITION' status='remove'><id>T1</id></object>"
				+ "<object name='CALC_PROCESS_ELEMENT' status='modify'><id>E1</id></object></data>"));
		DeleteProcessObjectsAction action = new DeleteProcessObjectsAction();
		action.init(ue);
		try (Connection conn = ConnectionFactory.getConnection()) {
			conn.setAutoCommit(false);
			UserEventResponse response = (UserEventResponse) action.execute(conn);
			// The commit is needed because ids() reads on another connection, which would not see
			// uncommitted deletes.
			conn.commit();
			assertEquals(0, response.getStatusCode());
		}

		// The removed objects are taken out of the event's document; only the modified E1 is left.
		assertEquals("E1", ue.getDocument().valueOf("/data/object/id"));
		assertEquals(1, ue.getDocument().selectNodes("/data/object").size());
		// E3 is gone from both the element table and the version table; E2 was not in the document
		// and stays.
		assertEquals("E1,E2", ids("select object_id from calc_process_element union all select object_id from calc_process_elm_version"));
		// T2 led to E3 and went with it
		assertEquals("", ids("select object_id from calc_process_transition union all select object_id from calc_proc_tran_version"));
		// The iteration rows are emptied as well.
		assertEquals("", ids("select object_id from calc_proc_elm_iteration"));
	}

	/** The distinct values, sorted and joined with commas. */
	private static String ids(String sql) throws Exception {
		StringBuilder ids = new StringBuilder();
		try (Connection c = ConnectionFactory.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select distinct object_id from (" + sql + ") order by 1")) {
			while (rs.next()) {
				ids.append(ids.length() == 0 ? "" : ",").append(rs.getString(1));
			}
		}
		return ids.toString();
	}
}
