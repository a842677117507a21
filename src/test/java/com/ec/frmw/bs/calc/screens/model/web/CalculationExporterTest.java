/*
 * Exercises the exporter by giving it an argument map with EXPORT_TYPE and the id or signature it
 * needs, calling init and then writeContent into a byte buffer, and searching the decoded script
 * for exact statements. It covers three export types: a whole calculation, one variable, and all
 * object types of a context. It also checks the error raised for an export type the exporter does
 * not accept. Every test must call init before writeContent, because writeContent works from the
 * arguments that init received.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.frmw.bs.TestDatabase;

public class CalculationExporterTest {

	/**
	 * The to_date expression that the script writes for a version daytime. The assertions
	 * concatenate it into expected lines, so its format mask, including the quoted "T", has to
	 * match the script's text exactly.
	 */
	private static final String DAY = "to_date('2024-01-01T00:00:00', 'YYYY-MM-DD\"T\"HH24:MI:SS')";

	@BeforeClass
	public static void openDatabase() {
		// Runs once for the class. The named SQL scripts supply the calculations, contexts and
		// variables that every assertion below looks for.
		TestDatabase.open("CalculationExporterTest", "calculation_export.sql", "CalculationExporterTest.sql");
	}

	/**
	 * The script holds the process calculation and its private sub-calculation, found through the
	 * process elements, each with its own parameters, but not the shared calculation another step
	 * runs. An empty LOB column is left out of the load.
	 */
	@Test
	public void exportsTheCalculationWithItsPrivateSubCalculationsAsScript() throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("EXPORT_TYPE", "CALCULATION");
		args.put("CALCULATION_ID", "C_MAIN");
		CalculationExporter exporter = new CalculationExporter();
		exporter.init(args);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.writeContent(out);
		// Decoded as US-ASCII, the same charset the export helper uses, so the expected texts
		// compare character for character.
		String script = out.toString("US-ASCII");

		assertTrue(script.contains("values (lv_tmp_obj_id,'MAIN',EcDp_Objects.getObjIdFromCode('CALC_CONTEXT', 'CTX'),'PROCESS','PUBLIC');"));
		assertTrue(script.contains("values (lv_tmp_obj_id,'SUB',EcDp_Objects.getObjIdFromCode('CALC_CONTEXT', 'CTX'),'EQUATIONS','PRIVATE_SUB');"));
		// The shared calculation LIB is run by another step and must not be exported, so no object
		// insert for it may appear.
		assertFalse(script.contains("values (lv_tmp_obj_id,'LIB'"));
		// The process element's last value points at SUB by code. This reference is how the
		// exporter reaches the private sub-calculation.
		assertTrue(script.contains("values (lv_tmp_obj_id," + DAY + ",'Step 1','STEP',EcDp_Objects.getObjIdFromCode('CALCULATION', 'SUB'));"));
		// A connection between two process elements is exported with both ends looked up by code,
		// not by raw object id.
		assertTrue(script.contains("values (lv_tmp_obj_id," + DAY + ",EcDp_Objects.getObjIdFromCode('CALC_PROCESS_ELEMENT', 'MAIN_START'),"
				+ "EcDp_Objects.getObjIdFromCode('CALC_PROCESS_ELEMENT', 'MAIN_STEP1'));"));
		// The base set is written as a separate update naming both sets. This lets it refer to a
		// set that is inserted in the same script.
		assertTrue(script.contains("update calc_set set base_calc_set_name='ALL_WELLS' where object_id=EcDp_Objects.getObjIdFromCode('CALCULATION','MAIN')"
				+ " and calc_set_name='OPEN_WELLS';"));
		// Each calculation's parameters are keyed by that calculation's own code, MAIN here and
		// SUB on the next line.
		assertTrue(script.contains("values (EcDp_Objects.getObjIdFromCode('CALCULATION','MAIN'),'MAX_ITER','10');"));
		assertTrue(script.contains("values (EcDp_Objects.getObjIdFromCode('CALCULATION','SUB'),'TOL','0.1');"));
		// The equation text is not part of the insert. It is set afterwards through a LOB variable
		// that is identified by object, daytime and exec_order.
		assertTrue(script.contains("update calc_equation set equation=lob where object_id=EcDp_Objects.getObjIdFromCode('CALCULATION','SUB') AND daytime="
				+ DAY + " AND exec_order=1;"));
		// The 56 is the length of the appended text: the tags and content count
		// 6+7+5+4+4+5+4+1+5+8+7 = 56 characters.
		assertTrue(script.contains("dbms_lob.writeappend(lob, 56, '<math><apply><eq/><ci>rate</ci><cn>2</cn></apply></math>');"));
	}

	/**
	 * Takes alternating names and values. An odd count makes nameValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String export(String... nameValues) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			args.put(nameValues[i], nameValues[i + 1]);
		}
		CalculationExporter exporter = new CalculationExporter();
		exporter.init(args);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.writeContent(out);
		return out.toString("US-ASCII");
	}

	@Test
	public void exportsOneVariableWithItsMappings() throws Exception {
		String script = export("EXPORT_TYPE", "VARIABLE", "CALC_CONTEXT_ID", "CTX02", "VARIABLE_SIGNATURE", "rate(WELL)");

		// Columns and values are separated by CRLF and a three-space indent. The owner is the
		// variable's context, found by code.
		assertTrue(script.contains("insert into CALC_VARIABLE (OBJECT_ID,CALC_VAR_SIGNATURE,CALC_VAR_DATA_TYPE,DEFAULT_PRECISION)\r\n"
				+ "   values (EcDp_Objects.getObjIdFromCode('CALC_CONTEXT','VARCTX'),'rate(WELL)','NUMBER',3);"));
		assertTrue(script.contains("insert into CALC_VAR_READ_MAPPING (OBJECT_ID,CALC_VAR_SIGNATURE,CALC_DATASET,CLS_NAME,SQL_SYNTAX)\r\n"
				+ "   values (EcDp_Objects.getObjIdFromCode('CALC_CONTEXT','VARCTX'),'rate(WELL)','DEFAULT','WELL_DAY','RATE');"));
		// Only the requested signature is exported, so the context's other variable must not
		// appear anywhere in the script.
		assertFalse(script.contains("volume"));
		// A table with no rows still gets a block, with NULL as its only statement, so the script
		// stays valid PL/SQL.
		assertTrue(script.contains("-- Load CALC_VAR_KEY_WR_MAPPING (CALC_VAR_KEY_WRITE_MAPPING)\r\nBEGIN\r\n   NULL;\r\nEND;\r\n/\r\n"));
	}

	/**
	 * Each category view loads into CALC_OBJECT_TYPE; only filters that filter something are kept.
	 */
	@Test
	public void exportsAllObjectTypesOfAContext() throws Exception {
		String script = export("EXPORT_TYPE", "ALL_OBJECT_TYPES", "CALC_CONTEXT_ID", "CTX02");

		assertTrue(script.contains("-- Load CALC_PREDEF_OBJECT_TYPE (CALC_OBJECT_TYPE)\r\nBEGIN\r\n   insert into CALC_OBJECT_TYPE (OBJECT_ID,OBJECT_TYPE_CODE,NAME)\r\n"
				+ "   values (EcDp_Objects.getObjIdFromCode('CALC_CONTEXT','VARCTX'),'WELL','Well');"));
		// The name O'Flow & co is written with its quote doubled and the ampersand as CHR(38), so
		// no literal ampersand reaches the script.
		assertTrue(script.contains("-- Load CALC_DB_OBJECT_TYPE (CALC_OBJECT_TYPE)\r\nBEGIN\r\n   insert into CALC_OBJECT_TYPE (OBJECT_ID,OBJECT_TYPE_CODE,NAME)\r\n"
				+ "   values (EcDp_Objects.getObjIdFromCode('CALC_CONTEXT','VARCTX'),'FLOW','O''Flow '||CHR(38)||' co');"));
		assertTrue(script.contains("insert into V_CALC_OBJECT_FILTER (OBJECT_ID,OBJECT_TYPE_CODE,SQL_SYNTAX,PARAMETER_FILTER)\r\n"
				+ "   values (EcDp_Objects.getObjIdFromCode('CALC_CONTEXT','VARCTX'),'FLOW','OP_ID','OPERATOR');"));
		// A filter on AREA_ID filters nothing, so it is dropped and its column name appears
		// nowhere.
		assertFalse(script.contains("AREA_ID"));
		assertTrue(script.contains("values (EcDp_Objects.getObjIdFromCode('CALC_CONTEXT','VARCTX'),'FLOW','Area');"));
	}

	@Test
	public void anUnknownExportTypeNamesTheValidOnes() throws Exception {
		try {
			export("EXPORT_TYPE", "CONTEXT", "CALC_CONTEXT_ID", "CTX02");
			// Reached only if export returns normally, which would fail the test.
			fail();
		} catch (DownloadContentException e) {
			// The message lists the five accepted types in a fixed order, so the order is part of
			// what is checked.
			assertEquals("Invalid value 'CONTEXT' for argument EXPORT_TYPE, should be one of the following: "
					+ "CALCULATION, VARIABLE, ALL_VARIABLES, OBJECT_TYPE, ALL_OBJECT_TYPES.", e.getMessage());
		}
	}
}
