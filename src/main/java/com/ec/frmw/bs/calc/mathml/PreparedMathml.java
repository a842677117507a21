package com.ec.frmw.bs.calc.mathml;

import org.dom4j.Element;

/**
 * The result of a MathML rules normalization postprocessing step. This class encloses the data that has been rearranged in
 * several XML document sections (variables, macros...) to a plain XML tree ready to compile. 
 *
 */
public class PreparedMathml {

	/**
	 * One local variable declaration. signature is the name followed by the bracketed dimension
	 * types.
	 */
	public static class LocalVariableMeta {
		public String name;
		public String signature;
		public String dataType;
		public String[] dimensionObjectTypes;
	}
	
	//The MathML rules XML tree ready to compile (<rules> as root element)
	private Element rules;
	//The rule set local variable defitions
	private LocalVariableMeta[] localVars;
	
	/**
	 * Built by MathmlHelper.prepareMathml. The array is kept as passed.
	 */
	PreparedMathml(Element rules, LocalVariableMeta[] localVars) {
		this.rules = rules;
		this.localVars = localVars;
	}
	
	public Element getRules() {
		return rules;
	}

	public LocalVariableMeta[] getLocalVariables() {
		return localVars;
	}
	
}
