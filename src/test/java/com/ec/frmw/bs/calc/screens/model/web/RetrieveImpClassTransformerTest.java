/*
 * Checks that, for each CALC_OBJECT_TYPE object of class type INTERFACE, the transformer fills
 * IMP_DETAILS with the classes implementing the interface, minus those named in that object's
 * EXCL_IMPL_CLASS_LIST. It covers three cases: a list shown as labels, "All" when nothing is
 * excluded, and nothing for a non-interface object. Each object is handled on its own.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.frmw.bs.TestDatabase;

public class RetrieveImpClassTransformerTest {

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.open("RetrieveImpClassTransformerTest", "RetrieveImpClassTransformerTest.sql");
	}

	@Test
	public void interfacesListTheirImplementingClassesLessTheirOwnExclusions() throws Exception {
		// Three interface objects exclude GAS_WELL, OIL_WELL and nothing. The fourth object is of
		// class type OBJECT.
		Document doc = DocumentHelper.parseText("<data>" + object("INTERFACE", "GAS_WELL") + object("INTERFACE", "OIL_WELL")
				+ object("INTERFACE", "") + object("OBJECT", "OIL_WELL") + "</data>");

		new RetrieveImpClassTransformer().transform(doc, new HashMap<String, String>(), new ViewEvent("CALC_OBJECT_TYPE"));

		// labels in label order, the class name for a class without one; exclusions of one object
		// do not carry over to the next
		assertEquals("Oil well, WATER_WELL", details(doc, 1));
		assertEquals("Gas well, WATER_WELL", details(doc, 2));
		// With an empty exclusion list the details read "All", not a list of every class.
		assertEquals("All", details(doc, 3));
		// An OBJECT row is not an interface, so its details stay empty.
		assertEquals("", details(doc, 4));
	}

	private static String object(String classType, String exclusions) {
		// Builds one object with single-quoted attributes. The exclusions are inserted as they
		// are, so they must not contain a quote.
		return "<object name='CALC_OBJECT_TYPE'><property name='CLASS_TYPE' datavalue='" + classType + "'/>"
				+ "<property name='OBJECT_TYPE_CODE' datavalue='WELL_IF'/><property name='EXCL_IMPL_CLASS_LIST' datavalue='" + exclusions
				+ "'/><property name='IMP_DETAILS'/></object>";
	}

	private static String details(Document doc, int n) {
		// The XPath position is 1-based, following document order.
		return doc.valueOf("/data/object[" + n + "]/property[@name='IMP_DETAILS']/@datavalue");
	}
}
