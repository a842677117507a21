/*
 * Renames a calculation's local variable once for each /data/object element in the user event. For
 * each object it resolves the screen's objectId, daytime, signature, newName and updateRefs args,
 * and it requires the first four to be non-blank. It then calls the renameLocalVariable stored
 * procedure and, when updateRefs is set, rewrites local references through CalcMetaRenameHelper.
 * Any failure ends the loop and is reported as status code 2 with the message as the response
 * text. Renames already issued for earlier objects are not undone. init only adds debug logging of
 * the event XML.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.dom4j.Element;

public class RenameLocalVariableAction extends AbstractBusinessAction {

	/**
	 * Processing errors never leave this method as exceptions; they become the returned response's
	 * status and text.
	 */
	public Object execute(Connection transConn)
			throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();

		Connection conn = null;
		try {
			// Resolve the connection to use.
			if (transConn != null && !transConn.isClosed())
				conn = transConn;
			else
				conn = ConnectionFactory.getConnection();

			// Each object node gets its own argument values, and all objects share one connection.
			Iterator objectIter = userEvent.getDocument().getRootElement()
					.selectNodes("/data/object").iterator();
			while (objectIter.hasNext()) {
				String objectId = null;
				String daytime = null;
				String signature = null;
				String newName = null;
				boolean updateRefs = false;

				Element objectElm = (Element) objectIter.next();

				// The same arg definitions are resolved against each object element, so an arg can
				// yield a different value per object.
				Iterator argIter = super.screenArgXML.elementIterator("arg");
				while (argIter.hasNext()) {
					Element argElm = (Element) argIter.next();
					String name = argElm.attributeValue("name");
					Object value = xmlResolveArgs.resolveArgumentValue(
							argElm, super.userEvent, objectElm);

					super.log.info("Resolved arg: " + name + " = '" + value
							+ "'");

					// Null values are ignored, so an arg that does not resolve leaves its variable
					// null and fails validation below. updateRefs is true only for the exact
					// string "true"; for example, "TRUE" leaves it false.
					if (value != null && "objectId".equals(name))
						objectId = value.toString();
					else if (value != null && "daytime".equals(name))
						daytime = value.toString();
					else if (value != null && "signature".equals(name))
						signature = value.toString();
					else if (value != null && "newName".equals(name))
						newName = value.toString();
					else if (value != null && "updateRefs".equals(name))
						updateRefs = "true".equals(value.toString());
				}

				/*
				 * validate mandatory input
				 */

				if (objectId == null || objectId.length() == 0) {
					super.log
							.error("Missing value for required arg 'objectId'.");
					throw new BusinessActionExecuteException(
							"Missing value for required arg 'objectId'.");
				}
				if (daytime == null || daytime.length() == 0) {
					super.log
							.error("Missing value for required arg 'daytime'.");
					throw new BusinessActionExecuteException(
							"Missing value for required arg 'daytime'.");
				}
				if (signature == null || signature.length() == 0) {
					super.log
							.error("Missing value for required arg 'signature'.");
					throw new BusinessActionExecuteException(
							"Missing value for required arg 'signature'.");
				}
				if (newName == null || newName.length() == 0) {
					super.log
							.error("Missing value for required arg 'newName'.");
					throw new BusinessActionExecuteException(
							"Missing value for required arg 'newName'.");
				}

				/*
				 * perform rename
				 */
				
				// Call stored procedure for rename.
				renameVariable(conn, objectId, daytime, signature, newName);

				// Update local references.
				if(updateRefs)
					updateVariableRefs(conn, objectId, daytime, signature, newName);
			}
		} catch (BusinessActionExecuteException e) {
			// Validation failures pass their message to the client unchanged.
			response.setText(e.getMessage());
			response.setStatusCode(2);
		} catch (Exception e) {
			super.log.error("Got an exception: " + e.getMessage(), e);
			// Line breaks are replaced with spaces so the message fits a single-line response
			// text.
			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(msg);
		} finally {
			// Only a connection taken from ConnectionFactory is closed here.
			if (conn != transConn) {
				ConnectionFactory.cleanUp(conn);
			}
		}
		return response;
	}

	/**
	 * daytime must match the yyyy-mm-dd"T"hh24:mi:ss pattern that to_date applies in the call. A
	 * SQLException here reaches execute's generic catch.
	 */
	private void renameVariable(Connection conn, String objectId, String daytime,
			String signature, String newName) throws SQLException {
		super.log.info("Renaming the variable " + signature
				+ " with the new name " + newName + ".");

		// Call stored procedure for rename.
		String sql = "{call EcDp_Calculation.renameLocalVariable("
				+ "?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), ?, ?)}";

		CallableStatement stmt = null;
		try {
			// The statement is released in finally even when execute throws.
			stmt = conn.prepareCall(sql);
			stmt.setString(1, objectId);
			stmt.setString(2, daytime);
			stmt.setString(3, signature);
			stmt.setString(4, newName);
			stmt.execute();
		} finally {
			// Clean-up.
			ConnectionFactory.cleanUp(stmt, null);
		}

		super.log.info("Successfully renamed the variable " + signature
				+ " to the new name " + newName + ".");

	}
	
	private void updateVariableRefs(Connection conn, String objectId,
			String daytime, String signature, String newName) throws Exception {
		// Build the new signature.
		String newSignature = newName;
		// The dimension suffix of the old signature is carried over. For example, signature "A[2]"
		// with newName "B" gives "B[2]", and "A" gives "B". A bracket at index 0 is not copied.
		int dimsStart = signature.indexOf("[");
		if(dimsStart > 0)
			newSignature += signature.substring(dimsStart);

		super.log.info("Updating all references to " + signature
				+ ", new signature is " + newSignature);

		// The kind is passed as "variable", so the helper updates only references of that kind.
		CalcMetaRenameHelper hlp = new CalcMetaRenameHelper();
		hlp.updateLocalReferences(conn, objectId, daytime, "variable", signature,
				newSignature);
	}

	public void init(UserEvent userEvent)
			throws UnableToMakeBusinessAction {
		super.init(userEvent);

		// The event document is formatted only when debug logging is on, which avoids serialising
		// it otherwise.
		if (super.log.isDebugEnabled())
			try {
				super.log.debug("UserEvent xml = "
						+ XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
	}

}
