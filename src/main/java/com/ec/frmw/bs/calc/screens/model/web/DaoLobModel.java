package com.ec.frmw.bs.calc.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOSecurity;
import com.ec.eccommon.genericmodel.model.web.GenericDaoModel;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Model for reading CLOB attributes into the data document.
 */
public class DaoLobModel extends GenericDaoModel {

    private Logger log = Logger.getLogger(DaoLobModel.class);
    private ViewEvent viewEvent = null;

    // Information about the keys and clobs (attributes) of a class
    private class ClassInfo {
        /**
         * Parallel arrays: index i of keyAttrs, keyCols and keyDataTypes describes the same key,
         * in the order readClassKeyInfo returns them, and handleCLOB uses that order for both the
         * WHERE terms and their bind values. Each array has 20 slots, and numKeys and numClobs
         * count how many are filled.
         */
        public String[] keyAttrs = new String[20];
        public String[] keyCols = new String[20];
        public String[] keyDataTypes = new String[20];
        public String[] clobAttrs = new String[20];
        public int numKeys = 0;
        public int numClobs = 0;
        /**
         * Set to the class name by getClassInfo and used as-is as the table in the CLOB SELECT.
         */
        public String tableName = null;
    };
    
    // The classes read from database so far.
    private HashMap classes = new HashMap();

    private int accessLevel = 0;

    /**
     * Initialise this model.
     * 
     * @param viewEvent
     *            The view event
     * @throws WebModelInitException
     */
    public void init(ViewEvent viewEvent) throws WebModelInitException {
        try {
            log.debug("Initializing DaoLobModel");
            this.viewEvent = viewEvent;
            super.init(viewEvent);
        } catch (Exception e) {
            // Any exception from storing the event or from the parent init becomes a
            // WebModelInitException that carries neither the original cause nor its message.
            throw new WebModelInitException();
        }
    }

    /**
     * Get this model as an XML string.
     * 
     * @return The XML string representing this model's document.
     * 
     * @throws ViewEventException
     */
    public String toXml() throws ViewEventException {
        String xml = null;
        try {
            xml = XMLFormatHelper.toXml(toDocument());
        } catch (IOException e) {
            throw new ViewEventException("Error parsing document", e);
        }
        return xml;
    }

    /**
     * Get this model as an XML document.
     * 
     * @return The model's document
     * 
     * @throws ViewEventException
     */
    public Document toDocument() throws ViewEventException {
        log.info("toDocument is called");
        // The parent's document already holds the /data/object and /data/class elements; this
        // method only adds attributes to their property children.
        Document doc = super.toDocument();
        Connection conn = null;

        try {
            // One connection serves every metadata and CLOB query in this call and is released in
            // the finally block on both success and failure.
            conn = ConnectionFactory.getConnection();
            
            // Get the user's access level for this screen.
            this.accessLevel = getAccessLevel();
            
            // Find the object nodes in the document. For each nodes with CLOBS,
            // load the CLOB data from DB.
            List objects = doc.selectNodes("/data/object");
            Iterator objIt = objects.iterator();
            while (objIt.hasNext()) {
                Element objElm = (Element) objIt.next();
                // An object element without a name attribute gives a null class name, for which
                // getClassInfo returns null, so that object is skipped.
                String className = objElm.attributeValue("name");
                // Get class info, incl. attributes with CLOBs.
                ClassInfo ci = this.getClassInfo(className, conn);
                // If the class has any clobs...
                if (ci != null && ci.numClobs > 0) {
                    List Properties = objElm.selectNodes("property");
                    Iterator propIt = Properties.iterator();
                    while (propIt.hasNext()) {
                        Element propElm = (Element) propIt.next();
                        String propName = propElm.attributeValue("name");
                        // Found clob property, so read from database..
                        if (isClob(ci, propName)) {
                            // Read data, store attribute value in data doc.
                            handleCLOB(conn, ci, propName, objElm, propElm);
                        }
                    }
                }
            }

            // If the user has full access to the screen, make all clobs read/write.
            if (this.accessLevel >= 20) {
                // Class elements use the same cached ClassInfo, so a class already seen in the
                // object loop costs no further queries here.
                List classElms = doc.selectNodes("/data/class");
                Iterator classElmIt = classElms.iterator();
                while (classElmIt.hasNext()) {
                    Element classElm = (Element) classElmIt.next();
                    String className = classElm.attributeValue("name");
                    // Get class info, incl. attributes with CLOBs.
                    ClassInfo ci = this.getClassInfo(className, conn);
                    // If the class has any clobs...
                    if (ci != null && ci.numClobs > 0) {
                        List classProperties = classElm.selectNodes("property");
                        Iterator classPropIt = classProperties.iterator();
                        while (classPropIt.hasNext()) {
                            Element classPropElm = (Element) classPropIt.next();
                            String propName = classPropElm.attributeValue("name");
                            if (isClob(ci, propName)) {
                                // Only properties that readClassClobInfo listed as CLOBs get
                                // vieweditable; other properties keep whatever the parent document
                                // set.
                                classPropElm.addAttribute("vieweditable","true");
                            }
                        }                    
                    }
                }
            }
       } catch (Exception e) {
            // Any failure, including a name rejected in handleCLOB, aborts the whole document and
            // surfaces as a ViewEventException with the same message.
            log.error("Got an exception: " + e.getMessage(), e);
            throw new ViewEventException(e.getMessage(), e);
        } finally {
            // Clean up and close connection.
            ConnectionFactory.cleanUp(conn, null, null);
        }
        return doc;
    }


