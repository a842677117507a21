package com.ec.frmw.bs.calc.engine;

import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;

import java.util.Arrays;
import java.util.List;

/**
 * "Pluggable" pre-saving validators.
 */
public interface CalculationPreSaveValidator 
{
	/**
	 * Put here list of implementation classes names. 
	 * They will be loaded and invoked.
	 */
	public static final List<String>IMPLEMENTATION_CLASSES = Arrays.asList(new String[]{
		"com.ec.frmw.bs.calc.engine.CalculationValidator"
	});	
	
	/**
	 * Validation method.
	 * @param ctx Calculation execution context
	 * @return true if validation passes or false otherwise
	 */
	public boolean validate(ExecutionContext ctx);
}
