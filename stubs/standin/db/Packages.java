/*
 * Stand-in for the Oracle database's PL/SQL packages and built-ins that the project's SQL calls
 * (EcDp_Objects, EcDp_System_Key, EcDp_Calculation, ec_calculation, ... and TO_NUMBER,
 * EMPTY_BLOB, EMPTY_CLOB), and for the INSTEAD OF trigger that makes the view ov_calculation
 * updatable. Each is an H2 alias (standin/db/packages.sql; the trigger: standin/db/triggers.sql)
 * for a method here that does its work on the tables of schema.sql. The user-exit packages (Ue_*)
 * do nothing, as user exits no project has filled in.
 */
package standin.db;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.api.Trigger;

public final class Packages {

	private static final String[] SET_TABLES = { "calc_set", "calc_set_condition", "calc_set_combination", "calc_set_equation" };
	private static final String[] SET_KEYS = { "OBJECT_ID", "DAYTIME", "CALC_SET_NAME" };
	private static final String[] VARIABLE_TABLES = { "calc_variable", "calc_var_read_mapping", "calc_var_write_mapping",
			"calc_var_key_read_mapping", "calc_var_key_write_mapping" };
	private static final String[] VARIABLE_KEYS = { "OBJECT_ID", "CALC_VAR_SIGNATURE" };

	private Packages() {
	}

	// ---- Oracle built-ins

	public static BigDecimal toNumber(String text) {
		return text == null || text.trim().length() == 0 ? null : new BigDecimal(text.trim());
	}

	public static byte[] emptyBlob() {
		return new byte[0];
	}

	public static Clob emptyClob(Connection c) throws SQLException {
		return c.createClob();
	}

	// ---- EcDp_System_Key, EcDp_Objects, EcDp_ClassMeta, EcDp_Calc_Meta, EcDp_Unit, EcDp_Task_Detail

	/** Next number of a named counter, starting at 1. */
	public static long assignNextNumber(Connection c, String key) throws SQLException {
		if (update(c, "update system_key set last_no = last_no + 1 where key_name = ?", key) == 0) {
			update(c, "insert into system_key (key_name, last_no) values (?, 1)", key);
		}
		return ((Number) value(c, "select last_no from system_key where key_name = ?", key)).longValue();
	}

	public static String getObjIdFromCode(Connection c, String className, String code) throws SQLException {
		return text(c, "select object_id from objects where class_name = ? and code = ?", className, code);
	}

	public static String getObjCode(Connection c, String objectId) throws SQLException {
		return text(c, "select code from objects where object_id = ?", objectId);
	}

	public static Timestamp getObjStartDate(Connection c, String objectId) throws SQLException {
		return (Timestamp) value(c, "select object_start_date from objects where object_id = ?", objectId);
	}

	public static Timestamp getObjEndDate(Connection c, String objectId) throws SQLException {
		return (Timestamp) value(c, "select object_end_date from objects where object_id = ?", objectId);
	}

	/** Name of the object's version in force at daytime. */
	public static String getObjName(Connection c, String objectId, Timestamp daytime) throws SQLException {
		return text(c, "select name from objects_version where object_id = ? and (daytime is null or daytime <= ?)"
				+ " and (end_date is null or end_date > ?) order by daytime desc", objectId, daytime, daytime);
	}

	/** The view holding a class's rows, named after its class type (OV_, IV_, DV_ or TV_ and the class name). */
	public static String getClassViewName(Connection c, String className) throws SQLException {
		String type = text(c, "select class_type from class where class_name = ?", className);
		String prefix = type == null ? null
				: type.equals("OBJECT") ? "OV_" : type.equals("INTERFACE") ? "IV_" : type.equals("DATA") ? "DV_" : type.equals("TABLE") ? "TV_" : null;
		return prefix == null ? null : prefix + className.toUpperCase();
	}

	/** The calculation data type (NUMBER, DATE or STRING) of a class attribute or variable data type. */
	public static String getCalcDataType(String dataType) {
		if (dataType == null) {
			return null;
		}
		String t = dataType.toUpperCase();
		if (Arrays.asList("NUMBER", "INTEGER", "FLOAT", "DECIMAL", "DOUBLE").contains(t)) {
			return "NUMBER";
		}
		return t.equals("DATE") || t.equals("TIMESTAMP") ? "DATE" : "STRING";
	}

