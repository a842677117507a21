/*
 * Copies calculation set definitions, once for each /data/object in the user event's document. For
 * every object it resolves the screen arguments against that object and requires all five values.
 * It then asks the database for the copy's name, runs the copy procedure, and finally updates
 * references to the old set name among the copy's set equations. All steps share one connection:
 * the caller's transaction connection if it is open, otherwise one taken from ConnectionFactory
 * and released at the end. A missing argument propagates as BusinessActionExecuteException. Any
 * other failure is logged and returned as a response with status code 2.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * This action copies a calc set 
 *
 */
public class CopyCalcSetAction extends AbstractBusinessAction {


	@Override
	public Object execute(Connection transConn)
			throws BusinessActionExecuteException {
		
		UserEventResponse response= new UserEventResponse();
		XMLResolveArgs  xmlResolveArgs = new XMLResolveArgs();
		
		Connection conn = null;
		
		try {
			// Validate and populate the data from context
		
			// get jdbc connection
			if (transConn==null || transConn.isClosed()) {
				// Only a connection obtained here is released in the finally block; an open
				// transConn is left to the caller.
				conn = ConnectionFactory.getConnection();
			} else {
				conn = transConn;
			}
			
			// With no object elements the loop does nothing and the default, empty response is
			// returned.
			Iterator iter = this.userEvent.getDocument().getRootElement().selectNodes("/data/object").iterator();
			while(iter.hasNext()){
				String objectId = null;
				String daytime = null;
				String calcSetName = null;
				String newObjectId = null;
				String newDaytime = null;
				Element objectElm = (Element)iter.next();
				
				// Arguments are resolved again for each object, so argument values resolved
				// against objectElm can differ from one object to the next.
				Iterator argIter = super.screenArgXML.elementIterator("arg");
				//loop through all the arguments arg name= XPath value=
				while(argIter.hasNext()){
					Element argElm = (Element)argIter.next();
					String name = argElm.attributeValue("name");
					Object value = xmlResolveArgs.resolveArgumentValue(argElm, super.userEvent, objectElm);
					super.log.info("Resolved arg: " + name + " = '" + value + "'");
					
					// do some null checks
					if( value != null && "objectId".equals(name)){
						objectId = value.toString();
					} else if( value != null && "daytime".equals(name)){
						daytime = value.toString();
					} else if( value != null && "calcSetName".equals(name)){
						calcSetName = value.toString();
					} else if( value != null && "newObjectId".equals(name)){
						newObjectId = value.toString();
					} else if( value != null && "newDaytime".equals(name)){
						newDaytime = value.toString();
					}
				}
				
				// A missing value stops the loop. Copies already made for earlier objects are not
				// undone by this method.
				if (objectId == null || objectId.length() == 0) {
					super.log.error("Missing value for required arg 'objectId'.");
					throw new BusinessActionExecuteException("Missing value for required arg 'objectId'.");
				}
				if (daytime == null || daytime.length() == 0) {
					super.log.error("Missing value for required arg 'daytime'.");
					throw new BusinessActionExecuteException("Missing value for required arg 'daytime'.");
				}
				if (calcSetName == null || calcSetName.length() == 0) {
					super.log.error("Missing value for required arg 'calcSetName'.");
					throw new BusinessActionExecuteException("Missing value for required arg 'calcSetName'.");
				}
				if (newObjectId == null || newObjectId.length() == 0) {
					super.log.error("Missing value for required arg 'newObjectId'.");
					throw new BusinessActionExecuteException("Missing value for required arg 'newObjectId'.");
				}
				if (newDaytime == null || newDaytime.length() == 0) {
					super.log.error("Missing value for required arg 'newDaytime'.");
					throw new BusinessActionExecuteException("Missing value for required arg 'newDaytime'.");
				}
				
				// The copy's name must exist before copySet can use it, and the renaming runs last
				// because it works on the copy's equations.
				String newName = getNewSetName(conn, objectId, daytime, calcSetName, newObjectId, newDaytime);
				copySet(conn, objectId, daytime, calcSetName, newName, newObjectId, newDaytime);
				updateSelfReferences(conn, newObjectId, newDaytime, calcSetName, newName);
			}
			
			
		} catch (BusinessActionExecuteException bae) {
			// Rethrown unchanged so that validation errors are not turned into a status-code
			// response below.
			throw bae;
		} catch (Exception e) {
			super.log.error("Got an exception: " + e.getMessage(), e);
			String msg = e.getMessage();
			// be sure that newlines are not present in the message
			if (msg != null) {
				// Line breaks become spaces, so "a\nb" is returned as "a b".
				msg = msg.replace('\n', ' ');
				msg = msg.replace('\r', ' ');
			}

			response.setStatusCode(2);
			response.setText(msg);
		} finally {
			if (conn != transConn) {
				ConnectionFactory.cleanUp(conn);
			}
		}
		return response;
	}	
	
