package com.ec.eccore.util.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the vendor framework class of the same name: writes a dom4j document as indented
 * XML text.
 */
public class XMLFormatHelper {

	public static String toXml(Document doc) throws IOException {
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
		writer.write(doc);
		writer.close();
		return out.toString();
	}
}
