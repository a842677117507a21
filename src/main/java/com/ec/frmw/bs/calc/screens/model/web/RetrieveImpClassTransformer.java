/*
 * Fills each interface object's IMP_DETAILS property with the labels of its implementing classes,
 * minus any excluded ones. For each /data/object whose CLASS_TYPE is INTERFACE, it reads
 * OBJECT_TYPE_CODE as the parent class and EXCL_IMPL_CLASS_LIST as a comma-separated exclusion
 * list. When that list is non-empty, getImpClassDetail queries class_dependency for IMPLEMENTS
 * rows and builds a comma-joined label string. When it is empty, the value is "All" and no query
 * runs. The document is changed in place and returned.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class RetrieveImpClassTransformer implements IDocumentTransformer {

	private Logger log = Logger.getLogger(RetrieveImpClassTransformer.class);

	private static final String IMPLEMENTS = "IMPLEMENTS";

	private static final String INTERFACE = "INTERFACE";

	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		Iterator objIt = data.selectNodes("/data/object").iterator();
		StringTokenizer sTokenizer = null;
		String retVal = null;
		while (objIt.hasNext()) {
			// A new list is created for each object so that exclusions from one interface do not
			// carry over to the next.
			List excludedClassNames = new ArrayList();
			Element objectElement = (Element) objIt.next();
			Element classTypeElem = (Element) objectElement
					.selectSingleNode("property[@name=\"CLASS_TYPE\"]");
			String classType = classTypeElem.attributeValue("datavalue");
			// Only interfaces need the rest.
			if (!classType.equals(INTERFACE))
				continue;
			Element objTypeIDElem = (Element) objectElement
					.selectSingleNode("property[@name=\"OBJECT_TYPE_CODE\"]");
			String parentClass = objTypeIDElem.attributeValue("datavalue");
			
			Element impDetailElem = (Element) objectElement
					.selectSingleNode("property[@name=\"EXCL_IMPL_CLASS_LIST\"]");
			String excDetail = impDetailElem.attributeValue("datavalue");
			debug(excDetail);
			
			if (excDetail.length() > 0){
				// Tokens are used exactly as written, without trimming, and are later matched to
				// child class names with equals.
				sTokenizer = new StringTokenizer(excDetail, ",");
				debug("excDetail --- >" + excDetail);
				
				if ( sTokenizer.countTokens() == 0){
					excludedClassNames.add(excDetail);
				} 
				
				while (sTokenizer.hasMoreTokens()) {
					String clsName = sTokenizer.nextToken();
					excludedClassNames.add(clsName);
					
				}
				try {
					debug("parentClass -->" + parentClass);
					// A database failure aborts the whole transform. retVal is null when no
					// implementing class remains after exclusion.
					retVal = getImpClassDetail(parentClass, excludedClassNames);
					debug("getImpClassDetail -->" + retVal);

				} catch (Exception ex) {
					throw new TransformerException(
							"Error to retrieve implementing class", ex);
				}
			}else{
				// An empty exclusion list means "All", and no database lookup is made for it.
				retVal = "All";
			}
			Element showElem = (Element) objectElement
					.selectSingleNode("property[@name=\"IMP_DETAILS\"]");
			showElem.addAttribute("datavalue", retVal);
			

		}
		debugXmlDoc(data, "jdoe after DOC, check data structure.. ");
		return data;
	}

	
	/**
	 * Opens its own connection for each call and lists the child classes that implement
	 * parentClass, ordered by label. A label is used when it is present and the class name
	 * otherwise. For example, with rows (C1, "Alpha") and (C2, null) and exclusions [C1], the
	 * result is "C2".
	 */
	private String getImpClassDetail(String parentClass, List excludedClassNames)
			throws SQLException, NamingException {
		StringBuffer retVal = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = "select child_class , label from class_dependency , class where dependency_type = ? and parent_class = ? and child_class = class_name order by label";

		try {
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, IMPLEMENTS);
			pstmt.setString(2, parentClass);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				boolean toDisplay = true;
				String childClass = rs.getString(1);
				String classLabel = rs.getString(2);
				// A child class is hidden when it equals any entry in the exclusion list.
				if(excludedClassNames != null && excludedClassNames.size() >0){
					for (int i = 0; excludedClassNames.size() > i; i++) {
						String sCls = (String) excludedClassNames.get(i);
						if (sCls.equals(childClass)) {
							toDisplay = false;
						}
					}
				}
				if(toDisplay){
					// The first kept entry starts the buffer, and each later entry is prefixed
					// with ", ".
					if (retVal == null) {
						retVal = new StringBuffer();
						retVal.append(classLabel == null ? childClass
								: classLabel);
					} else {
						retVal.append(", ");
						retVal.append(classLabel == null ? childClass
								: classLabel);
					}
				}
			}

		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			// The connection, statement and result set are released on both the success and the
			// failure path.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		// Returns null instead of an empty string when no row was kept.
		return retVal == null ? null : retVal.toString();
	}

	/**
	 * Formatting errors are printed, not thrown, so debug output never interrupts the transform.
	 */
	private void debugXmlDoc(Document data, String msg) {
		if (log.isDebugEnabled()) {
			try {
				log.debug(msg + ":\n" + XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void debug(String msg) {
		if (log.isDebugEnabled()) {
			try {
				log.debug(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
