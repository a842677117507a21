package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.frmw.bs.TestDatabase;

public class CalculationExporterTest {

	private static final String DAY = "to_date('2024-01-01T00:00:00', 'YYYY-MM-DD\"T\"HH24:MI:SS')";

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("CalculationExporterTest", "calculation_export.sql");
	}

	/**
	 * The script holds the process calculation and its private sub-calculation, found through the
	 * process elements, but not the shared calculation another step runs.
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
		String script = out.toString("US-ASCII");

		assertTrue(script.contains("values (lv_tmp_obj_id,'MAIN',EcDp_Objects.getObjIdFromCode('CALC_CONTEXT', 'CTX'),'PROCESS','PUBLIC');"));
		assertTrue(script.contains("values (lv_tmp_obj_id,'SUB',EcDp_Objects.getObjIdFromCode('CALC_CONTEXT', 'CTX'),'EQUATIONS','PRIVATE_SUB');"));
		assertFalse(script.contains("values (lv_tmp_obj_id,'LIB'"));
		assertTrue(script.contains("values (lv_tmp_obj_id," + DAY + ",'Step 1','STEP',EcDp_Objects.getObjIdFromCode('CALCULATION', 'SUB'));"));
		assertTrue(script.contains("values (lv_tmp_obj_id," + DAY + ",EcDp_Objects.getObjIdFromCode('CALC_PROCESS_ELEMENT', 'MAIN_START'),"
				+ "EcDp_Objects.getObjIdFromCode('CALC_PROCESS_ELEMENT', 'MAIN_STEP1'));"));
		assertTrue(script.contains("update calc_set set base_calc_set_name='ALL_WELLS' where object_id=EcDp_Objects.getObjIdFromCode('CALCULATION','MAIN')"
				+ " and calc_set_name='OPEN_WELLS';"));
		assertTrue(script.contains("values (EcDp_Objects.getObjIdFromCode('CALCULATION','MAIN'),'MAX_ITER','10');"));
		assertTrue(script.contains("update calc_equation set equation=lob where object_id=EcDp_Objects.getObjIdFromCode('CALCULATION','SUB') AND daytime="
				+ DAY + " AND exec_order=1;"));
		assertTrue(script.contains("dbms_lob.writeappend(lob, 56, '<math><apply><eq/><ci>rate</ci><cn>2</cn></apply></math>');"));
	}
}
