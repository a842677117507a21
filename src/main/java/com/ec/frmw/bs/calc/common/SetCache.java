/*
 * Named-set contract: a caller registers a set definition by name, can store a resolved value, and
 * reads back the set, its object type, and whether it has been resolved yet.
 */
package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * This interface defines methods to be implemented by calculation engine.
 *
 */
public interface SetCache {

	public String getSetObjectType(String setName) throws CalculationException;

	public CalculationValue getSet(String setName) throws CalculationException;

	public boolean isResolvedSet(String setName) throws CalculationException;

	public void setSet(String setName, CalculationValue setValue) throws CalculationException;

	public void addSetDefinition(String setName, String setDefinition) throws CalculationException;

}
