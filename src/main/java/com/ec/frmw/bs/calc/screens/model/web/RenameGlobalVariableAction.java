/*
 * Renames a global calculation variable identified by its signature. Each /data/object element of
 * the user event supplies objectId, signature, newName and an optional updateRefs flag through the
 * screen's arg definitions. execute copies the variable under the new name, optionally rewrites
 * global references, then deletes the old variable, using stored procedures and
 * CalcMetaRenameHelper on one connection. A missing argument is rethrown to the caller, while
 * other failures come back as a status 2 response.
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

/**
 * Business action for renaming a global variable.
 */
public class RenameGlobalVariableAction extends AbstractBusinessAction {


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
            // An open caller connection is reused so every step joins the caller's transaction;
            // otherwise one is opened here and released in finally.
            if(transConn != null && !transConn.isClosed()) {
                conn = transConn;
            } else {
                conn = ConnectionFactory.getConnection();
            }

            Iterator objectIter = userEvent.getDocument().getRootElement().selectNodes("/data/object").iterator();

            while(objectIter.hasNext()) {

                // These values are reset for every object, so arguments never carry over between
                // objects.
                String objectId = null;
                String signature = null;
                String newName = null;
                boolean updateRefs = false;

                Element objectElm = (Element)objectIter.next();

                Iterator argIter = super.screenArgXML.elementIterator("arg");
                while(argIter.hasNext()) {
                    Element argElm = (Element)argIter.next();
                    String name = argElm.attributeValue("name");
                    // Each arg is resolved against the current object; unknown names and null
                    // values are ignored.
                    Object value = xmlResolveArgs.resolveArgumentValue(argElm, super.userEvent, objectElm);

                    super.log.info("Resolved arg: " + name + " = '" + value + "'");

                    // Set method arguments.
                    if(value != null && "objectId".equals(name)) {
                        objectId = value.toString();
                    } else if(value != null && "signature".equals(name)) {
                        signature = value.toString();
                    } else if(value != null && "newName".equals(name)) {
                        newName = value.toString();
                    } else if(value != null && "updateRefs".equals(name)) {
                        // Only the exact string true enables reference updating.
                        updateRefs = "true".equals(value.toString());
                    }
                }

                // Check argument values.
                if(objectId == null || objectId.length() == 0) {
                    // The checks stop at the first missing or empty value; unlike the set rename,
                    // no daytime argument is needed here.
                    super.log.error("Missing value for required arg 'objectId'.");
                    throw new BusinessActionExecuteException("Missing value for required arg 'objectId'.");
                } else if(signature == null || signature.length() == 0) {
                    super.log.error("Missing value for required arg 'signature'.");
                    throw new BusinessActionExecuteException("Missing value for required arg 'signature'.");
                } else if(newName == null || newName.length() == 0) {
                    super.log.error("Missing value for required arg 'newName'.");
                    throw new BusinessActionExecuteException("Missing value for required arg 'newName'.");
                }

                // Now do the renaming operation.

                // 1. Make a copy of the variable with the new name.
                copyVariable(conn, objectId, signature, newName);

                // 2. If "update refs" is selected, update all references to the
                // old variable so they refer to the new variable.
                if(updateRefs) {
                    // This step runs after the copy and before the delete, so the old and new
                    // variables both exist while references are rewritten.
                    updateVariableRefs(conn, objectId, signature, newName);
                }

                // 3. Delete the old variable.
                deleteVariable(conn, objectId, signature);

            }

        } catch(BusinessActionExecuteException rae){
            // Missing-argument errors propagate to the caller instead of becoming a response; the
            // finally block still releases any connection opened here.
            throw rae;
        } catch(Exception e) {
            super.log.error("Got an exception: " + e.getMessage(), e);
            String msg = e.getMessage();
            if(msg != null) {
                msg = msg.replace('\n', ' ');
                msg = msg.replace('\r', ' ');
            }
            // Other failures, including SQL errors from the procedures, become status 2 with the
            // message flattened to a single line.
            response.setStatusCode(2);
            response.setText(msg);
        } finally {
            if (conn != transConn) {
                ConnectionFactory.cleanUp(conn);
            }
        }

        return response;
    }

    private void copyVariable(java.sql.Connection conn, String objectId, String signature, String newName) throws SQLException {

		super.log.info("Creating a copy of the variable " + signature + " with the new name " + newName + "." );
		
        // The third procedure parameter is passed as null; the old signature picks the variable to
        // copy.
        String sql = "{call EcDp_Calc_Mapping.copyVariable(?, ?, null, ?)}";
		CallableStatement stmt = null;
        try{
            stmt = conn.prepareCall(sql);
            stmt.setString(1, objectId);
			stmt.setString(2, signature);
            stmt.setString(3, newName);     
            stmt.execute();
        }
        finally{
            ConnectionFactory.cleanUp(stmt, null);
        }

		super.log.info("Successfully copied the variable " + signature + " to the new name " + newName + "." );
    }

    private void updateVariableRefs(java.sql.Connection conn, String objectId, String signature, String newName) throws Exception {

        // Keep the dimensions part of the old signature, if any.
        String newSignature = newName;
        // Keeps everything from the first [ onward. Example: signature RATE[WELL,DAY] with newName
        // FLOW gives FLOW[WELL,DAY], and a signature without [ gives just FLOW. Because the test
        // is > 0, a signature that starts with [ keeps no suffix.
        int dimsStart = signature.indexOf("[");
        if(dimsStart > 0)
            newSignature += signature.substring(dimsStart);
        
		super.log.info("Updating all references to " + signature + ", new signature is " + newSignature);

        CalcMetaRenameHelper hlp = new CalcMetaRenameHelper();
        // Global references are scoped by object only, with the kind given as variable, and map
        // the old full signature to the new one.
        hlp.updateGlobalReferences(conn, objectId, "variable", signature, newSignature);

    }

    private void deleteVariable(java.sql.Connection conn, String objectId, String signature) throws SQLException {

		super.log.info("Deleting the old variable " + signature + "." );
		
        // Deletes the variable by its old signature; the copy made earlier already holds the new
        // name.
        String sql = "{call EcDp_Calc_Mapping.deleteVariable(?, ?)}";
		CallableStatement stmt = null;
        try{
            stmt = conn.prepareCall(sql);
            stmt.setString(1, objectId);
            stmt.setString(2, signature);
            stmt.execute();
        }
        finally{
            ConnectionFactory.cleanUp(stmt, null);
        }

		super.log.info("Successfully deleted the variable " + signature + "." );

    }


    /**
     * Initialises the business action with its configuration data.
     *
     * @param userEvent the config for this business action
     * @throws UnableToMakeBusinessAction if it cannot be made because of some problem.
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction{
        super.init(userEvent);
        // The event document is formatted and logged only at debug level; a formatting error then
        // fails initialisation.
        if(super.log.isDebugEnabled()){
            try {
                super.log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }

}
