package com.ec.frmw.bs.calc.engine.processautomation;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.engine.CalcAction;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The action class for starting a calculation rule. 
 */
public class CalculationProcessAction extends CalcAction {

	/**
	 * Instance logger, so each action object holds its own reference.
	 */
	Logger log = Logger.getLogger(CalculationProcessAction.class);
	
	/**
	 * The main action for running a calculation rule. 
	 * Runs the calculation, shortens the log URL to start at /FrontController, marks the response
	 * as a warning when the warn flag is set, and adds the user messages of the run's log to the response.
	 * <p/>
	 * @param  conn  standard connection object for accessing db
	 * <p/>
	 * @return UserEventResponse  the object containing status code and text for the process run. 
	 * Additionally, alert/message map. a statuscode of 1 signifies warning(s) were found. a code of 2 signifies error(s).
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response = (UserEventResponse) super.execute(conn);

		String logUrl = (String) response.getAttribute("EC.logUrl");
		// Example: "ctx/FrontController?a=1" becomes "/FrontController?a=1". A URL without the
		// marker is left as it is.
		if (logUrl != null && !logUrl.startsWith("/FrontController")) {
			int subStrStart = logUrl.indexOf("/FrontController");
			if (subStrStart != -1) {
				response.setAttribute("EC.logUrl", logUrl.substring(subStrStart));
			}
		}

		// The flag may arrive as a String or an Integer. Unparsable strings and other types count
		// as 0.
		Object attribute = response.getAttribute("EC.warnFlag");
		if (attribute != null) {
			int warnFlag = 0;
			if ( attribute instanceof String) {
				try {
					warnFlag = Integer.parseInt((String) attribute);
				} catch (NumberFormatException e) {}
			}
			if (attribute instanceof Integer){
				warnFlag = (Integer) attribute;
			}
			// An error status (2) is never lowered to a warning.
			if (warnFlag > 0 && response.getStatusCode()!=2){
				response.setStatusCode(1);
				response.setText("Caclulation finished with warnings, details availale in the calculation log");
			}
		}
			      
        String runNo = (String) response.getAttribute("RUN_NO_STR");

		// RUN_NO_STR must parse as a long. Otherwise NumberFormatException leaves execute().
		// SKIP_LOG=Y skips the alert lookup.
		if (!"Y".equals(userEvent.getParameter("SKIP_LOG")) && runNo != null && !"".equals(runNo)) {
			addResponseLogLists(Long.parseLong(runNo),response,conn);	
		}
		
		// Set after the warning adjustment, so it can carry status 1.
		response.setAttribute("CALC_STATUS",new Integer(response.getStatusCode()));
		
		return response;
    }
    /**
     * Fills log lists used by process automation. These lists are used for displaying alerts during run and error during process run.
     * @param runNo
     * ID of run
     * @param response
     * The event response object
     * @param conn
     * The db connection
     */
    private void addResponseLogLists(long runNo, UserEventResponse response, Connection conn){
		// Groups message texts by their level attribute. A missing level becomes a null key, and
		// later the attribute "null_msg".
		List<Node> alerts = getAlerts(conn,runNo);
		Map<String,List> alertMap = new HashMap<String,List>(); 
		Iterator i = alerts.iterator();
		while (i.hasNext()) {
			Element element =(Element)i.next();
			String level = element.attributeValue("level");
			String msg = element.getText();
			if (!alertMap.containsKey(level)){
				alertMap.put(level, new ArrayList());
			}
			alertMap.get(level).add(msg);
		}
		response.setAttribute("EC_CalcEngine_User_Msg",alertMap);
		Iterator<String> iterator = alertMap.keySet().iterator();
		while (iterator.hasNext()) {
			String level = iterator.next();
			List l = alertMap.get(level);
			String msg = "";
			Iterator lI = l.iterator();
			while (lI.hasNext()){
				msg= msg +lI.next();
				if (lI.hasNext()){
					msg = msg + ", ";
				}
			}				
			// Example: level WARNING with messages a and b sets WARNING_msg to "a, b".
			response.setAttribute(level+"_msg",msg);
		}						
	}

    /**
     * Reads only the first matching row, whose BLOB holds gzip-compressed XML. SQL, IO and parse
     * failures are logged and give an empty list, so execute() still returns its response.
     */
    private List<Node> getAlerts(Connection c, long runNo){
		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream is = null;
		List<Node> nodes = new ArrayList<Node>();

		String sql = 
			"SELECT log_summary FROM alloc_job_log where run_no = ? and log_summary is not null and length(log_summary) > 0";

		try {
			ps = c.prepareStatement(sql);
			ps.setLong(1, runNo);
			rs = ps.executeQuery();

			if (rs.next()) {
				log.debug("Found a summary BLOB, reading document.");
				// The cast needs the Oracle driver's BLOB. Any other Blob type throws
				// ClassCastException, which is not caught here.
				BLOB summaryBlob = (BLOB) rs.getBlob(1);
				is = new GZIPInputStream(summaryBlob.getBinaryStream()); 
				SAXReader reader = new SAXReader();
				// Keep external entities and DTDs out of the parsed summary document
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(is);				
				log.debug("Summary document read, retrieving user msg nodes.");
				nodes.addAll(doc.selectNodes("/calculation-log/user-msgs/user-msg"));
				log.debug("User messages successfully parsed from summary BLOB.");
			} else
				log.info("Didn't find a valid log_summary in log table.");
			
		} catch (SQLException e) {
			log.error("Error getting the log from db using swl = " + sql, e);
		} catch (IOException e1) {
			log.error("Error creating a gzip input stream", e1);
		} catch (DocumentException e1) {
			log.error("error reading the document", e1);
		} catch (SAXException e1) {
			log.error("error configuring the document reader", e1);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
					log.error("Error closing the gzip input stream", e2);
				}
			}
			ConnectionFactory.cleanUp(ps, rs);
		}
		
		return nodes;
    }
    
}
