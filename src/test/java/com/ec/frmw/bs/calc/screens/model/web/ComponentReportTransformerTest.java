package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.ec.eccore.controller.event.ViewEvent;

public class ComponentReportTransformerTest {

	@Test
	public void firstObjectSetsLabelUnitAndFormatOfValueColumns() throws Exception {
		// VALUE_1 and VALUE_2 are columns of the class. The first object gives label, unit and
		// format for column 1 and an empty label for column 2. The second object labels column 2,
		// but that label must be ignored.
		Document doc = DocumentHelper.parseText("<data><class name=\"COMP_REPORT\">"
				+ "<property name=\"VALUE_1\"/><property name=\"VALUE_2\"/></class>"
				+ "<object name=\"COMP_REPORT\"><property name=\"LABEL_1\" datavalue=\"Gas\"/>"
				+ "<property name=\"UOM_1\" datavalue=\"Sm3\"/><property name=\"FORMAT_1\" datavalue=\"0.00\"/>"
				+ "<property name=\"LABEL_2\" datavalue=\"\"/><property name=\"VALUE_1\" datavalue=\"12\"/></object>"
				+ "<object name=\"COMP_REPORT\"><property name=\"LABEL_2\" datavalue=\"Oil\"/></object></data>");

		// This transform needs no database, so the test class opens none.
		Document result = new ComponentReportTransformer().transform(doc, new HashMap<String, String>(), new ViewEvent("COMP_REPORT"));

		assertSame(doc, result);
		Element value1 = (Element) doc.selectSingleNode("/data/class/property[@name='VALUE_1']");
		// LABEL_n, UOM_n and FORMAT_n of the first object go to viewlabel, dataunit and
		// viewformatmask of column VALUE_n.
		assertEquals("Gas", value1.attributeValue("viewlabel"));
		assertEquals("Sm3", value1.attributeValue("dataunit"));
		assertEquals("0.00", value1.attributeValue("viewformatmask"));
		// an empty label hides the column; the second object's label is not used
		Element value2 = (Element) doc.selectSingleNode("/data/class/property[@name='VALUE_2']");
		assertEquals("true", value2.attributeValue("viewhidden"));
		assertNull(value2.attributeValue("viewlabel"));
	}
}
