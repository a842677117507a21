/*
 * Renames calculation sets: it copies each set under a new name with a stored procedure,
 * optionally repoints local references through CalcMetaRenameHelper, then deletes the old set.
 * execute reads its inputs from each /data/object element of the user event by resolving the
 * screen's arg definitions against that element. It runs every step on one connection, either the
 * caller's open transactional connection or one it opens and closes itself. Errors, including
 * missing arguments, come back in the returned response with status code 2 rather than being
 * thrown.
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
import java.util.List;

import org.dom4j.Element;

/**
 * Business action for renaming a calculation set.
 */
public class RenameCalcSetAction extends AbstractBusinessAction {


    /**
     * Executes the action, operating on the given connection.
     *
     * @param transConn  the transactional connection to use.
     * @return the response to the action.
     * @throws BusinessActionExecuteException if something goes wrong.
     */
    public Object execute(java.sql.Connection transConn) throws BusinessActionExecuteException {
        
        UserEventResponse response = new UserEventResponse();
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        Connection conn = null;
        try {
            // Reusing an open caller connection puts the copy, reference update and delete in the
            // caller's transaction; otherwise a new connection is opened here and closed in
            // finally.
            if(transConn != null && !transConn.isClosed()) {
                conn = transConn;
            } else {
                conn = ConnectionFactory.getConnection();
            }

            // The XPath starts with a slash, so it is evaluated from the document root; each
            // object element found is one rename.
            List objects = userEvent.getDocument().getRootElement().selectNodes("/data/object");

            for(Iterator objectIter = objects.iterator(); objectIter.hasNext(); ) {

                // These values are reset for every object, so nothing carries over from the
                // previous object's arguments.
                String objectId = null;
                String daytime = null;
                String oldName = null;
                String newName = null;
                boolean updateRefs = false;

                Element objectElm = (Element)objectIter.next();

                for(Iterator argIter = super.screenArgXML.elementIterator("arg"); argIter.hasNext(); ) {
                    Element argElm = (Element)argIter.next();
                    String name = argElm.attributeValue("name");
                    // Each screen arg is resolved against the current object element; args with
                    // other names and args that resolve to null are ignored.
                    Object value = xmlResolveArgs.resolveArgumentValue(argElm, super.userEvent, objectElm);

                    super.log.info("Resolved arg: " + name + " = '" + value + "'");

                    // Set method arguments.
                    if(value != null && "objectId".equals(name)) {
                        objectId = value.toString();
                    } else if(value != null && "daytime".equals(name)) {
                        daytime = value.toString();
                    } else if(value != null && "oldName".equals(name)) {
                        oldName = value.toString();
                    } else if(value != null && "newName".equals(name)) {
                        newName = value.toString();
                    } else if(value != null && "updateRefs".equals(name)) {
                        // Only the exact string true turns reference updating on; any other value
                        // leaves it off.
                        updateRefs = "true".equals(value.toString());
                    }
                }

                // Check argument values.
                if(objectId == null || objectId.length() == 0) {
                    // The checks run in argument order and stop at the first missing or empty
                    // value; updateRefs is optional and never checked.
                    super.log.error("Missing value for required arg 'objectId'.");
                    throw new BusinessActionExecuteException("Missing value for required arg 'objectId'.");
                } else if(daytime == null || daytime.length() == 0) {
                    super.log.error("Missing value for required arg 'daytime'.");
                    throw new BusinessActionExecuteException("Missing value for required arg 'daytime'.");
                } else if(oldName == null || oldName.length() == 0) {
                    super.log.error("Missing value for required arg 'oldName'.");
                    throw new BusinessActionExecuteException("Missing value for required arg 'oldName'.");
                } else if(newName == null || newName.length() == 0) {
                    super.log.error("Missing value for required arg 'newName'.");
                    throw new BusinessActionExecuteException("Missing value for required arg 'newName'.");
                }

                // Now do the renaming operation.

                // 1. Make a copy of the set with the new name.
                copySet(conn, objectId, daytime, oldName, newName);

                // 2. If "update refs" is selected, update all references to the
                // old set so they refer to the new set.
                if(updateRefs) {
                    // This step runs between the copy and the delete, so both the old and the new
                    // set exist while references are rewritten.
                    updateSetRefs(conn, objectId, daytime, oldName, newName);
                }

                // 3. Delete the old set.
                deleteSet(conn, objectId, daytime, oldName);

            }

        } catch(BusinessActionExecuteException rae){
            // A missing-argument error becomes a status 2 response carrying its message; work
            // already done for earlier objects in the loop is not reversed by this code.
            response.setText(rae.getMessage());
            response.setStatusCode(2);
        } catch(Exception e) {
            super.log.error("Got an exception: " + e.getMessage(), e);
            String msg = e.getMessage();
            if(msg != null) {
                // Line breaks are replaced by spaces so a multi-line database message fits on one
                // line of response text.
                msg = msg.replace('\n', ' ');
                msg = msg.replace('\r', ' ');
            }
            response.setStatusCode(2);
            response.setText(msg);
        } finally {
            // Only a connection opened in this method is cleaned up; the caller keeps ownership of
            // transConn.
            if (conn != transConn) {
                ConnectionFactory.cleanUp(conn);
            }
        }

        return response;
    }

