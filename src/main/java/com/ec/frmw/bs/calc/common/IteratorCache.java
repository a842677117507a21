package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * This interface defines iterator cache methods to be implemented by calculation engine implementation.
 *
 */
public interface IteratorCache {

	/**
	 * Iterator values are kept by iterator name.
	 */
	public CalculationValue getIteratorValue(String iteratorName) throws CalculationException;

	public void setIteratorValue(String iteratorName, CalculationValue value) throws CalculationException;

	/**
	 * createIterator and destroyIterator bracket the use of a named iterator. All methods may
	 * throw CalculationException.
	 */
	public void createIterator(String iteratorName) throws CalculationException;

	public void destroyIterator(String iteratorName)  throws CalculationException;

}