	/** value * factor + offset_value for the pair of units; the value itself between equal units. */
	public static BigDecimal convertValue(Connection c, BigDecimal value, String fromUnit, String toUnit) throws SQLException {
		if (value == null || fromUnit.equals(toUnit)) {
			return value;
		}
		try (ResultSet rs = query(c, "select factor, offset_value from unit_conversion where from_unit = ? and to_unit = ?", fromUnit, toUnit)) {
			return rs.next() ? value.multiply(rs.getBigDecimal(1)).add(rs.getBigDecimal(2)) : null;
		}
	}

	/** "Label KEY=value, ..." for the record with this rec_id in the class's view, keyed by its key attributes. */
	public static String recIdDetailDescription(Connection c, String className, String recId) throws SQLException {
		String view = getClassViewName(c, className);
		if (view == null) {
			return null;
		}
		List<String> keys = new ArrayList<String>();
		try (ResultSet rs = query(c, "select attribute_name from class_attribute where class_name = ? and is_key = 'Y' order by attribute_name", className)) {
			while (rs.next()) {
				keys.add(rs.getString(1));
			}
		}
		try (ResultSet rs = query(c, "select * from " + view + " where rec_id = ?", recId)) {
			if (!rs.next()) {
				return null;
			}
			String label = Ec.label(c, className);
			StringBuilder b = new StringBuilder(label != null ? label : className);
			for (int i = 0; i < keys.size(); i++) {
				b.append(i == 0 ? " " : ", ").append(keys.get(i)).append('=').append(rs.getString(keys.get(i)));
			}
			return b.toString();
		}
	}

	// ---- EcDp_Calculation

	/** Names of the calculation and the process calculations above it, joined with "/". */
	public static String getCalculationPath(Connection c, String calculationId, Timestamp daytime) throws SQLException {
		String path = null;
		String id = calculationId;
		for (int depth = 0; id != null && depth < 20; depth++) {
			String name = versioned(c, "calculation_version", "name", id, daytime, "<=");
			path = path == null ? name : name + "/" + path;
			id = text(c, "select min(e.calculation_id) from calc_process_element e, calc_process_elm_version v where v.object_id = e.object_id"
					+ " and v.implementing_calc_id = ? and v.daytime <= ? and (v.end_date is null or v.end_date > ?)", id, daytime, daytime);
		}
		return path;
	}

	/** Object filter user exit: with none configured every object is kept. */
	public static String calcObjAttrFilter(Timestamp start, Timestamp end, String className, String attribute, String value,
			String paramNames, String paramValues) {
		return "Y";
	}

	/** Copies a set with its conditions, combinations and equations; a null id or daytime keeps the set's own. */
	public static void copySetDefinition(Connection c, String objectId, Timestamp daytime, String setName, String newObjectId,
			Timestamp newDaytime, String newSetName) throws SQLException {
		Object[] to = { newObjectId != null ? newObjectId : objectId, newDaytime != null ? newDaytime : daytime, newSetName };
		for (String table : SET_TABLES) {
			copyRows(c, table, SET_KEYS, new Object[] { objectId, daytime, setName }, to);
		}
	}

	/** The set's name if the target version has no set of that name, else the name with the first free "_n". */
	public static String getSetDefinitionCopyName(Connection c, String objectId, Timestamp daytime, String setName, String newObjectId,
			Timestamp newDaytime) throws SQLException {
		String name = setName;
		for (int n = 1; value(c, "select 1 from calc_set where object_id = ? and daytime = ? and calc_set_name = ?", newObjectId, newDaytime, name) != null; n++) {
			name = setName + "_" + n;
		}
		return name;
	}

	public static void deleteCalcSet(Connection c, String objectId, Timestamp daytime, String setName) throws SQLException {
		for (int i = SET_TABLES.length - 1; i >= 0; i--) {
			update(c, "delete from " + SET_TABLES[i] + " where object_id = ? and daytime = ? and calc_set_name = ?", objectId, daytime, setName);
		}
	}

	/** Gives the local variable the new name, keeping the dimensions of its signature. */
	public static void renameLocalVariable(Connection c, String objectId, Timestamp daytime, String signature, String newName) throws SQLException {
		update(c, "update calc_variable_local set calc_var_signature = ? where object_id = ? and daytime = ? and calc_var_signature = ?",
				newSignature(signature, newName), objectId, daytime, signature);
	}