    private void copySet(java.sql.Connection conn, String objectId, String daytime, String oldName, String newName) throws SQLException {

        super.log.info("Copying the set " + oldName + " to the new name " + newName + "." );
        
        // daytime is bound as text in the yyyy-mm-dd"T"hh24:mi:ss layout and converted by to_date;
        // the two middle procedure parameters are passed as NULL.
        String sql = "{call EcDp_Calculation.copySetDefinition(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), ?, NULL, NULL, ?)}";
        CallableStatement stmt = null;
        try{
            stmt = conn.prepareCall(sql);
            stmt.setString(1, objectId);
            stmt.setString(2, daytime);
            stmt.setString(3, oldName);
            stmt.setString(4, newName);
            stmt.execute();
        }
        finally{
            ConnectionFactory.cleanUp(stmt, null);
        }

        super.log.info("Successfully copied the set " + oldName + " to the new name " + newName + "." );

    }

    private void updateSetRefs(java.sql.Connection conn, String objectId, String daytime, String oldName, String newName) throws Exception {

        super.log.info("Updating all references to " + oldName + ", new name is " + newName );

        CalcMetaRenameHelper hlp = new CalcMetaRenameHelper();
        // Local references are scoped by object and daytime, with the kind given as set.
        hlp.updateLocalReferences(conn, objectId, daytime, "set", oldName, newName);

        super.log.info("Done updating all references to " + oldName + ", new name is " + newName );

    }

    private void deleteSet(java.sql.Connection conn, String objectId, String daytime, String name) throws SQLException {


        super.log.info("Deleting the set " + name + "." );
        
        // Deletes the set under its old name at the same object and daytime that were used for the
        // copy.
        String sql = "{call EcDp_Calculation.deleteCalcSet(?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'), ?)}";
        CallableStatement stmt = null;
        try{
            stmt = conn.prepareCall(sql);
            stmt.setString(1, objectId);
            stmt.setString(2, daytime);
            stmt.setString(3, name);
            stmt.execute();
        }
        finally{
            ConnectionFactory.cleanUp(stmt, null);
        }

        super.log.info("Successfully deleted the set " + name + "." );

    }


    /**
     * Initialises the business action with its configuration data.
     *
     * @param userEvent the config for this business action
     * @throws UnableToMakeBusinessAction if it cannot be made because of some problem.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction{
        // The full event document is formatted and logged only when debug logging is on; a
        // formatting error then fails initialisation.
        super.init(userEvent);
        if(super.log.isDebugEnabled()){
            try {
                super.log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }

}
