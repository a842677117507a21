package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;
import com.ec.frmw.bs.calc.mathml.PreparedMathml;

/**
 * Holds one compiled rule set together with the timespan in which it applies. Every field is set
 * once in the constructor and has no setter.
 */
public class CalcRule {

	private Timespan timespan;
	
	private String recKey;
	
	private String parentRecKey;
	
	private String objectId;
	
	private String name;
	
	private String code;
	
	private CompiledMathml rules;
	
	/**
	 * Meta information about the local variables of the rule set.
	 */
	private PreparedMathml.LocalVariableMeta localVars[];
	/**
	 * 
	 * @param timespan
	 * @param recKey
	 * @param parentRecKey the object key
	 * @param name
	 * @param rules
	 */
	public CalcRule(Timespan timespan,
                    String recKey,
                    String parentRecKey,
                    String objectId,
                    String code,
                    String name,
                    CompiledMathml rules,
                    PreparedMathml.LocalVariableMeta localVars[]) {
		
		this.timespan = timespan;
		this.recKey = recKey;
		this.parentRecKey = parentRecKey;
		this.objectId = objectId;
		this.code = code;
		this.name = name;
		this.rules = rules;
		this.localVars = localVars;
	}
	
	public CompiledMathml getCompiledMathml() {
		return rules;
	}
	
	/**
	 * Returns meta information about the local variables in the ruleset.
	 */
	public PreparedMathml.LocalVariableMeta []getLocalVariables() {
	    // Returns the same array reference the constructor received, so changes to its elements
	    // are seen through this rule.
	    return localVars;
	}
	
	public String getParentRecKey() {
		return parentRecKey;
	}

	public String getRecKey() {
		return recKey;
	}

	public String getName() {
		return name;
	}
	
	public String getObjectId()
	{
		return objectId;
	}
	
	public String getCode()
	{
		return code;
	}

	/**
	 * @return true if the timestamp lies inside the rule's timespan
	 */
	public boolean isValid(String timestamp) {
		// Validity depends only on the timespan given at construction.
		return timespan.isInside(timestamp);
	}
	

}
