/*
 * Exercises the legacy calc-rule engine, its validators and the log viewers on one database. Setup
 * runs two calculations once and fixes their run numbers by start day: a success on 2024-01-01 and
 * a failure on 2024-01-04. Later tests read those runs through SQL, the gzipped detail log,
 * LogDownloader and three web models. The validator tests run their own periods and find their log
 * rows by start day. All queries go through value, which requires a row and turns a Blob into
 * bytes.
 */
package com.ec.frmw.bs.calc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.TestDatabase;
import com.ec.frmw.bs.calc.logger.web.CalcLogObjectRefModel;
import com.ec.frmw.bs.calc.logger.web.CalcLogSummaryWebModel;
import com.ec.frmw.bs.calc.logger.web.CalcLogWebModel;
import com.ec.frmw.bs.calc.logger.web.LogDownloader;

/**
 * The legacy calc-rule engine (CalcAction with a jobid naming no calculation), its control points
 * and the run-log services and screens, on the data of LegacyCalcTest.sql.
 */
public class LegacyCalcTest {

	/** A run that succeeds (2024-01-01) and one that fails (2024-01-04: no rule version). */
	private static UserEventResponse okResponse;
	/**
	 * Read back by start day right after each run.
	 */
	private static UserEventResponse failedResponse;
	private static long okRun;
	private static long failedRun;

	@BeforeClass
	public static void runCalculations() throws Exception {
		TestDatabase.open("LegacyCalcTest", "LegacyCalcTest.sql");
		okResponse = run(new CalcAction(), event("2024-01-01", "2024-01-02"));
		// Read here, before the validator tests add more 2024-01-01 log rows; runNo would then
		// take whichever row comes first.
		okRun = runNo("2024-01-01");
		failedResponse = run(new CalcAction(), event("2024-01-04", "2024-01-05"));
		failedRun = runNo("2024-01-04");
	}

	@Test
	public void calcRuleWritesResultsAndLogRecord() throws Exception {
		assertEquals(okResponse.getText(), 0, okResponse.getStatusCode());
		assertEquals(350, ((BigDecimal) value("select total_qty from v_test_well_day where object_id = 'W1' and daytime = DATE '2024-01-01'")).intValue());
		// the row is updated, not added
		assertEquals(4, ((Number) value("select count(*) from v_test_well_day")).intValue());
		assertEquals("SUCCESS", value("select exit_status from alloc_job_log where run_no = ?", okRun));
		// execution_time must be filled in on a successful run.
		assertNotNull(value("select execution_time from alloc_job_log where run_no = ?", okRun));
		assertEquals("FULL", value("select log_level from alloc_job_log where run_no = ?", okRun));
		Document log = logDocument(okRun);
		assertEquals("2024-01-01T00:00:00", log.getRootElement().attributeValue("period-start"));
		// The detail log nests the equation block named Sum under pass, increment and calc-object.
		assertNotNull(log.selectSingleNode("/calc_period/pass/increment/calc-object/equation-block[@name='Sum']"));
		assertEquals("FAILURE", value("select exit_status from alloc_job_log where run_no = ?", failedRun));
		assertTrue(failedResponse.getText(), failedResponse.getText().contains("CalculationException message:"));
	}

	@Test
	public void missingMandatoryParameterGivesStatus2() throws Exception {
		// A null nextDay leaves enddate unset, which the engine reports as a missing mandatory
		// parameter.
		UserEventResponse response = run(new CalcAction(), event("2024-01-01", null));
		assertEquals(2, response.getStatusCode());
		assertTrue(response.getText(), response.getText().contains("Missing value for mandatory input parameter enddate"));
	}

	@Test
	public void validateCalcLogsFailure() throws Exception {
		// The 2024-01-01 period validates with status 0; the 2024-01-03 period fails with 2, and
		// its log row, found by start day, records FAILURE.
		assertEquals(0, run(new ValidateCalcAction(), event("2024-01-01", "2024-01-02")).getStatusCode());
		assertEquals(2, run(new ValidateCalcAction(), event("2024-01-03", "2024-01-04")).getStatusCode());
		assertEquals("FAILURE", value("select exit_status from alloc_job_log where run_no = ?", runNo("2024-01-03")));
	}

	@Test
	public void validateAbortFailsOnUnofficialValue() throws Exception {
		assertEquals(0, run(new ValidateAbortCalcAction(), event("2024-01-01", "2024-01-02")).getStatusCode());
		// 2024-01-02 is started only by this test, so runNo finds this run's row.
		assertEquals(2, run(new ValidateAbortCalcAction(), event("2024-01-02", "2024-01-03")).getStatusCode());
		long runNo = runNo("2024-01-02");
		assertEquals("FAILURE", value("select exit_status from alloc_job_log where run_no = ?", runNo));
		// The failure shows in the detail log as a task-detail-msg with level CP_ERROR.
		Element task = (Element) logDocument(runNo).selectSingleNode("/calc_period/task/task-detail-msg");
		assertEquals("CP_ERROR", task.attributeValue("level"));
		assertTrue(task.getText(), task.getText().contains("Accessed unofficial variable value"));
	}

