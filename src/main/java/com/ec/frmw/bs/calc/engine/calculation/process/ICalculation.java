package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;

import java.util.Map;
import java.util.Set;

public interface ICalculation {

	/** -------------------------------------------------------------------------------
	 * Executes the calculation object within the given execution context.
	 *
	 * @param ctx
	 * @throws CalculationException
	 *
	 */
	public void execute(ExecutionContext ctx) throws CalculationException;


	/** -------------------------------------------------------------------------------
	 * Returns the objectId for this calculation.
	 *
	 * @return objectId
	 */
	public String getObjectId();


	/** -------------------------------------------------------------------------------
	 * Return the code for this calculation.
	 *
	 * @return code
	 */
	public String getCode();


	public String getName();



	/**
	 * The subclasses shown pass one of the Type constants.
	 */
	public String getType();



	public String getScope();



	/** -------------------------------------------------------------------------------
	 * Returns the names of all variables that are being referenced from inside
	 * the body of this script.
	 *
	 * @return set of referenced variable names
	 */
	public Set<String> getReferencedVariableNamesRecursive() throws CalculationException;


	/** -------------------------------------------------------------------------------
	 * Returns the names of all sets that are being referenced from inside
	 * the body of this script.
	 *
	 * @return set of referenced set names
	 */
	public Set<String> getReferencedSetNames() throws CalculationException;


	public String getContextId();


	/**
	 * Can be null when no overrides were supplied.
	 */
	public Map<String, String> getLogProfileParamOverrides();


	/**
	 * Returned as the String given at construction, with no parsing.
	 */
	public String getDaytime();


	/**
	 * Values for the type field. Each calculation subclass passes its own constant to
	 * CalculationBase.
	 */
	public class Type {
		public final static String PROCESS   = "PROCESS";
		public final static String WORKBOOK  = "WORKBOOK";
		public final static String EQUATIONS = "EQUATIONS";
	}


	/**
	 * Values for the scope field. The code shown never checks them.
	 */
	public class Scope {
		public final static String MAIN = "MAIN";
		public final static String PUBLIC_SUB  = "PUBLIC_SUB";
		public final static String PRIVATE_SUB  = "PRIVATE_SUB";
	}

}
