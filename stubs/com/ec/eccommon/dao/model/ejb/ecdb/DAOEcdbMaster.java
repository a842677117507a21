package com.ec.eccommon.dao.model.ejb.ecdb;

import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

/**
 * Stand-in for the vendor framework class of the same name; here only its XPath to the class
 * element of a screen document.
 */
public class DAOEcdbMaster {

	public static final XPath dataClassXPath = DocumentHelper.createXPath("/data/class");
}
