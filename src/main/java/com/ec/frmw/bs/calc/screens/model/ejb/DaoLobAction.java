/*
 * Saves a batch of object edits sent as an XML event document, writing CLOB-typed properties
 * straight into their table columns. execute looks up the class's key attributes and CLOB
 * attributes in the class metadata tables. It strips every CLOB property out of each object
 * element and keeps the modified ones as ClobData records. The trimmed document then goes through
 * the inherited generic DAO update. Only after that succeeds, and only for a high enough access
 * level, is each kept value written with a row-locking SELECT on the same connection. The key and
 * CLOB arrays are instance state filled by the two read methods and used by every later step.
 */
package com.ec.frmw.bs.calc.screens.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOSecurity;
import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.IOException;
import java.io.Writer;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/** 
 * Provides a Business Action implementation
 * that stores CLOB attributes separately from the generic DAO update.
 * 
 */
public class DaoLobAction extends GenericDaoBusinessAction {

	private Logger log = Logger.getLogger(DaoLobAction.class);

	/**
	 * Parallel arrays: index i of keyAttrs, keyCols and keyDataTypes describes the same key, in
	 * metadata sort order, which is also the bind order in storeClob; more than 20 keys or CLOB
	 * attributes throws ArrayIndexOutOfBoundsException while loading.
	 */
	private String keyAttrs[] = new String[20];
	private String keyCols[] = new String[20];
	private String keyDataTypes[] = new String[20];
	private String clobAttrs[] = new String[20];
	/**
	 * Counts of filled slots, only ever incremented by readClassKeyInfo and readClassClobInfo;
	 * they bound every loop over the arrays.
	 */
	private int numKeys = 0;
	private int numClobs = 0;

	private int accessLevel;

	/**
	 * Snapshot of one modified CLOB property taken before the property is detached: the target
	 * column, its object's key values in keyAttrs order, and the new text.
	 */
	private class ClobData {
		public String className;
		public String propName;
		public String tableName;
		public String keyValues[];
		public String dataValue;
	}

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		log.info("In DaoLobAction.execute");

		UserEventResponse response = new UserEventResponse();
		// The event document is edited in place, so the DAO call below sees it without the CLOB
		// properties.
		Document doc = super.eventDoc;

		try {

			// Read once up front; the value only gates the CLOB writes, not the DAO update itself.
			this.accessLevel = getAccessLevel();

			log.debug("State ID is " + super.stateId);
			log.debug("Access level is "+this.accessLevel);

			// extract class name
			Element classElm = (Element) doc.selectSingleNode("data/class");
			String className = classElm.attributeValue("name");

			// load the attributes and columns that form a unique key for this class
			readClassKeyInfo(conn, className);

			// load the attributes that are CLOBs in this class
			readClassClobInfo(conn, className);

			// collect the CLOB values that have been modified
			ArrayList clobs = new ArrayList();

			List allObjects = doc.selectNodes("/data/object");
			Iterator allObjIt = allObjects.iterator();

			while (allObjIt.hasNext()) {
				Element objElm = (Element) allObjIt.next();
				boolean hasLOBModifiedProperty = false;
				boolean hasNonLOBModifiedProperty = false;

				// remove all properties which represent clob attributes
				// before the XML is passed to the DAO
				List allProperties = objElm.selectNodes("property");
				Iterator propIt = allProperties.iterator();
				while (propIt.hasNext()) {
					Element propElm = (Element) propIt.next();
					String propName = propElm.attributeValue("name");
					String propStatus = propElm.attributeValue("status");
					// CLOB properties are detached whether modified or not, so the generic DAO
					// never handles a CLOB column; only modify or create statuses are kept for
					// writing.
					if (isClob(propName)) {
						if (isModifiedStatus(propStatus)) {
							clobs.add(getClobData(className, propName, objElm, propElm));
							hasLOBModifiedProperty = true;
						}
						propElm.detach();
					} else {
						if (isModifiedStatus(propStatus)) {
							hasNonLOBModifiedProperty = true;
						}
					}
				}

				// Without this, an object whose only change is a CLOB would have no modified
				// property left for the DAO; for example an object with an edited CLOB and
				// unchanged key gets status="modify" on its first key property.
				if (hasLOBModifiedProperty && !hasNonLOBModifiedProperty) {
					// if only a lob property has been modified, mark the
					// first key property as modified so the DAO still updates the object
					Element keyPropElm = (Element) objElm.selectSingleNode("property[@name='" + this.keyAttrs[0] + "']");
					keyPropElm.addAttribute("status", "modify");
				}
			}

			// call the DAO with the XML we extracted the CLOB data from
			response = (UserEventResponse) super.execute(conn);

			// if there is a problem, return immediately
			if (response.getStatusCode() == 2) {
				return response;
			}

			// record CLOB values
			if (this.accessLevel >= 20) {
				Iterator clobIt = clobs.iterator();
				while (clobIt.hasNext()) {
					ClobData clob = (ClobData) clobIt.next();
					storeClob(conn, clob);
				}
			}

			return response;
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);

