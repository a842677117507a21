package com.ec.eccore.controller.event;

import java.sql.Connection;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;

/**
 * Stand-in for the vendor framework class of the same name: base of the control points the host
 * runs before a screen's data is accepted. Status 2 of the returned response means the check
 * failed.
 */
public abstract class AbstractControlPointAction extends AbstractBusinessAction {

	public abstract EventResponse executeAction(Connection conn) throws BusinessActionExecuteException;

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		return executeAction(conn);
	}
}
