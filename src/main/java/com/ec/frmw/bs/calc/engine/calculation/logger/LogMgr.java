package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ObjectCache;
import com.ec.frmw.bs.calc.engine.calculation.VariableCache;
import com.ec.frmw.bs.calc.engine.calculation.VariableMeta.CalcVariable;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogProfile.LogParameter;
import com.ec.frmw.bs.calc.engine.exception.EngineException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Log manager of the calculation engine: one instance per run (transaction).
 * <p>
 * The run is one row of ALLOC_JOB_LOG, inserted by createLogRecord. From start on, the XML log
 * is streamed as UTF-8 text, one element line per line, into two streams kept in memory:
 * <ul>
 * <li>the main log, block-gzipped by ZIPBlockOutputStream into DETAIL_BINARY_LOG with its block
 * index in DETAIL_LOG_BLOCK_INDEX; offsets into it (getOutputPosition) are uncompressed byte
 * positions, which the log viewer skips to;</li>
 * <li>the summary, gzipped into LOG_SUMMARY: the input parameters, the user messages, the offsets
 * of the root calculation, objects and variable definitions, and the exit status with errors.</li>
 * </ul>
 * Both documents have the root element calculation-log. finish writes the closing parts and
 * stores both streams and the exit status on the row.
 */
public class LogMgr
{
	private static final Logger log = Logger.getLogger(LogMgr.class);
	
	/**
	 * Uncompressed bytes per gzip block of the main log. The viewer decompresses at most one
	 * block before the offset it seeks.
	 */
	static final int BLOCK_SIZE = 65536;
	
	private static final String DATE_FORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS'";
	
	private static final String SELECT_CLASS_COLUMNS = 
		"SELECT LOWER(m.db_sql_syntax), a.data_type, LOWER(a.attribute_name)" +
		" FROM class_attribute a, class_attr_db_mapping m, class_db_mapping c" +
		" WHERE a.class_name = ?" +
		" AND m.class_name = a.class_name AND m.attribute_name = a.attribute_name" +
		" AND c.class_name = a.class_name AND c.db_object_name = ? AND m.db_mapping_type = ?";
	
	private static final String UPDATE_LOG_RECORD = 
		"UPDATE alloc_job_log SET exit_status = ?, execution_time = ?, log_level = ?," +
		" log_summary = ?, detail_binary_log = ?, detail_log_block_index = ? WHERE run_no = ?";
	
	private LogProfile logProfile;
	private ObjectCache objectCache;
	private VariableCache variableCache;
	
	private long runNo = -1;
	private String logLevel;
	// time of creation, for the execution time
	private long startTime = System.currentTimeMillis();
	
	private ByteArrayOutputStream dataBytes;
	private ByteArrayOutputStream indexBytes;
	private ByteArrayOutputStream summaryBytes;
	private ZIPBlockOutputStream mainStream;
	private Writer summaryWriter;
	
	private CalculationLogger rootLogger;
	
	// variables registered for the run, taken before VariableCache.write drops the unwritten ones
	private Collection<CalcVariable> variables;
	
	// message and stack trace of each error logged, written in finish
	private List<String[]> errors = new ArrayList<String[]>();
	
	/**
	 * @param persistent
	 *            true from the only caller (ExecutionContext.createLogManager); the log is always
	 *            stored on its ALLOC_JOB_LOG row.
	 * @param logProfile
	 *            the main context's profile, handed back as is by getLogProfile
	 */
	public LogMgr(boolean persistent, LogProfile logProfile)
	{
		this.logProfile = logProfile;
	}
	
	public LogProfile getLogProfile()
	{
		return logProfile;
	}
	
	public void setObjectCache(ObjectCache objectCache)
	{
		this.objectCache = objectCache;
	}
	
	public void setVariableCache(VariableCache variableCache)
	{
		this.variableCache = variableCache;
	}
	
	public long getRunNo()
	{
		return runNo;
	}
	
