/*
 * Runs calculations through the two process-automation actions on a database opened once with two
 * scripts, and reads each result from the response: status code, CALC_STATUS and the messages
 * grouped by level. RunCalculationFromProcessAction takes a calculation code, network and
 * production day rather than jobid and startdate, and writes what it resolves back into the event.
 * CalculationProcessAction is given jobid and startdate directly.
 */
package com.ec.frmw.bs.calc.engine.processautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;

/**
 * Runs the new-engine calculation SUM_GROSS and FAIL_CALC (calc_equations_run.sql,
 * calc_process_run.sql) from process automation.
 */
public class ProcessAutomationTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("ProcessAutomationTest", "calc_equations_run.sql", "calc_process_run.sql");
	}

	@Test
	public void runByCalcCodeGroupsUserMessagesByLevel() throws Exception {
		UserEvent ev = new UserEvent();
		// The event carries only process-level parameters; there is no jobid or startdate.
		ev.setParameter("CalcCode", "SUM_GROSS");
		ev.setParameter("AllocNetworkCode", "NET_A");
		ev.setParameter("ProdDay", "2024-01-01");
		ev.setParameter("period", "DAY");
		ev.setParameter("loglevel", "FULL");
		RunCalculationFromProcessAction action = new RunCalculationFromProcessAction();
		action.init(ev);
		UserEventResponse response;
		try (Connection conn = ConnectionFactory.getConnection()) {
			response = (UserEventResponse) action.execute(conn);
		}
		// the warnings make it status 1
		assertEquals(response.getText(), 1, response.getStatusCode());
		// CALC_STATUS is the integer 1, the same as the status code.
		assertEquals(1, response.getAttribute("CALC_STATUS"));
		Map<String, List> msgs = (Map<String, List>) response.getAttribute("EC_CalcEngine_User_Msg");
		assertEquals(Arrays.asList("Total gross = 350"), msgs.get("INFO"));
		// All warning messages are joined with ", ", in the order they were met.
		assertEquals("Check W2, Check well, Check well", response.getAttribute("WARNING_msg"));
		// The action resolves SUM_GROSS to jobid CALC1 and sets the network's name on the caller's
		// event.
		assertEquals("CALC1", ev.getParameter("jobid"));
		assertEquals("Network A", ev.getParameter("calc_collection_name"));
	}

	@Test
	public void failedRunKeepsStatus2AndItsErrorMessage() throws Exception {
		UserEvent ev = new UserEvent();
		ev.setParameter("jobid", "CALC2");
		ev.setParameter("startdate", "2024-01-01T00:00:00");
		ev.setParameter("loglevel", "FULL");
		CalculationProcessAction action = new CalculationProcessAction();
		action.init(ev);
		UserEventResponse response;
		try (Connection conn = ConnectionFactory.getConnection()) {
			response = (UserEventResponse) action.execute(conn);
		}
		assertEquals(2, response.getStatusCode());
		assertEquals(2, response.getAttribute("CALC_STATUS"));
		assertTrue(response.getText(), response.getText().contains("FAILURE:Stop here"));
		// an ERROR statement is logged at level FATAL
		assertEquals("Stop here", response.getAttribute("FATAL_msg"));
	}

	@Test
	public void missingCalcCodeGivesStatus2() throws Exception {
		RunCalculationFromProcessAction action = new RunCalculationFromProcessAction();
		action.init(new UserEvent());
		// The connection is null; with no CalcCode, the action answers with status 2 and the
		// message without using it.
		UserEventResponse response = (UserEventResponse) action.execute(null);
		assertEquals(2, response.getStatusCode());
		assertEquals("Missing manatory parameter CalcCode", response.getText());
	}
}
