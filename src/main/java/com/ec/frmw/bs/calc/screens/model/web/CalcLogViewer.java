/*
 * Serves the stored log of one calculation run as a streamed download, either as an HTML page or,
 * for the WORKBOOK type, as an Excel file. init checks the request parameters and keeps them in
 * fields, and it must run before writeContent. writeContent opens a connection, loads the run's
 * three log blobs into fields, and hands off to one generator chosen by TYPE. Most generators find
 * a byte offset in the decompressed main log, either from the gzipped summary or by walking
 * calculation, step and sub-calculation elements. They parse the element found at that offset with
 * dom4j and render it through a stylesheet fetched over HTTP. The workbook generator instead
 * decodes base64 content embedded in the log.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.io.ZIPBlockInputStream;
import com.ec.eccore.util.sql.ConnectionFactory;

import cryptix.util.mime.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;

/**
 * Generates the Calculation log page including all Calculation, Step, Allocation and Equation log reports.
 *  
 */
public class CalcLogViewer implements IStreamingDownloadContent{
	
	/**
	 * Log for this class.
	 */
	private Logger log = Logger.getLogger(CalcLogViewer.class);
	
	/**
	 * The run no.
	 */
	private String runNo = "";

	/**
	 * Report type.
	 */
	private String type = "";
	
	/**
	 * Allocation exec id.
	 */
	private String execId = "";
	
	/**
	 * Sub-object key.
	 */
	private String objectKey = "";

	/**
	 * Current result set.
	 */
	ResultSet curRs;
	
	/**
	 * Main data blob.
	 */
	BLOB dataBlob;
	
	/**
	 * Main data index blob.
	 */
	BLOB indxBlob;
	
	/**
	 * Gzipped log summary blob.
	 */
	BLOB summaryBlob;

	public String getCacheControl() throws DownloadContentException {
		return "max-age=0";
	}

	/**
	 * Only WORKBOOK is sent as an attachment, named from the run and exec id: run 42 with exec id
	 * 1_3_2 gives calc_log_42_1_3_2.xls. Every other type is shown inline.
	 */
	public String getContentDisposition() throws DownloadContentException {
		if (type.equals("WORKBOOK")) {
			return "attachment;filename=calc_log_"+runNo+"_"+execId+".xls";
		}
		return "inline";
	}

	/**
	 * WORKBOOK output is raw Excel bytes, and every other type is HTML produced by a stylesheet.
	 */
	public String getContentType() throws DownloadContentException {
		if (type.equals("WORKBOOK")) {
			return "application/vnd.ms-excel";	
		}
		return "text/html";
	}

	/**
	 * No prepared stream is offered here, because this class writes all of its content in
	 * writeContent.
	 */
	public InputStream getInputStream() throws DownloadContentException {
		return null;
	}

	/**
	 * RUN and TYPE must be present as Strings or init throws. For EXEC-ID and KEY, a missing or
	 * non-String value leaves the field at its empty default, and the type check below decides
	 * whether that is an error.
	 */
	public void init(Map parameterMap) throws DownloadContentException {
		
		Object paramValue = parameterMap.get("RUN");
		if (paramValue == null || !(paramValue instanceof String)) {
			throw new DownloadContentException("Missing mandatory argument RUN.");
		} else {
			runNo = (String)paramValue;
		}

		paramValue = parameterMap.get("TYPE");
		if (paramValue == null || !(paramValue instanceof String)) {
			throw new DownloadContentException("Missing mandatory argument TYPE.");
		} else {
			type = (String)paramValue;
		}
		
		paramValue = parameterMap.get("EXEC-ID");
		if (paramValue != null && (paramValue instanceof String)) {
			execId = (String)paramValue;
		}
		
		paramValue = parameterMap.get("KEY");
		if (paramValue != null && (paramValue instanceof String)) {
			objectKey = (String)paramValue;
		}
		
		// Calculation, step and equation types need an exec id, OBJECT needs a key, and SUMMARY,
		// OBJECTS and VAR_DEFS need only the run. Any other TYPE is rejected here, so every type
		// that reaches writeContent matches one of its branches.
		if (type.equals("CALCULATION") ||
			type.equals("STEP") ||
			type.equals("CALC_INPUT") ||
			type.equals("CALC_OUTPUT") ||
			type.equals("CALC_MSGS") ||
			type.equals("EQN_INPUT") ||
			type.equals("EQN_OUTPUT") ||
			type.equals("EQN_MSGS") ||
			type.equals("CALC_SETS") ||
			type.equals("WORKBOOK")) {
			if (execId == null || execId.equals("")) {
				throw new DownloadContentException("Missing mandatory argument EXEC-ID.");
			}
		}
		else if (type.equals("OBJECT")) {
			if (objectKey == null || objectKey.equals("")) {
				throw new DownloadContentException("Missing mandatory argument KEY.");
			}
		}
		else if (type.equals("SUMMARY") ||
			 type.equals("OBJECTS") ||
			 type.equals("VAR_DEFS")) {
			//ok
		}
		else {
			throw new DownloadContentException("Invalid value '"+type+"' for argument TYPE.");
		}
	}

