/*
 * Builds a rule with a two-dimension variable Tot, a local macro SetTo with placeholders TARGET
 * and VALUE, and an equation that calls SetTo with Tot and 41. It then checks that prepareMathml
 * gives Tot the signature Tot[WELL,DAY] and puts the macro body in place of the call, with the
 * placeholders filled in.
 */
package com.ec.frmw.bs.calc.mathml;

import static org.junit.Assert.assertEquals;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class MathmlHelperTest {

	@Test
	public void localMacroIsExpandedWithItsArgumentsAndVariablesGetSignatures() throws Exception {
		Document rule = DocumentHelper.parseText("<rules><name>R</name>"
				+ "<variable name=\"Tot\" datatype=\"NUMBER\"><dimension>WELL</dimension><dimension>DAY</dimension></variable>"
				+ "<macro name=\"SetTo\"><placeholder dimensions=\"0\">TARGET</placeholder><placeholder dimensions=\"0\">VALUE</placeholder>"
				+ "<equation><mathml><math><apply><eq/><ci type=\"placeholder\">TARGET</ci>"
				+ "<apply><plus/><ci type=\"placeholder\">VALUE</ci><cn>1</cn></apply></apply></math></mathml></equation></macro>"
				+ "<equation-block><equation><mathml><math><apply><csymbol definitionURL=\"#macro\">SetTo</csymbol>"
				+ "<ci type=\"variable\">Tot</ci><cn>41</cn></apply></math></mathml></equation></equation-block></rules>");
		PreparedMathml prepared = MathmlHelper.prepareMathml(rule, null);
		assertEquals("Tot[WELL,DAY]", prepared.getLocalVariables()[0].signature);
		String expanded = prepared.getRules().asXML();
		// After expansion, Tot stands in TARGET's place as the eq target and 41 in VALUE's place
		// inside the plus; the expanded XML is the failure message.
		assertEquals(expanded, 1, prepared.getRules().selectNodes(".//apply[eq]/ci[.='Tot']").size());
		assertEquals(expanded, 1, prepared.getRules().selectNodes(".//apply[plus]/cn[.='41']").size());
	}
}
