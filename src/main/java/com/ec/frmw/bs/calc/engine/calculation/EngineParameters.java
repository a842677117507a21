/*
 * Gathers every named parameter of one calculation run into a single string map, filled once by
 * init from a user event and a series of database queries, then read and changed through accessors
 * that refuse to work until init has completed. init first resolves a proxy calculation to its
 * main calculation. It then layers values in a fixed order: context parameter names filled from
 * the event, the calculation period and event indicator, any remaining event parameters under
 * lower-case names, static parameters of the calculation, and last the static parameters of the
 * proxy. Later layers overwrite earlier ones for the same key, except the event layer, which only
 * adds missing names. Each query gets its own connection and releases it in a finally block.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.EngineException;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Holds no database resources between calls; all connections are opened and closed inside init.
 */
public class EngineParameters {
    private static final long serialVersionUID = 1L;

    /**
     * Names checked by validateMandatory; the list comes from Arrays.asList, so it has a fixed
     * size and elements cannot be added or removed.
     */
    public final List<String> MANDATORY = Arrays.asList("startdate", "calculation_id");
    private Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Set only as the last step of init. If init throws, the flag stays false, the accessors keep
	 * refusing, and a later init call runs the whole sequence again.
	 */
	private boolean isInitialised = false;
	
    private Principal userPrincipal = null;
	/**
	 * Values may be null, for example when a context parameter name has no matching event
	 * parameter; the key is still registered in that case.
	 */
	private Map< String, String> parameterValueByName = new HashMap<String, String>();;
	
	private UserEvent userEvent = null;

    
    /**
     * Returns null when every mandatory name has a non-empty value, otherwise one message naming
     * each missing parameter. For example, if both are missing, the result is "Missing mandatory
     * parameters: 'startdate', 'calculation_id'". An empty string counts as missing, just like an
     * absent key or a null value.
     */
    public String validateMandatory() {
        if (!isInitialised) throw new IllegalStateException("Method invoked on uninitialised object.");
        
        String error = null;
        
        for (int i=0; i<MANDATORY.size(); i++) {
            String name = MANDATORY.get(i);
            String value = null;
            if (parameterValueByName.containsKey(name)) value = parameterValueByName.get(name);
            if (value==null || value.length()==0) {
                error = (error==null? "Missing mandatory parameters: " : error + ", ") + "'" + name + "'";
            }
        }
        
        return error;
    }


	/**
	 * Does nothing on a second call, so a different event passed later is ignored. calculation_id
	 * is read straight from the event here, not from the map, and must be non-empty before any
	 * query runs.
	 */
	public void init(UserEvent userEvent) throws CalculationException {
    	if (isInitialised) return;
    	this.userEvent = userEvent;
        userPrincipal = userEvent.getUserPrincipal();
        
        String calculationId = userEvent.getParameter("calculation_id");
        if(calculationId == null || calculationId.length() == 0){
    		throw new EngineException("Missing value for mandatory parameter 'calculation_id'.");
    	}

    	//--------------------------------------------------------------------
    	// check if proxy
    	//--------------------------------------------------------------------
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
    	String proxyCalculationId = null;
    	
    	try {
   			// Picks the calculation row whose validity interval covers startdate, which the query
   			// binds twice. The value must match the pattern with a literal T between date and
   			// time. A null startdate makes both comparisons unknown, so no row matches and the
   			// calculation is treated as not being a proxy.
   			String sql = "select calc_type, MAIN_CALCULATION_ID from ov_calculation where object_id = ? and daytime<=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') and (end_date is null or end_date>=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
			log.info(StringHelper.getSqlQueryLogMessage("Check if proxy", sql, calculationId));
       		conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);
			stmt.setString(1, calculationId);
            String startDate = userEvent.getParameter("startdate");
            stmt.setString(2, startDate);
            stmt.setString(3, startDate);
            rs = stmt.executeQuery();
            // Only the first matching row is examined.
            if (rs.next()) {
            	if (rs.getString("calc_type").equalsIgnoreCase("PROXY")) {
                	String newCalculationId = rs.getString("MAIN_CALCULATION_ID");
		    		if (newCalculationId == null || "".equals(newCalculationId)) {
		        		throw new EngineException("Missing value for mandatory Proxy Calculation attribute Main Calculation 'calculation_id'.");
		    		}
		    		// From here on, calculationId holds the main calculation. The
		    		// context-parameter query and the static-parameter query both use it, while
		    		// the original id is kept for the period lookup and the proxy parameter layer.
		    		proxyCalculationId = calculationId;
		    		calculationId = newCalculationId;
		    		log.info("This is a proxy calculation! Main Calculaiton is '" + calculationId + "'");
		    		parameterValueByName.put("proxy_calculation_id", proxyCalculationId);
		    		parameterValueByName.put("calculation_id", calculationId);
            	}
            }			
    	}
        catch (SQLException e) { throw new EngineException("Failed to check if proxy. ", e); }
        catch (NamingException e) { throw new EngineException("Failed to check if proxy. ", e); }
        finally { ConnectionFactory.cleanUp(conn, stmt, rs); }		

