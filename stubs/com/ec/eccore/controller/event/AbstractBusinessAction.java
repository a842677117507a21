package com.ec.eccore.controller.event;

import java.sql.Connection;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

/**
 * Stand-in for the vendor framework class of the same name: base of the business actions the host
 * runs for a user event. The host calls {@link #init(UserEvent)}, then {@link #execute(Connection)}
 * with its transactional connection, and takes the returned object as a {@link UserEventResponse}.
 */
public abstract class AbstractBusinessAction {

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * The event the action was initialised with.
	 */
	protected UserEvent userEvent;

	/**
	 * The action's configuration element: the event's configuration, else an empty &lt;action/&gt;.
	 */
	protected Element screenArgXML;

	public void init(UserEvent ue) throws UnableToMakeBusinessAction {
		this.userEvent = ue;
		Element conf = ue.getConfiguration();
		this.screenArgXML = conf != null ? conf : DocumentHelper.createElement("action");
	}

	public abstract Object execute(Connection c) throws BusinessActionExecuteException, ExecutionException;
}
