/*
 * Maps each iterator name to its set element for one combination from
 * NestedProcessElementIterator.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

import java.util.HashMap;

public class IteratorValueByName extends HashMap<String, CalculationValue> {

	private static final long serialVersionUID = 1L;
}
