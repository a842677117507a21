/*
 * Builds a downloadable export of one stored calculation rule version, either as its compacted XML
 * definition or as a PL/SQL script that recreates it. init stores the request parameters, and
 * getInputStream reads CODE, DAYTIME and FORMAT from them, queries the rule's CLOB and metadata,
 * and builds the whole output in memory. getContentDisposition uses the file name set inside
 * getInputStream, so it must be called after it or the name comes out as "null". A caught SQL,
 * naming or IO failure, a missing row, or a format other than xml or sql yields an empty stream.
 */
package com.ec.frmw.bs.calc.logger.web;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CalcRuleExport extends AbstractDownloadContent {
	final static Logger log = Logger.getLogger(CalcRuleExport.class);

	/**
	 * Name of the PL/SQL variable that holds the rule definition in every generated script block.
	 */
	final String CLOBName = "lc_clob";
	/**
	 * Number of XML characters written per DBMS_LOB call in the script; each slice's quoted
	 * literal can grow once encodeText escapes it.
	 */
	final int blockSizeRaw = 512;

	/**
	 * Matches on the rule code and the DAYTIME text, which must be in the same
	 * YYYY-MM-DD"T"HH24:MI:SS form; getInputStream reads the columns by index in the order
	 * selected here.
	 */
	final String sql = "select calc_rule_definition, nvl(ec_calc_rule.is_system_code(cr.object_id),'N') as system_ind, cr.name, cc.object_code, to_char(cr.end_date,'YYYY-MM-DD\"T\"HH24:MI:SS') from calc_rule_version cr, calc_context cc where cc.object_id = cr.calc_context_id and cr.object_code=? and cr.daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";

	String fileName = null;
	Map parameterMap;

	public void init(Map parameterMap) {
		this.parameterMap = parameterMap;
	}

	public InputStream getInputStream() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer buf = null;
		String user = ECSessionContext.getUserId();
		// Character offset interval for splitting the script: 1024000 / 512 = 2000, so each PL/SQL
		// block holds 2000 writes.
		int blockLineSize = 1024000;
		// Query the DB and output the CLOB
		try {
			String code = (String) parameterMap.get("CODE");
			String daytime = (String) parameterMap.get("DAYTIME");
			String fmt = ((String) parameterMap.get("FORMAT")).toLowerCase();
			// Non-word characters become underscores, so code "A-B.1" with format SQL gives
			// "calculation_rule_A_B_1.sql".
			fileName = "calculation_rule_" + code.replaceAll("\\W", "_") + "." + fmt;
			log.info("About to retrieve the calculation rule XML document:" + code + ", " + daytime + "(" + fileName + ")");
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, code);
			stmt.setString(2, daytime);
			rs = stmt.executeQuery();

			if(rs.next()) {
				Clob clob = rs.getClob(1);
				String isSystemCode = rs.getString(2);
				String name = rs.getString(3);
				String context = rs.getString(4);
				String startDate = rs.getString(5);
				Reader reader = clob.getCharacterStream();
				StringBuffer sb = new StringBuffer();
				// Reads one char at a time.
				for(int c = reader.read(); c != -1; c = reader.read()) sb.append((char)c);
				reader.close();
				String xml = sb.toString();
				// Remove superfluous whitespace
				xml = xml.replaceAll(">\\s+<", "><");
				xml = xml.replaceAll("\\s+/>","/>");
				xml = xml.replaceAll("\\b\\s{2,}\\b", " "); // Collapse 2 or more whitespace chars to a single space if it is between two words

				// Format output according to the specification
				if(fmt.equals("xml")) {
					buf = new StringBuffer(xml);
				} else if(fmt.equals("sql")) {
					StringBuffer sql = new StringBuffer();
					// The script header comment must stay on one line, so line breaks in the code
					// become spaces.
					String codeComment = code.replaceAll("[\\r\\n]+", " ");
					String codeLit = encodeText(code);
					String daytimeLit = encodeText(daytime);
					String nameLit = encodeText(String.valueOf(name));
					String contextLit = encodeText(String.valueOf(context));
					String isSystemCodeLit = encodeText(String.valueOf(isSystemCode));
					sql.append("-- SQL script for loading calculation rule " + codeComment + "\r\n");
					sql.append("-- Created by " + user + " on " + DateHelper.SystemNow() + ".\r\n");
					sql.append("\r\n");
					sql.append("DECLARE\r\n");
					sql.append("\t" + CLOBName + "\tCLOB;\r\n");
					sql.append("\tln_calc_exists NUMBER;\r\n");
					sql.append("BEGIN\r\n");
					sql.append("\t-- Initialise CLOB --\r\n");
					sql.append("\tdbms_lob.createtemporary(" + CLOBName + ",true,dbms_lob.session);\r\n");
					sql.append("\r\n");
					// The rule object is inserted only when no rule with this code exists, so
					// re-running the script does not insert it twice.
					sql.append("\tSELECT count(*) INTO ln_calc_exists FROM OV_CALC_RULE c where c.CODE = '" + codeLit + "';\r\n");
					sql.append("\r\n");
					sql.append("\tIF ln_calc_exists = 0 THEN\r\n");
					sql.append("\t\tINSERT INTO ov_calc_rule (code,object_start_date,object_end_date,name,calc_context_code,is_system_code) VALUES('" + codeLit + "',TO_DATE('" + daytimeLit + "','YYYY-MM-DD\"T\"HH24:MI:SS'),null,'" +  nameLit + "', '" + contextLit + "','" + isSystemCodeLit + "');\r\n");
					sql.append("\tEND IF;\r\n");
					sql.append("\r\n");
					// These statements clear the document column, assign the temporary CLOB to the
					// definition column and select that column back into lc_clob, which the writes
					// below then fill.
					sql.append("\tUPDATE calc_rule_version SET calc_rule_document = EMPTY_BLOB() WHERE object_id = ecdp_objects.GetObjIDFromCode('CALC_RULE','" + codeLit + "') and daytime = TO_DATE('" + daytimeLit + "','YYYY-MM-DD\"T\"HH24:MI:SS');\r\n");
					sql.append("\tUPDATE calc_rule_version SET calc_rule_definition = " + CLOBName + " WHERE object_id = ecdp_objects.GetObjIDFromCode('CALC_RULE','" + codeLit + "') and daytime = TO_DATE('" + daytimeLit + "','YYYY-MM-DD\"T\"HH24:MI:SS');\r\n");
					sql.append("\tSELECT calc_rule_definition INTO " + CLOBName + " FROM calc_rule_version WHERE object_id = ecdp_objects.GetObjIDFromCode('CALC_RULE','" + codeLit + "') and daytime = TO_DATE('" + daytimeLit + "','YYYY-MM-DD\"T\"HH24:MI:SS');\r\n");
					sql.append("\tDBMS_LOB.OPEN(" + CLOBName + ",DBMS_LOB.LOB_READWRITE);\r\n");
					sql.append("\r\n");
					sql.append("\t-- Load data into CLOB --\r\n");
					sql.append("\r\n");
					// Walks the XML in 512-character slices, and the last slice may be shorter:
					// 1100 characters give slices of 512, 512 and 76.
					for(int startIndex=0; startIndex < xml.length(); startIndex += blockSizeRaw) {
						int endIndex = startIndex + blockSizeRaw;
						if(endIndex > xml.length()) endIndex = xml.length();
						String block = xml.substring(startIndex,endIndex);
						// The first slice is written at offset 1, and every later slice is
						// appended.
						if(startIndex == 0) {
							sql.append("\tDBMS_LOB.WRITE(" + CLOBName + "," + block.length() + ",1,'" + encodeText(block) + "');\r\n");
						} else {

							// Split the script into a new PL/SQL block at regular intervals
							if( startIndex % blockLineSize == 0){
								// Every 2000th slice (startIndex a multiple of 1024000) closes the
								// current block and opens a new one that selects the definition
								// again FOR UPDATE before appending continues.
								System.out.println("lws startIndex, blockLineSize, mod " + startIndex +"," + blockLineSize +"," + startIndex % blockLineSize );
								sql.append("\r\n");
								sql.append("\t-- Finalise CLOB --\r\n");
								sql.append("\r\n");
								sql.append("\tDBMS_LOB.CLOSE(" + CLOBName + ");\r\n");
								sql.append("END;\r\n");
								sql.append("/\r\n");
								sql.append("\r\n");
								sql.append("\r\n");
								sql.append("-- SQL script for loading calculation rule " + codeComment + " continue... \r\n");
								sql.append("-- Created by " + user + " on " + DateHelper.SystemNow() + ".\r\n");
								sql.append("\r\n");								sql.append("DECLARE\r\n");
								sql.append("\t" + CLOBName + "\tCLOB;\r\n");

								sql.append("BEGIN\r\n");
								sql.append("\r\n");
								sql.append("\t-- Initialise CLOB --\r\n");
								sql.append("\r\n");
								sql.append("\tSELECT calc_rule_definition INTO " + CLOBName + " FROM calc_rule_version WHERE object_id = ecdp_objects.GetObjIDFromCode('CALC_RULE','" + codeLit + "') and daytime = TO_DATE('" + daytimeLit + "','YYYY-MM-DD\"T\"HH24:MI:SS') FOR UPDATE;\r\n");
								sql.append("\tDBMS_LOB.OPEN(" + CLOBName + ",DBMS_LOB.LOB_READWRITE);\r\n");
								sql.append("\r\n");

								sql.append("\t-- Load data into CLOB --\r\n");
								sql.append("\r\n");
							}
							sql.append("\tDBMS_LOB.WRITEAPPEND(" + CLOBName + "," + block.length() + ",'" + encodeText(block) + "');\r\n");
						}
					}
					sql.append("\r\n");
					sql.append("\t-- Finalise CLOB --\r\n");
					sql.append("\r\n");
					sql.append("\tDBMS_LOB.CLOSE(" + CLOBName + ");\r\n");
					sql.append("END;\r\n");
					sql.append("/\r\n");
					// A FORMAT other than xml or sql leaves buf null.
					buf = new StringBuffer(sql);
				}
			} else {
				log.warn("No calculation rule found with code='" + code + "' and daytime='" + daytime + "'");
			}
		} catch(SQLException e) {
			log.error("SQL problem: " + e.getMessage(), e);
		} catch(NamingException e) {
			log.error("Naming problem: " + e.getMessage(), e);
		} catch(IOException e) {
			log.error("IO problem: " + e.getMessage(), e);
		} finally {
			// Runs on every path, including uncaught runtime exceptions, and releases the
			// connection, statement and result set.
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		// The bytes come from String.getBytes() with the platform default charset, and an empty
		// array is used when nothing was built.
		return new ByteArrayInputStream(buf == null ? new byte[0] : buf.toString().getBytes());
	}

	/**
	 * Turns text into content for a single-quoted SQL literal by doubling quotes. Control
	 * characters, characters 128 to 255 and the ampersand are spliced in as CHR(n), and characters
	 * above 255 as NCHR(n). For example, "a'b&" becomes "a''b'||CHR(38)||'". Other characters from
	 * 32 to 127 pass through unchanged.
	 */
	private static String encodeText(String text) {
		StringBuffer res = new StringBuffer(text.length() * 2);
		for(int i=0; i < text.length(); i++) {
			char c = text.charAt(i);
			if(c == '\'') { // Single quote
				res.append("''"); // Double single quotes required for correct character display
			} else if(c < 32 || c > 127 && c < 256 || c=='&') { // Non-printable or non-ASCII chars, and ampersand
				res.append("'||CHR(" + (int)c + ")||'");
			} else if(c > 255) {
				res.append("'||NCHR(" + (int)c + ")||'");
			} else {
				res.append(c);
			}
		}
		return res.toString();
	}

	public String getContentDisposition() {
		return "attachment;filename=" + fileName;
	}
}
