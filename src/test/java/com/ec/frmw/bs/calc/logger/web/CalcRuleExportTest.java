/*
 * Exports the calc rule RULE-1 with CalcRuleExport, once as compacted XML and once as an SQL
 * script, and checks both texts and the download's file name. export() fills the CODE, DAYTIME and
 * FORMAT parameters, calls init and then reads the whole stream, decoded with the platform
 * charset. One export instance can be reused, and getContentDisposition is read after the content.
 */
package com.ec.frmw.bs.calc.logger.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.frmw.bs.TestDatabase;

public class CalcRuleExportTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("CalcRuleExportTest", "CalcRuleExportTest.sql");
	}

	private static String export(CalcRuleExport export, String code, String format) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("CODE", code);
		params.put("DAYTIME", "2024-01-01T00:00:00");
		params.put("FORMAT", format);
		export.init(params);
		try (InputStream in = export.getInputStream()) {
			// readAllBytes drains the stream before the try block closes it.
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void xmlIsTheCompactedDefinition() throws Exception {
		String xml = export(new CalcRuleExport(), "RULE-1", "XML");

		assertTrue(xml, xml.startsWith("<calc-rule name='R&amp;D'><equations><apply><eq/><ci>rate_0</ci><cn>0</cn></apply><apply>"));
		assertTrue(xml, xml.endsWith("</equations><note>two words</note ></calc-rule>"));
		// No newline anywhere means the whole definition is on one line.
		assertEquals(-1, xml.indexOf('\n'));
	}

	@Test
	public void sqlScriptInsertsTheRuleAndWritesTheDefinitionInBlocks() throws Exception {
		CalcRuleExport export = new CalcRuleExport();
		// The XML export fixes the length the script must write: 512 characters go in the first
		// WRITE and the rest in WRITEAPPEND. For example, 700 characters of XML give 188. The
		// format is given here in lower case.
		String xml = export(new CalcRuleExport(), "RULE-1", "xml");
		String script = export(export, "RULE-1", "SQL");

		// The hyphen in the code RULE-1 becomes an underscore in the file name.
		assertEquals("attachment;filename=calculation_rule_RULE_1.sql", export.getContentDisposition());
		assertTrue(script, script.contains("INSERT INTO ov_calc_rule (code,object_start_date,object_end_date,name,calc_context_code,is_system_code) "
				+ "VALUES('RULE-1',TO_DATE('2024-01-01T00:00:00','YYYY-MM-DD\"T\"HH24:MI:SS'),null,'Flow '||CHR(248)||' '||NCHR(256)||'', 'CTX','Y');\r\n"));
		// In the script, single quotes are doubled and the ampersand of &amp; is joined in as
		// CHR(38).
		assertTrue(script, script.contains("\tDBMS_LOB.WRITE(lc_clob,512,1,'<calc-rule name=''R'||CHR(38)||'amp;D''><equations>"));
		assertTrue(script, script.contains("\tDBMS_LOB.WRITEAPPEND(lc_clob," + (xml.length() - 512) + ",'"));
		assertTrue(script, script.endsWith("\tDBMS_LOB.CLOSE(lc_clob);\r\nEND;\r\n/\r\n"));
	}

	@Test
	public void noMatchingVersionGivesAnEmptyDownload() throws Exception {
		// An unknown code gives empty content, not an error.
		assertEquals("", export(new CalcRuleExport(), "NO-SUCH-RULE", "xml"));
	}
}
