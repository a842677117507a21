/*
 * One link in a chain of enclosing calculations, walked outward through parentPath when path
 * elements are written.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

import java.util.Map;

public class CalculationPath
{
	public String parentName;
	public String parentSeq;
	public String parentExecId;
	public Map<String, CalculationValue> iterations;
	public CalculationPath parentPath;
}
