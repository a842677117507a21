/*
 * Propagates a rename of a calculation variable or set into stored content that refers to it by
 * name. That content is MathML in equation, set-equation and rule CLOBs, mapping rows in workbook
 * template BLOBs, and set-name columns in the set and process-iteration tables. Each public entry
 * point first queries the calculation versions in scope, then hands them to processCalculations,
 * which dispatches by calculation type. For CLOB and BLOB content each helper first scans
 * read-only; only rows with a hit get their revision columns bumped, are re-selected FOR UPDATE
 * and are rewritten in place. Every change is appended as a "ref: count" string to a list returned
 * to the caller, and all SQL runs on the caller's connection with no commit or rollback issued
 * here.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.bs.xls.engine.XLSWorkbook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * The only instance state is the logger; every call builds its own lists and change log, so one
 * instance can serve successive renames.
 */
public class CalcMetaRenameHelper {

	/**
	 * Start and finish of each rename go to info level; per-row findings and the final change list
	 * go to debug level.
	 */
	private Logger log = Logger.getLogger(CalcMetaRenameHelper.class);
	
	/**
	 * These two values are matched against the type attribute of MathML ci elements, select the
	 * workbook handling in processWorkbook and are written into rev_text.
	 */
	public static final String TYPE_VARIABLE = "variable";
	public static final String TYPE_SET = "set";
	
	
	/**
	 * One calculation version row; type holds calc_type, which processCalculations compares with
	 * EQUATIONS, WORKBOOK and PROCESS, and ref is a display label built in SQL for logs and the
	 * change log.
	 */
	private class CalculationData {
		public String objectId;
		public Date daytime;
		public String type;
		public String ref;
		public CalculationData(String objectId, Date daytime, String type, String ref) {
			this.objectId = objectId;
			this.daytime = daytime;
			this.type = type;
			this.ref = ref;
		}
	}
	
	/**
	 * One calc_set row of a calculation version; objectId, daytime and setName together select the
	 * row in the later updates.
	 */
	private class SetData {
		public String objectId;
		public Date daytime;
		public String setName;
		public String ref;
		public SetData(String objectId, Date daytime, String setName, String ref) {
			this.objectId = objectId;
			this.daytime = daytime;
			this.setName = setName;
			this.ref = ref;
		}
	}
	
	/**
	 * One process element version; objectId and daytime select its calc_proc_elm_iteration rows.
	 */
	private class ProcElmData {
		public String objectId;
		public Date daytime;
		public String ref;
		public ProcElmData(String objectId, Date daytime, String ref) {
			this.objectId = objectId;
			this.daytime = daytime;
			this.ref = ref;
		}
	}
	
	/**
	 * Key of a calc_equation row that the read-only scan found to hold the old name, kept so the
	 * row can be re-read and locked after the result set is closed.
	 */
	private class CalcEqnData {
		public String objectId;
		public Date daytime;
		public int seqNo;
		public String ref;
		public CalcEqnData(String objectId, Date daytime, int seqNo, String ref) {
			this.objectId = objectId;
			this.daytime = daytime;
			this.seqNo = seqNo;
			this.ref = ref;
		}
	}
	
	/**
	 * Key of a calc_set_equation row with a hit; setName and seqNo are both needed because set
	 * equations are keyed per set as well as per version.
	 */
	private class SetEqnData {
		public String objectId;
		public Date daytime;
		public String setName;
		public int seqNo;
		public String ref;
		public SetEqnData(String objectId, Date daytime, String setName, int seqNo, String ref) {
			this.objectId = objectId;
			this.daytime = daytime;
			this.setName = setName;
			this.seqNo = seqNo;
			this.ref = ref;
		}
	}
	
