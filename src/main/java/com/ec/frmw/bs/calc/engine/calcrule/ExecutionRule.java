package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;
import com.ec.frmw.bs.calc.mathml.PreparedMathml;

/**
 * A compiled calculation rule together with its local variables and validity timespan.
 */
public class ExecutionRule
{
		private Timespan timespan;

		private String name;
		private String code;
	
		private CompiledMathml rules;

		private PreparedMathml.LocalVariableMeta[] localVars; 
		
	/**
	 * Keeps a compiled rule with its local variable declarations and validity period. The
	 * arguments are stored as given, so the localVars array returned later is the same array the
	 * caller passed in.
	 */
	public ExecutionRule(
		Timespan timespan,
		String code,
		String name,
		CompiledMathml rules,
		PreparedMathml.LocalVariableMeta[] localVars)
	{
			this.timespan = timespan;
			this.code = code;
			this.name =  name;
			this.rules = rules;
			this.localVars = localVars;
	}
	
	/**
	 * Returns the compiled rule
	 */
	public CompiledMathml getCompiledMathml() 
	{
		return rules;
	}

	/**
	 * Returns the local variable declarations.
	 */
	public PreparedMathml.LocalVariableMeta[] getLocalVariables()
	{
		return this.localVars;
	}
	
	public String getName()
	{
		return this.name;
	}

	public String getCode()
	{
		return this.code;
	}


	/**
	* Returns true if the given timestamp falls inside the rule timespan
	*/
	public boolean isValid(String timestamp)
	{
		// Validity is decided entirely by Timespan.isInside for the timestamp string.
		return this.timespan.isInside(timestamp);
	}

}