			throw new BusinessActionExecuteException(e.getMessage(), e);
		}
	}

	/**
	 * Key values are read from the object element while its properties are still present, so the
	 * same element later supplies the WHERE clause values.
	 */
	private ClobData getClobData(String className, String propName, Element objElm, Element propElm) {
		log.debug("Adding Clob data for property " + propName + " in class " + className);

		ClobData clob = new ClobData();
		clob.className = className;
		// The table name is taken to be the class name.
		clob.tableName = className;
		clob.propName = propName;
		clob.dataValue = propElm.attributeValue("datavalue");
		clob.keyValues = new String[this.numKeys];
		for (int i = 0; i < this.numKeys; i++) {
			clob.keyValues[i] = getPropertyValue(objElm, this.keyAttrs[i]);
		}

		return clob;
	}

	/**
	 * Builds a SELECT ... FOR UPDATE on the CLOB column, finding the row by every key column, then
	 * overwrites the locked CLOB through its character stream; a missing row or null CLOB is only
	 * logged and the caller carries on.
	 */
	private void storeClob(Connection conn, ClobData clob) throws SQLException, IOException, NamingException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Writer writer = null;
        
		try {

			log.debug("Storing CLOB data to " + clob.tableName + "." + clob.propName);
			
			// Check for sql injection            
			if (!TextResourceHelper.isValidSqlObjectName(clob.tableName) || !TextResourceHelper.isValidSqlObjectName(clob.propName)) {
				log.error("Unable to storeClob - provided PL/SQL Procedure is invalid: tableName or propName.");
				throw new BusinessActionExecuteException("Unable to storeClob - provided PL/SQL Procedure is invalid: tableName or propName.");
			}

			// "WHERE 1 = 1" lets every key condition start with AND; with keys ID (STRING) and
			// DAYTIME (DATE) this gives ... WHERE 1 = 1 AND ID = ? AND DAYTIME = to_date(?, ...)
			// FOR UPDATE.
			String sql = "SELECT " + clob.propName + " FROM " + clob.tableName + " WHERE 1 = 1 ";
			for (int i = 0; i < this.numKeys; i++) {
				// Check for sql injection            
				if (!TextResourceHelper.isValidSqlObjectName(this.keyCols[i])) {
					log.error("Unable to storeClob - provided PL/SQL Procedure is invalid: KeyCols.");
					throw new BusinessActionExecuteException("Unable to storeClob - provided PL/SQL Procedure is invalid: KeyCols.");
				}
				sql += "AND " + this.keyCols[i] + " = ";
				// DATE keys are bound as text and converted with a year-month-day, literal T,
				// hour-minute-second pattern, so the key value must be text in that form.
				if (this.keyDataTypes[i].equals("DATE")) {
					sql += "to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') ";
				} else {
					sql += "? ";
				}
			}
			// FOR UPDATE locks the selected row for this transaction before its CLOB is
			// overwritten.
			sql += " FOR UPDATE";

			log.debug("SQL is: " + sql);
			pstmt = conn.prepareStatement(sql);

			for (int i = 0; i < this.numKeys; i++) {
				// Parameter i+1 pairs with keyCols[i] because both loops walk the keys in the same
				// order.
				pstmt.setString((i + 1), clob.keyValues[i]);
				log.debug("Added query param " + (i + 1) + " = " + clob.keyValues[i]);
			}

			rs = pstmt.executeQuery();

			if (rs.next()) {
				Clob c = rs.getClob(clob.propName);

				if (c == null) {
					log.fatal("CLOB not initialised!");
				} else {
					// Truncating first makes a shorter new value replace the old text fully
					// instead of leaving its tail.
					c.truncate(0);

					// Clob positions start at 1, so writing begins at the first character.
					writer = c.setCharacterStream(1);

					writer.write(clob.dataValue);
					writer.flush();

					log.debug("Stored " + clob.dataValue.length() + " chars of data to " + clob.tableName + "." + clob.propName);

				}
			} else {
				log.fatal("No record found to update!");
			}

		} finally {
			// Cleanup errors are swallowed so they cannot replace an exception thrown by the write
			// itself.
			try {
				if (writer != null)
					writer.close();
			} catch (Exception ex) {
				// ignore
			}
			try {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			} catch (Exception ex) {
				// ignore
			}
		}

	}

	/**
	 * Returns the datavalue attribute of the named property; if the property is absent the node is
	 * null and the attribute call fails.
	 */
	private String getPropertyValue(Element objElm, String propName) {
		Element propElm = (Element) objElm.selectSingleNode("property[@name='" + propName + "']");

		return propElm.attributeValue("datavalue");
	}

	private boolean isClob(String propName) {
		for (int i = 0; i < this.numClobs; i++) {
			if (this.clobAttrs[i].equals(propName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only "modify" and "create" count as changes; "remove", any other value or a missing status
	 * count as unchanged.
	 */
	private boolean isModifiedStatus(String status) {
		if (status == null) {
			return false;
		} else {
			return (status.equals("modify") || status.equals("create"));
		}
	}

	/**
	 * Loads keys from two sources, the class's own key attributes and its key relation roles, the
	 * latter named role name plus _ID with data type STRING, and appends them in sort order after
	 * any keys already held.
	 */
	private void readClassKeyInfo(Connection conn, String className) throws SQLException, NamingException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			log.info("Starting to load class key information from database for class " + className + ".");

			String sql = "select * from ("
					+ "    select a.class_name, a.attribute_name, adb.db_sql_syntax as column_name, a.data_type, ap.sort_order as dao_sort_order "
					+ "    from class_attribute a, class_attr_db_mapping adb, class_attr_presentation ap "
					+ "    where adb.class_name=a.class_name " + "    and adb.attribute_name=a.attribute_name "
					+ "    and ap.class_name = a.class_name " + "    and ap.attribute_name = a.attribute_name " + "    and a.is_key='Y' "
					+ "    UNION ALL " + "    select r.to_class_name as class_name, r.role_name||'_ID' as attribute_name, "
					+ "rdb.db_sql_syntax as column_name, 'STRING' as data_type, rdb.sort_order as dao_sort_order "
					+ "    from class_relation r, class_rel_db_mapping rdb " + "    where rdb.to_class_name = r.to_class_name "
					+ "    and rdb.role_name = r.role_name " + "    and r.is_key='Y' " + "  ) where class_name=? "
					+ "order by dao_sort_order";

			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, className);

			rs = pstmt.executeQuery();

			// Columns 2 to 4 are attribute_name, column_name and data_type from the inner select.
			while (rs.next()) {
				keyAttrs[numKeys] = rs.getString(2);
				keyCols[numKeys] = rs.getString(3);
				keyDataTypes[numKeys] = rs.getString(4);
				log.debug("Found key attribute " + keyAttrs[numKeys] + " with column " + keyCols[numKeys] + " and data type "
						+ keyDataTypes[numKeys] + ".");
				numKeys++;
			}
		} finally {
			try {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			} catch (Exception ex) {
				// ignore
			}
			this.log.info("Done loading class key information from database.");
		}
	}

	/**
	 * Attributes whose description is CLOB are the ones treated as CLOBs; their names fill
	 * clobAttrs for isClob.
	 */
	private void readClassClobInfo(Connection conn, String className) throws SQLException, NamingException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			log.info("Starting to load class CLOB information from database for class " + className + ".");

			String sql = "select attribute_name from class_attribute where description='CLOB' and class_name=?";

			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, className);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				this.clobAttrs[this.numClobs] = rs.getString(1);
				log.debug("Found CLOB attribute " + this.clobAttrs[this.numClobs] + ".");
				this.numClobs++;
			}
		} finally {
			try {
				ConnectionFactory.cleanUp(null, pstmt, rs);
			} catch (Exception ex) {
				// ignore
			}
			this.log.info("Done loading class CLOB information from database.");
		}
	}
	

	/**
	 * Package-private; the level comes from a DAOSecurity built for the current state id.
	 */
	int getAccessLevel() throws NamingException, CreateException, RemoteException, FinderException {		
		DAOSecurity security = new DAOSecurity(super.stateId);
		return security.getAccessLevel();
	}
}
