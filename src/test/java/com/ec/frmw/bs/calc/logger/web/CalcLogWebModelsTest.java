package com.ec.frmw.bs.calc.logger.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;
import com.ec.frmw.bs.calc.engine.CalcAction;

/**
 * The run-log screens' error summary and message list on new-engine runs of SUM_GROSS and
 * FAIL_CALC (calc_equations_run.sql, calc_process_run.sql).
 */
public class CalcLogWebModelsTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("CalcLogWebModelsTest", "calc_equations_run.sql", "calc_process_run.sql");
	}

	/**
	 * Starts the given job from the fixed start date with full logging, on its own connection,
	 * which is closed once execute returns. The result is the response's RUN_NO_STR attribute, the
	 * new run's number as a string.
	 */
	private static String run(String calculationId) throws Exception {
		UserEvent ev = new UserEvent();
		ev.setParameter("jobid", calculationId);
		ev.setParameter("startdate", "2024-01-01T00:00:00");
		ev.setParameter("loglevel", "FULL");
		CalcAction action = new CalcAction();
		action.init(ev);
		try (Connection conn = ConnectionFactory.getConnection()) {
			return (String) ((UserEventResponse) action.execute(conn)).getAttribute("RUN_NO_STR");
		}
	}

	/** The screen's view event: the model's argument runno taken from the request parameter RUN_NO. */
	private static ViewEvent screen(String runNo) throws Exception {
		ViewEvent ev = new ViewEvent("CALC_LOG");
		ev.setParameter("RUN_NO", runNo);
		// The value $RUN_NO names the RUN_NO request parameter set on the line above.
		ev.setConfiguration(DocumentHelper.parseText("<model><arg name=\"runno\" value=\"$RUN_NO\"/></model>").getRootElement());
		return ev;
	}

	@Test
	public void summaryShowsTheErrorOfAFailedRun() throws Exception {
		CalcLogSummaryWebModel model = new CalcLogSummaryWebModel();
		model.init(screen(run("CALC2")));
		// The whole summary is the TEXT property of the TEXTVIEW object.
		String text = model.toDocument().selectSingleNode("/data/object[@name='TEXTVIEW']/property[@name='TEXT']").getText();
		// For a failed run, the text opens with an ERROR MESSAGE header line ending in CRLF,
		// followed by the engine's message.
		assertTrue(text, text.startsWith("ERROR MESSAGE:\r\n") && text.contains("Stop here"));
	}

	@Test
	public void alarmsListTheMessagesOfARun() throws Exception {
		String runNo = run("CALC1");
		CalcLogObjectRefModel model = new CalcLogObjectRefModel();
		model.init(screen(runNo));
		Document doc = model.toDocument();
		List<Element> rows = doc.selectNodes("/data/object[@name='ALARMS']");
		// The run logs four messages. The first is the INFO total, which has no object code and
		// carries the run's own number.
		assertEquals(4, rows.size());
		assertEquals("INFO", rows.get(0).valueOf("property[@name='LEVEL']/@datavalue"));
		assertEquals("Total gross = 350", rows.get(0).valueOf("property[@name='LOG_TEXT']/@datavalue"));
		assertEquals("", rows.get(0).valueOf("property[@name='OBJECT_CODE']/@datavalue"));
		assertEquals(runNo, rows.get(0).valueOf("property[@name='RUN_NO']/@datavalue"));
		// the last two warnings refer to the wells by label
		assertEquals("WARNING Check well", rows.get(2).valueOf("property[@name='LEVEL']/@datavalue") + " "
				+ rows.get(2).valueOf("property[@name='LOG_TEXT']/@datavalue"));
		// The well labels are searched in the whole document, so these checks don't depend on
		// which row carries them.
		assertTrue(doc.asXML().contains("datavalue=\"Well one\"") && doc.asXML().contains("datavalue=\"Well two\""));
	}
}