	/**
	 * daytime and newDaytime must be in the form yyyy-mm-dd"T"hh24:mi:ss to pass to_date. The last
	 * row read is kept, and the result is null if the function returns no row.
	 */
	private String getNewSetName(Connection conn, String objectId, String daytime, String oldName, String newObjectId, String newDaytime) throws SQLException {
		
		super.log.info("Determining new name for copy of the set " + oldName + ".");
		
		String newName = null;
		
		String sql = "select EcDp_Calculation.getSetDefinitionCopyName(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), ?, ?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) from dual";
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, objectId);
			stmt.setString(2, daytime);
			stmt.setString(3, oldName);
			stmt.setString(4, newObjectId);
			stmt.setString(5, newDaytime);
			rs = stmt.executeQuery();
			while (rs.next()) {
				newName = rs.getString(1);
			}
		}finally {
			// Closes only the statement and result set; the shared connection stays open for the
			// next steps.
			ConnectionFactory.cleanUp(stmt, rs);	
		}
		
		super.log.info("New name for the copy of set " + oldName + " is " + newName + ".");
		return newName;
	}
	
	private void copySet(Connection conn, String objectId, String daytime, String oldName, String newName, String newObjectId, String newDaytime) throws SQLException {
		
		super.log.info("Copying the set " + oldName + " to the new name " + newName + ".");
		
		// The sixth parameter receives newName, after the target object id and daytime.
		String sql = "{call EcDp_Calculation.copySetDefinition(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), ?, ?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), ?)}";
		CallableStatement  stmt = null;
	
		try {
			stmt = conn.prepareCall(sql);
			stmt.setString(1, objectId);
			stmt.setString(2, daytime);
			stmt.setString(3, oldName);
			stmt.setString(4, newObjectId);
			stmt.setString(5, newDaytime);
			stmt.setString(6, newName);
			stmt.execute();
		}finally {
			ConnectionFactory.cleanUp(stmt,null);	
		}
		
		super.log.info("Successfully copied the set " + oldName + " to the new name " + newName + ".");
	}
		
	/**
	 * The caller passes the copy's object id and daytime here, not those of the source set.
	 */
	private void updateSelfReferences(Connection conn, String objectId, String daytime, String oldName, String newName) throws Exception {

		super.log.info("Updating self references to "+oldName+", new name is "+newName);
		
		CalcMetaRenameHelper hlp = new CalcMetaRenameHelper();
		
		hlp.updateSetNameInSetEquations(conn,objectId,daytime,newName,oldName,newName);
		
		super.log.info("Done updating self references to "+oldName+", new name is "+newName);
	}
	
	/**
	 * The event document is serialised only when debug logging is on. A formatting failure aborts
	 * creation of the action.
	 */
	@Override
	public void init(UserEvent ue) throws UnableToMakeBusinessAction {
		super.init(ue);
		if (super.log.isDebugEnabled()) {
			try {
				super.log.debug("UserEvent xml = "+XMLFormatHelper.toXml(ue.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
	}
}
