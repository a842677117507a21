package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.VariableCache;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calcrule.dataaccess.DataAccessHandler;
import com.ec.frmw.bs.calc.engine.calcrule.dataaccess.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;
import com.ec.frmw.bs.calc.mathml.MathmlHelper;
import com.ec.frmw.bs.calc.mathml.MathmlInterpreter;
import com.ec.frmw.bs.calc.mathml.PreparedMathml;

import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.sql.CLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * 
 * DataManager is the central point responsible for managing the data source.
 * In particular it controls the readers
 * that load objects and execution rules from the
 * calculation metadata.
 *
 */
public class DataManager 
{
    private Logger log = Logger.getLogger(DataManager.class.getName());

	// Global list of rules.
	private List executionrules;
	
	// the parser used.
	private MathmlInterpreter interpreter;
	
	// A list of all the objects, load these once at initialization to avoid unnecessary data lookups.
	// - to improve performance.
	private CalculationObject global, system;
	private DataAccessHandler dataAccessHandler;
	private List objects;
	
	// During initialization all variables used by the precompiled rules are examined
	// and listed here.
	private HashSet variablesPrecompiled = new HashSet();
	
	// ids from all calculation objects 
	private HashSet calcRuleObjectIds;
	
	// Execution mode, read from the "execmode" parameter.
    private String execMode = "normal";
    
    private RecordCache recordCache = null;
	
	
    /**
     * Constructor, initialize global and system variables.
     * @param con database connection used by the engine.
     * @param global calculation object representing global
     * @param system calculation object representation system variables
     * @param recordCache cache used to register the records read
     */
	public DataManager(Connection con, CalculationObject global, CalculationObject system, RecordCache recordCache) 
	{
        interpreter = new MathmlInterpreter();
        this.global = global;
        this.system = system;
        this.calcRuleObjectIds = new HashSet();
        this.recordCache = recordCache;
	}
	
	/**
	 * Get the record cache.
	 */
	public RecordCache getRecordCache()
	{
		return this.recordCache;
	}
	
	/**
	 * Initialize data access handler on
	 * the given date interval. This call has to be executed
	 * before any other spesific data access actions take place
	 * in the data manager.
	 * 
	 * @param params calculation parameters holding the date interval
	 * @param daytimeHelper
	 * @throws CalculationException
	 */
	public void initialize(CalcParameters params, CalculationDaytimeHelper daytimeHelper)
	throws CalculationException
	{
		// Helper parameter
		this.execMode = (String)params.getAllParams().get("execmode");
		  
        // The handler must be built, initialized and validated before objects are read, and every
        // other data access call here relies on it. Calling write, getInitalVariableCache or
        // getSystemReferenceValues before initialize fails because dataAccessHandler is still
        // null.
        this.dataAccessHandler = new DataAccessHandler(params, this.recordCache, daytimeHelper.isSubDailyTimeScopeCode(params.getPeriod()));
        this.dataAccessHandler.initialize();
        this.dataAccessHandler.validate();
        this.objects = this.dataAccessHandler.readObjects(params.getFromDate(), params.getToDate());
        // The system object joins the object list, so its calc rule id is collected by the loop
        // below like any other object's.
        this.objects.add(system);
    	Iterator it = this.objects.iterator();
    	while (it.hasNext())
    	{
    	    CalculationObject object = (CalculationObject) it.next();
    		if (object.hasCalcRule()) 
			{
				calcRuleObjectIds.add(object.getCalcRuleId());
			}
    	}
        // This must run after the loop because readExecutionRules reads only calcRuleObjectIds. It
        // also fills variablesPrecompiled, which getInitalVariableCache needs later.
        this.executionrules = readExecutionRules(params.getFromDate(), params.getToDate());
	}
	
	/**
	 * Clear internal data. Not safe to use engine after this call.
	 */
	public void clear()
	{
		if (executionrules != null)
		{
			executionrules.clear();
			executionrules = null;
		}
		interpreter = null;
		if (global != null)
		{
			global.clear();
			global = null;
		}
		if (system != null)
		{
			system.clear();
			system = null;
		}
		if (calcRuleObjectIds!= null)
		{
			calcRuleObjectIds.clear();
			calcRuleObjectIds = null;
		}
		// If initialize never ran, objects is null here. The resulting exception is swallowed and
		// clearing goes on.
		try
		{
			for (int i=0; i < objects.size(); i++)
			{
				((CalculationObject)objects.get(i)).clear();
			}
		}
		catch(Throwable t) {}
		
		if (objects != null)
		{
			objects.clear();
			objects = null;
		}
		dataAccessHandler = null;
	}
	