    /**
     * Returns cached metadata keyed by class name and loads it on the first request; a null class
     * name gives null. The cache lasts as long as this model instance. An entry is stored only
     * after both metadata reads succeed, so a class whose read failed is queried again on its next
     * request.
     */
    private ClassInfo getClassInfo(String className, Connection conn)
            throws SQLException, NamingException {
        if (className == null)
            return null;
        // Get from cache if available.
        ClassInfo ci = (ClassInfo) this.classes.get(className);
        if (ci != null)
            return ci;

        // Have not been in this class before. Load key info etc. from database.
        ci = new ClassInfo();
        this.readClassKeyInfo(conn, className, ci);
        this.readClassClobInfo(conn, className, ci);

        // The class name is used as the table name.
        ci.tableName = className;
        this.classes.put(className, ci); // Add to cache for later use.
        return ci;
    }

    private void handleCLOB(Connection conn, ClassInfo ci, String propName,
            Element objElm, Element propElm) throws SQLException, IOException,
            NamingException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Reader reader = null;
        try {
            // The id child is used only in log messages; the row is selected by the key
            // properties, not by this value.
            String id = objElm.elementText("id");

            log.debug("Reading CLOB data from " + ci.tableName + "." + propName
                    + ", id = " + id);

            // Table, column and key column names are concatenated into the SQL text rather than
            // bound as parameters, so each one is checked with isValidSqlObjectName first; a
            // rejected name throws BusinessActionExecuteException.
            if (!TextResourceHelper.isValidSqlObjectName(ci.tableName) || !TextResourceHelper.isValidSqlObjectName(propName)) {
                log.error("Unable to handleCLOB - provided PL/SQL Procedure is invalid: tableName or propName.");
                throw new BusinessActionExecuteException("Unable to handleCLOB - provided PL/SQL Procedure is invalid: tableName or propName.");
            }

            // The constant 1 = 1 lets every key append an AND term the same way. Example with keys
            // OBJECT_ID (STRING) and DAYTIME (DATE): SELECT NOTE FROM T WHERE 1 = 1 AND OBJECT_ID
            // = ? AND DAYTIME = to_date(?,...). With no keys the filter stays 1 = 1 and the first
            // row returned is used.
            String sql = "SELECT " + propName + " FROM " + ci.tableName
                    + " WHERE 1 = 1 ";
            for (int i = 0; i < ci.numKeys; i++) {
                if (!TextResourceHelper.isValidSqlObjectName(ci.keyCols[i])) {
                    log.error("Unable to handleCLOB - provided PL/SQL Procedure is invalid: KeyCols.");
                    throw new BusinessActionExecuteException("Unable to handleCLOB - provided PL/SQL Procedure is invalid: KeyCols.");
                }
                sql += "AND " + ci.keyCols[i] + " = ";
                // DATE keys are bound as text and converted by the database, so the matching key
                // property must hold text in the yyyy-mm-dd"T"hh24:mi:ss layout.
                if (ci.keyDataTypes[i].equals("DATE")) {
                    sql += "to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ";
                } else {
                    sql += "? ";
                }
            }

            log.debug("SQL is: " + sql);

            pstmt = conn.prepareStatement(sql);

            for (int i = 0; i < ci.numKeys; i++) {
                // Bind order matches the loop above, so parameter i+1 belongs to key i; each value
                // is the datavalue of the object's property named by keyAttrs[i], set as a string
                // whatever its data type.
                String dimVal = this.getPropertyValue(objElm, ci.keyAttrs[i]);
                pstmt.setString(i + 1, dimVal);
                log.debug("Added query param " + (i + 1) + " = " + dimVal);
            }

            rs = pstmt.executeQuery();
            // When no row matches, or the CLOB below is null, the property is left without a
            // datavalue and no error is raised.
            if (!rs.next()) {
                log.fatal("No record found with id=" + id + "!");
                return;
            }
            Clob clob = rs.getClob(propName);
            if (clob == null) {
                log.info("CLOB not initialised!");
                return;
            }
            reader = clob.getCharacterStream();

            // Read from stream. Read 8k at a time.
            int buflen = 8 * 1024;
            char[] buffer = new char[buflen];
            StringBuffer data = new StringBuffer();
            int read = 0;
            // read returns -1 at end of stream, which ends the loop; a 20000-char CLOB is appended
            // in chunks of 8192, 8192 and 3616 chars.
            while ((read = reader.read(buffer, 0, buflen)) > 0)
                data.append(buffer, 0, read);

            // Add the data to the current document.
            log.debug("Loaded " + data.length() + " chars of data from "
                    + ci.tableName + "." + propName);
            // The full CLOB text becomes the property element's datavalue attribute, replacing any
            // value dom4j already held under that name.
            propElm.addAttribute("datavalue", data.toString());
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
            try {
                ConnectionFactory.cleanUp(null, pstmt, rs);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Finds the property child by name with an XPath built from propName and returns its
     * datavalue; a property child with that name is expected to exist on the object element.
     */
    private String getPropertyValue(Element objElm, String propName) {
        Element propElm = (Element) objElm.selectSingleNode("property[@name='"
                + propName + "']");
        return propElm.attributeValue("datavalue");
    }

    /**
     * Linear scan over the filled CLOB slots only; a null propName matches nothing.
     */
    private boolean isClob(ClassInfo ci, String propName) {
        for (int i = 0; i < ci.numClobs; i++)
            if (ci.clobAttrs[i].equals(propName))
                return true;
        return false;
    }

    /**
     * Fills the key arrays from the union of key attributes and key relations, ordered by their
     * sort order; relation keys are named role_name plus _ID and typed STRING. That order fixes
     * the WHERE and bind order in handleCLOB. Result columns 2, 3 and 4 are the attribute name,
     * column name and data type.
     */
    private void readClassKeyInfo(Connection conn, String className,
            ClassInfo ci) throws SQLException, NamingException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            log.info("Starting to load class key information from database for class "
                    + className + ".");
            String sql = "select * from ( "
                    + "   select a.class_name, a.attribute_name, adb.db_sql_syntax as column_name, a.data_type, ap.sort_order as dao_sort_order "
                    + "    from class_attribute a, class_attr_db_mapping adb, class_attr_presentation ap "
                    + "    where adb.class_name=a.class_name "
                    + "    and adb.attribute_name=a.attribute_name "                    
                    + "    and ap.class_name = a.class_name "
                    + "    and ap.attribute_name = a.attribute_name "
                    + "    and a.is_key='Y' "
                    + "    UNION ALL  "
                    + "    select r.to_class_name as class_name, r.role_name||'_ID' as attribute_name, rdb.db_sql_syntax as column_name, 'STRING' as data_type, rdb.sort_order as dao_sort_order "
                    + "    from class_relation r, class_rel_db_mapping rdb "
                    + "    where rdb.to_class_name = r.to_class_name "
                    + "    and rdb.role_name = r.role_name "
                    + "    and r.is_key='Y' "
                    + " ) where class_name=? "
                    + " order by dao_sort_order ";

            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, className);
            rs = pstmt.executeQuery();
            ci.numKeys = 0;
            while (rs.next()) {
                ci.keyAttrs[ci.numKeys] = rs.getString(2);
                ci.keyCols[ci.numKeys] = rs.getString(3);
                ci.keyDataTypes[ci.numKeys] = rs.getString(4);
                log.debug("Found key attribute " + ci.keyAttrs[ci.numKeys]
                        + " with column " + ci.keyCols[ci.numKeys]
                        + " and data type " + ci.keyDataTypes[ci.numKeys]
                        + ".");
                ci.numKeys++;
            }
        } finally {
            try {
                ConnectionFactory.cleanUp(null, pstmt, rs); // Cleans up database connection resources.
            } catch (Exception e) {
            }
            log.info("Done loading class key information from database.");
        }
    }

    /**
     * Collects the attributes of the class whose description column equals CLOB; only these are
     * read into the document and marked editable.
     */
    private void readClassClobInfo(Connection conn, String className,
            ClassInfo ci) throws SQLException, NamingException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            log.info("Starting to load class CLOB information from database for class "
                    + className + ".");
            String sql = "select attribute_name from class_attribute where description='CLOB' and class_name=?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, className);
            rs = pstmt.executeQuery();
            ci.numClobs = 0;
            while (rs.next()) {
                ci.clobAttrs[ci.numClobs] = rs.getString(1);
                log.debug("Found CLOB attribute " + ci.clobAttrs[ci.numClobs]
                        + ".");
                ci.numClobs++;
            }
        } finally {
            try {
                ConnectionFactory.cleanUp(null, pstmt, rs); // Cleans up database
                                        // connection resources.
            } catch (Exception e) {
            }
            log.info("Done loading class CLOB information from database.");
        }
    }

    /**
     * Package-visible. Builds a DAOSecurity for the current view's ID, so viewEvent must already
     * have been set by init.
     */
    int getAccessLevel() throws NamingException, CreateException, RemoteException, FinderException {
        String viewId = this.viewEvent.getViewID();
        DAOSecurity security = new DAOSecurity(viewId);
        return security.getAccessLevel();
    }

}
