package com.ec.frmw.bs.calc.screens.model.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Reads line by line, not as a full XML parser. A tag is found only when its start line, trimmed,
 * begins with '<' and ends with '>'. Its end tag must stand alone on a line.
 */
class XmlParser {
	
	private Logger log = Logger.getLogger(XmlParser.class);
	
	LineNumberReader rdr = null;
	String curStartLine = null;
	
	public XmlParser(InputStream stream) throws IOException {
		rdr = new LineNumberReader(new InputStreamReader(stream, "UTF-8"));
	}
	
	/**
	 * Finds the next tag start and returns the name of this tag.
	 * - String tagName: Optional parameter specifying the name of the tag to be searched for.
	 *                   If null, the next line starting with '<' and ending with '>'
	 *                   is taken as the tag start.
	 */
	public String findNextTag(String tagName) throws IOException {
		curStartLine = null;
		while (curStartLine == null) {
			String curLine = rdr.readLine();
			if (curLine == null) return null;
			String curLineTrimmed = curLine.trim();
			// A start tag spread over several lines never ends with '>' on its first line, so it
			// is skipped.
			if (curLineTrimmed.startsWith("<") && curLineTrimmed.endsWith(">")) {
				if (tagName == null ||
						curLineTrimmed.startsWith("<"+tagName+" ") ||
						curLineTrimmed.startsWith("<"+tagName+">") ||
						curLineTrimmed.startsWith("<"+tagName+"/>")) 
					curStartLine = curLineTrimmed;
			}
		}
		if (tagName == null)
			tagName = curStartLine.substring(1).split("[\\s/>]", 2)[0];
		log.debug("Found tag: '" + tagName + "' start line='" + curStartLine + "'");
		return tagName;
	}
	
	/**
	 * Finds the next tag start and returns the name of this tag.
	 *  - Returns null if there is no next tag
	 * @throws IOException
	 */
	public String findNextTag() throws IOException {
		return findNextTag(null);
	}
	
	void readCurrentTagAsString(StringBuffer sb, String tagName) throws IOException {
		if (curStartLine == null) return;
		sb.append(curStartLine);
		boolean endTagFound = curStartLine.endsWith("/>");
		while (!endTagFound) {
			String curLine = rdr.readLine();
			if (curLine == null)
				throw new IOException("Unexpected end of file");
			String curLineTrimmed = curLine.trim();
			// The first line equal to the end tag stops the read, so the tag must not contain a
			// nested tag of the same name.
			if (curLineTrimmed.equals("</"+tagName+">")) endTagFound = true;
			sb.append(curLineTrimmed);
		}
		// Cleared so that reading again returns null until findNextTag finds another start.
		curStartLine = null;
	}
	
	/**
	 * Returns the contents of the current tag as a String.
	 * - String tagName: Name of the tag to be returned
	 */
	public String readCurrentTagAsString(String tagName) throws IOException {
		if (curStartLine == null) return null;
		StringBuffer sb = new StringBuffer();
		readCurrentTagAsString(sb, tagName);
		return sb.toString();
	}

	/**
	 * Returns the contents (and the content of child tags) of the current tag as a Document.
	 * - String tagName: Name of the tag to be returned
	 */
	public Document readCurrentTagAsDocument(String tagName) throws IOException, DocumentException {
		if (curStartLine == null) return null;
		StringBuffer sb = new StringBuffer();
		// Trimmed lines are joined without separators. The declaration lets dom4j parse the
		// fragment as a whole document.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		readCurrentTagAsString(sb, tagName);
		return DocumentHelper.parseText(sb.toString());
	}

}