    /**
     * One row of CALC_RULE_VERSION with its parsed XML; recKey is the handle returned by
     * recordCache.register for that row.
     */
    private class CalcRuleDefinition
    {
        String objectId, code, name;
        Timespan timespan;
        Document ruleXML;
		String recKey;
	}

	/**
	 * Read executionrules using the spesified XML parser.
	 */
	public List readExecutionRules(String startDate, String endDate)
    throws CalculationException
    {
        // rulesById maps a rule object id to all its versions in the period. ruleIdByCode maps a
        // rule code to its object id. usedRules holds only the versions of rules referenced
        // directly by objects.
        HashMap rulesById = new HashMap();
        HashMap ruleIdByCode = new HashMap();
        ArrayList usedRules = new ArrayList();
        for (Iterator it = this.calcRuleObjectIds.iterator(); it.hasNext();) 
        {
        	String calcRuleObjectId = (String) it.next();
            if (!rulesById.containsKey(calcRuleObjectId))
            {
	            Collection defs = readCalcRuleDefinitions(calcRuleObjectId, null, startDate, endDate);
	            rulesById.put(calcRuleObjectId, defs);
	            for (Iterator defIt=defs.iterator(); defIt.hasNext(); ) 
	            {
	                CalcRuleDefinition calcRuleDef = (CalcRuleDefinition) defIt.next();
	                ruleIdByCode.put(calcRuleDef.code, calcRuleDef.objectId);
	            }
	            usedRules.addAll(defs);
            }
        }
        // Parent rules named in a rule's XML are loaded by code if not already known. Their
        // versions go into rulesById but not into usedRules, so a parent never becomes an
        // execution rule by itself, and a parent's own parent is not loaded.
        for (Iterator it=usedRules.iterator(); it.hasNext(); ) 
        {
            CalcRuleDefinition def = (CalcRuleDefinition) it.next();
            String calcRuleCode = MathmlHelper.getParentRuleDefinitionCode(def.ruleXML);
            if (calcRuleCode != null && calcRuleCode.length() > 0 && !ruleIdByCode.containsKey(calcRuleCode))
            {
                Collection defs = readCalcRuleDefinitions(null, calcRuleCode, startDate, endDate);
                for (Iterator defIt=defs.iterator(); defIt.hasNext(); ) 
                {
                    CalcRuleDefinition calcRuleDef = (CalcRuleDefinition) defIt.next();
                    rulesById.put(calcRuleDef.objectId, defs);
                    ruleIdByCode.put(calcRuleDef.code, calcRuleDef.objectId);
                }
            }
        }

     
        // An empty collection means the rule has no version overlapping the period. All such ids
        // are reported together in one exception.
        ArrayList missingRuleCodes = new ArrayList();
        for (Iterator it=rulesById.entrySet().iterator(); it.hasNext(); ) 
        {
            Map.Entry e = (Map.Entry) it.next();
            if (((Collection) e.getValue()).isEmpty())
                missingRuleCodes.add(e.getKey());
        }
        if (missingRuleCodes.size() > 0)
            throw new DataAccessException
            ("Failed to find the calculation ruleset(s) " + StringHelper.toString(missingRuleCodes, ", ") +
                    " in period ['"+startDate + "', '"+endDate+"'>.");
        ArrayList execRules = new ArrayList();
        for (Iterator it=usedRules.iterator(); it.hasNext(); ) 
        {
            CalcRuleDefinition def = (CalcRuleDefinition) it.next();
            
            String parentRuleCode = MathmlHelper.getParentRuleDefinitionCode(def.ruleXML);
            Collection parentDefs = null;
            if (parentRuleCode != null && parentRuleCode.length() > 0)
            {
                parentDefs = (Collection) rulesById.get(ruleIdByCode.get(parentRuleCode));
            }
            // Without a parent the rule is compiled alone and keeps its own timespan.
            if (parentDefs == null || parentDefs.isEmpty())
            {
            	PreparedMathml prep = MathmlHelper.prepareMathml(def.ruleXML, null);
                
                CompiledMathml comp = interpreter.compileCalcRule(prep.getRules());
                // variablesPrecompiled grows across every compiled rule and is never reset here.
                variablesPrecompiled.addAll(comp.getPrecompiledVariables());

                CalcRule rule = new CalcRule(
                    def.timespan, def.recKey, null, def.objectId, def.code, def.name, 
                    comp, prep.getLocalVariables());
                execRules.add(rule);
                continue;
            }
            // One CalcRule is made per parent version, valid on the overlap of both timespans. For
            // example, a child valid for a whole year whose parent has a January–June version and
            // a June–December version yields two rules.
            for (Iterator parentIt=parentDefs.iterator(); parentIt.hasNext(); ) 
            {
                CalcRuleDefinition parentDef = (CalcRuleDefinition) parentIt.next();
                
                Timespan ts = def.timespan.intersect(parentDef.timespan);

                PreparedMathml prep = MathmlHelper.prepareMathml(def.ruleXML, parentDef.ruleXML);
                
                CompiledMathml comp = interpreter.compileCalcRule(prep.getRules());
                variablesPrecompiled.addAll(comp.getPrecompiledVariables());

                CalcRule rule = new CalcRule(
                    ts, def.recKey, parentDef.recKey, def.objectId, def.code, def.name, 
                    comp, prep.getLocalVariables());
                execRules.add(rule);
            }
        }
        
		return execRules;
	}
    