	/** Deletes a process element with its versions, iterations and the transitions from or to it. */
	public static void deleteCalcProcElement(Connection c, String objectId) throws SQLException {
		update(c, "delete from calc_process_transition where object_id in (select object_id from calc_proc_tran_version"
				+ " where from_element_id = ? or to_element_id = ?)", objectId, objectId);
		update(c, "delete from calc_proc_tran_version where from_element_id = ? or to_element_id = ?", objectId, objectId);
		update(c, "delete from calc_proc_elm_iteration where object_id = ?", objectId);
		update(c, "delete from calc_process_elm_version where object_id = ?", objectId);
		update(c, "delete from calc_process_element where object_id = ?", objectId);
	}

	public static void deleteCalcProcTransition(Connection c, String objectId) throws SQLException {
		update(c, "delete from calc_proc_tran_version where object_id = ?", objectId);
		update(c, "delete from calc_process_transition where object_id = ?", objectId);
	}

	// ---- EcDp_Calc_Mapping

	/**
	 * Copies a global variable with its mappings under the new name with the old dimensions (the
	 * caller passes no new signature).
	 */
	public static void copyVariable(Connection c, String contextId, String signature, String newSignature, String newName) throws SQLException {
		Object[] to = { contextId, newSignature(signature, newName) };
		for (String table : VARIABLE_TABLES) {
			copyRows(c, table, VARIABLE_KEYS, new Object[] { contextId, signature }, to);
		}
	}

	public static void deleteVariable(Connection c, String contextId, String signature) throws SQLException {
		for (int i = VARIABLE_TABLES.length - 1; i >= 0; i--) {
			update(c, "delete from " + VARIABLE_TABLES[i] + " where object_id = ? and calc_var_signature = ?", contextId, signature);
		}
	}

	// ---- Ue_Calc_Engine

	public static void postDataWrite(String runNo, String transactionStart, String transactionEnd, String start, String end,
			String context, String job, String logLevel, String period, String calcCollectionId, String dataset, String extras) {
	}

	/** Column lookups of the ec_<table> packages: the column's value in the row with the given key. */
	public static final class Ec {
		private Ec() {
		}

		public static String calcContextId(Connection c, String id) throws SQLException {
			return text(c, "select calc_context_id from calculation where object_id = ?", id);
		}

		public static String calcScope(Connection c, String id) throws SQLException {
			return text(c, "select calc_scope from calculation where object_id = ?", id);
		}

		public static String calcType(Connection c, String id) throws SQLException {
			return text(c, "select calc_type from calculation where object_id = ?", id);
		}

		public static String calculationName(Connection c, String id, Timestamp daytime) throws SQLException {
			return versioned(c, "calculation_version", "name", id, daytime, "=");
		}

		public static Blob xlsTemplate(Connection c, String id, Timestamp daytime) throws SQLException {
			return (Blob) value(c, "select xls_template from calculation_version where object_id = ? and daytime = ?", id, daytime);
		}

		public static Clob iterations(Connection c, String id, Timestamp daytime, BigDecimal seqNo) throws SQLException {
			return (Clob) value(c, "select iterations from calc_equation where object_id = ? and daytime = ? and seq_no = ?", id, daytime, seqNo);
		}

		public static Clob condition(Connection c, String id, Timestamp daytime, BigDecimal seqNo) throws SQLException {
			return (Clob) value(c, "select condition from calc_equation where object_id = ? and daytime = ? and seq_no = ?", id, daytime, seqNo);
		}

		public static Clob equation(Connection c, String id, Timestamp daytime, BigDecimal seqNo) throws SQLException {
			return (Clob) value(c, "select equation from calc_equation where object_id = ? and daytime = ? and seq_no = ?", id, daytime, seqNo);
		}

		public static String altCode(Connection c, String code, String codeType) throws SQLException {
			return text(c, "select alt_code from prosty_codes where code = ? and code_type = ?", code, codeType);
		}

		/** Of the override in force at daytime (the caller compares with "<="). */
		public static String baseProfileCode(Connection c, String id, Timestamp daytime, String profile, String compare) throws SQLException {
			return text(c, "select base_profile_code from calc_log_profile_ovrd where object_id = ? and profile_code = ? and daytime ="
					+ " (select max(daytime) from calc_log_profile_ovrd where object_id = ? and profile_code = ? and daytime <= ?)", id, profile, id, profile, daytime);
		}