	@Test
	public void downloadsRawLog() throws Exception {
		LogDownloader downloader = new LogDownloader();
		Map<String, String> params = new HashMap<String, String>();
		params.put("RUN_NO", String.valueOf(okRun));
		downloader.init(params);
		// The downloader's stream is the gzipped detail log, so its root is calc_period like
		// logDocument's.
		Document log = new SAXReader().read(new GZIPInputStream(downloader.getInputStream()));
		assertEquals("calc_period", log.getRootElement().getName());
	}

	@Test(expected = NumberFormatException.class)
	public void downloadWithoutRunNoFails() throws Exception {
		// With no RUN_NO entry, init throws NumberFormatException, which the test expects.
		new LogDownloader().init(new HashMap<String, String>());
	}

	@Test
	public void summaryModelShowsErrorOfRun() throws Exception {
		CalcLogSummaryWebModel model = new CalcLogSummaryWebModel();
		model.init(viewEvent(failedRun));
		String text = model.toDocument().valueOf("/data/object/property");
		// The summary model of the failed run carries the error about the missing ruleset RULE1.
		assertTrue(text, text.contains("Failed to find the calculation ruleset(s) RULE1"));
	}

	@Test
	public void objectRefModelListsUserMessagesOfRun() throws Exception {
		CalcLogObjectRefModel model = new CalcLogObjectRefModel();
		model.init(viewEvent(okRun));
		Document doc = model.toDocument();
		// The user message of the successful run appears under the ALARMS object at level INFO.
		assertEquals("INFO", doc.valueOf("/data/object[@name='ALARMS']/property[@name='LEVEL']/@datavalue"));
		assertTrue(doc.valueOf("/data/object/property[@name='LOG_TEXT']/@datavalue").startsWith("Total gross = 350"));
	}

	@Test
	public void calcLogModelRendersLogOrSummary() throws Exception {
		CalcLogWebModel model = new CalcLogWebModel();
		model.init(viewEvent(okRun));
		assertEquals("calc_period", model.toDocument().getRootElement().getName());
		ViewEvent ev = viewEvent(failedRun);
		ev.setParameter("COMMAND", "SUMMARY");
		// The same model is re-initialised; with COMMAND=SUMMARY it renders the summary instead of
		// the detail log.
		model.init(ev);
		assertTrue(model.toDocument().valueOf("/summary").contains("Failed to find the calculation ruleset(s) RULE1"));
	}

	private static UserEvent event(String day, String nextDay) {
		UserEvent ev = new UserEvent();
		// The fixed context, job and log parameters that every legacy run in this class uses.
		ev.setParameter("context", "CTX_TEST");
		ev.setParameter("jobcode", "SUM_JOB");
		ev.setParameter("jobname", "Sum job");
		ev.setParameter("loglevel", "FULL");
		ev.setParameter("period", "DAY");
		ev.setParameter("logclass", "CALC_LOG");
		ev.setParameter("startdate", day + "T00:00:00");
		if (nextDay != null)
			ev.setParameter("enddate", nextDay + "T00:00:00");
		return ev;
	}

	/** As the host runs a business action or control point. */
	private static UserEventResponse run(AbstractBusinessAction action, UserEvent ev) throws Exception {
		action.init(ev);
		try (Connection c = ConnectionFactory.getConnection()) {
			return (UserEventResponse) action.execute(c);
		}
	}

	/** A screen's view event with the run number, and the model configuration reading it. */
	private static ViewEvent viewEvent(long runNo) {
		ViewEvent ev = new ViewEvent("CALC_LOG");
		ev.setParameter("RUN_NO", String.valueOf(runNo));
		// Builds <model><arg name="runno" value="$RUN_NO"/></model>; getParent returns the model
		// element, which becomes the configuration.
		ev.setConfiguration(DocumentHelper.createElement("model").addElement("arg").addAttribute("name", "runno")
				.addAttribute("value", "$RUN_NO").getParent());
		return ev;
	}

	private static long runNo(String day) throws Exception {
		// Matches on the log row's daytime and takes the first row; run_no arrives as a
		// BigDecimal.
		return ((BigDecimal) value("select run_no from alloc_job_log where daytime = ?", java.sql.Date.valueOf(day))).longValue();
	}

	private static Document logDocument(long runNo) throws Exception {
		// value has already turned the detail_binary_log Blob into bytes, which are then gunzipped
		// and parsed.
		byte[] log = (byte[]) value("select detail_binary_log from alloc_job_log where run_no = ?", runNo);
		return new SAXReader().read(new GZIPInputStream(new ByteArrayInputStream(log)));
	}

	private static Object value(String sql, Object... params) throws Exception {
		try (Connection c = ConnectionFactory.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			// Fails the test, with the SQL as its message, when the query returns no row.
			assertTrue(sql, rs.next());
			Object value = rs.getObject(1);
			// A Blob is read in full from position 1; its length is cast to int.
			return value instanceof Blob ? ((Blob) value).getBytes(1, (int) ((Blob) value).length()) : value;
		}
	}
}
