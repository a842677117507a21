package com.ec.frmw.bs.calc.common.calcvalue;

import java.util.List;

/**
 * Pairs an iterator name with its values; isGroupingVersions decides whether versions are grouped
 * when listed.
 */
public interface IterationValue extends CalculationValue {
	
	/**
	 * @return Name of the iteration
	 */
	public String getIteratorName();
	
	/**
	 * @return A list containing the objects (scalar values) in the iteration.
	 */
	public List<CalculationValue> getIterationValues();
	
	/**
	 * @return The type of the iteration, if it iterates over ObjVersions or Objects.
	 */
	public boolean isGroupingVersions();
	
}
