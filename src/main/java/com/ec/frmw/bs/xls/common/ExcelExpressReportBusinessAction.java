/*
 * Builds an Excel report from database configuration. execute opens a buffered file in the server
 * temp directory and calls write. write asks buildSql for a prepared SELECT over the report view,
 * runs it, and hands the result set to produceWorkbook, which lays the rows out on a single sheet.
 * buildSql shares two lists with the rest of the chain: makeColumn fills the header list that
 * produceWorkbook later reads, and makeValue fills the condition values bound to the query's
 * placeholders.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Font;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generates an Excel report for a report view, using the export columns,
 * where conditions and sort order configured for an export query
 * (QBL_EXPORT_COLUMNS, QBL_EXPORT_WHERE_COND, QBL_EXPORT_ORDER_BY).
 */
public class ExcelExpressReportBusinessAction extends AbstractBusinessAction
{
    /**
     * Built-in number format index given to Style.setNumber for every DATE column.
     */
    private static final int		EXCEL_DATEFORMAT		= 22;
    
    private Logger log = Logger.getLogger(ExcelExpressReportBusinessAction.class);

    public static String		CSV_SEPARATOR			= ";";		// default separator
    String                      CSV_SEPARATOR_CODE      = "";
    String                      EXPORT_DATE_FORMAT      = "dd-MM-yyyy";
	