    	//--------------------------------------------------------------------
    	// read and register engine parameters
    	//--------------------------------------------------------------------
        try {
   			// Parameter names come from the context of the main calculation. Each value is taken
   			// from the event under exactly that name and trimmed.
   			String sql = "select name\nfrom   v_calc_context_parameter\nwhere  object_id=ec_calculation.calc_context_id(?)";
			log.info(StringHelper.getSqlQueryLogMessage("Select v_calc_context_parameters", sql, calculationId));
       		conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);
			stmt.setString(1, calculationId);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
            	String name = rs.getString("name");
            	String value = userEvent.getParameter(name);
	    		if (value != null) value = value.trim();
	    		if (log.isDebugEnabled()) log.debug("Retrieved action_parameter record: name='" + name + "', value='" + value + "'");
	    		
	    		// Registering the name even with a null value stops the later event layer from
	    		// filling it, because that layer checks containsKey.
	    		parameterValueByName.put(name, value);
            }
        }
        catch (SQLException e) { throw new EngineException("Failed to read engine parameters. ", e); }
        catch (NamingException e) { throw new EngineException("Failed to read engine parameters. ", e); }
        finally { ConnectionFactory.cleanUp(conn, stmt, rs); }
            
    	//--------------------------------------------------------------------
    	// read and register calculation period
    	//--------------------------------------------------------------------
        String sql = "select calc_period, calc_event_ind from ov_calculation where object_id=? and rownum=1";
        // The period and event indicator come from the proxy row when one exists, otherwise from
        // the calculation itself. rownum=1 limits the result to a single row.
        String calcId = ( proxyCalculationId != null ? proxyCalculationId : calculationId );
        try {
			log.info(StringHelper.getSqlQueryLogMessage("Select calculation period / calc_event_ind", sql, calcId));
       		conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);
			stmt.setString(1, calcId);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	String value     = rs.getString("calc_period");
            	String event_ind = rs.getString("calc_event_ind");
	    		if (log.isDebugEnabled()) log.debug("Retrieved calculation record: calc_period   ='" + value     + "'.");
	    		if (log.isDebugEnabled()) log.debug("Retrieved calculation record: calc_event_ind='" + event_ind + "'.");
	    		// Stored under the keys "period" and "linktoevent". If no row is found, neither
	    		// key is added.
	    		parameterValueByName.put("period"    , value  );
	    		parameterValueByName.put("linktoevent", event_ind);
            }
        }
        catch (SQLException e) { throw new EngineException("Failed to read calculation period. ", e); }
        catch (NamingException e) { throw new EngineException("Failed to read calculation period. ", e); }
        finally { ConnectionFactory.cleanUp(conn, stmt, rs); }
            
    	//--------------------------------------------------------------------
    	// register screen parameters not yet known
    	//--------------------------------------------------------------------
    	Map<String,String> userEventParameters = new HashMap<String,String>(userEvent.getParmeters());
    	Set<String> keys = userEventParameters.keySet();
    	Iterator<String> it = keys.iterator();
    	
    	while(it.hasNext()) {
    		String key = it.next();
    		// Event names are lower-cased and only added when absent. For example, an event entry
    		// "LogLevel" with value " 3 " becomes "loglevel" = "3", unless an earlier step already
    		// registered "loglevel".
    		String name = key.toLowerCase();
    		if (!parameterValueByName.containsKey(name)) {
	    		String value = userEventParameters.get(key); 
	    		if (value != null) value = value.trim();
	    		parameterValueByName.put(name, value);
	    		log.debug("Register screen parameter " + name + "='" + value + "'");
    		}
    	}
    	
    	//--------------------------------------------------------------------
    	// read and register static calculation parameters
    	//--------------------------------------------------------------------
        try {
   			// Static parameters are stored as read, with no trimming or lower-casing, and
   			// overwrite any earlier value under the same code, including screen values.
   			String sql1 = "select parameter_code, parameter_value from calc_parameter where object_id = ?";
			log.info(StringHelper.getSqlQueryLogMessage("Select static calculation parameter", sql1, calculationId));
       		conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql1);
			stmt.setString(1, calculationId);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
            	String code = rs.getString("parameter_code");
            	String value = rs.getString("parameter_value");
	    		if (log.isDebugEnabled()) log.debug("Retrieved static calculation parameter " + code + "='" + value + "'");
	    		parameterValueByName.put(code, value);
            }
        }
        catch (SQLException e) { throw new EngineException("Failed to read calculation parameter. ", e); }
        catch (NamingException e) { throw new EngineException("Failed to read calculation parameter. ", e); }
        finally { ConnectionFactory.cleanUp(conn, stmt, rs); }

        //--------------------------------------------------------------------
    	// read and register static calculation parameters for proxy
    	//--------------------------------------------------------------------
        if(proxyCalculationId != null){
	        try {
	   			String sql1 = "select parameter_code, parameter_value from calc_parameter where object_id = ?";
				log.info(StringHelper.getSqlQueryLogMessage("Select static proxy calculation parameter", sql1, proxyCalculationId));
	       		conn = ConnectionFactory.getConnection();
	            stmt = conn.prepareStatement(sql1);
				stmt.setString(1, proxyCalculationId);
	            rs = stmt.executeQuery();
	            
	            while (rs.next()) {
	            	String code = rs.getString("parameter_code");
	            	String value = rs.getString("parameter_value");
		    		if (log.isDebugEnabled()) log.debug("Retrieved static calculation parameter " + code + "='" + value + "'");
		    		parameterValueByName.put(code, value);
	            }
	        }
	        catch (SQLException e) { throw new EngineException("Failed to read proxy calculation parameter. ", e); }
	        catch (NamingException e) { throw new EngineException("Failed to read proxy calculation parameter. ", e); }
	        finally { ConnectionFactory.cleanUp(conn, stmt, rs); }
        }
        
        // Reached only when every query above has succeeded.
        isInitialised = true;
	}
	
	public String getValue(String name) {
		if (!isInitialised) throw new IllegalStateException("Method invoked on uninitialised object.");
		
        // Returns null both for an unknown name and for a name registered with a null value.
        return parameterValueByName.containsKey(name) ? parameterValueByName.get(name) : null;
	} 
	
	/**
	 * Values are trimmed here, as they are for event values. New names may be added this way after
	 * init.
	 */
	public void setValue(String name, String value) {
		if (!isInitialised) throw new IllegalStateException("Method invoked on uninitialised object.");
		
		if (value != null) value = value.trim();
        parameterValueByName.put(name, value);
	}
	
	public Map<String, String> getParametersRaw() {
		if (!isInitialised) throw new IllegalStateException("Method invoked on uninitialised object.");
		
		// Returns a new HashMap, so adding or removing entries in the result leaves this object's
		// map unchanged.
		return new HashMap<String, String>(parameterValueByName);
	}

	public Principal getUserPrincipal() {
		if (!isInitialised) throw new IllegalStateException("Method invoked on uninitialised object.");
		
		// The principal is captured from the event during init.
		return userPrincipal;
	}

    /**
     * Extracts the profile code from the log-level parameter, if the current
     * log-level value contains an override.
     * @return profile code if log-level is override, null otherwise
     */
    public String getCalcLogProfileOvrdCode() {
        // getValue already throws when the object is uninitialised. So this check fires only when
        // calculation_id is absent or null in the map. For a proxy, this is the main calculation's
        // id.
        String calculationId = this.getValue("calculation_id");
        if (calculationId == null) throw new IllegalStateException("Method invoked on uninitialised object.");
        
        String logLevel = this.getValue("loglevel");
        if (logLevel == null) throw new IllegalStateException("Method invoked before EngineParameter.LOG_LEVEL has been initialised.");
        
        // For example, with calculation_id "C1" and loglevel "C1$PROF", the prefix is "C1$" and
        // the result is "PROF". A loglevel of "DEBUG" returns null.
        String prefix = calculationId + "$";

        if (logLevel.startsWith(prefix)) {
            return logLevel.substring(prefix.length());
        }
        else {
            return null;
        }
    }	
}