	/**
	 * Inserts the run's ALLOC_JOB_LOG row, RUN_NO being given by the database, and keeps the run
	 * number. The period is the transaction's, without its DST flag. Columns mapped to the
	 * attributes of the log class (parameter logclass, in CLASS_ATTR_DB_MAPPING of a class mapped
	 * to ALLOC_JOB_LOG) take the parameter of the same, lower-cased, name when it is given.
	 */
	public void createLogRecord(Connection conn, Map<String, String> params)
		throws SQLException, EngineException
	{
		String logClass = params.get("logclass");
		logLevel = params.get("loglevel");
		
		List<String> columns = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		addColumn(columns, types, values, "daytime", "DATE", params.get("transaction-iso-startdate"));
		addColumn(columns, types, values, "timestamp", "DATE", params.get("timestamp"));
		addColumn(columns, types, values, "end_date", "DATE", params.get("transaction-iso-enddate"));
		addColumn(columns, types, values, "time_span", "STRING", params.get("period"));
		addColumn(columns, types, values, "created_by", "STRING", ECSessionContext.getUserId());
		addColumn(columns, types, values, "accept_status", "STRING", "P");
		addColumn(columns, types, values, "class_name", "STRING", logClass);
		
		if (logClass != null)
		{
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				ps = conn.prepareStatement(SELECT_CLASS_COLUMNS);
				ps.setString(1, logClass);
				ps.setString(2, "ALLOC_JOB_LOG");
				ps.setString(3, "COLUMN");
				rs = ps.executeQuery();
				while (rs.next())
				{
					String column = rs.getString(1);
					String value = params.get(rs.getString(3));
					// The fixed columns keep their values.
					if (value != null && !columns.contains(column))
						addColumn(columns, types, values, column, rs.getString(2), value);
				}
			}
			finally
			{
				ConnectionFactory.cleanUp(null, ps, rs);
			}
		}
		
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (int i = 0; i < columns.size(); i++)
		{
			cols.append(i > 0 ? ", " : "").append(columns.get(i));
			vals.append(i > 0 ? ", " : "").append("DATE".equals(types.get(i)) ? "to_date(?, " + DATE_FORMAT + ")" : "?");
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement("INSERT INTO alloc_job_log (" + cols + ") VALUES (" + vals + ")", new String[] { "RUN_NO" });
			for (int i = 0; i < values.size(); i++)
				ps.setString(i + 1, values.get(i));
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (!rs.next())
				throw new EngineException("No run number was returned for the new log record.");
			runNo = rs.getLong(1);
		}
		finally
		{
			ConnectionFactory.cleanUp(null, ps, rs);
		}
		log.info("Created log record with run no " + runNo + ".");
	}
	
	private static void addColumn(List<String> columns, List<String> types, List<String> values, String column, String type, String value)
	{
		columns.add(column);
		types.add(type);
		values.add(value);
	}
	
	/**
	 * Opens the main and summary streams and writes to both the XML declaration, the root
	 * element and the input parameters.
	 */
	public void start(Connection conn, Map<String, String> params)
		throws IOException
	{
		dataBytes = new ByteArrayOutputStream();
		indexBytes = new ByteArrayOutputStream();
		summaryBytes = new ByteArrayOutputStream();
		mainStream = new ZIPBlockOutputStream(dataBytes, indexBytes, BLOCK_SIZE);
		summaryWriter = new OutputStreamWriter(new GZIPOutputStream(summaryBytes), StandardCharsets.UTF_8);
		
		write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n", true);
		write("<calculation-log run-no=\"" + runNo + "\">\r\n", true);
		write("\t<parameters>\r\n", true);
		for (Map.Entry<String, String> p : new TreeMap<String, String>(params).entrySet())
		{
			write("\t\t<parameter name=\"" + xmlEncode(p.getKey()) + "\" value=\"" + xmlEncode(p.getValue()) + "\"/>\r\n", true);
		}
		write("\t</parameters>\r\n", true);
	}
	
	/**
	 * Creates the logger of the calculation run, of the class for its type (PROCESS, EQUATIONS or
	 * WORKBOOK), with exec id and sequence "1" and this manager's log profile.
	 */
	public CalculationLogger createRootCalculation(String name, String type)
		throws EngineException
	{
		if ("PROCESS".equals(type))
			rootLogger = new ProcessCalculationLogger(this, name, "1", "1", null, logProfile);
		else if ("EQUATIONS".equals(type))
			rootLogger = new EquationCalculationLogger(this, name, "1", "1", null, logProfile);
		else if ("WORKBOOK".equals(type))
			rootLogger = new WorkbookCalculationLogger(this, name, "1", "1", null, logProfile);
		else
			throw new EngineException("Unknown calculation type '" + type + "' of calculation " + name + ".");
		return rootLogger;
	}
	
	public void write(String s)
		throws IOException
	{
		write(s, false);
	}
	
	/**
	 * Writes to the main log and, if alsoSummary, to the summary.
	 */
	public void write(String s, boolean alsoSummary)
		throws IOException
	{
		if (mainStream == null)
			throw new IOException("The calculation log is not started.");
		// The first write of the root calculation comes after the engine registered the variables.
		if (variables == null && rootLogger != null && variableCache != null)
			variables = variableCache.getVariables();
		mainStream.write(s.getBytes(StandardCharsets.UTF_8));
		if (alsoSummary)
			summaryWriter.write(s);
	}
	
	public long getOutputPosition()
	{
		return mainStream == null ? 0 : mainStream.getOutputPosition();
	}
	
	/**
	 * Returns a stream that writes what it gets base64-encoded, in lines of 76 characters, into
	 * the main log. Closing it writes the last characters but leaves the main log open.
	 */
	public OutputStream getBase64OutputStream()
		throws IOException
	{
		if (mainStream == null)
			throw new IOException("The calculation log is not started.");
		OutputStream unclosable = new FilterOutputStream(mainStream)
		{
			// Arrays are passed on whole; FilterOutputStream would write them byte by byte.
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				out.write(b, off, len);
			}
			
			@Override
			public void close()
			{
			}
		};
		return Base64.getMimeEncoder().wrap(unclosable);
	}
	
	/**
	 * Discards every byte written to it.
	 */
	public static class DevNullOutputStream extends OutputStream
	{
		@Override
		public void write(int b)
		{
		}
		
		@Override
		public void write(byte[] b, int off, int len)
		{
		}
	}
	
	/**
	 * Escapes text for element content and attribute values. Line breaks are written as character
	 * references so that every element line stays one line; other control characters, which XML
	 * does not allow, are dropped. Null gives "".
	 */
	public String xmlEncode(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				default:
					if (c >= ' ' || c == '\t')
						sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String xmlEncode(CalculationValue value)
	{
		return xmlEncode(valueToString(value));
	}
	
	/**
	 * The value as text: its string form, else that of its scalar form, else its toString.
	 */
	private String valueToString(CalculationValue value)
	{
		if (value == null)
			return "";
		try
		{
			return CalculationValueHelper.toString(value);
		}
		catch (Exception e)
		{
		}
		try
		{
			return CalculationValueHelper.toString(value.toScalarValue());
		}
		catch (Exception e)
		{
		}
		return value.toString();
	}
	
	/**
	 * Label of a cached object (Name, else Code, else the key); any other value gives its text.
	 */
	public String keyToLabel(CalculationValue key)
	{
		try
		{
			return objectCache.getLabelForCachedObject(key);
		}
		catch (Exception e)
		{
			return valueToString(key);
		}
	}
	
	public boolean isDbObjectKey(CalculationValue key)
		throws CalculationException
	{
		return objectCache.isDbObjectKey(key);
	}
	
	public String objectTypeToLabel(String objectTypeCode)
		throws CalculationException
	{
		return objectCache.getObjectMeta().getObjectTypeName(objectTypeCode);
	}
	
	/**
	 * The date for an attribute value: "" for null or "", else the text escaped when encode is
	 * true.
	 */
	public String encodeDate(String date, boolean encode)
		throws CalculationException
	{
		if (date == null || date.length() == 0)
			return "";
		return encode ? xmlEncode(date) : date;
	}
	
	/**
	 * One iterator value as a one-line element, e.g.
	 * &lt;iterator-value iterator="w" key="W1" label="Well 1"/&gt;.
	 */
	public String buildIteratorValue(String iteratorName, CalculationValue value)
		throws IOException
	{
		return "<iterator-value iterator=\"" + xmlEncode(iteratorName) + "\" key=\"" + xmlEncode(value) + "\" label=\"" + (value == null ? "" : xmlEncode(keyToLabel(value))) + "\"/>";
	}
	
	/**
	 * Returns "" when the query fails or yields no row.
	 */
	public String getTaskDetailDescription(String className, String recId)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String description = "";
		try
		{
			conn = ConnectionFactory.getConnection();
			ps = conn.prepareStatement("select EcDp_Task_Detail.RecIDDetailDescription(?,?) from dual");
			ps.setString(1, className);
			ps.setString(2, recId);
			rs = ps.executeQuery();
			if (rs.next())
				description = rs.getString(1);
		}
		catch (Exception e)
		{
			log.error("Error getting task detail description for class '" + className + "' and rec_id '" + recId + "'.", e);
		}
		finally
		{
			ConnectionFactory.cleanUp(conn, ps, rs);
		}
		return description;
	}
	
	/**
	 * Keeps the error for the summary written by finish.
	 */
	public void logError(Throwable e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		errors.add(new String[] { e.getMessage(), trace.toString() });
	}
	
	/**
	 * Warning messages (levels WARNING from equations and WARN from workbooks) of the run.
	 */
	public int getWarningCount()
	{
		if (rootLogger == null)
			return 0;
		UserMsgHelper msgs = rootLogger.getUserMsgHelper();
		return msgs.getMessageCountForLevel("WARNING") + msgs.getMessageCountForLevel("WARN");
	}
	
	/**
	 * The log viewer's summary page of this run.
	 */
	public String getLogViewerUrl()
	{
		return "/FrontController/com.ec.frmw.bs.calc.screens.model.web.CalcLogViewer?RUN=" + runNo + "&TYPE=SUMMARY";
	}
	
	/**
	 * Writes the objects and variable definitions (when the profile asks for them), the summary
	 * entries and the exit status, closes both documents and stores them with the exit status,
	 * the execution time in seconds and the log level on the run's row.
	 */
	public void finish(Connection conn, String exitStatus, String exitMsg, Map<String, Object> responseValues)
		throws IOException, SQLException
	{
		boolean logComplete = false;
		try
		{
			if (mainStream != null)
			{
				finishStreams(exitStatus, exitMsg, responseValues);
				logComplete = true;
			}
		}
		finally
		{
			PreparedStatement ps = null;
			try
			{
				ps = conn.prepareStatement(UPDATE_LOG_RECORD);
				ps.setString(1, exitStatus);
				ps.setLong(2, (System.currentTimeMillis() - startTime) / 1000);
				ps.setString(3, logLevel);
				// A log left incomplete by a failure is not stored.
				setBlob(ps, 4, logComplete ? summaryBytes : null);
				setBlob(ps, 5, logComplete ? dataBytes : null);
				setBlob(ps, 6, logComplete ? indexBytes : null);
				ps.setLong(7, runNo);
				ps.executeUpdate();
			}
			finally
			{
				ConnectionFactory.cleanUp(null, ps, null);
			}
		}
	}
	
	/**
	 * Writes the closing parts of both documents and closes their streams.
	 */
	private void finishStreams(String exitStatus, String exitMsg, Map<String, Object> responseValues)
		throws IOException
	{
		long objectsOffset = -1;
		long varDefsOffset = -1;
		if (logProfile.isEnabled(LogParameter.OBJECTS) && objectCache != null)
		{
			objectsOffset = getOutputPosition();
			writeObjects();
		}
		if (logProfile.isEnabled(LogParameter.VAR_DEFS) && variables != null)
		{
			varDefsOffset = getOutputPosition();
			writeVariableDefinitions();
		}
		
		if (rootLogger != null)
		{
			summaryWriter.write("\t<calculation name=\"" + xmlEncode(rootLogger.getName()) + "\" type=\"" + xmlEncode(rootLogger.type)
				+ "\" exec-id=\"1\" offset=\"" + rootLogger.getOutputPosition() + "\"/>\r\n");
			rootLogger.getUserMsgHelper().writeTo(this, summaryWriter, "\t");
		}
		if (objectsOffset >= 0)
			summaryWriter.write("\t<objects offset=\"" + objectsOffset + "\"/>\r\n");
		if (varDefsOffset >= 0)
			summaryWriter.write("\t<variable-defs offset=\"" + varDefsOffset + "\"/>\r\n");
		
		write("\t<summary exit-status=\"" + xmlEncode(exitStatus) + "\" exit-message=\"" + xmlEncode(exitMsg) + "\" run-no=\"" + runNo + "\">\r\n", true);
		for (String[] error : errors)
		{
			write("\t\t<error>\r\n", true);
			write("\t\t\t<message>" + xmlEncode(error[0]) + "</message>\r\n", true);
			write("\t\t\t<exception>" + xmlEncode(error[1]) + "</exception>\r\n", true);
			write("\t\t</error>\r\n", true);
		}
		if (responseValues != null && responseValues.size() > 0)
		{
			write("\t\t<response-values>\r\n", true);
			for (Map.Entry<String, Object> v : new TreeMap<String, Object>(responseValues).entrySet())
			{
				write("\t\t\t<value name=\"" + xmlEncode(v.getKey()) + "\">" + xmlEncode(v.getValue() == null ? null : v.getValue().toString()) + "</value>\r\n", true);
			}
			write("\t\t</response-values>\r\n", true);
		}
		write("\t</summary>\r\n", true);
		write("</calculation-log>\r\n", true);
		
		mainStream.close();
		summaryWriter.close();
	}
	
	private void setBlob(PreparedStatement ps, int index, ByteArrayOutputStream bytes)
		throws SQLException
	{
		if (bytes == null)
			ps.setNull(index, Types.BLOB);
		else
			ps.setBinaryStream(index, new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
	}
	
	/**
	 * The objects held in the object cache (DB object types, the global and the system object)
	 * with their attributes. Versions of one object share its key.
	 */
	private void writeObjects()
		throws IOException
	{
		List<CalculationObject> objects = new ArrayList<CalculationObject>();
		try
		{
			for (String objectTypeCode : objectCache.getObjectMeta().getObjectTypeCodes("DB"))
				objects.addAll(objectCache.getCachedObjectsByObjectType(objectTypeCode));
		}
		catch (RuntimeException e)
		{
			log.warn("Object types not available for the calculation log.", e);
		}
		if (objectCache.getGlobal() != null)
			objects.add(objectCache.getGlobal());
		if (objectCache.getSystem() != null)
			objects.add(objectCache.getSystem());
		
		write("\t<objects>\r\n");
		for (CalculationObject obj : objects)
		{
			String daytime = obj.getTimespan() == null ? null : obj.getTimespan().getStart();
			String endDate = obj.getTimespan() == null ? null : obj.getTimespan().getEnd();
			write("\t\t<object key=\"" + xmlEncode(obj.getKey()) + "\" label=\"" + xmlEncode(keyToLabel(obj.getKey()))
				+ "\" object-type=\"" + xmlEncode(obj.getObjectType()) + "\" class=\"" + xmlEncode(obj.getClassName())
				+ "\" daytime=\"" + xmlEncode(daytime) + "\" end-date=\"" + xmlEncode(endDate) + "\">\r\n");
			for (Map.Entry<String, CalculationValue> attr : new TreeMap<String, CalculationValue>(obj.getAttributes()).entrySet())
			{
				write("\t\t\t<attribute name=\"" + xmlEncode(attr.getKey()) + "\" value=\"" + xmlEncode(attr.getValue()) + "\"/>\r\n");
			}
			write("\t\t</object>\r\n");
		}
		write("\t</objects>\r\n");
	}
	
	private void writeVariableDefinitions()
		throws IOException
	{
		TreeMap<String, CalcVariable> bySignature = new TreeMap<String, CalcVariable>();
		for (CalcVariable var : variables)
			bySignature.put(var.getSignature(), var);
		
		write("\t<variable-defs>\r\n");
		for (CalcVariable var : bySignature.values())
		{
			write("\t\t<variable-def signature=\"" + xmlEncode(var.getSignature()) + "\" name=\"" + xmlEncode(var.getName())
				+ "\" data-type=\"" + xmlEncode(var.getDataType()) + "\" object-type=\"" + xmlEncode(var.getObjectType()) + "\">\r\n");
			String[] dims = var.getDimensionObjectTypes();
			for (int i = 0; dims != null && i < dims.length; i++)
			{
				write("\t\t\t<dimension order=\"" + (i + 1) + "\" object-type=\"" + xmlEncode(dims[i]) + "\"/>\r\n");
			}
			write("\t\t</variable-def>\r\n");
		}
		write("\t</variable-defs>\r\n");
	}
}