    /**
     * Writes the report for TV_CLASS_DB_MAPPING, export query 999, to a file
     * in the server's temp directory.
     * 
     * @param conn
     * @throws BusinessActionExecuteException
     */
    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException{
        String tempPath = System.getProperty("jboss.server.temp.dir");
        OutputStream os = null;
        try{
	        	// The stream is closed in the finally block whether or not writing succeeds.
	        	os = new BufferedOutputStream( new FileOutputStream(tempPath + "/testfile"));
	        	write(conn,"TV_CLASS_DB_MAPPING","999", os);
        }
        catch(Exception ex){
            // Any failure from opening the file, building the query or saving is only printed, so
            // the caller always gets a normal response.
            ex.printStackTrace();
        }finally{
            try {
                if (os != null) {
                    os.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        return  new UserEventResponse();
    }
    
    /**
     * Writes the report workbook to the outputstream
     * 
     * @param conn
     * @param reportView
     * @param qbl_export_query_no
     * @param os
     */
   private void write(Connection conn, String reportView ,String qbl_export_query_no, OutputStream os)
		                throws Exception
   {
       PreparedStatement pstmt = null;
       ResultSet rs = null;
       String xlsData = null;
       try
       {
           // Filled by buildSql as a side effect, one header per export column in column_id order,
           // and read by position in produceWorkbook.
           ArrayList<String> headers = new ArrayList<String>();
           pstmt = buildSql(conn, reportView,qbl_export_query_no, headers);
           rs = pstmt.executeQuery();
           Workbook wb = produceWorkbook(rs, headers);
           // Only the workbook is written here; closing os is left to execute.
           wb.save(os, 5);
       }
       finally
       {
           // Releases the report query's statement and result set even when building or saving the
           // workbook throws.
           ConnectionFactory.cleanUp(pstmt, rs);
       }
   }
   
   private Workbook produceWorkbook(ResultSet rs, ArrayList<String> headers)
		   throws Exception {
	   

       log.debug("Converting data to excel...");
       if (rs != null) {
	       Workbook workbook = new LicensedWorkbook();
	       WorksheetCollection worksheets = workbook.getWorksheets();
	
	       // Deletes every sheet except index 0, counting down so removals do not shift the
	       // indexes still to be visited; with three sheets it removes 2, then 1.
	       for (int i = worksheets.getCount() - 1; i > 0; i--) {
	           worksheets.removeAt(i);
	       }
			
	       Worksheet sheet = worksheets.get(0);

	       sheet.setName("ExportReport");
		   
	       Cells cells = sheet.getCells();
		
		   // Create style to format Date dataType
	       Style dateStyle = workbook.createStyle();
	       // One style object is shared by all date cells rather than created per cell.
	       dateStyle.setNumber(EXCEL_DATEFORMAT);
	
	       ResultSetMetaData metadata = null;
	       metadata = rs.getMetaData();
	       int row = 0;
	       
           // Sized one larger so slots match JDBC's 1-based column numbers; slot 0 stays unused.
           int width[] = new int[metadata.getColumnCount() + 1];      
	       
		   for (int col = 1; col <= metadata.getColumnCount(); col++) {

			   // populate headers
	           Cell cell = cells.get(row, col - 1);
	           // Takes the configured header at the same position, falling back to the JDBC column
	           // name when the list is shorter, as happens when the query selected "*" and no
	           // headers were recorded.
	           String colName = col <= headers.size() ? headers.get(col - 1) : metadata.getColumnName(col);
	           // Tracked width starts at the header length; DATE columns are then fixed at 14, and
	           // only CHAR/VARCHAR2 values can raise it later.
	           width[col] = colName.length();
	           cell.setValue(colName);
	
	           Style headerStyle = cell.getStyle();
	           Font cellFont = headerStyle.getFont();
	           cellFont.setBold(true);
	           cell.setStyle(headerStyle);

	           int size = metadata.getColumnDisplaySize(col);
	           if (metadata.getColumnTypeName(col).equals("DATE")) {
	               width[col] = 14;
	           }
	           cells.getColumns().get(col - 1);
	           // Provisional width from the display size, capped at 40 and scaled by 1.25, so size
	           // 100 gives 50. The loop after the data replaces it.
	           cells.setColumnWidth(col - 1, (float) (1.25 * Math.min(40,
	                           size)));
	
	           log.debug("Column " + col + " has data type: " + metadata.getColumnTypeName(col) + " width: " + size);
		   }
		
		   // skipping the first row, because it's already used for the column headers.
	       while (rs.next()) {
	           row++;
	           for (int col = 1; col <= metadata.getColumnCount(); col++) {
	               Cell cell = cells.get(row, col - 1);
	               String temp = null;
	               // SQL NULL leaves the cell empty.
	               if ((rs.getObject(col)) == null) {
					   // None storable-value or null not written as cell value
	               } else {
	                   String dataType = metadata.getColumnTypeName(col);
	                   if ("DATE".equals(dataType)) {
	                       // DATE values go through Timestamp and GregorianCalendar so the cell
	                       // stores a date, which dateStyle then formats.
	                       Timestamp ts = rs.getTimestamp(col);
	                       GregorianCalendar cal = new GregorianCalendar();
	                       cal.setTimeInMillis(ts.getTime());
	                       cell.setValue(cal);
	                       cell.setStyle(dateStyle);
	                   } else if ("CLOB".equals(dataType)) {
		                   // LOB contents are never read; a placeholder text marks the cell.
		                   cell.setValue("#CLOB#");  
		           
	                   } else if ("BLOB".equals(dataType)) {
		                   cell.setValue("#BLOB#");   
	                   } 
	                   else if ("CHAR".equals(dataType) || "VARCHAR2".equals(dataType)) {
	                       String text = rs.getString(col);
	                       cell.setValue(text);
	                       // Text values widen the column to their longest length, so a
	                       // 30-character value beats a 10-character header.
	                       width[col] = Math.max(width[col], text
                                   .length());
	                   }
	                   else{
	                	   cell.setValue(rs.getObject(col));                	 
	                   }

	               }
	           }
	       }

           // Final widths are 1.25 times the tracked width, capped at 255; a tracked width of 30
           // gives 37.5, and 300 gives 255.
           for (int col = 1; col <= metadata.getColumnCount(); col++) {
               cells.getColumns().get(col - 1);
               cells.setColumnWidth(col - 1, (Math.min(1.25 * width[col], 255)));
           }

        	return workbook;          
       }
       else 
       {
           log.debug("No data found!");
           // Reached only when no result set was passed in.
           return null;
       }
   }

   /**
    * Runs three configuration queries for the view and query number (columns, where conditions,
    * order by). It then assembles one SELECT and returns it prepared, with the condition values
    * already bound. The caller must execute and close the returned statement.
    */
   private PreparedStatement buildSql(Connection conn, String reportView, String qbl_export_query_no,
		   				                     List<String> headers)
	   				                                 throws SQLException {
	   

       PreparedStatement pstmt = null;
       ResultSet rs = null;

       String sql = null;
       String separator = null;
       
       int columnCount = 0;
       ArrayList<String> groupBy = new ArrayList<String>();
       ArrayList<String> conditionValues = new ArrayList<String>();
       String columns = "";
       String whereCondition = "";
       String orderBy = "";
       
       // get column information
       sql = "select e.column_name, (select t.column_id from all_tab_columns t where t.table_name = e.object_id and t.COLUMN_NAME = e.column_name) as column_id, trunc_date_to, from_unit, to_unit, aggregation, column_header "
    	   + "from qbl_export_columns e where e.object_id = ? and e.include_in_result = 'Y' and e.QBL_EXPORT_QUERY_NO = ? order by 2";

       try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, reportView);
            pstmt.setString(2, qbl_export_query_no);
            rs = pstmt.executeQuery();
            separator = "";
            // The rows arrive ordered by column_id from all_tab_columns, so export columns follow
            // their position in the view's definition.
            while (rs.next()) {
                // Counts export columns; compared with groupBy's size later to decide whether a
                // GROUP BY is needed.
                columnCount ++;
                columns += separator + makeColumn(rs, groupBy, headers);
                separator = ",";
            }
            rs.close();
            pstmt.close();
            log.debug("sql:" + sql);
            log.debug("object_id = " + reportView);
            log.debug("qbl_export_query_no " + qbl_export_query_no);
            log.debug("Columns found: >" + columns + "<");
       
            // where conditions 
            sql = "select w.condition_column,w.condition_operator,w.condition_value,w.condition_and_or,w.condition_compare_with "
                + "from qbl_export_where_cond w where w.object_id = ? and w.QBL_EXPORT_QUERY_NO = ? order by w.sort_order";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, reportView);
            pstmt.setString(2, qbl_export_query_no);
            rs = pstmt.executeQuery();
            separator = "";
            String tmp = null;
            String conditionValue = null;
            while (rs.next())
            {
                String compareWith = rs.getString("condition_compare_with");
                conditionValue = rs.getString("condition_value");
                whereCondition += separator
                               + rs.getString("condition_column")
                               + " "
                               + rs.getString("condition_operator")
                               + " "
                               + makeValue(conn, reportView, conditionValues, compareWith, conditionValue);
                // Each condition's AND/OR joins it to the next condition, and a null keeps the
                // previous joiner. For rows A(AND), B(null), C the result is "A AND B AND C"; the
                // last row's joiner is never used.
                tmp = rs.getString("condition_and_or");
                if (tmp != null)
                {
                    separator = " " + tmp + " ";
                }
            }
            rs.close();
            pstmt.close();
            log.debug("sql:" + sql);
            log.debug("object_id = " + reportView);
            log.debug("qbl_export_query_no " + qbl_export_query_no);
            log.debug("Where conditions found: >" + whereCondition + "<");
            
            // order by
            sql = "select o.column_name,decode(o.descending,'N','ASC','Y','DESC',NULL,'ASC') sort_order from qbl_export_order_by o "
                + "where o.object_id = ?  and o.QBL_EXPORT_QUERY_NO = ? order by o.sort_order";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, reportView);
            pstmt.setString(2, qbl_export_query_no);
            rs = pstmt.executeQuery();
            separator = "";
            orderBy = "";
            while (rs.next())
            {
                orderBy += separator
                               + rs.getString("column_name")
                               + " "
                               + rs.getString("sort_order");
                separator = " , ";
            }
            rs.close();
            pstmt.close();
        }
	    finally
        {
	        // Each query closes its statement and result set inside the try; this call also covers
	        // a failure partway through.
	        ConnectionFactory.cleanUp(pstmt, rs);
	    }       
        log.debug("Order by found: >" + orderBy + "<");
        if (columns == null || columns.trim() == "")
        {
            // With no export columns configured, every column of the view is selected.
            columns = "*";
        }
        sql = "SELECT " + columns+ " FROM " + reportView + " ";
        if (whereCondition != null &&  whereCondition.trim().length() > 0)
        {
            log.debug("Adding whereCondition");
            sql += " WHERE " + whereCondition;
        }
        // GROUP BY is added only when some, but not all, columns are aggregated. For three columns
        // with one SUM, the other two are grouped. With no aggregates, the sizes are equal and no
        // GROUP BY is added.
        if (columnCount > groupBy.size() && groupBy.size() > 0)
        {
            sql += " GROUP BY ";
            boolean addSep = false;
            for (String col : groupBy)
            {
                if (addSep)
                {
                    sql += ", ";
                }
                sql += col;
                addSep = true;
            }
        }
        if (orderBy != null && orderBy.trim() != "")
        {
            sql += " ORDER BY " + orderBy;
        }
        log.debug("SQL built: >" + sql + "<");
        PreparedStatement ps = conn.prepareStatement(sql);
        // Parameters are bound in the order makeValue added them, which matches the order of "?"
        // in the where clause; COLUMN comparisons add no parameter.
        for (int i = 0; i < conditionValues.size(); i ++)
        {
            String value = conditionValues.get(i);
            ps.setString(i + 1, value);
            log.debug("Setting parameter " + (i + 1) + " to " + conditionValues.get(i));
        }
        return ps;
    }

    /**
     * Records the header text (column_header, or the column name when it is empty) and returns the
     * select expression. A trunc_date_to value takes precedence over aggregation and unit
     * conversion. When both are set, the conversion wraps the aggregate, e.g.
     * "EcDp_Unit.convertValue(SUM(VOL), 'x', 'y') as VOL".
     */
    private String makeColumn(ResultSet rs, List<String> groupBy, List<String> headers)
    											throws SQLException
    {
        String colName = rs.getString("COLUMN_NAME");

    	String truncDate= rs.getString("trunc_date_to");
        String fromUnit = rs.getString("from_unit");
        String toUnit = rs.getString("to_unit");
        String aggregation = rs.getString("aggregation");
        String header = rs.getString("column_header");
        String col = colName;
        if(header == null || header.length() == 0)
        {
            header = colName;
        }
        log.debug("Adding column " + colName);
        headers.add(header);
        if (truncDate != null)
        {
            col = "TRUNC(" + colName + ",'" + truncDate + "')";
        }
        else {
            if (aggregation != null && !aggregation.equals("N/A"))
            {
                col = aggregation + "(" + colName + ")";
            }
            if (fromUnit != null && toUnit != null)
            {
                col = "EcDp_Unit.convertValue(" + col + ", '" + fromUnit + "', '" + toUnit + "')";
            }
        }
        // Unaggregated columns go into groupBy as their full expression, including any TRUNC or
        // conversion wrapper.
        if (aggregation == null || aggregation.equals("N/A"))
        {
            groupBy.add(col);
        }
    	// Aliasing to the raw column name keeps the result column names the same as the configured
    	// names.
    	return col + " as " + colName +" ";
    }
    
    /**
     * Returns the right-hand side of one condition and, except for COLUMN, queues conditionValue
     * for binding. compareWith must be non-null, because equals is called on it.
     */
    private String makeValue(Connection conn, String reportView, ArrayList conditionValues, String compareWith,
    		String conditionValue) throws SQLException
    {
        String ret;
        if (compareWith.equals("DATE"))
        {
            // DATE values must be text in the form parsed by this to_date mask.
            ret = "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ";
        }
        else if (compareWith.equals("NUMBER"))
        {
            ret = "to_number(?) ";
        }
        else if (compareWith.equals("COLUMN"))
        {
            // The value is used as a column name after lookup, so the condition compares two
            // columns and no parameter is queued.
            return verifyColumnName(conn, reportView, conditionValue);
        }
        else
        {
            ret = "? ";
        }
        conditionValues.add(conditionValue);
        return ret;
    }
    
    private String verifyColumnName(Connection conn, String table, String columnName) throws SQLException
    {

        // Matches table and column name exactly as stored in the data dictionary. If no row
        // matches, the SQLException aborts the whole query build.
        String sql = "select t.column_name from all_tab_columns t where t.table_name = ? and t.COLUMN_NAME = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = null;       
        try
        {
            ps.setString(1, table);
            ps.setString(2, columnName);
            rs = ps.executeQuery();
            if (!rs.next()) throw new SQLException("Column name " + columnName + " does not exist in " + table);
            return rs.getString(1);
        }
        finally
        {
            if (rs != null) rs.close();
            ps.close();
        }
    }

    /**
     * Encloses a condition value in single quotes. Returns null for
     * null or the text "null".
     */
    private String formatConditionValue(String string)
    {
        String formatedString = null;
        if (string != null && !string.toLowerCase().equals("null"))
        {
            // Adds a leading quote unless the text starts with one, and a trailing quote unless it
            // ends with one. So abc and 'abc both become 'abc', while a'b becomes 'a'b'.
            int i = string.indexOf("'");
            if (i != 0)
            {
                string = "'" + string;
            }
            i = string.lastIndexOf("'");
            if (i != string.length() - 1)
            {
                string = string + "'";
            }
            formatedString = string;
        }
        log.debug("Formated condition value: " + formatedString);
        return formatedString;
    }
}