	/**
	 * Key of a calc_rule_version row whose rule definition holds the old name.
	 */
	private class CalcRuleData {
		public String objectId;
		public Date daytime;
		public String ref;
		public CalcRuleData(String objectId, Date daytime, String ref) {
			this.objectId = objectId;
			this.daytime = daytime;
			this.ref = ref;
		}
	}
	
	
	/**
	 * Renames global references to the object {@code type}, including variables and sets.
	 * <p>
	 * This method assumes
	 * that all objects up the chain of references have been renamed
	 * prior to invocation of this method, preferably using a
	 * an update statement on the object that has been renamed.
	 * For example, if renaming a variable, there's no need to update
	 * each set to use the new variable name as that has already
	 * been done when the variable name got changed.
	 *  
	 * @param c Database connection
	 * @param calcContextId ID of the calculation context where rename has occurred
	 * @param type Type of object that got renamed (use the TYPE_* constants)
	 * @param oldName Original name of the object that got renamed
	 * @param newName New name of the object that got renamed
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws DocumentException
	 * @throws SAXException
	 * @throws AsposeException 
	 */
	public List<String> updateGlobalReferences(Connection c, String calcContextId, String type, String oldName, String newName) throws IOException, SQLException, DocumentException, SAXException, AsposeException {
		// Loads every version of every calculation in the context, renames references inside them,
		// then renames references in the context's calc rules, and returns the combined change
		// log.
		log.info("Starting to rename " + type + " " + oldName + " to " + newName + ", context=" + calcContextId);
		
		ArrayList<CalculationData> calculations = new ArrayList();
		// No daytime filter, so each version of each calculation becomes its own CalculationData
		// and is processed separately.
		String calcSql = "select c.object_id, c.calc_type, cv.daytime, c.object_id||'$'||to_char(cv.daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||': '||cv.name as ref \r\n" + 
				"from calculation c, calculation_version cv \r\n" + 
				"where c.object_id = cv.object_id \r\n" + 
				"and c.calc_context_id = ? \r\n";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(calcSql);
			ps.setString(1, calcContextId);
			rs = ps.executeQuery();
			while(rs.next()) {
				// The daytime read here is later bound back with setDate to select the same
				// version rows in each helper.
				calculations.add(new CalculationData(rs.getString("object_id"), rs.getDate("daytime"), rs.getString("calc_type"), rs.getString("ref")));
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		ArrayList<String> changeLog = new ArrayList();
		// Calculations are processed before calc rules, and both append to the same change log in
		// that order.
		processCalculations(c, calculations, type, oldName, newName, changeLog);
		processCalcRules(c, calcContextId, type, oldName, newName, changeLog);
		log.info("Finished renaming " + type + " " + oldName + " to " + newName + ", context=" + calcContextId);
		log.debug("Change list:");
		for (String change: changeLog) {
			log.debug(change);
		}
		// An empty list means nothing referring to the old name was found or changed.
		return changeLog;
	}
	
	
	/**
	 * Renames local references to the object {@code type}, including variables and sets.
	 * <p>
	 * This method assumes
	 * that all objects up the chain of references have been renamed
	 * prior to invocation of this method, preferably using a
	 * an update statement on the object that has been renamed.
	 * For example, if renaming a variable, there's no need to update
	 * each set to use the new variable name as that has already
	 * been done when the variable name got changed.
	 *  
	 * @param c Database connection
	 * @param calcId Calculation ID of the context of the local objects where rename has occurred
	 * @param calcDaytime Daytime of the calculation where rename has occurred
	 * @param type Type of object that got renamed (use the TYPE_* constants)
	 * @param oldName Original name of the object that got renamed
	 * @param newName New name of the object that got renamed
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws DocumentException
	 * @throws SAXException
	 * @throws AsposeException 
	 */
	public List<String> updateLocalReferences(Connection c, String calcId, String calcDaytime, String type, String oldName, String newName) throws IOException, SQLException, DocumentException, SAXException, AsposeException {
		// Limits the rename to one calculation version and its private sub-calculations at the
		// same daytime; calc rules are not processed on this path.
		log.info("Starting to rename " + type + " " + oldName + " to " + newName + ", calc ID=" + calcId + ", daytime=" + calcDaytime);
		
		ArrayList<CalculationData> calculations = new ArrayList();
		// The subquery yields calcId itself plus, through a hierarchical walk over process
		// elements starting at calcId, each implementing calculation whose scope is PRIVATE_SUB,
		// following implementing calculations downward level by level.
		String calcSql = "select c.object_id, c.calc_type, cv.daytime, c.object_id||'$'||to_char(cv.daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||': '||cv.name as ref \r\n" + 
				"from calculation c, calculation_version cv \r\n" + 
				"where c.object_id = cv.object_id \r\n" + 
				"and cv.daytime = to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') \r\n" + 
				"and c.object_id in ( \r\n" + 
				"  select cv2.object_id from calculation_version cv2 where cv2.object_id = ? and cv.daytime = to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') \r\n" + 
				"  union all \r\n" + 
				"  select ev.implementing_calc_id \r\n" + 
				"  from calc_process_element e, calc_process_elm_version ev \r\n" + 
				"  where e.object_id = ev.object_id \r\n" + 
				"  and ev.daytime = to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') \r\n" + 
				"  and ec_calculation.calc_scope(ev.implementing_calc_id)='PRIVATE_SUB' \r\n" + 
				"  start with e.calculation_id = ? \r\n" + 
				"  connect by e.calculation_id=prior ev.implementing_calc_id \r\n" + 
				") ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(calcSql);
			// Five placeholders in order: the outer version daytime, calcId, the daytime in the
			// first subquery branch, the process element version daytime, and calcId as the root
			// of the walk. calcDaytime must be a string in the 'yyyy-mm-dd"T"hh24:mi:ss' form the
			// SQL parses.
			ps.setString(1, calcDaytime);
			ps.setString(2, calcId);
			ps.setString(3, calcDaytime);
			ps.setString(4, calcDaytime);
			ps.setString(5, calcId);
			rs = ps.executeQuery();
			while(rs.next()) {
				calculations.add(new CalculationData(rs.getString("object_id"), rs.getDate("daytime"), rs.getString("calc_type"), rs.getString("ref")));
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		ArrayList<String> changeLog = new ArrayList();
		// Every calculation found, the root and each private sub-calculation, goes through the
		// same type dispatch as the global rename.
		processCalculations(c, calculations, type, oldName, newName, changeLog);
		log.info("Finished renaming " + type + " " + oldName + " to " + newName + ", calc ID=" + calcId + ", daytime=" + calcDaytime);
		log.debug("Change list:");
		for (String change: changeLog) {
			log.debug(change);
		}
		return changeLog;
	}
	
	
	/**
	 * Updates the set name found in the set equations of the calculation across given object and daytime.
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws DocumentException
	 * @throws SAXException
	 */
	public List<String> updateSetNameInSetEquations(Connection c, String calcId, String calcDaytime, String calcSetName, String oldName, String newName) throws IOException, SQLException, DocumentException, SAXException {
		log.info("Starting to rename set " + oldName + " to " + newName + ", calc ID=" + calcId + ", daytime=" + calcDaytime + ", calcSetName=" + calcSetName);
		// Stays null unless the query returns a row for calcId at calcDaytime.
		CalculationData calculation = null;
		String calcSql = "select c.object_id, c.calc_type, cv.daytime, c.object_id||'$'||to_char(cv.daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||': '||cv.name as ref \r\n" + 
				"from calculation c, calculation_version cv \r\n" + 
				"where c.object_id = cv.object_id \r\n" + 
				"and cv.daytime = to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') \r\n" + 
				"and c.object_id = ? \r\n";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(calcSql);
			ps.setString(1, calcDaytime);
			ps.setString(2, calcId);
			rs = ps.executeQuery();
			// The key is object and daytime, so at most one row is expected; if several came back,
			// the last would win.
			while(rs.next()) {
				calculation = new CalculationData(rs.getString("object_id"), rs.getDate("daytime"), rs.getString("calc_type"), rs.getString("ref"));
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		ArrayList<String> changeLog = new ArrayList();
		// Passing calcSetName restricts the rewrite to the set equations of that one set, and the
		// type is fixed to set, so only ci elements typed as sets are renamed.
		processCalcSetEquations(c, calculation, calcSetName, TYPE_SET, oldName, newName, changeLog);
		log.info("Finished renaming set " + oldName + " to " + newName + ", calc ID=" + calcId + ", daytime=" + calcDaytime + ", calcSetName=" + calcSetName);
		log.debug("Change list:");
		for (String change: changeLog) {
			log.debug(change);
		}
		return changeLog;
	}
	
	
	/**
	 * The type decides which stores are visited: set definitions and process iterations only for
	 * sets, set equations for every calculation, then equations or the workbook template by
	 * calculation type. Calculations of any other type get only the set-related passes.
	 */
	private void processCalculations(Connection c, List<CalculationData> calculations, String type, String oldName, String newName, List<String> changeLog) throws IOException, SQLException, DocumentException, SAXException, AsposeException {
		for (CalculationData calculation : calculations) {
			log.debug("Processing calculation " + calculation.ref + " of type " + calculation.type + ".");
			
			if (type.equals(TYPE_SET)) {
				// Only sets can be referenced as base sets or combination operands, so variables
				// skip this pass.
				processSetDefinitions(c, calculation, type, oldName, newName, changeLog);
			}
			
			// Runs before the type-specific branch for every calculation type, because any
			// calculation can own set equations.
			processCalcSetEquations(c, calculation, type, oldName, newName, changeLog);
			
			if ("EQUATIONS".equals(calculation.type)) {
				processCalcEquations(c, calculation, type, oldName, newName, changeLog);
			} else if ("WORKBOOK".equals(calculation.type)) {
				processWorkbook(c, calculation, type, oldName, newName, changeLog);
			} else if ("PROCESS".equals(calculation.type) && type.equals(TYPE_SET)) {
				processProcessElements(c, calculation, type, oldName, newName, changeLog);
			}
			
			log.debug("Done processing calculation " + calculation.ref + " of type " + calculation.type + ".");
		}
	}
	

	/**
	 * Rewrites set names stored as plain columns rather than MathML. For each set of the
	 * calculation version it updates the base set and the combination operands that equal oldName;
	 * a change log entry is added only when at least one row changed.
	 */
	private void processSetDefinitions(Connection c, CalculationData calculation, String type, String oldName, String newName, List<String> changeLog) throws SQLException {
		ArrayList<SetData> sets = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Find the set definitions of this calculation
			String sql = "select object_id, daytime, calc_set_name, object_id||'$'||to_char(daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||'$'||calc_set_name||': '||ec_calculation_version.name(object_id,daytime)||', set '||calc_set_name as ref \r\n" + 
					"from calc_set \r\n" + 
					"where object_id = ? \r\n" + 
					"and daytime = ? \r\n";
			ps = c.prepareStatement(sql);
			ps.setString(1, calculation.objectId);
			ps.setDate(2, calculation.daytime);
			rs = ps.executeQuery();
			while (rs.next()) {
				sets.add(new SetData(rs.getString("object_id"), rs.getDate("daytime"), rs.getString("calc_set_name"), rs.getString("ref")));
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		// The sets are collected first, so the query's result set is closed before any update runs
		// on the same connection.
		for (SetData set: sets) {
			int numChanges = 0;
			if (type.equals(TYPE_SET)) {
				// Update base sets
				try {
					ps = c.prepareStatement(
							"update calc_set "
									+ "set base_calc_set_name=?, "
									+ "rev_no=rev_no+1, "
									+ "rev_text=?, "
									+ "last_updated_by=? "
									+ "where object_id=? "
									+ "and daytime=? "
									+ "and calc_set_name=? "
									+ "and base_calc_set_name=?");
					ps.setString(1, newName);
					ps.setString(2, "Renamed " + type + " " + oldName + " to " + newName + ".");
					ps.setString(3, ECSessionContext.getUserId());
					ps.setString(4, set.objectId);
					ps.setDate(5, set.daytime);
					ps.setString(6, set.setName);
					// The predicate on the old name makes the update a no-op for sets that do not
					// refer to it, so executeUpdate returns 0 rather than failing.
					ps.setString(7, oldName);
					int numUpd = ps.executeUpdate();
					numChanges += numUpd;
					if (numUpd > 0) {
						log.debug(set.ref + ": Base set updated");
					} else {
						log.debug(set.ref + ": Base set not updated");
					}
				} finally {
					ConnectionFactory.cleanUp(null, ps, null);
				}
				
				// Update combination list sets
				try {
					ps = c.prepareStatement(
							"update calc_set_combination "
									+ "set op_calc_set_name=?, "
									+ "rev_no=rev_no+1, "
									+ "rev_text=?, "
									+ "last_updated_by=? "
									+ "where object_id=? "
									+ "and daytime=? "
									+ "and calc_set_name=? "
									+ "and op_calc_set_name=?");
					ps.setString(1, newName);
					ps.setString(2, "Renamed " + type + " " + oldName + " to " + newName + ".");
					ps.setString(3, ECSessionContext.getUserId());
					ps.setString(4, set.objectId);
					ps.setDate(5, set.daytime);
					ps.setString(6, set.setName);
					ps.setString(7, oldName);
					int numUpd = ps.executeUpdate();
					// numChanges sums both updates. For example, a set whose base set was renamed
					// and that has two combination rows using it logs "ref: 3".
					numChanges += numUpd;
					if (numUpd > 0) {
						log.debug(set.ref + ": " + numUpd + " references from combination list.");
					} else {
						log.debug(set.ref + ": No references from combination list.");
					}
				} finally {
					ConnectionFactory.cleanUp(null, ps, null);
				}
			}
			if (numChanges > 0) {
				changeLog.add(set.ref + ": " + numChanges);
			}
		}
	}

	
	/**
	 * Renames the set in calc_proc_elm_iteration rows for every process element of a PROCESS
	 * calculation, matching the element version on the calculation's daytime.
	 */
	private void processProcessElements(Connection c, CalculationData calculation, String type, String oldName, String newName, List<String> changeLog) throws SQLException {
		ArrayList<ProcElmData> elms = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Find the process elements of this calculation
			String sql = "select v.object_id, v.daytime, v.object_id||'$'||to_char(v.daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||': '||v.name as ref \r\n" + 
					"from calc_process_element m, calc_process_elm_version v\r\n" + 
					"where v.object_id = m.object_id \r\n" + 
					"and m.calculation_id = ? \r\n" + 
					"and v.daytime = ? \r\n";
			ps = c.prepareStatement(sql);
			ps.setString(1, calculation.objectId);
			ps.setDate(2, calculation.daytime);
			rs = ps.executeQuery();
			while (rs.next()) {
				elms.add(new ProcElmData(rs.getString("object_id"), rs.getDate("daytime"), rs.getString("ref")));
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		for (ProcElmData elm: elms) {
			int numChanges = 0;
			if (type.equals(TYPE_SET)) {
				// Update set iteration referances
				try {
					ps = c.prepareStatement(
							"update calc_proc_elm_iteration "
									+ "set calc_set_name=?, "
									+ "rev_no=rev_no+1, "
									+ "rev_text=?, "
									+ "last_updated_by=? "
									+ "where object_id=? "
									+ "and daytime=? "
									+ "and calc_set_name=?");
					ps.setString(1, newName);
					ps.setString(2, "Renamed " + type + " " + oldName + " to " + newName + ".");
					ps.setString(3, ECSessionContext.getUserId());
					ps.setString(4, elm.objectId);
					ps.setDate(5, elm.daytime);
					// Only iteration rows whose calc_set_name equals oldName are touched; the row
					// count feeds the change log entry.
					ps.setString(6, oldName);
					int numUpd = ps.executeUpdate();
					numChanges += numUpd;
					if (numUpd > 0) {
						log.debug(elm.ref + ": " + numUpd + " references from iterations.");
					} else {
						log.debug(elm.ref + ": No references from iterations.");
					}
				} finally {
					ConnectionFactory.cleanUp(null, ps, null);
				}
			}
			if (numChanges > 0) {
				changeLog.add(elm.ref + ": " + numChanges);
			}
		}
	}

	
	/**
	 * Two passes over calc_equation. First a read-only scan counts matches in the iterations,
	 * condition and equation CLOBs of each row. Then, for each row with a hit, the revision
	 * columns are bumped and the row is re-selected FOR UPDATE so the CLOBs can be rewritten in
	 * place.
	 */
	private void processCalcEquations(Connection c, CalculationData calculation, String type, String oldName, String newName, List<String> changeLog) throws IOException, SQLException, DocumentException, SAXException {
		ArrayList<CalcEqnData> equationsToModify = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Find references in equations/iterations/conditions of the calculation steps
			String sql = "select object_id, daytime, seq_no, object_id||'$'||to_char(daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||'$'||seq_no||': '||ec_calculation_version.name(object_id,daytime)||', eqn '||exec_order as ref, \r\n" + 
					"       iterations, condition, equation \r\n" + 
					"from calc_equation \r\n" + 
					"where object_id = ? \r\n" + 
					"and daytime = ? ";
			ps = c.prepareStatement(sql);
			ps.setString(1, calculation.objectId);
			ps.setDate(2, calculation.daytime);
			rs = ps.executeQuery();
			while (rs.next()) {
				int numChanges = 0;
				// update=false here, so processMathml only parses and counts; nothing is written
				// while scanning.
				numChanges += processMathml(rs.getClob("iterations"), type, oldName, newName, false);
				numChanges += processMathml(rs.getClob("condition"), type, oldName, newName, false);
				numChanges += processMathml(rs.getClob("equation"), type, oldName, newName, false);
				// Rows with no reference get no revision bump and no change log entry.
				if (numChanges > 0) {
					log.debug(rs.getString("ref") + ": " + numChanges + " reference(s) found.");
					equationsToModify.add(new CalcEqnData(rs.getString("object_id"), rs.getDate("daytime"), rs.getInt("seq_no"), rs.getString("ref")));
				} else {
					log.debug(rs.getString("ref") + ": no references found.");
				}
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		// Updates run only after the scan's result set is closed, since the list was filled from
		// it.
		for (CalcEqnData eqn: equationsToModify) {
			log.debug("Touching " + eqn.ref + " to get a new version.");
			// Set the revision metadata and create a new version automatically
			try {
				ps = c.prepareStatement(
						"update calc_equation "
								+ "set rev_no=rev_no+1, "
								+ "rev_text=?, "
								+ "last_updated_by=? "
								+ "where object_id=? "
								+ "and daytime=? "
								+ "and seq_no=?");
				ps.setString(1, "Renamed " + type + " " + oldName + " to " + newName + ".");
				ps.setString(2, ECSessionContext.getUserId());
				ps.setString(3, eqn.objectId);
				ps.setDate(4, eqn.daytime);
				ps.setInt(5, eqn.seqNo);
				ps.executeUpdate();
			} finally {
				ConnectionFactory.cleanUp(null, ps, null);
			}
			
			log.debug("Updating " + eqn.ref + " with the new " + type + " name.");
			int numChanges = 0;
			try {
				// FOR UPDATE locks the row and returns writable LOB locators, which processMathml
				// needs to truncate and rewrite the CLOBs; the revision update runs first on the
				// same connection.
				ps = c.prepareStatement("select iterations, condition, equation from calc_equation where object_id=? and daytime=? and seq_no=? for update");
				ps.setString(1, eqn.objectId);
				ps.setDate(2, eqn.daytime);
				ps.setInt(3, eqn.seqNo);
				rs = ps.executeQuery();
				while (rs.next()) {
					// Re-parses the locked copy and writes each CLOB back only if it still holds a
					// match, so the count logged is from this pass, not from the scan.
					numChanges += processMathml(rs.getClob("iterations"), type, oldName, newName, true);
					numChanges += processMathml(rs.getClob("condition"), type, oldName, newName, true);
					numChanges += processMathml(rs.getClob("equation"), type, oldName, newName, true);
				}
			} finally {
				ConnectionFactory.cleanUp(null, ps, rs);
			}
			// Unlike set definitions, an entry is added here even if the second pass finds zero
			// occurrences.
			changeLog.add(eqn.ref + ": " + numChanges);
			log.debug(eqn.ref + " updated successfully, " + numChanges + " occurences renamed.");
		}
	}
	

	/**
	 * A null set name selects set equations of every set in the calculation version.
	 */
	private void processCalcSetEquations(Connection c, CalculationData calculation, String type, String oldName, String newName, List<String> changeLog) throws IOException, SQLException, DocumentException, SAXException {
		processCalcSetEquations(c, calculation, null, type, oldName, newName, changeLog);
	}
	
	
	/**
	 * Same scan, touch and rewrite sequence as processCalcEquations, applied to calc_set_equation.
	 * Here the key also includes calc_set_name, so set equations can be narrowed to one set.
	 */
	private void processCalcSetEquations(Connection c, CalculationData calculation, String calcSetName, String type, String oldName, String newName, List<String> changeLog) throws IOException, SQLException, DocumentException, SAXException {
		ArrayList<SetEqnData> equationsToModify = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Find set definitions in equations/iterations/conditions
			String sql = "select object_id, daytime, calc_set_name, seq_no, object_id||'$'||to_char(daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||'$'||calc_set_name||'$'||seq_no||': '||ec_calculation_version.name(object_id,daytime)||', set '||calc_set_name||', eqn '||exec_order as ref, \r\n" + 
					"       iterations, condition, equation \r\n" + 
					"from calc_set_equation \r\n" + 
					"where object_id = ? \r\n" + 
					"and daytime = ? \r\n";
			// The filter and its third placeholder are added together so the bind count always
			// matches the SQL text.
			if (calcSetName != null) {
				sql += "and calc_set_name = ? \r\n";
			}
			ps = c.prepareStatement(sql);
			ps.setString(1, calculation.objectId);
			ps.setDate(2, calculation.daytime);
			if (calcSetName != null) {
				ps.setString(3, calcSetName);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				int numChanges = 0;
				numChanges += processMathml(rs.getClob("iterations"), type, oldName, newName, false);
				numChanges += processMathml(rs.getClob("condition"), type, oldName, newName, false);
				numChanges += processMathml(rs.getClob("equation"), type, oldName, newName, false);
				if (numChanges > 0) {
					log.debug(rs.getString("ref") + ": " + numChanges + " reference(s) found.");
					equationsToModify.add(new SetEqnData(rs.getString("object_id"), rs.getDate("daytime"), rs.getString("calc_set_name"), rs.getInt("seq_no"), rs.getString("ref")));
				} else {
					log.debug(rs.getString("ref") + ": no references found.");
				}
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		for (SetEqnData eqn: equationsToModify) {
			log.debug("Touching " + eqn.ref + " to get a new version.");
			// Set the revision metadata and create a new version automatically
			try {
				ps = c.prepareStatement(
						"update calc_set_equation "
								+ "set rev_no=rev_no+1, "
								+ "rev_text=?, "
								+ "last_updated_by=? "
								+ "where object_id=? "
								+ "and daytime=? "
								+ "and calc_set_name=? "
								+ "and seq_no=?");
				ps.setString(1, "Renamed " + type + " " + oldName + " to " + newName + ".");
				ps.setString(2, ECSessionContext.getUserId());
				ps.setString(3, eqn.objectId);
				ps.setDate(4, eqn.daytime);
				ps.setString(5, eqn.setName);
				ps.setInt(6, eqn.seqNo);
				ps.executeUpdate();
			} finally {
				ConnectionFactory.cleanUp(null, ps, null);
			}
			
			log.debug("Updating " + eqn.ref + " with the new " + type + " name.");
			int numChanges = 0;
			try {
				// The row is selected and locked by all four key columns, the same columns the
				// revision update used.
				ps = c.prepareStatement("select iterations, condition, equation from calc_set_equation where object_id=? and daytime=? and calc_set_name=? and seq_no=? for update");
				ps.setString(1, eqn.objectId);
				ps.setDate(2, eqn.daytime);
				ps.setString(3, eqn.setName);
				ps.setInt(4, eqn.seqNo);
				rs = ps.executeQuery();
				while (rs.next()) {
					numChanges += processMathml(rs.getClob("iterations"), type, oldName, newName, true);
					numChanges += processMathml(rs.getClob("condition"), type, oldName, newName, true);
					numChanges += processMathml(rs.getClob("equation"), type, oldName, newName, true);
				}
			} finally {
				ConnectionFactory.cleanUp(null, ps, rs);
			}
			// One entry per touched set equation, carrying the count from the locked rewrite.
			changeLog.add(eqn.ref + ": " + numChanges);
			log.debug(eqn.ref + " updated successfully, " + numChanges + " occurences renamed.");
		}
	}

	
	/**
	 * Same scan, touch and rewrite sequence over the single calc_rule_definition CLOB of each rule
	 * version in the context, keyed by object and daytime.
	 */
	private void processCalcRules(Connection c, String calcContextId, String type, String oldName, String newName, List<String> changeLog) throws IOException, SQLException, DocumentException, SAXException {
		ArrayList<CalcRuleData> calcRulesToModify = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select object_id, daytime, object_id||'$'||to_char(daytime,'yyyy-mm-dd\"T\"hh24:mi:ss')||': '||name as ref, calc_rule_definition from calc_rule_version where calc_context_id = ? ";
			ps = c.prepareStatement(sql);
			ps.setString(1, calcContextId);
			rs = ps.executeQuery();
			while (rs.next()) {
				// A rule version is queued only when its definition holds at least one matching ci
				// element.
				int numChanges = processMathml(rs.getClob("calc_rule_definition"), type, oldName, newName, false);
				if (numChanges > 0) {
					log.debug(rs.getString("ref") + ": " + numChanges + " reference(s) found.");
					calcRulesToModify.add(new CalcRuleData(rs.getString("object_id"), rs.getDate("daytime"), rs.getString("ref")));
				} else {
					log.debug(rs.getString("ref") + ": no references found.");
				}
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		for (CalcRuleData eqn: calcRulesToModify) {
			log.debug("Touching " + eqn.ref + " to get a new version.");
			// Set the revision metadata and create a new version automatically
			try {
				ps = c.prepareStatement(
						"update calc_rule_version "
								+ "set rev_no=rev_no+1, "
								+ "rev_text=?, "
								+ "last_updated_by=? "
								+ "where object_id=? "
								+ "and daytime=?");
				ps.setString(1, "Renamed " + type + " " + oldName + " to " + newName + ".");
				ps.setString(2, ECSessionContext.getUserId());
				ps.setString(3, eqn.objectId);
				ps.setDate(4, eqn.daytime);
				ps.executeUpdate();
			} finally {
				ConnectionFactory.cleanUp(null, ps, null);
			}
			
			log.debug("Updating " + eqn.ref + " with the new " + type + " name.");
			int numChanges = 0;
			try {
				// Locks the rule version after its revision update so the definition CLOB can be
				// rewritten through the returned locator.
				ps = c.prepareStatement("select calc_rule_definition from calc_rule_version where object_id=? and daytime=? for update");
				ps.setString(1, eqn.objectId);
				ps.setDate(2, eqn.daytime);
				rs = ps.executeQuery();
				while (rs.next()) {
					numChanges += processMathml(rs.getClob("calc_rule_definition"), type, oldName, newName, true);
				}
			} finally {
				ConnectionFactory.cleanUp(null, ps, rs);
			}
			changeLog.add(eqn.ref + ": " + numChanges);
			log.debug(eqn.ref + " updated successfully, " + numChanges + " occurences renamed.");
		}
	}
	
	
	/**
	 * Parses a MathML CLOB with dom4j, counts and renames matching ci elements in memory, and,
	 * only when update is true and something matched, replaces the CLOB content with the modified
	 * document. A null or zero-length CLOB counts as 0 without parsing.
	 */
	private int processMathml(Clob clob, String type, String oldName, String newName, boolean update) throws IOException, SQLException, DocumentException, SAXException {
		Reader reader = null;
		Writer writer = null;
		int numChanges = 0;
		try {
			if (clob==null || clob.length()==0) {
				return 0;
			}
			reader = clob.getCharacterStream();
			SAXReader saxReader = new SAXReader();
			// Do not resolve external entities or DTDs
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The three features are set before read, so DTDs and external entities are neither
			// fetched nor expanded while parsing.
			Document doc = saxReader.read(reader);
			// The count comes from the in-memory rename, which always edits the document; with
			// update=false the edits are simply discarded.
			numChanges = processMathml(doc, type, oldName, newName);
			
			if (numChanges>0 && update) {
				// Truncating to zero first means a shorter new text leaves no tail of the old one;
				// JDBC LOB positions start at 1, so writing begins at the first character.
				clob.truncate(0);
				writer = clob.setCharacterStream(1);
				OutputFormat of = new OutputFormat();
				// The XML declaration is left out, so the rewritten CLOB holds just the element
				// markup.
				of.setSuppressDeclaration(true);
				XMLWriter xmlWriter = new XMLWriter(writer, of);
				xmlWriter.write(doc);
				xmlWriter.flush();
				writer.flush();
			}
			return numChanges;
		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block or a count already returned.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Depth-first walk over elements. Each element named ci whose type attribute equals the
	 * renamed type and whose text equals oldName exactly, case and whitespace included, gets
	 * newName as its text. Matches in all descendants are summed; for example, one ci in the
	 * condition and two in the equation of a row give 3.
	 */
	private int processMathml(Node node, String type, String oldName, String newName) {
		int numChanges = 0;
		if (node instanceof Element) {
			Element elm = (Element)node;
			// The type check keeps a variable and a set that share the same name apart; a ci
			// without a type attribute never matches.
			if ("ci".equals(elm.getName()) && type.equals(elm.attributeValue("type")) && oldName.equals(elm.getText())) {
				elm.setText(newName);
				numChanges++;
			}
		}
		// selectNodes("*") returns only child elements, so text and attribute nodes are never
		// visited.
		for (Object childNode : node.selectNodes("*")) {
			numChanges += processMathml((Node) childNode, type, oldName, newName);
		}
		return numChanges;
	}
	
	
	/**
	 * Reads the xls_template BLOB of one calculation version and counts mapping references. If any
	 * exist, it bumps the version's revision columns, re-selects the row FOR UPDATE and lets the
	 * BLOB overload rewrite the workbook in place. One change log entry is written per updated
	 * calculation version.
	 */
	private void processWorkbook(Connection c, CalculationData calculation, String type, String oldName, String newName, List<String> changeLog) throws IOException, SQLException, AsposeException {
		boolean needToUpdate = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Find references in the workbook template of the calculation
			String sql = "select xls_template from calculation_version where object_id = ? and daytime = ?";
			ps = c.prepareStatement(sql);
			ps.setString(1, calculation.objectId);
			ps.setDate(2, calculation.daytime);
			rs = ps.executeQuery();
			while (rs.next()) {
				// update=false, so the workbook is only loaded and scanned here; the BLOB is not
				// written.
				int numChanges = processWorkbook(rs.getBlob("xls_template"), type, oldName, newName, false);
				if (numChanges > 0) {
					log.debug(calculation.ref + ": " + numChanges + " reference(s) found.");
					needToUpdate = true;
				} else {
					log.debug(calculation.ref + ": no references found.");
				}
			}
		} finally {
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		if (needToUpdate) {
			log.debug("Touching " + calculation.ref + " to get a new version.");
			// Set the revision metadata and create a new version automatically
			try {
				ps = c.prepareStatement(
						"update calculation_version "
								+ "set rev_no=rev_no+1, "
								+ "rev_text=?, "
								+ "last_updated_by=? "
								+ "where object_id=? "
								+ "and daytime=?");
				ps.setString(1, "Renamed " + type + " " + oldName + " to " + newName + ".");
				ps.setString(2, ECSessionContext.getUserId());
				ps.setString(3, calculation.objectId);
				ps.setDate(4, calculation.daytime );
				ps.executeUpdate();
			} finally {
				ConnectionFactory.cleanUp(null, ps, null);
			}
			
			log.debug("Updating " + calculation.ref + " with the new " + type + " name.");
			int numChanges = 0;
			try {
				// The lock yields a writable BLOB locator for the rewrite that follows.
				ps = c.prepareStatement("select xls_template from calculation_version where object_id=? and daytime=? for update");
				ps.setString(1, calculation.objectId);
				ps.setDate(2, calculation.daytime);
				rs = ps.executeQuery();
				while (rs.next()) {
					numChanges += processWorkbook(rs.getBlob("xls_template"), type, oldName, newName, true);
				}
			} finally {
				ConnectionFactory.cleanUp(null, ps, rs);
			}
			// The count is the one from the locked rewrite pass.
			changeLog.add(calculation.ref + ": " + numChanges);
			log.debug(calculation.ref + " updated successfully, " + numChanges + " occurences renamed.");
		}
	}
	
	
	/**
	 * Loads the BLOB as a licensed Aspose workbook and walks every row of each mapping sheet
	 * returned by XLSWorkbook. It renames variable or set references per the type, and only when
	 * update is true and something changed replaces the BLOB with the saved workbook. A type other
	 * than the two constants changes nothing.
	 */
	private int processWorkbook(Blob blob, String type, String oldName, String newName, boolean update) throws IOException, SQLException, AsposeException {
		InputStream inStrm = null;
		OutputStream outStrm = null;
		int numChanges = 0;
		try {
			if (blob==null || blob.length()==0) {
				return 0;
			}
			
			inStrm = blob.getBinaryStream();
			
			Workbook wb = null;
			try {
				// Any failure while loading is rethrown as AsposeException with the cause
				// attached.
				wb = new LicensedWorkbook(inStrm);
			} catch (Exception e) {
				throw new AsposeException("Exception when generating LicensedWorkbook from inputstream: ", e);
			}

			List<Worksheet> mappingSheets = XLSWorkbook.getMappingSheets(wb);

			for (Worksheet ws: mappingSheets) {
				log.debug("Looking for mappings in sheet '" + ws.getName() + "'");
				int maxRow = ws.getCells().getMaxRow();
				// getMaxRow is an index, so the loop bound is inclusive to reach the last row.
				for (int r=0; r<=maxRow; r++) {
					Row row = ws.getCells().getRows().get(r);
					
					if (TYPE_VARIABLE.equals(type)) {
						numChanges += processWorkbookVariables(row, oldName, newName);
					} else if (TYPE_SET.equals(type)) {
						numChanges += processWorkbookSets(row, oldName, newName);
					}
				}
			}

			// With update=false the in-memory workbook changes are dropped, which keeps the scan
			// pass read-only.
			if (numChanges>0 && update) {
				blob.truncate(0);
				// Same truncate-then-write-from-position-1 approach as the CLOB rewrite, here with
				// the binary stream.
				outStrm = blob.setBinaryStream(1);
				try {
					wb.save(outStrm, 5);
				} catch (Exception e) {
					throw new AsposeException("Exception when saving workbook to outputstream: ", e);
				}
				outStrm.flush();
			}
			// Stream close failures in the finally block are ignored, as in the MathML path.
			return numChanges;
		} finally {
			try {
				if (inStrm != null) {
					inStrm.close();
				}
			} catch (Exception e) {}
			try {
				if (outStrm != null) {
					outStrm.close();
				}
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Only READ and WRITE mapping rows carry a variable name, in the source column. The trimmed
	 * value must equal oldName exactly, and the whole cell is then replaced with newName.
	 */
	private int processWorkbookVariables(Row row, String oldName, String newName) {
		int numChanges = 0;
		String mapType = getCellValue(row, IMapping.MAPPINGTYPE_COLUMN);
		if (mapType.equals("WRITE") || mapType.equals("READ")) {
			String varName = getCellValue(row, IMapping.SOURCE_COLUMN);
			if (varName.equals(oldName)) {
				row.get(IMapping.SOURCE_COLUMN).setValue(newName);
				numChanges++;
			}
		}
		return numChanges;
	}
	
	
	/**
	 * Handles two kinds of set reference. In READ, WRITE, ATTRIBUTE and TEMPORARY rows the set
	 * appears inside key cells; in SET rows it is the source cell, optionally after a colon
	 * prefix. Each replaced cell counts as one change.
	 */
	private int processWorkbookSets(Row row, String oldName, String newName) {
		int numChanges = 0;
		String mapType = getCellValue(row, IMapping.MAPPINGTYPE_COLUMN);
		if (mapType.equals("WRITE") || mapType.equals("READ") || mapType.equals("ATTRIBUTE") || mapType.equals("TEMPORARY")) {
			// Find and replace set definitions in keys
			for (int keyNum=0; keyNum<5; keyNum++) {
				String key = getCellValue(row, IMapping.FIRSTKEY_COLUMN+keyNum);
				// A set key looks like "[prefix:SET]". Since index 0 is always the bracket, the
				// colon test just requires a colon to be present.
				if (key!=null && key.startsWith("[") && key.endsWith("]") && key.indexOf(':')>0) {
					int setNameStartIndex = key.indexOf(':') + 1;
					// The name runs from after the first colon to before the closing bracket. For
					// "[NODE:WELLS]" the colon is at 5, so substring(6, 11) gives "WELLS"; with
					// two colons, "[A:B:C]" yields "B:C".
					String setName = key.substring(setNameStartIndex, key.length()-1);
					log.debug("Found set reference '" + key + "' to set '" + setName + "'.");
					if (setName.equals(oldName)) {
						// Keeps everything up to and including the first colon and appends the new
						// name and bracket. For example, "[NODE:WELLS]" renamed to PRODUCERS
						// becomes "[NODE:PRODUCERS]".
						String newKey = key.substring(0, setNameStartIndex) + newName + "]";
						log.debug("Replacing old key '" + key + "' with new key '" + newKey + "'.");
						row.get(IMapping.FIRSTKEY_COLUMN+keyNum).setValue(newKey);
						numChanges++;
					}
				}
			}
		} else if (mapType.equals("SET")) {
			// Find and replace set name in mapping
			String prefix = "";
			String setName = getCellValue(row, IMapping.SOURCE_COLUMN);
			int colonIndex = setName.indexOf(':');
			// A colon at index 0 is not treated as a prefix separator. ":S" is compared whole,
			// while "X:S" splits into prefix "X:" and name "S".
			if (colonIndex > 0) {
				prefix = setName.substring(0, colonIndex+1);
				setName = setName.substring(colonIndex+1);
			}
			log.debug("Found set reference '" + setName + "' with prefix '" + prefix + "'.");
			// Only the part after the prefix is compared, so "X:OLD" renamed to NEW is written
			// back as "X:NEW".
			if (setName.equals(oldName)) {
				String newValue = prefix + newName;
				log.debug("Replacing old set reference '" + prefix + setName + "' with new key '" + newValue + "'.");
				row.get(IMapping.SOURCE_COLUMN).setValue(newValue);
				numChanges++;
			}
		}
		return numChanges;
	}
	
	
	/**
	 * Returns "" for a missing cell and the trimmed string value otherwise, so callers can call
	 * equals on the result without a null check.
	 */
	private String getCellValue(Row row, int index) {
		if (row.get(index) == null) {
			return "";
		} else {
			return row.get(index).getStringValue().trim();
		}
	}
}
