/*
 * Checks that transforming a view document for CALC_OBJECT_TYPE, given a calc_context_id argument,
 * appends EC_CODES objects to the same document. One object is added per object type code of that
 * context, plus one for the context itself. Every added object must carry nine properties and be
 * marked as a system code. The codes are collected, sorted and compared as one string. Without the
 * argument, the document stays empty.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.frmw.bs.TestDatabase;

public class CalculationTransformerTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("CalculationTransformerTest", "CalculationTransformerTest.sql");
	}

	@Test
	public void addsObjectTypeAndContextCodesOfTheContext() throws Exception {
		Document doc = DocumentHelper.parseText("<data><object name='CALC_OBJECT_TYPE'/></data>");
		Map<String, String> args = new HashMap<String, String>();
		args.put("calc_context_id", "CTX1");

		// The transformer returns the document it was given, changed in place. The code objects
		// are therefore read back from doc.
		assertSame(doc, new CalculationTransformer().transform(doc, args, new ViewEvent("CALC_OBJECT_TYPE")));

		StringBuilder codes = new StringBuilder();
		for (Iterator it = doc.selectNodes("/data/object[@name='EC_CODES']").iterator(); it.hasNext();) {
			Element obj = (Element) it.next();
			// Each object becomes "TYPE:CODE=TEXT;". For example, the context object gives
			// "CALC_CONTEXT:PROD=Production;".
			codes.append(value(obj, "CODE_TYPE")).append(':').append(value(obj, "CODE")).append('=').append(value(obj, "CODE_TEXT")).append(';');
			assertEquals(9, obj.elements("property").size());
			assertEquals("Y", value(obj, "IS_SYSTEM_CODE"));
		}
		// The NUMBER code's text equals its code. The context entry is expected last, with the
		// type codes sorted before it.
		assertEquals("CALC_OBJECT_TYPE:FIELD=Oil field;CALC_OBJECT_TYPE:NUMBER=NUMBER;CALC_OBJECT_TYPE:WELL=Well;CALC_CONTEXT:PROD=Production;",
				sorted(codes.toString()));

		// without the argument nothing is added
		doc = DocumentHelper.parseText("<data/>");
		new CalculationTransformer().transform(doc, new HashMap<String, String>(), new ViewEvent("CALC_OBJECT_TYPE"));
		// The input has no object at all, so any element here could only have been added by the
		// transformer.
		assertEquals(0, doc.getRootElement().elements().size());
	}

	private static String value(Element obj, String name) {
		// Reads a property's datavalue. A missing property makes selectSingleNode return null, and
		// the cast then throws NullPointerException.
		return ((Element) obj.selectSingleNode("property[@name='" + name + "']")).attributeValue("datavalue");
	}

	/** The object type codes in code order (the query has no order), the context last. */
	private static String sorted(String codes) {
		// The trailing ";" makes split drop the last empty part. For example, "b;a;c;" gives three
		// parts; sorting the first two and rejoining gives "a;b;c;".
		String[] parts = codes.split(";");
		java.util.Arrays.sort(parts, 0, parts.length - 1);
		return String.join(";", parts) + ";";
	}
}