		public static String objectTypeDataType(Connection c, String contextId, String objectTypeCode) throws SQLException {
			return text(c, "select data_type from calc_object_type where object_id = ? and object_type_code = ?", contextId, objectTypeCode);
		}

		public static String ownerClassName(Connection c, String className) throws SQLException {
			return text(c, "select owner_class_name from class where class_name = ?", className);
		}

		public static String classType(Connection c, String className) throws SQLException {
			return text(c, "select class_type from class where class_name = ?", className);
		}

		public static String label(Connection c, String className) throws SQLException {
			return text(c, "select label from class where class_name = ?", className);
		}

		public static String attributeDataType(Connection c, String className, String attribute) throws SQLException {
			return text(c, "select data_type from class_attribute where class_name = ? and attribute_name = ?", className, attribute);
		}

		public static String contextName(Connection c, String id, Timestamp daytime, String compare) throws SQLException {
			return versioned(c, "calc_context_version", "name", id, daytime, compare);
		}

		public static String isSystemCode(Connection c, String id) throws SQLException {
			return text(c, "select is_system_code from calc_rule where object_id = ?", id);
		}
	}

	/**
	 * Makes the view ov_calculation updatable for the updates the project makes through it, of
	 * columns of calculation_version: an UPDATE of the view updates the columns of
	 * calculation_version that the view shows, in the row of the view's object_id and daytime.
	 */
	public static final class CalculationViewUpdate implements Trigger {
		private List<String> names;

		public void init(Connection c, String schema, String trigger, String table, boolean before, int type) throws SQLException {
			names = columns(c, table);
		}

		public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
			List<Object> args = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder();
			for (String col : columns(c, "calculation_version")) {
				int i = names.indexOf(col);
				if (i >= 0 && !col.equals("OBJECT_ID") && !col.equals("DAYTIME")) {
					sql.append(sql.length() == 0 ? "" : ", ").append(col).append(" = ?");
					args.add(newRow[i]);
				}
			}
			args.add(oldRow[names.indexOf("OBJECT_ID")]);
			args.add(oldRow[names.indexOf("DAYTIME")]);
			update(c, "update calculation_version set " + sql + " where object_id = ? and daytime = ?", args.toArray());
		}
	}

	// ---- helpers

	private static String newSignature(String signature, String newName) {
		int dims = signature.indexOf('[');
		return dims > 0 ? newName + signature.substring(dims) : newName;
	}

	/** A column of a versioned table: of the version starting at daytime ("="), or in force then ("<="). */
	private static String versioned(Connection c, String table, String column, String id, Timestamp daytime, String compare) throws SQLException {
		String sql = "select " + column + " from " + table + " where object_id = ? and daytime = ";
		if ("<=".equals(compare)) {
			return text(c, sql + "(select max(daytime) from " + table + " where object_id = ? and daytime <= ?)", id, id, daytime);
		}
		return text(c, sql + "?", id, daytime);
	}

	/** Inserts copies of the rows with key values from, under key values to. */
	private static void copyRows(Connection c, String table, String[] keys, Object[] from, Object[] to) throws SQLException {
		List<String> rest = columns(c, table);
		rest.removeAll(Arrays.asList(keys));
		String others = rest.isEmpty() ? "" : ", " + String.join(", ", rest);
		String marks = String.join(", ", java.util.Collections.nCopies(keys.length, "?"));
		Object[] args = Arrays.copyOf(to, keys.length * 2);
		System.arraycopy(from, 0, args, keys.length, keys.length);
		update(c, "insert into " + table + " (" + String.join(", ", keys) + others + ") select " + marks + others + " from " + table
				+ " where " + String.join(" = ? and ", keys) + " = ?", args);
	}

	/** Column names of a table or view. */
	static List<String> columns(Connection c, String table) throws SQLException {
		List<String> cols = new ArrayList<String>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				cols.add(md.getColumnName(i));
			}
		}
		return cols;
	}

	private static ResultSet query(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	private static Object value(Connection c, String sql, Object... args) throws SQLException {
		try (ResultSet rs = query(c, sql, args)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static String text(Connection c, String sql, Object... args) throws SQLException {
		Object v = value(c, sql, args);
		return v == null ? null : v.toString();
	}

	private static int update(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}
}
