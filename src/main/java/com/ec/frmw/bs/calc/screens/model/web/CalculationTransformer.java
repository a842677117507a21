/*
 * Appends code-list entries to the root /data element of a screen document, using the
 * calc_context_id transformer argument to query the database. transform finds the root, then calls
 * getObjectType and getCalcContext in that order. For each returned CODE/CODE_TEXT map it builds
 * an EC_CODES "object" element whose properties are added by addObjElem. As a result, object-type
 * entries always come before context entries in document order. Query failures are logged inside
 * the query methods and only reduce the number of entries; they never reach the caller.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class CalculationTransformer implements IDocumentTransformer {
    private Logger log = Logger.getLogger(CalculationTransformer.class);

    public Document transform(Document doc, Map transformerArgs, ViewEvent ev)
            throws TransformerException {

        // The cast fails with ClassCastException for a non-String argument. An absent argument
        // binds null into the OBJECT_ID tests, which in SQL match no row.
        String calcContextId = (String) transformerArgs.get("calc_context_id");

        // Only the first /data node is used. Without one, neither query runs and the document is
        // returned untouched.
        Iterator iter = doc.selectNodes("/data").iterator();
        if (iter.hasNext()) {
            Element element = (Element) iter.next(); // root
            // getObjectType returns an empty list rather than null when a query fails, so a
            // failure simply adds no objects.
            List codes = getObjectType(calcContextId);
            if (codes != null ) {
                for (int i = 0; codes.size() > i; i++) {
                    HashMap hm = (HashMap) codes.get(i);
                    String code = (String) hm.get(CODE);
                    String codeText = (String) hm.get(CODE_TEXT);

                    // Every entry object gets the same four fixed attributes; only its properties
                    // carry row data.
                    Element obj = element.addElement("object");
                    obj.addAttribute("name", EC_CODES);
                    obj.addAttribute("status", UNCHANGED);
                    obj.addAttribute("datarecordstatus", PROVISIONAL);
                    obj.addAttribute("datalastupdateddate", BLANK);
                    
                    // For example, the map {CODE: "A1", CODE_TEXT: "Rate"} yields properties
                    // CODE_TYPE=CALC_OBJECT_TYPE, CODE=A1, CODE_TEXT=Rate, IS_ACTIVE=Y and
                    // IS_SYSTEM_CODE=Y, with the other four empty. All of them are passed "FALSE"
                    // for vieweditable.
                    this.addObjElem(obj, CODE_TYPE, CALC_OBJECT_TYPE, FALSE);
                    this.addObjElem(obj, CODE, code, FALSE);
                    this.addObjElem(obj, CODE_TEXT, codeText, FALSE);
                    this.addObjElem(obj, DESCRIPTION, BLANK, FALSE);
                    this.addObjElem(obj, ALT_CODE, BLANK, FALSE);
                    this.addObjElem(obj, SORT_ORDER, BLANK, FALSE);
                    this.addObjElem(obj, IS_DEFAULT, BLANK, FALSE);
                    this.addObjElem(obj, IS_ACTIVE, YES, FALSE);
                    this.addObjElem(obj, IS_SYSTEM_CODE, YES, FALSE);
                }
            }
            // The context query runs after the object-type loop, so its entries are appended
            // behind the object types under the same root.
            List context = getCalcContext(calcContextId);
            if (context != null ) {
                for (int i = 0; context.size() > i; i++) {
                    HashMap hm = (HashMap) context.get(i);
                    String code = (String) hm.get(CODE);
                    String codeText = (String) hm.get(CODE_TEXT);

                    Element obj = element.addElement("object");
                    obj.addAttribute("name", EC_CODES);
                    obj.addAttribute("status", UNCHANGED);
                    obj.addAttribute("datarecordstatus", PROVISIONAL);
                    obj.addAttribute("datalastupdateddate", BLANK);
                    
                    // CODE_TYPE is the only property value that separates context entries from
                    // object-type entries; the rest of the layout matches the first loop.
                    this.addObjElem(obj, CODE_TYPE, CALC_CONTEXT, FALSE);
                    this.addObjElem(obj, CODE, code, FALSE);
                    this.addObjElem(obj, CODE_TEXT, codeText, FALSE);
                    this.addObjElem(obj, DESCRIPTION, BLANK, FALSE);
                    this.addObjElem(obj, ALT_CODE, BLANK, FALSE);
                    this.addObjElem(obj, SORT_ORDER, BLANK, FALSE);
                    this.addObjElem(obj, IS_DEFAULT, BLANK, FALSE);
                    this.addObjElem(obj, IS_ACTIVE, YES, FALSE);
                    this.addObjElem(obj, IS_SYSTEM_CODE, YES, FALSE);
                }
            }
        }
        
        // The input document is modified in place and the same instance is returned.
        return doc;
    }

    /**
     * Appends one "property" child to obj. Its status is the fixed lower-case "unchanged", and
     * bView is copied verbatim into vieweditable.
     */
    private void addObjElem(Element obj, String name, String datavalue, String bView) {
        Element prop = obj.addElement("property");
        prop.addAttribute("name", name);
        prop.addAttribute("status", "unchanged");
        prop.addAttribute("datadaytime", "");
        prop.addAttribute("datalastupdateddate", BLANK);
        prop.addAttribute("vieweditable", bView);
        prop.addAttribute("datavalue", datavalue);
    }

    /**
     * These strings serve both as map keys between the query methods and transform, and as
     * property names in the generated XML.
     */
    private static final String CODE = "CODE";
    private static final String CODE_TEXT = "CODE_TEXT";
    private static final String BLANK = "";
    private static final String EC_CODES = "EC_CODES";
    private static final String UNCHANGED = "UNCHANGED";
    private static final String PROVISIONAL = "P";
    private static final String CODE_TYPE = "CODE_TYPE";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String ALT_CODE = "ALT_CODE";
    private static final String SORT_ORDER = "SORT_ORDER";
    private static final String IS_DEFAULT = "IS_DEFAULT";
    private static final String IS_ACTIVE = "IS_ACTIVE";
    private static final String IS_SYSTEM_CODE = "IS_SYSTEM_CODE";
    private static final String CALC_OBJECT_TYPE = "CALC_OBJECT_TYPE";
    private static final String CALC_CONTEXT = "CALC_CONTEXT";
    private static final String FALSE = "FALSE";
    private static final String YES = "Y";

    /**
     * Returns maps of CODE and CODE_TEXT, one per object type of the calculation. The label falls
     * back from LABEL_OVERRIDE to the class label and then to the code itself. DATA_TYPE, column
     * 2, is not read. SQL errors and a NamingException are logged. Either way the rows
     * read so far are returned.
     */
    private List getObjectType(String calcContextId) {
        String sql = "SELECT OBJECT_TYPE_CODE, DATA_TYPE , Nvl(LABEL_OVERRIDE,Nvl(Ec_Class.Label(OBJECT_TYPE_CODE),OBJECT_TYPE_CODE)) AS NAME"
                + " FROM CALC_OBJECT_TYPE"
                + " WHERE OBJECT_ID = ?";
		
        List result = new ArrayList();
        String date = null;

        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
        	conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);

            // The context id is the only bind value, and it matches CALC_OBJECT_TYPE.OBJECT_ID.
            pstmt.setString(1, calcContextId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                String otc = rs.getString(1);
                // Column 3 is the NAME alias produced by the label fallback expression.
                String name = rs.getString(3);

                HashMap hashMap = new HashMap();
                hashMap.put(CODE, otc);
                hashMap.put(CODE_TEXT, name);

                result.add(hashMap);
            }

        } catch (SQLException sqle) {
            log.error("sql failed: " + sql, sqle);
        } catch (NamingException ne) {
            log.error("connection lookup failed: " + sql, ne);
        } finally {
            // Runs after both success and a logged failure. Each query method opens and releases
            // its own connection.
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return result;
    }

    /**
     * The XML is formatted only when debug logging is on, which avoids serialising the document
     * otherwise. A formatting IOException is printed to standard error, not rethrown.
     */
    private void debugXmlDoc(Document doc, String message) {
        if (log.isDebugEnabled()) {
            try {
                log.debug(message + ":\n" + XMLFormatHelper.toXml(doc));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void debug(String message) {
        if (log.isDebugEnabled()) {
            try {
                log.debug(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns one CODE/CODE_TEXT map per CALC_CONTEXT row whose OBJECT_ID equals the id. CODE_TEXT
     * is computed by the database function ec_calc_context_version.name. As in getObjectType,
     * errors are logged and the rows read so far are returned.
     */
    private List getCalcContext(String calcContextId) {
        String sql = "SELECT OBJECT_CODE, ec_calc_context_version.name(?,?,?) AS NAME"
                    + " FROM CALC_CONTEXT"
                    + " WHERE OBJECT_ID = ?";
        
        List result = new ArrayList();
        String date = null;
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
        	conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);

            // The first three placeholders are arguments to the name function; only the fourth
            // belongs to the WHERE clause.
            pstmt.setString(1, calcContextId);
            // The current moment at call time is wrapped in java.sql.Date and passed as the
            // function's date argument.
            pstmt.setDate(2, new Date(new java.util.Date().getTime()));
            // The literal "<=" is passed unchanged as the function's third argument.
            pstmt.setString(3,"<=");
            // The same id both filters the rows and feeds the name function.
            pstmt.setString(4, calcContextId);
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                String otc = rs.getString(1);
                String name = rs.getString(2);

                HashMap hashMap = new HashMap();
                hashMap.put(CODE, otc);
                hashMap.put(CODE_TEXT, name);

                result.add(hashMap);
            }

        } catch (SQLException sqle) {
            log.error("sql failed: " + sql, sqle);
        } catch (NamingException ne) {
            log.error("connection lookup failed: " + sql, ne);
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return result;
    }

}