    /**
     * @param fromDate
     * @param toDate  Exclusive.
     * @param code Used only if objectId is null.
     * @param objectId If null, <code>code</code> is used instead.
     * @throws CalculationException
     */
    private Collection readCalcRuleDefinitions(String objectId, String code, String fromDate, String toDate)
    throws CalculationException
    {
    	ArrayList rulelist = new ArrayList();
		Connection conn = null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionFactory.getConnection();
	  	
			// The query selects versions overlapping [fromDate, toDate). A null END_DATE is
			// replaced by fromDate + 1 day, which is always after fromDate, so open-ended versions
			// match. Only rules that also have a row in OV_CALC_RULE are returned.
			String query = "SELECT APPROVAL_STATE, REC_ID, "+StringHelper.toSqlSyntax(null, "DATE", "DAYTIME")+", " +
					StringHelper.toSqlSyntax(null, "DATE", "END_DATE") +
					", OBJECT_ID, OBJECT_CODE, NAME, CALC_RULE_DEFINITION " +
						"FROM CALC_RULE_VERSION " +
						"WHERE EXISTS(SELECT 1 FROM OV_CALC_RULE WHERE OBJECT_ID=CALC_RULE_VERSION.OBJECT_ID) " +
						"AND "+(objectId != null ? "OBJECT_ID = ? " : "OBJECT_CODE = ? ")+
						"AND DAYTIME < " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " "+
						"AND NVL(END_DATE, "+"to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')"+"+1)>"+
						"to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";

			stmt = conn.prepareStatement(query);
			// Bind order follows the placeholders: id or code, then toDate, then fromDate twice
			// (the NVL default and the comparison).
			stmt.setString(1, objectId != null ? objectId : code);
			stmt.setString(2, toDate);
			stmt.setString(3, fromDate);
			stmt.setString(4, fromDate);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
                CalcRuleDefinition rule = new CalcRuleDefinition();
				String approvalState = rs.getString("APPROVAL_STATE");
				String recId = rs.getString("REC_ID");
				rule.recKey = this.recordCache.register("CALC_RULE", approvalState, recId);

				rule.objectId = rs.getString("OBJECT_ID");
	            rule.code = rs.getString("OBJECT_CODE");
				rule.name = rs.getString("NAME");
				rule.timespan = new Timespan(rs.getString("DAYTIME"), rs.getString("END_DATE"));

				// The cast requires the Oracle JDBC driver. Any failure here, including XML
				// parsing in readClob, is rethrown as a DataAccessException.
				CLOB c = (CLOB)rs.getClob("CALC_RULE_DEFINITION");
				rule.ruleXML = readClob(c);
				
				rulelist.add(rule);
			}			
		}
		catch (Exception ex)
		{
			throw new DataAccessException("Error occurred during read of calculation rule sets.", ex);
		}
		finally
		{
		    // Runs on success and failure alike, so the connection is always handed back.
		    ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		return rulelist;
    }
    /**
     * Reads and creates an XML document from a CLOB field.
     */
    private static Document readClob(CLOB c) throws CalculationException 
    {
        Reader reader = null;
        try {
            reader = c.getCharacterStream();
            SAXReader sax = new SAXReader();
            Document result = sax.read(reader);
            // The reader is nulled after a successful close so the finally block does not close it
            // again. A close failure in the finally block throws and replaces any exception
            // already in flight.
            reader.close();
            reader = null;
            return result;
        } catch (Exception e)
        {
            throw new DataAccessException("Failed to extract the XML document from DB.", e);
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e1)
            {
                throw new DataAccessException("Failed to extract the XML document from DB.", e1);
            }
        }
    }
	
	/**
	 *
	 *	Returns calculation job definition and associated job passes
	 */
	public JobDefinition getJobDefinition(String jobCode, String daytime) throws EngineException 
	{
		JobDefinitionReader reader = new JobDefinitionReader();
		JobDefinition job = null;
		try
		{
			job = reader.readJobDefinition(jobCode, daytime, this.recordCache);
		}
		catch (DataAccessException dex) 
		{
			// Only DataAccessException is wrapped here; other CalculationExceptions from the
			// reader propagate unchanged.
			throw new EngineException("Couldn't load job definition and passes. Job code: " + jobCode, dex);  
		}
		return job;
	}
     
    /**
     * @param timestamp <code>String</code> representing the snapshot timestamp (START_DATE-format) 
     * i.e '1999-01-01T00:00:00'.
     * @return <code>ObjectCollection</code> containing all Calculation Objects valid at
     * the given period.
     * @throws CalculationException if failed to create the objects
     */
    public ObjectCollection getSnapshot(String timestamp) throws CalculationException
    {
        ObjectCollection snapshot = new ObjectCollection(this.recordCache);
    	
        try
        {
			for (Iterator it = objects.iterator(); it.hasNext();) 
			{
			    CalculationObject object = (CalculationObject) it.next();
			    
			    // Only objects whose timespan contains the timestamp are added. global and system
			    // are then added regardless of their timespans.
			    if (object.getTimespan().isInside(timestamp))
			    	snapshot.addObject(object);	
			}
			
			snapshot.addObject(global);
			snapshot.addObject(system);
        }
        catch (Exception ex)
        {
            throw new EngineException("Failed to build object cache for daytime '"+timestamp+"'.", ex);
        }
        
        return snapshot;
    }
    
    /**
     * Get all Calculation Objects that are active during the inclusive interval.
     * @param t0 <code>String</code> the first timestamp, inclusive (START_DATE-format)
     * i.e '1999-01-01T00:00:00'.
     * @param t1 <code>String</code> the last timestamp, inclusive (START_DATE-format)
     * @return <code>List</code> containing <code>CalculationObject</code>
     */
    public List getObjects(String t0, String t1) 
    {
        Timespan ts = new Timespan(t0, t1);
        ArrayList objectList = new ArrayList();
		for (Iterator it = objects.iterator(); it.hasNext();) 
		{
		    CalculationObject object = (CalculationObject) it.next();
		    // An object is kept when its timespan overlaps [t0, t1] at all. global and system are
		    // always appended at the end.
		    if (!object.getTimespan().intersect(ts).isEmpty())
	    	    objectList.add(object);	
		}
        objectList.add(global);
        objectList.add(system);
        
        return objectList;
    }

	/** 
	 * Returns the <code>CalcRule</code> associated with
	 * objectId and valid at the given timestamp.
	 * @param objectId <code>String</code> objectId associated with the rule.
	 * @param timestamp <code>String</code>, timestamp the rule must be valid at
	 */
	public CalcRule getExecutionrule(String objectId, String timestamp) throws CalculationException
	{
		CalcRule rule = null;

		// The first match in list order wins, so if rule timespans overlap for the same object id,
		// the earlier entry is returned. Finding no match throws instead of returning null.
		for (Iterator it = this.executionrules.iterator(); rule == null && it.hasNext();)
		{
			CalcRule currentrule = (CalcRule) it.next();
			if (currentrule.getObjectId().equals(objectId) && currentrule.isValid(timestamp))
				rule = currentrule;
		}
		if (rule == null)
			throw new InvalidConfigurationException("Could not find calculation rule with id='"+objectId+"' valid at '"+timestamp+"'.");

		return rule;
	}

    /**
     * @param cache <code>VariableCache</code> holding the values to write
     * @param intervalStart start of the interval to write
     * @param intervalEnd end of the interval to write
     * @throws CalculationException is failed to write
     */
    public void write(VariableCache cache, String intervalStart, String intervalEnd) 
    throws CalculationException
    {
    	this.dataAccessHandler.writeData(cache, intervalStart, intervalEnd);
    }

	/**
	 *	Returns a variable collection from the register from and with the specified variables.
	 *  @param startDate and endDate specify the period during which to consider the variables (start and end of the job period)
	 */
	public VariableCollection getInitalVariableCache(String startDate,String endDate, String period, CalculationDaytimeHelper daytimeHelper)
	throws DataAccessException
	{
		return this.dataAccessHandler.initializeVariableCache(startDate, endDate, this.variablesPrecompiled, period, daytimeHelper);
	}

	/**
	 * Returns a list of all variables identified during the parsing (MathML) process of rules that have been precompiled
	 */
	public HashSet getVariablesPrecompiled() {
		// Returns the internal set itself, so changes made by a caller affect later calls to
		// getInitalVariableCache.
		return variablesPrecompiled;
	}
  	
	/**
	 * Call post user exit procedure after calculation data is written
	 * 
	 * @param runNo calculation run number
	 * @param transStart, transEnd transaction interval
	 * @param params Calculation execution parameters
	 * @throws CalculationException 
	 */
	public void callUserExit(long runNo, String transStart, String transEnd, CalcParameters params)
	throws CalculationException
	{
		String dateFormat = "'YYYY-MM-DD\"T\"HH24:MI:SS'",
			dateParam = "to_date(?,"+dateFormat+")"; 
		Connection conn = null;
		CallableStatement	stmt = null;
		String calc_collection_id = params.getAdditionalParamValue("CalcCollectionId");
		String dataset = params.getAdditionalParamValue("DataSet");  
		String logMsg = null;
		StringBuffer extraBuf = new StringBuffer();
		try
		{
			conn = ConnectionFactory.getConnection();

			CalcParameters.Param[] extras = params.getAdditionalParams();
			for (int i=0; i<extras.length; i++) 
			{
				if (extras[i].getName().equals("DataSet") || extras[i].getName().equals("CalcCollectionId"))
				{
				    continue;
				}
				// Remaining parameters are joined as name=value pairs separated by ';', for
				// example "A=1;B=2". DataSet and CalcCollectionId are skipped because they are
				// bound as separate arguments 10 and 11.
				extraBuf = extraBuf.append((extraBuf.length()>0?";":"")+extras[i].getName()+"="+extras[i].getValue());
			}
			// logMsg is built before the call so the error message at the catch can show the
			// arguments. It is still null if getConnection fails.
			logMsg = "Ue_Calc_engine.postDataWrite("+runNo+","+transStart+","+transEnd+","+params.getFromDate()+","+params.getToDate()+","+params.getContext()+","+params.getJobCode()+","+params.getLogLevel()+","+params.getPeriod()+","+calc_collection_id+","+dataset+","+extraBuf.toString()+")";
			log.info( "Calling user exit procedure: "+logMsg); 
			String ue_proc = "{CALL Ue_Calc_engine.postDataWrite(?,?,?,"+
										dateParam+","+dateParam+",?,?,?,?,?,?,?"+")}";
			stmt = conn.prepareCall(ue_proc);
			stmt.setLong(1,runNo);
			// The transaction bounds are passed as plain strings. Only the from and to dates are
			// converted with to_date in the call text.
			stmt.setString(2,transStart);
			stmt.setString(3,transEnd);
			
			stmt.setString(4,params.getFromDate());
			stmt.setString(5,params.getToDate());

			stmt.setString(6,params.getContext());
			stmt.setString(7,params.getJobCode());
			stmt.setString(8,params.getLogLevel());
			stmt.setString(9,params.getPeriod());
			// A null or empty value is sent as the string "NOVALUE", so the procedure never
			// receives null for arguments 10–12.
			if (calc_collection_id != null && calc_collection_id.length() > 0 )
			{
				stmt.setString(10, calc_collection_id);
			}
			else 
			{
				stmt.setString(10, "NOVALUE");
			}
			if (dataset != null && dataset.length() > 0)
			{
				stmt.setString(11, dataset);
			}
			else 
			{
				stmt.setString(11, "NOVALUE");
			}

			if (extraBuf.toString().length() > 0)
			{
				// Truncate to the maximum VARCHAR2 length
				int VARCHAR2_SIZE = 4000;
				// For example, an extras string of 4500 characters is cut to its first 4000.
				String exBuf = extraBuf.toString().substring(0, Math.min(VARCHAR2_SIZE,extraBuf.toString().length()));
				stmt.setString(12,exBuf);
			}
			else 
			{
				stmt.setString(12, "NOVALUE");
			}
			
			stmt.execute();
			// The statement is nulled after closing so cleanUp does not close it a second time.
			stmt.close();
			stmt = null;
			
		}catch (Exception e)
		{
			throw new DataAccessException("Exception occured in call to user exit procedure: "+logMsg+".",e);
		}finally
		{
			ConnectionFactory.cleanUp(conn,stmt, null);
		}
	}

    /**
     * Retrieve system_reference values for the given date.
     * @return Map (names as keys, Double as values)
     */
    public Map getSystemReferenceValues(String fromDate)
    throws DataAccessException
    {
        return this.dataAccessHandler.getSystemReferenceValues(fromDate);
    }
}