	/**
	 * Nothing to release here, because writeContent closes its own connection and streams before
	 * it returns.
	 */
	public void cleanup() {
	}

	public void writeContent(OutputStream out) throws DownloadContentException {
		
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			
			// The generators read the blob fields through getMainStream and getSummaryStream, so
			// the blobs must be loaded before any branch below runs. They are used while conn is
			// still open.
			openBlobs(conn, runNo);

			if (type.equals("SUMMARY")) {
				generateSummary(conn, out);
			}
			else if (type.equals("OBJECTS")) {
				generateObjects(conn, out);
			}
			else if (type.equals("OBJECT")) {
				generateObject(conn, out, objectKey);
			}
			else if (type.equals("VAR_DEFS")) {
				generateVarDefs(conn, out);
			}
			else if (type.equals("CALCULATION")) {
				generateCalculation(conn, out, execId);
			}
			else if (type.equals("STEP")) {
				generateStep(conn, out, execId);
			}
			else if (type.equals("CALC_INPUT")) {
				generateCalcVariableValues(conn, out, execId, "input-variables");
			}
			else if (type.equals("CALC_OUTPUT")) {
				generateCalcVariableValues(conn, out, execId, "output-variables");
			}
			else if (type.equals("EQN_INPUT")) {
				generateEqnVariableValues(conn, out, execId, "input-variables");
			}
			else if (type.equals("EQN_OUTPUT")) {
				generateEqnVariableValues(conn, out, execId, "output-variables");
			}
			else if (type.equals("CALC_MSGS")) {
				generateCalcUserMsgs(conn, out, execId);
			}
			else if (type.equals("EQN_MSGS")) {
				generateEqnUserMsgs(conn, out, execId);
			}
			else if (type.equals("CALC_SETS")) {
				generateCalcSets(conn, out, execId);
			}
			else if (type.equals("WORKBOOK")) {
				generateWorkbook(conn, out, execId);
			}

			out.flush();
		} catch (Exception ex) {
			// Every failure, whether SQL, I/O, parsing or transformation, reaches the caller as
			// one DownloadContentException that carries the original message and cause.
			throw new DownloadContentException("Failed to generate HTML page: "+ex.getMessage(), ex);
		} finally {
			ConnectionFactory.cleanUp(conn, null, null);
		}
    }
	
	/**
	 * Reads the alloc_job_log row for the run and keeps its three BLOB columns in fields. Only the
	 * first matching row is used. The statement and result set are closed at once, but the BLOB
	 * fields are read later, during the same writeContent call.
	 */
	void openBlobs(Connection c, String runNo) throws SQLException {
		PreparedStatement ps = null;
		try {
			String sql = "SELECT detail_binary_log, log_summary, detail_log_block_index FROM alloc_job_log where run_no = ?";
			ps = c.prepareStatement(sql);
			ps.setString(1, runNo);
			curRs = ps.executeQuery();
			
			curRs.next();
			// Column positions follow the SELECT list: 1 is the detail log, 2 the summary and 3
			// the block index.
			dataBlob = (BLOB)curRs.getBlob(1);
			summaryBlob = (BLOB)curRs.getBlob(2);
			indxBlob = (BLOB)curRs.getBlob(3);
		}
		finally {
			ConnectionFactory.cleanUp(null, ps, curRs);
	    }
	}
	
	/**
	 * Each call builds a new stream over the data blob and its index blob, starting at position 0.
	 * For that reason, the offsets passed to getTagByOffset are counted from the start of this
	 * stream.
	 */
	InputStream getMainStream() throws IOException, SQLException {
		return new ZIPBlockInputStream(dataBlob.getBinaryStream(), indxBlob.getBinaryStream(), 0);
	}
	
	/**
	 * The summary is gzip-compressed XML. A new stream is opened on each call, so each lookup
	 * scans the summary again from its start.
	 */
	InputStream getSummaryStream() throws IOException, SQLException {
		return new GZIPInputStream(summaryBlob.getBinaryStream());
	}
	
	/**
	 * Closes quietly and ignores any failure. The finally blocks can therefore close several
	 * streams without a close error hiding the exception already in flight.
	 */
	void cleanUpStream(InputStream s) {
		try {
			if (s != null) {
				s.close();
			}
		}
		catch (Throwable e) {
		}
	}
	
	/**
	 * Scans the summary for the first element with the given name, parses only that element and
	 * returns its offset attribute as a long. It returns -1 when no such element exists, and a
	 * missing offset attribute makes Long.parseLong throw.
	 */
	long getOffsetFromSummary(String tagName)
	throws SQLException,IOException,DocumentException{

		InputStream summaryStream = null;
		
		try {
			summaryStream = getSummaryStream();
			XmlParser p = new XmlParser(summaryStream);
			tagName = p.findNextTag(tagName);
			if (tagName == null) {
				return -1;
			}
			Document doc = p.readCurrentTagAsDocument(tagName);
			Element elm = doc.getRootElement();
			String strOffset = elm.attributeValue("offset");
			return Long.parseLong(strOffset);
		}
		finally {
			cleanUpStream(summaryStream);
		}
	}
	
	long readRootCalculationOffset()
	throws SQLException,IOException,DocumentException{
		return getOffsetFromSummary("calculation");
	}

	long readObjectsOffset()
	throws SQLException,IOException,DocumentException{
		return getOffsetFromSummary("objects");
	}

	long readVarDefsOffset()
	throws SQLException,IOException,DocumentException{
		return getOffsetFromSummary("variable-defs");
	}

	/**
	 * Exec ids are underscore-separated paths, and this drops the last segment: "1_3_2" gives
	 * "1_3", and "1_3" gives "1". "1" has no underscore, and "_5" has one only at index 0, so both
	 * give null.
	 */
	String getParentExecId(String execId) {
		if (execId == null) {
			return null;
		}
	    int i = execId.lastIndexOf('_');
	    if (i <= 0) {
	    	return null;
	    }
	    return execId.substring(0,i);
	}
	
	/**
	 * Reads offset of the specified calculation in calculation log.
	 * 
	 * @param execId
	 * @return calculation offset
	 * @throws SQLException
	 * @throws IOException
	 * @throws DocumentException
	 */
	public long getCalculationOffset(String execId)
	throws SQLException,IOException,DocumentException{
		
		// An exec id has the form calc_step_subcalc, nested to any depth. For "1_3_2", the step is
		// "1_3" and the parent calculation is "1". The root offset comes from the summary, and the
		// step "1_3" is found in that element. Inside it, the sub-calculation "1_3_2" is found and
		// its offset attribute is returned.
		if (execId == null || execId.equals("")) {
			return -1;
		}
		
		if (execId.equals("1")) {
			return readRootCalculationOffset();
		}
		
		String parentStepExecId = getParentExecId(execId);
		String parentCalcExecId = getParentExecId(parentStepExecId);
		
		// The recursion bottoms out at "1". An id with an even number of segments, such as "1_3",
		// reaches a null parent and gives -1. So does an id rooted anywhere but "1", such as
		// "2_3_4", which recurses into "2". Any -1 returned along the way is passed up unchanged.
		long parentCalcOffset = getCalculationOffset(parentCalcExecId);
		
		if (parentCalcOffset < 0) {
			return -1;
		}

		// Loads the whole parent calculation element, including its children, from a newly opened
		// main stream.
		Document parentCalc = getTagByOffset(getMainStream(),parentCalcOffset);
		
		Element calcElm = parentCalc.getRootElement();
		
		// find step element
		Element stepElm = null;
		
		for (Iterator it = calcElm.elements().iterator(); it.hasNext();) {
			Element subElm = (Element)it.next();
			// Only the direct children of the calculation element are searched, and the first step
			// with a matching exec-id is used.
			if (subElm.getName().equals("step") && subElm.attributeValue("exec-id").equals(parentStepExecId)) {
				stepElm = subElm;
				break;
			}
		}
		
		if (stepElm == null) {
			return -1;
		}
		
		// find calculation within the step
		Element subCalcElm = null;
		for (Iterator it = stepElm.elements().iterator(); it.hasNext();) {
			Element subElm = (Element)it.next();
			if (subElm.getName().equals("sub-calculation") && subElm.attributeValue("exec-id").equals(execId)) {
				subCalcElm = subElm;
				break;
			}
		}
		
		if (subCalcElm == null) {
			return -1;
		}

		// The offset is used as a position in a newly opened main stream, just like the summary
		// offsets.
		return Long.parseLong(subCalcElm.attributeValue("offset"));
	}
	
	/**
	 * Reads the first complete element at or after the given offset and always closes s, so every
	 * call needs a newly opened stream. Returns null when no element follows the offset. A negative
	 * offset, which marks an element that is not in the log, throws.
	 */
	Document getTagByOffset(InputStream s, long offset)
	throws IOException,DocumentException{
		try {
			if (offset < 0) {
				throw new IOException("Element not found in log.");
			}
			s.skip(offset);
			XmlParser p = new XmlParser(s);
			String tag = p.findNextTag();
			if (tag == null) {
				return null;
			}
			return p.readCurrentTagAsDocument(tag);
		}
		finally {
			cleanUpStream(s);
		}
	}
	
	/**
	 * Loads and compiles a stylesheet by file name from a fixed path under the web server URL.
	 * Each call makes a new HTTP request and builds a new Transformer. The response stream is
	 * closed once compilation has read it.
	 */
	Transformer readXSLT(String name)
	throws MalformedURLException, IOException, TransformerException	{
		InputStream instream = null;
		
		try {
			// Build the stylesheet URL
			URL url = new URL(WebServerHelper.getWebServerURL()+
					"/com.ec.frmw.bs.calc.screens/log_viewer/log_view_xslt/"+
					name);

			// Fetch the stylesheet from the web server
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			instream = connection.getInputStream();

			TransformerFactory fact = TransformerFactory.newInstance();
			return fact.newTransformer(new StreamSource(instream));
		}
		finally {
			cleanUpStream(instream);
		}
	}
	
	/**
	 * With a non-empty summary, the whole summary document is rendered with summary.xslt.
	 * Otherwise, a document holding only an empty calculation-log root goes through
	 * summary_unavailable.xslt, so a page carrying run-no is still produced.
	 */
	void generateSummary(Connection c, OutputStream output)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		InputStream summaryStream = null;
		
		try {
			// summaryBlob is null when the column is SQL NULL.
			if (summaryBlob != null && summaryBlob.length() != 0) {
				summaryStream = getSummaryStream();
				
				// read the summary document
				SAXReader sr = new SAXReader();
				Document content = sr.read(summaryStream);
				
				//transform
				Transformer xslt = readXSLT("summary.xslt");
				xslt.setParameter("run-no", runNo);
				xslt.transform(new DocumentSource(content), new StreamResult(output));
			}
			else {
				Document content = DocumentHelper.createDocument();
				Element elm = DocumentHelper.createElement("calculation-log");
				content.add(elm);
				
				//transform
				Transformer xslt = readXSLT("summary_unavailable.xslt");
				xslt.setParameter("run-no", runNo);
				xslt.transform(new DocumentSource(content), new StreamResult(output));
			}
		}
		finally {
			cleanUpStream(summaryStream);
		}
	}

	/**
	 * Renders the objects element found through the summary. If the summary has no objects
	 * element, the offset is -1 and getTagByOffset throws, which writeContent then wraps.
	 */
	void generateObjects(Connection c, OutputStream output)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		long offset = readObjectsOffset();

		Document content = getTagByOffset(getMainStream(), offset);
		
		// The result is unused. If getTagByOffset found no element and returned null, this call
		// throws NullPointerException before a stylesheet is fetched.
		content.getRootElement();
		
		Transformer xslt = readXSLT("objects.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}
	
	/**
	 * Loads the same objects element as OBJECTS. Choosing the one object is left to the
	 * stylesheet, through the object-key parameter.
	 */
	void generateObject(Connection c, OutputStream output, String objectKey)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		log.debug("Generating details for object with key = "+objectKey);
		
		long offset = readObjectsOffset();

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("object_details.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.setParameter("object-key", objectKey);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}
	
	/**
	 * Same lookup as generateObjects, using the variable-defs offset from the summary.
	 */
	void generateVarDefs(Connection c, OutputStream output)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		long offset = readVarDefsOffset();

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("variable_defs.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}

	/**
	 * Renders the calculation element addressed by execId, found through getCalculationOffset.
	 */
	void generateCalculation(Connection c, OutputStream output, String execId)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		long offset = getCalculationOffset(execId);

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("calculation.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}
	
	/**
	 * valueType is "input-variables" or "output-variables", as set by writeContent. The stylesheet
	 * uses it to select which values of the calculation to show.
	 */
	void generateCalcVariableValues(Connection c, OutputStream output, String execId, String valueType)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		long offset = getCalculationOffset(execId);

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("calc_variable_values.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.setParameter("value-type", valueType);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}

	/**
	 * An equation id extends its calculation's id by one segment: "1_3_2_7" loads calculation
	 * "1_3_2". The full id goes to the stylesheet as exec-id so it can pick out the equation.
	 */
	void generateEqnVariableValues(Connection c, OutputStream output, String execId, String valueType)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		String calcExecId = getParentExecId(execId);
		
		long offset = getCalculationOffset(calcExecId);

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("eqn_variable_values.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.setParameter("exec-id", execId);
		xslt.setParameter("value-type", valueType);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}

	/**
	 * Loads the calculation itself and passes its exec id on to the message stylesheet.
	 */
	void generateCalcUserMsgs(Connection c, OutputStream output, String execId)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		long offset = getCalculationOffset(execId);

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("calc_user_msgs.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.setParameter("exec-id", execId);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}
	
	/**
	 * Like generateEqnVariableValues, it loads the parent calculation and passes the full equation
	 * id to the stylesheet.
	 */
	void generateEqnUserMsgs(Connection c, OutputStream output, String execId)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		String calcExecId = getParentExecId(execId);
		
		long offset = getCalculationOffset(calcExecId);

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("eqn_user_msgs.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.setParameter("exec-id", execId);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}

	/**
	 * A step id's parent is its calculation: "1_3" loads calculation "1" and passes "1_3" to
	 * step.xslt, which selects the step.
	 */
	void generateStep(Connection c, OutputStream output, String execId)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		String calcExecId = getParentExecId(execId);
		
		long offset = getCalculationOffset(calcExecId);

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("step.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.setParameter("exec-id", execId);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}
	
	/**
	 * Renders the calculation element addressed by execId through sets.xslt, with only run-no as a
	 * parameter.
	 */
	void generateCalcSets(Connection c, OutputStream output, String execId)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		long offset = getCalculationOffset(execId);

		Document content = getTagByOffset(getMainStream(), offset);
		
		content.getRootElement();
		
		Transformer xslt = readXSLT("sets.xslt");
		xslt.setParameter("run-no", runNo);
		xslt.transform(new DocumentSource(content), new StreamResult(output));
	}
	
	/**
	 * Uses no stylesheet. It finds the first workbook element after the calculation's offset and
	 * writes that element's base64 body to output as raw decoded bytes.
	 */
	void generateWorkbook(Connection c, OutputStream output, String execId)
	throws SQLException,IOException,DocumentException,TransformerException{
		
		InputStream input = null;
		ByteArrayInputStream bin = null;
		Base64InputStream b64in = null;
		
		try{
			long offset = getCalculationOffset(execId);
	
			if (offset < 0) {
				throw new IOException("Calculation with exec id '"+execId+"' not found in log.");
			}
			
			input = getMainStream();
			
			// Positions the parser at the calculation's start. The workbook used is the first one
			// found from there onward.
			input.skip(offset);
			
			XmlParser p = new XmlParser(input);
			
			String tag = p.findNextTag("workbook");
			
			String base64data = p.readCurrentTagAsString(tag);
			
			// strip the enclosing workbook tags, keeping only the base64 body
			int endOfStartTag = base64data.indexOf('>');
			int startOfEndTag = base64data.lastIndexOf('<');
			// Keeps only the text between the first '>' and the last '<':
			// "<workbook>BODY</workbook>" becomes "BODY".
			base64data = base64data.substring(endOfStartTag+1, startOfEndTag);
			
			bin = new ByteArrayInputStream(base64data.getBytes());
			b64in = new Base64InputStream(bin);
			
			// Copies one decoded byte at a time until the decoder returns -1 at the end of the
			// base64 text.
			int b = b64in.read(); 
			while (b >= 0) {
				output.write(b);
				b = b64in.read(); 
			}
		}
		finally {
			// Closes the decoder first, then the byte source it reads from, and then the main log
			// stream. Each close runs even if an earlier one fails.
			cleanUpStream(b64in);
			cleanUpStream(bin);
			cleanUpStream(input);
		}
	}
	
}
