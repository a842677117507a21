/*
 * Deletes process elements and transitions flagged for removal in an XML event document by calling
 * database procedures. execute walks each object element, and for one named CALC_PROCESS_ELEMENT
 * or CALC_PROCESS_TRANSITION with status remove passes its id child to the matching procedure
 * through runSql. After the call the element is detached from the document. Other objects are left
 * unchanged, and any failure is rethrown as BusinessActionExecuteException.
 */
package com.ec.frmw.bs.calc.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/** 
 * Provides a Business Action implementation
 *  This class calls EcDp_Calculation procedures to remove CALC_PROCESS_TRANSITION & CALC_PROCESS_ELEMENT objects whose "status" is "remove".
 */
public class DeleteProcessObjectsAction extends AbstractBusinessAction {

	private Logger log = Logger.getLogger(DeleteProcessObjectsAction.class);

	public DeleteProcessObjectsAction() {
		super();
	}

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		log.info("In DeleteProcessObjectsAction.execute");

		UserEventResponse response = new UserEventResponse();
		try {
			Document doc = this.userEvent.getDocument();

			List objects = doc.selectNodes("/data/object");
			Iterator objIt = objects.iterator();

			// Iterate over each object in the xml document.
			while (objIt.hasNext()) {
				Element objElm = (Element) objIt.next();
				String className = objElm.attributeValue("name");
				String status = objElm.attributeValue("status");
				// The id is the text of the object's id child element, not a property, and is the
				// single procedure argument.
				String id = objElm.elementText("id"); // Obtaining the id
														// of object so that
														// DB Procs can
														// remove object
														// from the DB.

				// Object removal happens here
				if (className.equals("CALC_PROCESS_ELEMENT") && status.equals("remove")) {
					log.debug("Removing CALC_PROCESS_ELEMENT with id = " + id);
					this.runSql(conn, "call EcDp_Calculation.deleteCalcProcElement(?)", id);

					// Detaching comes after the call, so if the procedure throws, the element
					// stays in the document.
					objElm.detach();
				} else if (className.equals("CALC_PROCESS_TRANSITION") && status.equals("remove")) {
					log.debug("Removing CALC_PROCESS_TRANSITION with id = " + id);
					this.runSql(conn, "call EcDp_Calculation.deleteCalcProcTransition(?)", id);

					objElm.detach();
				}
			}

			// Status 0 is returned only when every flagged object was deleted; the first failure
			// stops the loop and is rethrown, with earlier deletes already run on the connection.
			response.setStatusCode(0);
			return response;
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			response.setStatusCode(2);
			throw new BusinessActionExecuteException(e.getMessage(), e);
		}
	}

	private String getPropertyValue(Element objElm, String propName) {
		Element propElm = (Element) objElm.selectSingleNode("property[@name='" + propName + "']");

		return propElm.attributeValue("datavalue");
	}

	private void runSql(Connection conn, String sql, String id) throws SQLException {
		CallableStatement cstmt = null;

		try {
			log.debug("Calling procedure with Sql = " + sql + ", id = " + id);

			// Wrapping the text in braces makes it JDBC call escape syntax, {call procedure(?)},
			// which the driver maps to its own call form.
			cstmt = conn.prepareCall("{" + sql + "}");
			cstmt.setString(1, id);

			cstmt.execute();
		} finally {
			ConnectionFactory.cleanUp(cstmt, null);
		}
	}
}
