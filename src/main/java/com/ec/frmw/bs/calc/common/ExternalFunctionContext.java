package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.Map;

/**
 * This interface defines methods to be implemented by execution context for external functions.
 *
 */
public interface ExternalFunctionContext {

	/**
	 * Context handed to ExternalFunction.init. The engine parameters come back as a raw Map.
	 */
	public Map getEngineParameters();

	public VariableCache getVariableCache();

	public CalculationValue getNamedSet(String name)
			throws CalculationException;

	public ObjectCache getObjectCache();

	/**
	 * Failures are reported as CalculationException.
	 */
	public CalculationValue getIterator(String string)
			throws CalculationException;

}
