package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

import java.util.Map;

/**
 * This interface represents an object in calculation engine that may have calculation rules attached to it.   
 *
 */
public interface CalculationObject {
	
	/**
	 * Interface for objects the engine can attach calculation rules to.
	 */
	public CalculationValue getKey();
	
	public Timespan getTimespan();
	
	public Map<String,CalculationValue> getAttributes();
	
	public void clear();
	
	public CalculationValue getAttribute(String code);
	
	public boolean isPersistent();
			
	public String getClassName();
	
	public String getObjectType();
	
	public boolean hasCalcRule();
	
	public String getCalcRuleId();
	
	/**
	 * Sequence number paired with getCalcRuleId.
	 */
	public int getCalcSeqNo();
	
	
}
