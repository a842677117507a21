/*
 * Runs a calculation on behalf of a process step. It first turns the CalcCode and AllocNetworkCode
 * parameters into object ids and names through database functions. It then rewrites the event
 * parameters into a string-only map with defaults and derived dates, and hands the event to the
 * inherited calculation action. Afterwards it adjusts the response: it trims the log URL, turns a
 * positive warning flag into status 1 and, unless SKIP_LOG is Y, attaches the run's user messages
 * read from the compressed log summary. init only stores the event and the parent's init runs
 * inside execute once the parameters are complete, so execute must follow init.
 */
package com.ec.frmw.bs.calc.engine.processautomation;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.engine.CalcAction;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RunCalculationFromProcessAction extends CalcAction {
	
	Logger log = Logger.getLogger(RunCalculationFromProcessAction.class);
	
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// Only the event is kept here; the parent's init is called later in execute, after the
		// parameters have been rewritten, so that it sees the final set.
		this.userEvent = userEvent;
	}
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		// A missing mandatory parameter returns this response directly with status code 2;
		// otherwise it is replaced by the parent's response.
		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt = null;
		try {
			String calcCode = userEvent.getParameter("CalcCode");
			if (calcCode == null) {
				response.setStatusCode(2);
				response.setText("Missing manatory parameter CalcCode");
				return response;
			}
			
			String sql = "call EcDp_Objects.GetObjIDFromCode('CALCULATION', ?)";
			// The JDBC escape "{?=call ...}" makes the function's return value out parameter 1 and
			// the code parameter 2.
			cstmt = conn.prepareCall("{?="+sql+"}");
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, calcCode);
			cstmt.execute();
			// getRes turns a null function result into the literal string "null", so an unknown
			// code does not stop the run here and "null" flows on as the id.
			String jobId = getRes(cstmt).toString();
			log.info(jobId + " returned from " + sql);
			// Each statement is closed before cstmt is reassigned, because the finally block only
			// closes the last one assigned.
			ConnectionFactory.cleanUp(cstmt, (ResultSet)null);
			
			sql = "call EcDp_Objects.GetObjName(?, sysdate)";
			cstmt = conn.prepareCall("{?="+sql+"}");
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, jobId);
			cstmt.execute();
			String jobName = getRes(cstmt).toString();
			log.info(jobName + " returned from " + sql);
			ConnectionFactory.cleanUp(cstmt, (ResultSet)null);
			
			// This parameter is checked only after the calculation lookups have already run
			// against the database.
			String allocNetCode = userEvent.getParameter("AllocNetworkCode");
			if (allocNetCode == null) {
				response.setStatusCode(2);
				response.setText("Missing manatory parameter AllocNetworkCode");
				return response;
			}
			
			sql = "call EcDp_Objects.GetObjIDFromCode('ALLOC_NETWORK', ?)";
			cstmt = conn.prepareCall("{?="+sql+"}");
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, allocNetCode);
			cstmt.execute();
			String allocNetId = getRes(cstmt).toString();
			log.info(allocNetId + " returned from " + sql);
			ConnectionFactory.cleanUp(cstmt, (ResultSet)null);
			
			sql = "call EcDp_Objects.GetObjName(?, sysdate)";
			cstmt = conn.prepareCall("{?="+sql+"}");
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, allocNetId);
			cstmt.execute();
			String allocNetName = getRes(cstmt).toString();
			log.info(allocNetName + " returned from " + sql);
			ConnectionFactory.cleanUp(cstmt, (ResultSet)null);
			
			String prodDay = userEvent.getParameter("ProdDay");
			String endDate = null;
			// Only for period DAY with a ProdDay are the dates normalised: the first ten
			// characters (yyyy-MM-dd) are kept and "T00:00:00" is appended, and enddate is the
			// following day at midnight. A ProdDay shorter than ten characters makes substring
			// throw, which fails the action. For any other period, ProdDay is passed on unchanged
			// as startdate and no enddate is set.
			if (prodDay != null && "DAY".equals(userEvent.getParameter("period"))) {
				prodDay = prodDay.substring(0,"yyyy-MM-dd".length()) + "T00:00:00";
				endDate = DateHelper.getTomorrow(prodDay).substring(0,"yyyy-MM-dd".length()) + "T00:00:00";
			}
			
			// Every parameter is copied into a string map because the calculation casts parameters
			// to String; non-string values go through toString and null becomes the empty string.
			Map parmeters = userEvent.getParmeters();
			Map<String,String> justStringMap = new HashMap<>();
			Iterator i = parmeters.keySet().iterator();
			while (i.hasNext()) {
				String k = (String)i.next();
				Object o = userEvent.getParameter(k);
				if (o instanceof String) {
					Logger.getLogger(RunCalculationFromProcessAction.class).info("checked param :" + k + " = " + o);
					justStringMap.put(k, (String)o);
				} else {
					String string = o == null ? "" : o.toString();
					Logger.getLogger(RunCalculationFromProcessAction.class).warn("using toString on param because calc will cast to string :" + k + " = " + string);
					justStringMap.put(k, string);
				}
			}
			
			// The whole parameter map is replaced, so the setParameter calls below add to the
			// string-only map.
			userEvent.setParmeters(justStringMap);
			
			// context, logclass and simulate are defaults set only when the caller gave none,
			// while the job and collection ids and names below are always overwritten.
			if (userEvent.getParameter("context") == null)
				userEvent.setParameter("context", "EC_PROD");
			
			if (endDate != null)
				userEvent.setParameter("enddate", endDate);
			
			userEvent.setParameter("jobcode", calcCode);
			userEvent.setParameter("jobid", jobId);
			userEvent.setParameter("jobname", jobName);
			userEvent.setParameter("calc_collection_id", allocNetId);
			userEvent.setParameter("calc_collection_name", allocNetName);
			
			if (userEvent.getParameter("logclass") == null)
				userEvent.setParameter("logclass", "CALC_DAY_PROD_LOG");
			
			if (userEvent.getParameter("simulate") == null)
				userEvent.setParameter("simulate", "N");
			
			if (prodDay != null)
				userEvent.setParameter("startdate", prodDay);
			
			log.info("starting calc with params " + userEvent.getParmeters());
			
			super.init(userEvent);
			// The parent's response replaces the local one, so its status and attributes are the
			// starting point for the adjustments below.
			response = (UserEventResponse)super.execute(conn);
			// strip any prefix in front of /FrontController from the log URL
			String logUrl = (String)response.getAttribute("EC.logUrl");
			// For example, "/app/FrontController?x" becomes "/FrontController?x"; a URL without
			// the marker is left as it is.
			if (logUrl != null && !logUrl.startsWith("/FrontController")) {
				int subStrStart = logUrl.indexOf("/FrontController");
				if (subStrStart != -1) {
					response.setAttribute("EC.logUrl", logUrl.substring(subStrStart));
				}
			}
			
			// check if warnFlag was set on response
			Object attribute = response.getAttribute("EC.warnFlag");
			
			if (attribute != null) {
				// The flag may be a numeric String or an Integer; an unparsable string or any
				// other type leaves it at 0.
				int warnFlag = 0;
				if (attribute instanceof String) {
					try {
						warnFlag = Integer.parseInt((String)attribute);
					} catch (NumberFormatException e) {
					}
				}
				if (attribute instanceof Integer) {
					warnFlag = (Integer)attribute;
				}
				// A status of 2 from the calculation is kept; otherwise any positive flag sets
				// status 1.
				if (warnFlag > 0 && response.getStatusCode() != 2) {
					response.setStatusCode(1);
					response.setText("Caclulation finished with warnings, details availale in the calculation log");
				}
			}
			
			// RUN_NO_STR must parse as a long; a non-numeric value throws, and the whole action
			// then fails.
			String runNo = (String)response.getAttribute("RUN_NO_STR");
			if (!"Y".equals(userEvent.getParameter("SKIP_LOG")) && 
					runNo != null && !"".equals(runNo)) {
				addResponseLogLists(Long.parseLong(runNo), response, conn);
			}
			
			// CALC_STATUS mirrors the final status code, including a downgrade to 1 for warnings.
			response.setAttribute("CALC_STATUS", new Integer(response.getStatusCode()));
			
		} catch (Exception e) {
			// Any failure, including SQL and parse errors, is wrapped, and the partly built
			// response is discarded.
			throw new BusinessActionExecuteException("Calculation failed." , e);
		} finally {
			ConnectionFactory.cleanUp(cstmt, (ResultSet)null);
		}
		return response;
	}
	
	/**
	 * Groups the run's user messages by their level attribute into EC_CalcEngine_User_Msg (level
	 * to list of texts), then adds one attribute per level named level + "_msg". For example, two
	 * WARN messages "a" and "b" give WARN_msg = "a, b". With no messages, the map is empty and no
	 * _msg attribute is set.
	 */
	private void addResponseLogLists(long parseLong, UserEventResponse response, Connection conn) {
		
		// set alert messages
		List alerts = getAlerts(conn, parseLong);
		Map<String,List> alertMap = new HashMap<>();
		Iterator i = alerts.iterator();
		while (i.hasNext()) {
			Element element = (Element)i.next();
			String level = element.attributeValue("level");
			String msg = element.getText();
			if (!alertMap.containsKey(level)) {
				alertMap.put(level, new ArrayList());
			}
			alertMap.get(level).add(msg);
		}
		response.setAttribute("EC_CalcEngine_User_Msg", alertMap);
		
		// convenience [level]_msg holding all msgs as one joined string
		Iterator<String> iterator = alertMap.keySet().iterator();
		while (iterator.hasNext()) {
			String level = iterator.next();
			List l = alertMap.get(level);
			String msg = "";
			Iterator lI = l.iterator();
			while (lI.hasNext()) {
				msg += lI.next();
				if (lI.hasNext()) {
					msg += ", ";
				}
			}
			response.setAttribute(level + "_msg", msg);
		}
	}

	private Object getRes(CallableStatement cstmt) throws SQLException {
		Object object = cstmt.getObject(1);
		// A null result is returned as the string "null" so callers can call toString without a
		// null check.
		return object != null ? object : "null";
	}
	
	/**
	 * Reads only the first matching log_summary row for the run, gunzips it, parses it as XML and
	 * collects the /calculation-log/user-msgs/user-msg elements. When there is no row, or on any
	 * error (which is only logged), the list comes back empty.
	 */
	private List getAlerts(Connection c, long runNo) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream is = null;
		List nodes = new ArrayList();
		try {
			String sql = "SELECT log_summary FROM alloc_job_log where run_no = ? and log_summary is not null and length(log_summary)>0";
			ps = c.prepareStatement(sql);
			ps.setLong(1, runNo);
			rs = ps.executeQuery();
			if (rs.next()) {
				log.debug("Found a summary BLOB, reading document.");
				BLOB summaryBlob = (BLOB) rs.getBlob(1);
				is = new GZIPInputStream(summaryBlob.getBinaryStream()); // need to decompress
				SAXReader reader = new SAXReader();
				// External entities and DTD loading are switched off, so the parser reads nothing
				// but the summary content.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(is);
				log.debug("Summary document read, retrieving user msg nodes.");
				nodes.addAll(doc.selectNodes("/calculation-log/user-msgs/user-msg"));
				log.debug("User messages successfully parsed from summary BLOB.");
			} else {
				log.debug("Didn't find a valid log_summary in log table.");
			}
		} catch (Exception e) {
			// errors are logged here, whatever was collected is returned
			log.warn("Unable to read user messages from log summary for run " + runNo, e);
			return nodes;
		} finally {
			// The stream is closed before the statement and result set; a failure to close is only
			// logged.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.debug("Failed to close summary stream.", e);
				}
			}
			ConnectionFactory.cleanUp(ps, rs);
		}
		return nodes;
	}

}
