/*
 * Builds a downloadable SQL*Plus script that recreates calculation configuration rows, read from
 * the current database, on another database. init validates the request parameters and records the
 * export kind; writeContent, which must run after init, opens a connection and sends it to one of
 * five export paths. Each path calls the Handle* helpers, which query views or tables and write
 * one PL/SQL block per class through buildSQL, with values turned into SQL literals by
 * getColumnValueAsSqlString. Rows link to their owners by object code, resolved on the target
 * through EcDp_Objects.getObjIdFromCode, so owner rows are written before the rows that refer to
 * them. CLOB and BLOB contents are appended afterwards in separate chunked blocks.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CalculationExporter implements IStreamingDownloadContent {
    /**
     * Maps one column of a class view to its column in the target table; relLookupTableName is
     * non-null only for relation columns, whose code value is turned back into an object id when
     * the insert is built.
     */
    private class ColumnInfo {
        public String viewColumnName;
        public String tableColumnName;
        public String relLookupTableName;
    }

    /**
     * Target table plus its columns, kept in the sort order read by getTableInfo; buildSQL uses
     * this same order for both the column list and the values list.
     */
    private class TableInfo {
        public String tableName;
        public ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    }

    /**
     * A calculation set whose base set name is set by a later update. All three fields hold SQL
     * expressions or literals, not raw values.
     */
    private class SetInfo {
        public String objectId;
        public String setName;
        public String baseSetName;
    }

    private Logger log = Logger.getLogger(CalculationExporter.class);
    /**
     * Every parameter field starts as an empty string, so a parameter that is absent or not a
     * String still fails the emptiness checks in init.
     */
    private String exportType = "";
    private String calculationId = "";
    private String calcContextId = "";
    private String variableSignature = "";
    private String objectTypeCode = "";

    /**
     * max-age=0 keeps clients from reusing an earlier export of data that may have changed since.
     */
    public String getCacheControl() throws DownloadContentException {
        return "max-age=0";
    }

    public String getContentDisposition() throws DownloadContentException {
        return "attachment;filename=calc_export.sql";
    }

    public String getContentType() throws DownloadContentException {
        return "application/octet-stream";
    }

    /**
     * The script is written straight to the output stream by writeContent, so this returns null.
     */
    public InputStream getInputStream() throws DownloadContentException {
        return null;
    }

    /**
     * Reads the five parameters, then checks that the ones the chosen export type needs are
     * non-empty. CALCULATION needs CALCULATION_ID; VARIABLE needs CALC_CONTEXT_ID and
     * VARIABLE_SIGNATURE; OBJECT_TYPE needs CALC_CONTEXT_ID and OBJECT_TYPE_CODE; ALL_VARIABLES
     * and ALL_OBJECT_TYPES need only CALC_CONTEXT_ID.
     */
    public void init(Map parameterMap) throws DownloadContentException {

        Object paramValue = parameterMap.get("EXPORT_TYPE");
        // EXPORT_TYPE is the only parameter that is rejected outright when missing or not a
        // String; the others are simply left at their empty defaults.
        if (paramValue == null || !(paramValue instanceof String)) {
            throw new DownloadContentException("Missing mandatory argument EXPORT_TYPE.");
        }
        exportType = (String) paramValue;

        paramValue = parameterMap.get("CALCULATION_ID");
        if (paramValue != null && paramValue instanceof String) {
            calculationId = (String) paramValue;
        }
        paramValue = parameterMap.get("CALC_CONTEXT_ID");
        if (paramValue != null && paramValue instanceof String) {
            calcContextId = (String) paramValue;
        }
        paramValue = parameterMap.get("VARIABLE_SIGNATURE");
        if (paramValue != null && paramValue instanceof String) {
            variableSignature = (String) paramValue;
        }
        paramValue = parameterMap.get("OBJECT_TYPE_CODE");
        if (paramValue != null && paramValue instanceof String) {
            objectTypeCode = (String) paramValue;
        }

        // Comparisons are case-sensitive, so "calculation" falls through to the invalid-value
        // error.
        if (exportType.equals("CALCULATION")) {
            if (calculationId == null || calculationId.equals("")) {
                throw new DownloadContentException("Missing mandatory argument CALCULATION_ID.");
            }
        } else if (exportType.equals("VARIABLE")) {
            if (calcContextId == null || calcContextId.equals("")) {
                throw new DownloadContentException("Missing mandatory argument CALC_CONTEXT_ID.");
            }
            if (variableSignature == null || variableSignature.equals("")) {
                throw new DownloadContentException("Missing mandatory argument VARIABLE_SIGNATURE.");
            }
        } else if (exportType.equals("ALL_VARIABLES")) {
            if (calcContextId == null || calcContextId.equals("")) {
                throw new DownloadContentException("Missing mandatory argument CALC_CONTEXT_ID.");
            }
        } else if (exportType.equals("OBJECT_TYPE")) {
            if (calcContextId == null || calcContextId.equals("")) {
                throw new DownloadContentException("Missing mandatory argument CALC_CONTEXT_ID.");
            }
            if (objectTypeCode == null || objectTypeCode.equals("")) {
                throw new DownloadContentException("Missing mandatory argument OBJECT_TYPE_CODE.");
            }
        } else if (exportType.equals("ALL_OBJECT_TYPES")) {
            if (calcContextId == null || calcContextId.equals("")) {
                throw new DownloadContentException("Missing mandatory argument CALC_CONTEXT_ID.");
            }
        } else {
            // Rejecting unknown types here means the dispatch in writeContent always finds a
            // branch when init has succeeded first.
            throw new DownloadContentException("Invalid value '" + exportType +
                "' for argument EXPORT_TYPE, should be one of the following: CALCULATION, VARIABLE, ALL_VARIABLES, OBJECT_TYPE, ALL_OBJECT_TYPES.");
        }
    }

    public void cleanup() {
    }

    /**
     * Writes the whole script in one pass on a single connection. I/O, SQL and naming failures are
     * each wrapped in a DownloadContentException, and the connection is released on every path.
     */
    public void writeContent(OutputStream out) throws DownloadContentException {
        Connection conn = null;
        try {
            conn = ConnectionFactory.getConnection();
            // US-ASCII output works because encodeText turns control characters and every
            // character above 127 into CHR/NCHR calls, so string literals in the script hold only
            // ASCII.
            Writer output = new BufferedWriter(new OutputStreamWriter(out, "US-ASCII"));
            if (exportType.equals("CALCULATION")) {
                exportCalculation(conn, output, calculationId);
            } else if (exportType.equals("VARIABLE")) {
                exportVariable(conn, output, calcContextId, variableSignature);
            } else if (exportType.equals("ALL_VARIABLES")) {
                exportVariables(conn, output, calcContextId);
            } else if (exportType.equals("OBJECT_TYPE")) {
                exportObjectType(conn, output, calcContextId, objectTypeCode);
            } else if (exportType.equals("ALL_OBJECT_TYPES")) {
                exportObjectTypes(conn, output, calcContextId);
            }
            // The BufferedWriter holds unwritten text, so without this flush the end of the script
            // would be lost; the caller's stream itself is not closed here.
            output.flush();
        } catch (IOException ex) {
            throw new DownloadContentException("Failed to output generated script: " + ex.getMessage(), ex);
        } catch (SQLException ex) {
            throw new DownloadContentException("Failed to read data from database: " + ex.getMessage(), ex);
        } catch (NamingException ex) {
            throw new DownloadContentException("Unable to create database connection: " + ex.getMessage(), ex);
        } finally {
            ConnectionFactory.cleanUp(conn, null, null);
        }
    }

    /**
     * Writes the calculation and all its private sub-calculations. The order is header, sets,
     * body, then LOBs, because later blocks look up owner ids by code in rows that earlier blocks
     * insert, and LOB blocks update rows that must already exist.
     */
    public void exportCalculation(Connection conn, Writer output, String calculationId) throws SQLException, IOException {
        // The hierarchical second part walks from the top calculation down through process
        // elements, keeping only implementing calculations whose scope is PRIVATE_SUB, so shared
        // sub-calculations are not exported.
        String stdCalculationWhere =
            "-- All relevant calculations for a given top level calculation ID\r\n" +
            "-- Uses the fact that process elements will never be versioned\r\n" +
            "-- Part 1 retrieves the top level calculation itself\r\n" +
            "select object_id from calculation_version cv2 where cv2.object_id = ?\r\n" +
            "UNION ALL\r\n" +
            "-- Part 2 retrieves any child calculations\r\n" +
            "select ev.implementing_calc_id\r\n" +
            "from calc_process_element e, calc_process_elm_version ev\r\n" +
            "where e.object_id=ev.object_id\r\n" +
            "and ec_calculation.calc_scope(ev.implementing_calc_id)='PRIVATE_SUB'\r\n" +
            "start with e.calculation_id=?\r\n" +
            "connect by e.calculation_id=prior ev.implementing_calc_id\r\n";
        // The subquery has exactly two placeholders, both the top calculation id. Each derived
        // clause embeds it once, so this two-element array serves every clause below.
        String[] stdCalcWhereParams = { calculationId, calculationId };
        String calcOwnerWhere = "object_id IN (" + stdCalculationWhere + ")";
        String calcRefWhere = "calculation_id IN (" + stdCalculationWhere + ")";
        // Process element iterations are owned by process elements, so their filter goes one level
        // further, through calc_process_element.calculation_id.
        String procElmOwnerWhere = "object_id IN (select object_id from calc_process_element where calculation_id IN (" + stdCalculationWhere + "))";
        // This clause has no placeholders, so appending it to calcOwnerWhere still needs only the
        // two shared parameters.
        String calcTypeWorkbookWhere = "ec_calculation.calc_type(object_id)='WORKBOOK'";

        // Calc header.
        handleExistingCalculation(conn, output, calculationId);
        // handleVersions=true, so for each calculation the script reuses the target's object id
        // when the code exists there, and otherwise inserts a new calculation row.
        HandleStandardObjectClass(conn, output, calcOwnerWhere, stdCalcWhereParams, "CALCULATION", "CALCULATION_VERSION", true);
        HandleStandardDataClass(conn, output, calcOwnerWhere, stdCalcWhereParams, "CALC_VARIABLE_LOCAL", "CALC_VARIABLE_LOCAL", "CALCULATION", "");

        // Calculation sets.
        Handle_CALC_SET(conn, output, calcOwnerWhere, stdCalcWhereParams);
        // Parameters are read from the CALC_PARAMETER table directly rather than through a dv_
        // view, which is why they have their own handler.
        Handle_CALC_PARAM(conn, output, calcOwnerWhere, stdCalcWhereParams);
        HandleStandardDataClass(conn, output, calcOwnerWhere, stdCalcWhereParams, "CALC_SET_CONDITION", "CALC_SET_CONDITION", "CALCULATION", "SEQ_NO");
        HandleStandardDataClass(conn, output, calcOwnerWhere, stdCalcWhereParams, "CALC_SET_COMBINATION", "CALC_SET_COMBINATION", "CALCULATION", "SEQ_NO");
        HandleStandardDataClass(conn, output, calcOwnerWhere, stdCalcWhereParams, "CALC_SET_EQUATION", "CALC_SET_EQUATION", "CALCULATION", "SEQ_NO");

        // Calculation body.
        HandleStandardDataClass(conn, output, calcOwnerWhere, stdCalcWhereParams, "CALC_EQUATION", "CALC_EQUATION", "CALCULATION", "SEQ_NO");
        // Process elements and transitions are keyed by calculation_id, so they use calcRefWhere.
        // They are always inserted with fresh ids, without version handling.
        HandleStandardObjectClass(conn, output, calcRefWhere, stdCalcWhereParams, "CALC_PROCESS_ELEMENT", "CALC_PROCESS_ELM_VERSION", false);
        HandleStandardObjectClass(conn, output, calcRefWhere, stdCalcWhereParams, "CALC_PROCESS_TRANSITION", "CALC_PROC_TRAN_VERSION", false);
        HandleStandardDataClass(conn, output, procElmOwnerWhere, stdCalcWhereParams, "CALC_PROC_ELM_ITERATION", "CALC_PROC_ELM_ITERATION", "CALC_PROCESS_ELEMENT", "SEQ_NO");

        // Equations.
        handleLobs(conn, output, calcOwnerWhere, stdCalcWhereParams, "calc_set_equation", "object_id,daytime,calc_set_name,exec_order", "description,iterations,condition,equation", null, "CALCULATION");
        // Equation text is held in CLOB columns, which getColumnValueAsSqlString writes as NULL in
        // the row inserts above. These calls then fill those columns for rows already inserted,
        // matching them by calculation code, daytime, exec order and, for set equations, set name.
        handleLobs(conn, output, calcOwnerWhere, stdCalcWhereParams, "calc_equation", "object_id,daytime,exec_order", "description,iterations,condition,equation", null, "CALCULATION");

        // Finally download the xls templates.
        handleLobs(conn, output, calcOwnerWhere + " AND " + calcTypeWorkbookWhere, stdCalcWhereParams, "calculation_version", "object_id,daytime", null, "xls_template", "CALCULATION");
    }

    /**
     * Exports the variable rows of one calculation context whose signature matches, in the same
     * way as exportVariables.
     */
    public void exportVariable(Connection conn, Writer output, String calcContextId, String varSignature) throws SQLException, IOException {
        String where = "object_id=? AND calc_var_signature=?";
        String[] params = { calcContextId, varSignature };
        exportVariables(conn, output, where, params);
    }

    public void exportVariables(Connection conn, Writer output, String calcContextId) throws SQLException, IOException {
        String where = "object_id=?";
        String[] params = { calcContextId };
        exportVariables(conn, output, where, params);
    }

    /**
     * The same where clause and parameters filter all five dv_ views, each of which must therefore
     * expose object_id (the context) and, for single-variable export, calc_var_signature.
     */
    private void exportVariables(Connection conn, Writer output, String where, String[] params) throws SQLException, IOException {
        HandleStandardDataClass(conn, output, where, params, "CALC_VARIABLE", "CALC_VARIABLE", "CALC_CONTEXT", "");
        HandleStandardDataClass(conn, output, where, params, "CALC_VAR_READ_MAPPING", "CALC_VAR_READ_MAPPING", "CALC_CONTEXT", "");
        // Here the view class name and the table name differ, so getTableInfo looks up the mapping
        // for the class and buildSQL inserts into the longer table name.
        HandleStandardDataClass(conn, output, where, params, "CALC_VAR_KEY_RD_MAPPING", "CALC_VAR_KEY_READ_MAPPING", "CALC_CONTEXT", "");
        HandleStandardDataClass(conn, output, where, params, "CALC_VAR_WRITE_MAPPING", "CALC_VAR_WRITE_MAPPING", "CALC_CONTEXT", "");
        HandleStandardDataClass(conn, output, where, params, "CALC_VAR_KEY_WR_MAPPING", "CALC_VAR_KEY_WRITE_MAPPING", "CALC_CONTEXT", "");
    }

    public void exportObjectType(Connection conn, Writer output, String calcContextId, String objectTypeCode) throws SQLException, IOException {
        String where = "object_id=? AND object_type_code=?";
        String[] params = { calcContextId, objectTypeCode };
        exportObjectTypes(conn, output, where, params);
    }

    public void exportObjectTypes(Connection conn, Writer output, String calcContextId) throws SQLException, IOException {
        String where = "object_id=?";
        String[] params = { calcContextId };
        exportObjectTypes(conn, output, where, params);
    }

    /**
     * All three object-type views write into the one CALC_OBJECT_TYPE table, and attributes and
     * their mappings follow, so their owning types exist before them in the script.
     */
    private void exportObjectTypes(Connection conn, Writer output, String where, String[] params) throws SQLException, IOException {
        // Only object types that carry an attribute filter or a parameter filter get a
        // CALC_OBJECT_FILTER row. The extra condition adds no placeholders, so params still match.
        String filterWhere = where + " AND (calc_obj_attr_filter IS NOT NULL OR parameter_filter IS NOT NULL)";
        HandleStandardDataClass(conn, output, where, params, "CALC_PREDEF_OBJECT_TYPE", "CALC_OBJECT_TYPE", "CALC_CONTEXT", "");
        HandleStandardDataClass(conn, output, where, params, "CALC_SIMPLE_OBJECT_TYPE", "CALC_OBJECT_TYPE", "CALC_CONTEXT", "");
        HandleStandardDataClass(conn, output, where, params, "CALC_DB_OBJECT_TYPE", "CALC_OBJECT_TYPE", "CALC_CONTEXT", "");

        HandleStandardDataClass(conn, output, filterWhere, params, "CALC_OBJECT_FILTER", "V_CALC_OBJECT_FILTER", "CALC_CONTEXT", "");
        HandleStandardDataClass(conn, output, where, params, "CALC_OBJECT_ATTRIBUTE", "CALC_OBJECT_ATTRIBUTE", "CALC_CONTEXT", "");
        HandleStandardDataClass(conn, output, where, params, "CALC_OBJ_ATTR_DB_MAPPING", "CALC_OBJ_ATTR_DB_MAPPING", "CALC_CONTEXT", "");
    }

    /**
     * Writes a preamble only when the calculation exists in the source database. The preamble
     * refreshes object views on the target and then stops the script with an error if a
     * calculation with the same code is already there.
     */
    private void handleExistingCalculation(Connection conn, Writer output, String calculationId) throws SQLException, IOException {
        try (PreparedStatement ps = conn.prepareStatement("select object_code from calculation where object_id=?");) {
            ps.setString(1, calculationId);
            try (ResultSet rs = ps.executeQuery();) {
                if (rs.next()) {
                    String objectCode = rs.getString("object_code");
                    output.write("\r\n");
                    // With this directive, the error raised by the guard below ends the SQL*Plus
                    // run instead of letting later blocks execute.
                    output.write("WHENEVER SQLERROR EXIT SQL.SQLCODE;\r\n");
                    output.write("BEGIN\r\n");
                    output.write("   dbms_scheduler.run_job('refresh_mv_objects');\r\n");
                    output.write("   dbms_scheduler.run_job('refresh_mv_objects_version');\r\n");
                    output.write("\r\n");
                    output.write("   EXCEPTION WHEN OTHERS THEN\r\n");
                    // Only this one error code is ignored; any other failure from the two
                    // scheduler calls is raised again.
                    output.write("      IF SQLCODE = -27475 THEN\r\n");
                    output.write("         NULL; -- Ignore if job does not exist.\r\n");
                    output.write("      ELSE\r\n");
                    output.write("         RAISE;\r\n");
                    output.write("      END IF;\r\n");
                    output.write("END;\r\n");
                    output.write("/\r\n");
                    output.write("BEGIN\r\n");
                    // The object code is escaped by encodeText and put inside the quoted literal,
                    // so quotes and special characters in it do not break the emitted statement.
                    output.write("   FOR existing_calc IN (SELECT EcDp_Objects.getObjIdFromCode('CALCULATION','" + (objectCode == null ? objectCode : encodeText(objectCode)) + "') AS OBJECT_ID FROM DUAL) LOOP\r\n");
                    output.write("      IF existing_calc.OBJECT_ID IS NOT NULL THEN\r\n");
                    output.write("         RAISE_APPLICATION_ERROR(-20000, 'Calculation already exists. You must delete the old calculation before importing it again.');\r\n");
                    output.write("      END IF;\r\n");
                    output.write("   END LOOP;\r\n");
                    output.write("END;\r\n");
                    output.write("/\r\n");
                }
            }
        }
    }

    // This method handles a standard object class.
    //   The class name must be the same as the view and the data table name.
    //   Primary key of the data table must be object_id.
    void HandleStandardObjectClass(Connection conn,
        Writer output,
        String whereClause,
        String[] whereParams,
        String className,
        String verTableName,
        boolean handleVersions) throws SQLException, IOException {
        // Writes one PL/SQL block for an object class. Each row inserts a main-table row and a
        // version row, both sharing the object id held in lv_tmp_obj_id. The two inserts use
        // mappings of different kinds, COLUMN and ATTRIBUTE, from the same class.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            output.write("\r\n");
            output.write("-- Load ");
            output.write(className);
            output.write("\r\n");
            output.write("DECLARE\r\n");
            output.write("   lv_tmp_obj_id        VARCHAR2(32);\r\n");
            output.write("BEGIN\r\n");

            // getTableInfo admits OBJECT_ID whatever its mapping type, so both the main and the
            // version insert carry the object id column.
            TableInfo tiMain = getTableInfo(conn, className, "COLUMN", className);
            TableInfo tiVer = getTableInfo(conn, className, "ATTRIBUTE", verTableName);

            // The where clause is spliced in as text, and its placeholders are bound below in
            // array order.
            String sql = "SELECT * from ov_" + className + " WHERE " + whereClause;
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < whereParams.length; i++) {
                ps.setString(i + 1, whereParams[i]);
            }
            rs = ps.executeQuery();
            // A fetch size of 100 rows limits round trips without holding the whole result in
            // memory.
            rs.setFetchSize(100);
            boolean hasRows = false;
            while (rs.next()) {
                Hashtable<String, String> vals = getCurRowValues(rs, "");
                // Replacing the view's id with the PL/SQL variable name makes buildSQL write
                // lv_tmp_obj_id into both inserts, so on import the main and version rows use the
                // id chosen in the script, not the source id.
                vals.put("OBJECT_ID", "lv_tmp_obj_id");
                if (handleVersions) {
                    // For calculations, reuse the object id of an existing calculation with the same code.
                    String code = vals.get("CODE");
                    // CODE and DAYTIME are already SQL expressions (a quoted literal and a to_date
                    // call), so they are placed directly into the generated statements without
                    // more quoting.
                    String daytime = vals.get("DAYTIME");
                    output.write("   lv_tmp_obj_id := EcDp_Objects.getObjIdFromCode('CALCULATION'," + code + ");\r\n");
                    output.write("   IF lv_tmp_obj_id IS NULL THEN\r\n");
                    output.write("      lv_tmp_obj_id := SYS_GUID();\r\n");
                    output.write(buildSQL(tiMain, vals, "      "));
                    output.write("   ELSE\r\n");
                    // Close the open version of the existing calculation.
                    output.write("      update calculation_version set end_date=" + daytime + " where object_id=lv_tmp_obj_id and daytime<" + daytime + " and NVL(end_date," + daytime + "+1)>" + daytime + ";\r\n");
                    // For an existing calculation only the older open version is closed: NVL turns
                    // a missing end_date into daytime+1, which is greater than daytime, so
                    // open-ended versions match. The new version row is then inserted after END
                    // IF.
                    output.write("   END IF;\r\n");
                } else {
                    // For all other objects, insert the row with a new guid.
                    output.write("   lv_tmp_obj_id := SYS_GUID();\r\n");
                    output.write(buildSQL(tiMain, vals, "   "));
                }
                // Insert the version row.
                output.write(buildSQL(tiVer, vals, "   "));
                // Blank line between rows. When no row matches, the NULL statement below keeps the
                // BEGIN/END block valid PL/SQL.
                output.write("\r\n");

                hasRows = true;
            }
            rs.close();
            if (!hasRows) {
                output.write("   NULL;\r\n");
            }

            output.write("END;\r\n");
            output.write("/\r\n");
        } finally {
            ConnectionFactory.cleanUp(null, ps, rs);
        }
    }

    // This method handles a standard (owned) data class.
    //   The table name can be different from the class name.
    //   The data can be linked to an owner class and is linked using the owner class object_code from the view.
    void HandleStandardDataClass(Connection conn,
        Writer output,
        String whereClause,
        String[] whereParams,
        String className,
        String tableName,
        String ownerClassName,
        String colsToIgnore) throws SQLException, IOException {
        // Emits one block of inserts from the dv_ view of the class into tableName. Each row's
        // owner id is resolved on the target from OBJECT_CODE, so the owner must be inserted
        // earlier in the script.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            output.write("\r\n");
            output.write("-- Load ");
            output.write(className);
            output.write(" (");
            output.write(tableName);
            output.write(")\r\n");
            output.write("BEGIN\r\n");

            // The mapping is read by class name, while the resulting insert goes to tableName,
            // which may differ from the class name.
            TableInfo ti = getTableInfo(conn, className, "COLUMN", tableName);

            String sql = "SELECT * from dv_" + className + " WHERE " + whereClause;
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < whereParams.length; i++) {
                ps.setString(i + 1, whereParams[i]);
            }
            rs = ps.executeQuery();
            rs.setFetchSize(100);
            boolean hasRows = false;
            while (rs.next()) {
                // colsToIgnore is a comma-separated list of view column labels left out of the
                // row; for example "SEQ_NO" removes that column, so buildSQL writes NULL for it.
                Hashtable<String, String> vals = getCurRowValues(rs, colsToIgnore);

                String code = vals.get("OBJECT_CODE");
                // OBJECT_CODE is already a quoted literal, so for an owner CALCULATION and code
                // 'C1' this becomes EcDp_Objects.getObjIdFromCode('CALCULATION','C1').
                vals.put("OBJECT_ID", "EcDp_Objects.getObjIdFromCode('" + ownerClassName + "'," + code + ")");
                output.write(buildSQL(ti, vals, "   "));
                output.write("\r\n");

                hasRows = true;
            }
            rs.close();
            if (!hasRows) {
                output.write("   NULL;\r\n");
            }

            output.write("END;\r\n");
            output.write("/\r\n");
        } finally {
            ConnectionFactory.cleanUp(null, ps, rs);
        }
    }

    // This method is for calculation sets which has the base calc set name we need to treat specially.
    void Handle_CALC_SET(Connection conn,
        Writer output,
        String whereClause,
        String[] whereParams) throws SQLException, IOException {
        // Inserts calculation sets with base_calc_set_name cleared, then sets the base names in
        // updates at the end of the same block. This way a set may name a base set that appears
        // later in the result.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            output.write("\r\n");
            output.write("-- Load CALC_SET\r\n");
            output.write("BEGIN\r\n");

            TableInfo ti = getTableInfo(conn, "CALC_SET", "COLUMN", "CALC_SET");

            String sql = "SELECT * from dv_calc_set WHERE " + whereClause;
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < whereParams.length; i++) {
                ps.setString(i + 1, whereParams[i]);
            }
            rs = ps.executeQuery();
            rs.setFetchSize(100);
            // Collects the base-set links to apply after all inserts in this block have run.
            ArrayList<SetInfo> baseSets = new ArrayList<SetInfo>();
            boolean hasRows = false;
            while (rs.next()) {
                Hashtable<String, String> vals = getCurRowValues(rs, "");

                String code = vals.get("OBJECT_CODE");
                vals.put("OBJECT_ID", "EcDp_Objects.getObjIdFromCode('CALCULATION'," + code + ")");

                String name = vals.get("CALC_SET_NAME");
                String baseName = vals.get("BASE_CALC_SET_NAME");
                // Values are SQL literals, so a missing base set shows up as the text NULL, not as
                // a Java null.
                if (baseName != null && !baseName.equals("NULL")) {
                    // Remove the base calc set from the VALUES.
                    vals.put("BASE_CALC_SET_NAME", "NULL");
                    // objectId holds the getObjIdFromCode expression rather than a fixed id, so
                    // the later update resolves the owner on the target just as the insert did.
                    SetInfo si = new SetInfo();
                    si.objectId = vals.get("OBJECT_ID");
                    si.setName = name;
                    si.baseSetName = baseName;
                    baseSets.add(si);
                }
                output.write(buildSQL(ti, vals, "   "));

                hasRows = true;
            }
            rs.close();
            if (!hasRows) {
                output.write("   NULL;\r\n");
            } else {
                output.write("\r\n");
                // Set the base calc sets after all rows are inserted.
                for (SetInfo si : baseSets) {
                    // baseSetName and setName are already quoted literals, so they go into the
                    // update unchanged.
                    output.write("   update calc_set set base_calc_set_name=" + si.baseSetName + " where object_id=" + si.objectId + " and calc_set_name=" + si.setName + ";\r\n");
                }
            }

            output.write("END;\r\n");
            output.write("/\r\n");
        } finally {
            ConnectionFactory.cleanUp(null, ps, rs);
        }
    }

    // This method is for calculation parameters.
    void Handle_CALC_PARAM(Connection conn,
        Writer output,
        String whereClause,
        String[] whereParams) throws SQLException, IOException {
        // Writes plain inserts of object, parameter code and parameter value, with the owner
        // resolved from a code computed in the select. Unlike the mapped handlers, it does not use
        // getTableInfo or buildSQL.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            output.write("\r\n");
            output.write("-- Load CALC_PARAMETER\r\n");
            output.write("BEGIN\r\n");
            // The select adds OBJECT_CODE because CALC_PARAMETER holds only the object id, and the
            // script must look the id up again by code on the target.
            String sql = "SELECT t.*, EcDp_Objects.getObjCode(t.object_id) AS OBJECT_CODE FROM CALC_PARAMETER t WHERE " + whereClause;
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < whereParams.length; i++) {
                ps.setString(i + 1, whereParams[i]);
            }
            rs = ps.executeQuery();
            rs.setFetchSize(100);
            boolean hasRows = false;
            while (rs.next()) {
                Hashtable<String, String> vals = getCurRowValues(rs, "");
                output.write("    insert into CALC_PARAMETER (OBJECT_ID,PARAMETER_CODE,PARAMETER_VALUE)");
                output.write("\r\n");
                // Each value is already an SQL literal or NULL from getColumnValueAsSqlString, so
                // no quoting is added here.
                output.write("    values (EcDp_Objects.getObjIdFromCode('CALCULATION'," + vals.get("OBJECT_CODE") + "),"
                    + vals.get("PARAMETER_CODE") + "," + vals.get("PARAMETER_VALUE") + ");");
                output.write("\r\n");
                hasRows = true;
            }
            rs.close();
            if (!hasRows) {
                output.write("   NULL;\r\n");
            }
            output.write("END;\r\n");
            output.write("/\r\n");
        } finally {
            ConnectionFactory.cleanUp(null, ps, rs);
        }
    }

    // This method handles the LOBs.
    void handleLobs(Connection conn,
        Writer output,
        String whereClause,
        String[] whereParams,
        String tableName,
        String keyColumns,
        String clobColumns,
        String blobColumns,
        String ownerClass) throws SQLException, IOException {
        // Writes load scripts for LOB columns of rows identified by the comma-separated key
        // columns. Any key named OBJECT_ID is exported as its object code and turned back into an
        // id on the target through ownerClass.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A null or empty CLOB or BLOB list becomes an empty array, so only the other kind is
            // read. keyColumns must not be null.
            String[] keyCols = keyColumns.split(",");
            String[] clobCols = new String[0];
            if (clobColumns != null && clobColumns.length() > 0) {
                clobCols = clobColumns.split(",");
            }
            String[] blobCols = new String[0];
            if (blobColumns != null && blobColumns.length() > 0) {
                blobCols = blobColumns.split(",");
            }
            // The select list is keys, then CLOBs, then BLOBs. For calc_equation that is 3 keys at
            // positions 1 to 3 and CLOBs description to equation at positions 4 to 7; the reads
            // below rely on this order.
            String sql = "SELECT ";
            for (int i = 0; i < keyCols.length; i++) {
                if (keyCols[i].equalsIgnoreCase("OBJECT_ID")) {
                    sql += (i > 0?", ":"") + "EcDp_Objects.getObjCode(object_id)";
                } else {
                    sql += (i > 0?", ":"") + keyCols[i];
                }
            }
            for (int i = 0; i < clobCols.length; i++) {
                sql += ", " + clobCols[i];
            }
            for (int i = 0; i < blobCols.length; i++) {
                sql += ", " + blobCols[i];
            }
            sql += " FROM " + tableName + " WHERE " + whereClause;
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < whereParams.length; i++) {
                ps.setString(i + 1, whereParams[i]);
            }
            rs = ps.executeQuery();
            // Metadata gives the type of each key column, so each key value is rendered as a
            // quoted string, a number or a to_date expression.
            ResultSetMetaData md = rs.getMetaData();
            rs.setFetchSize(100);
            while (rs.next()) {
                // Builds the target-side where condition once per row, and every LOB column of
                // that row shares it.
                String where = "";
                for (int i = 0; i < keyCols.length; i++) {
                    if (keyCols[i].equalsIgnoreCase("OBJECT_ID")) {
                        where += (i > 0?" AND ":"") + keyCols[i] + "=EcDp_Objects.getObjIdFromCode('" + ownerClass + "'," + getColumnValueAsSqlString(rs, i + 1, md.getColumnType(i + 1)) + ")";
                    } else {
                        where += (i > 0?" AND ":"") + keyCols[i] + "=" + getColumnValueAsSqlString(rs, i + 1, md.getColumnType(i + 1));
                    }
                }
                for (int i = 0; i < clobCols.length; i++) {
                    // Positions follow the select order: the i-th CLOB sits after all keys, at
                    // keyCols.length + i + 1.
                    Clob lob = rs.getClob(keyCols.length + i + 1);
                    // A null LOB gets no load block, so the column keeps whatever the row insert
                    // wrote.
                    if (lob != null) {
                        buildClobLoadScript(output, tableName, clobCols[i], where, lob);
                    }
                }
                for (int i = 0; i < blobCols.length; i++) {
                    // BLOBs come after all keys and CLOBs, so for calculation_version (2 keys, no
                    // CLOBs) xls_template is read from position 3.
                    Blob lob = rs.getBlob(keyCols.length + clobCols.length + i + 1);
                    if (lob != null) {
                        buildBlobLoadScript(output, tableName, blobCols[i], where, lob);
                    }
                }
            }
            rs.close();
        } finally {
            ConnectionFactory.cleanUp(null, ps, rs);
        }
    }

    /**
     * Writes PL/SQL that replaces the column with an empty temporary CLOB, selects it back, and
     * appends the text in chunks of up to 1024 characters, starting a new block every 500 appends.
     */
    void buildClobLoadScript(Writer output, String table, String column, String where, Clob clob) throws SQLException, IOException {
        int maxCharsPerLine = 1024;
        int maxLinesPerBlock = 500;
        output.write("\r\n");
        output.write("-- Loading " + table + "." + column + " with where condition " + where + "\r\n");
        output.write("DECLARE\r\n");
        output.write("   lob        CLOB;\r\n");
        output.write("BEGIN\r\n");
        // The update guarantees the column holds a non-null LOB that the following select can read
        // back and append to, even when the row was inserted with NULL.
        output.write("   dbms_lob.createtemporary(lob,true,dbms_lob.session);\r\n");
        output.write("   update " + table + " set " + column + "=lob where " + where + ";\r\n");
        output.write("\r\n");
        output.write("   select " + column + " into lob from " + table + " where " + where + ";\r\n");
        output.write("   dbms_lob.open(lob, dbms_lob.lob_readwrite);\r\n");
        output.write("\r\n");
        int lineNo = 1;
        // The Clob positions start at 1. For example, 1,300,000 characters give 1270 chunks,
        // written as blocks of 500, 500 and 270 appends.
        for (int pos = 1; pos <= clob.length(); pos += maxCharsPerLine) {
            String line = clob.getSubString(pos, maxCharsPerLine);
            // realLen is the character count before escaping. For the chunk it's, the literal is
            // 'it''s' and the length passed is 4.
            int realLen = line.length();
            if (realLen > 0) {
                // Later blocks only select the existing locator and keep appending; the
                // temporary-LOB update is written once, in the first block.
                if (lineNo > maxLinesPerBlock) {
                    output.write("\r\n");
                    output.write("   dbms_lob.close(lob);\r\n");
                    output.write("END;\r\n");
                    output.write("/\r\n");

                    output.write("DECLARE\r\n");
                    output.write("   lob        CLOB;\r\n");
                    output.write("BEGIN\r\n");
                    output.write("   select " + column + " into lob from " + table + " where " + where + ";\r\n");
                    output.write("   dbms_lob.open(lob, dbms_lob.lob_readwrite);\r\n");
                    output.write("\r\n");

                    lineNo = 1;
                }
            }
            output.write("   dbms_lob.writeappend(lob, " + realLen + ", '" + encodeText(line) + "');\r\n");
            lineNo++;
        }
        output.write("\r\n");
        output.write("   dbms_lob.close(lob);\r\n");
        output.write("END;\r\n");
        output.write("/\r\n");
    }

    /**
     * Same scheme as the CLOB loader, but in chunks of 512 bytes, each written as a hexadecimal
     * literal of 1024 characters.
     */
    void buildBlobLoadScript(Writer output, String table, String column, String where, Blob blob) throws SQLException, IOException {
        int maxBytesPerLine = 512;
        int maxLinesPerBlock = 500;
        output.write("\r\n");
        output.write("-- Loading " + table + "." + column + " with where condition " + where + "\r\n");
        output.write("DECLARE\r\n");
        output.write("   lob        BLOB;\r\n");
        output.write("BEGIN\r\n");
        output.write("   dbms_lob.createtemporary(lob,true,dbms_lob.session);\r\n");
        output.write("   update " + table + " set " + column + "=lob where " + where + ";\r\n");
        output.write("\r\n");
        output.write("   select " + column + " into lob from " + table + " where " + where + ";\r\n");
        output.write("   dbms_lob.open(lob, dbms_lob.lob_readwrite);\r\n");
        output.write("\r\n");
        int lineNo = 1;
        for (int pos = 1; pos <= blob.length(); pos += maxBytesPerLine) {
            // getBytes may return fewer bytes than requested for the last chunk, so the length in
            // the script comes from the array, not from the constant.
            byte[] line = blob.getBytes(pos, maxBytesPerLine);
            int realLen = line.length;
            if (realLen > 0) {
                if (lineNo > maxLinesPerBlock) {
                    output.write("\r\n");
                    output.write("   dbms_lob.close(lob);\r\n");
                    output.write("END;\r\n");
                    output.write("/\r\n");

                    output.write("DECLARE\r\n");
                    output.write("   lob        BLOB;\r\n");
                    output.write("BEGIN\r\n");
                    output.write("   select " + column + " into lob from " + table + " where " + where + ";\r\n");
                    output.write("   dbms_lob.open(lob, dbms_lob.lob_readwrite);\r\n");
                    output.write("\r\n");

                    lineNo = 1;
                }
            }
            output.write("   dbms_lob.writeappend(lob, " + realLen + ", '" + hexEncode(line) + "');\r\n");
            lineNo++;
        }
        output.write("\r\n");
        output.write("   dbms_lob.close(lob);\r\n");
        output.write("END;\r\n");
        output.write("/\r\n");
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. The byte -1 masks to 255
     * and becomes FF, and 10 becomes 0A.
     */
    String hexEncode(byte[] data) {
        final String hexChars = "0123456789ABCDEF";
        StringBuffer hexData = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The mask turns Java's signed bytes into 0 to 255, so that b >> 4 is never negative.
            int b = (int) data[i] & 0xFF;
            hexData.append(hexChars.charAt(b >> 4));
            hexData.append(hexChars.charAt(b & 0x0F));
        }
        return hexData.toString();
    }

    /**
     * Reads, for one class and mapping type, which view columns map to which table columns,
     * including relation columns. The result is always a new TableInfo, which is empty when no
     * mapping rows match.
     */
    private TableInfo getTableInfo(Connection conn,
        String className,
        String columnOrAttribute,
        String tableName) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            TableInfo result = new TableInfo();
            result.tableName = tableName;

            // Load the mapping from view columns to table columns (OBJECT_ID is always included).
            // Relation columns are named role_name||'_CODE' and carry the related class for the id lookup.
            String sql =
                "select upper(attribute_name), " +
                "upper(rel_class), " +
                "upper(db_sql_syntax) from ( \r\n" +
                "  select ca.class_name, ca.attribute_name, null as rel_class, cadm.db_mapping_type, cadm.db_sql_syntax, cadm.sort_order \r\n" +
                "  from class_attribute ca, class_attr_db_mapping cadm \r\n" +
                "  where cadm.class_name=ca.class_name \r\n" +
                "  and cadm.attribute_name=ca.attribute_name \r\n" +
                "  and NVL(ca.disabled_ind,'N')<>'Y' \r\n" +
                "  UNION ALL \r\n" +
                "  select cr.to_class_name, cr.role_name||'_CODE', cr.from_class_name as rel_class, crdm.db_mapping_type, crdm.db_sql_syntax, crdm.sort_order \r\n" +
                "  from class_relation cr, class_rel_db_mapping crdm \r\n" +
                "  where crdm.from_class_name=cr.from_class_name \r\n" +
                "  and crdm.to_class_name=cr.to_class_name \r\n" +
                "  and crdm.role_name=cr.role_name \r\n" +
                "  and NVL(cr.disabled_ind,'N')<>'Y' \r\n" +
                ") \r\n" +
                "where class_name=? \r\n" +
                "and (db_mapping_type=? or attribute_name='OBJECT_ID') \r\n" +
                "order by sort_order";
                // Relation rows are listed under the to-class with the name role_name plus _CODE
                // and carry the from-class as the lookup class, so buildSQL wraps their code value
                // in a getObjIdFromCode call.
                ps = conn.prepareStatement(sql);
                ps.setString(1, className);
                // Passing "COLUMN" or "ATTRIBUTE" picks which mapping rows are used; OBJECT_ID
                // rows pass the filter either way.
                ps.setString(2, columnOrAttribute);
                rs = ps.executeQuery();
                while (rs.next()) {
                    ColumnInfo ci = new ColumnInfo();
                    // Column 1 is the upper-cased view attribute name, which matches the
                    // upper-cased labels used as keys by getCurRowValues.
                    ci.viewColumnName = rs.getString(1);
                    ci.relLookupTableName = rs.getString(2);
                    // The table column is taken from db_sql_syntax, so the insert column list uses
                    // whatever that mapping holds, upper-cased.
                    ci.tableColumnName = rs.getString(3);
                    result.columns.add(ci);
                }

                rs.close();
                return result;
        } finally {
            ConnectionFactory.cleanUp(null, ps, rs);
        }
    }

    // Loads a map with the values for the current row, skipping the given comma separated columns.
    // The values are stringified as SQL values (numbers and NULL are written directly, string values are quoted and dates are returned with TO_DATE).
    private Hashtable<String, String> getCurRowValues(ResultSet rs, String ignoredCols) throws SQLException {
        // Commas around both the list and each label mean only whole names match, so skipping
        // SEQ_NO does not also skip a column called SEQ_NO_X.
        String colsToIgnore = "," + ignoredCols + ",";
        Hashtable<String, String> result = new Hashtable<String, String>();
        ResultSetMetaData md = rs.getMetaData();
        for (int col = 1; col <= md.getColumnCount(); col++) {
            // Labels are upper-cased so they match the upper-cased attribute names from
            // getTableInfo and the fixed keys such as OBJECT_CODE.
            String colName = md.getColumnLabel(col).toUpperCase();
            if (!colsToIgnore.contains("," + colName + ",")) {
                String value = getColumnValueAsSqlString(rs, col, md.getColumnType(col));
                result.put(colName, value);
            }
        }
        return result;
    }

    // Returns the column in SQL format (numbers and NULL are written directly, string values are quoted and dates are returned with TO_DATE).
    private String getColumnValueAsSqlString(ResultSet rs, int colNo, int colType) throws SQLException {
        // A new formatter is made on each call, so no formatter is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Column types not listed below, such as CLOB or BLOB, fall through and stay NULL; LOB
        // contents are handled separately by handleLobs.
        String value = "NULL";
        switch (colType) {
        case Types.CHAR:
        case Types.VARCHAR:
            String str = rs.getString(colNo);
            if (str != null && !rs.wasNull()) {
                value = "'" + encodeText(str) + "'";
            }
            break;
        case Types.TINYINT:
        case Types.NUMERIC:
        case Types.INTEGER:
            // Numbers are read as text so the literal keeps the database's own digits without
            // going through a Java numeric type.
            String num = rs.getString(colNo);
            if (num != null && !rs.wasNull()) {
                value = num;
            }
            break;
        case Types.DATE:
        case Types.TIMESTAMP:
        case Types.TIME:
            // For these column types the driver's object is cast to java.util.Date. The value is
            // printed to the second, and the matching Oracle format mask is used to read it back.
            Date date = (Date) rs.getObject(colNo);
            if (date != null && !rs.wasNull()) {
                value = "to_date('" + dateFormat.format(date) + "', 'YYYY-MM-DD\"T\"HH24:MI:SS')";
            }
            break;
        }
        return value;
    }

    /**
     * Escapes text for use inside a single-quoted SQL literal. Single quotes are doubled, and
     * control characters, the ampersand and non-ASCII characters become concatenated CHR or NCHR
     * calls.
     */
    String encodeText(String text) {
        StringBuffer res = new StringBuffer(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                res.append("''");
            } else if (c < 32 || c == 38) {
                res.append("'||CHR(" + (int) c + ")||'");
            } else if (c > 127) {
                res.append("'||NCHR(" + ((int) c) + ")||'");
            } else {
                res.append(c);
            }
        }
        return res.toString();
    }

    /**
     * Builds one insert statement whose column list and values list both follow table.columns.
     * Each value is an SQL expression taken from viewValues under the view column name.
     */
    String buildSQL(TableInfo table, Hashtable<String, String> viewValues, String linePadding) {
        StringBuffer sql = new StringBuffer();
        sql.append(linePadding);
        sql.append("insert into " + table.tableName + " (");
        boolean isFirst = true;
        for (ColumnInfo ci : table.columns) {
            if (!isFirst) {
                sql.append(",");
            }
            sql.append(ci.tableColumnName);
            isFirst = false;
        }
        sql.append(")\r\n");
        sql.append(linePadding);
        sql.append("values (");
        isFirst = true;
        for (ColumnInfo ci : table.columns) {
            if (!isFirst) {
                sql.append(",");
            }
            String val = viewValues.get(ci.viewColumnName);
            // A mapped column that the view row lacks, or that was skipped as ignored, gets NULL.
            if (val == null) {
                sql.append("NULL");
            } else if (ci.relLookupTableName != null) {
                sql.append("EcDp_Objects.getObjIdFromCode('" + ci.relLookupTableName + "', " + val + ")");
            } else {
                sql.append(val);
            }
            isFirst = false;
        }
        sql.append(");\r\n");
        return sql.toString();
    }
}
