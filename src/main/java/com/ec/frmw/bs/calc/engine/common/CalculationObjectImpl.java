/*
 * Holds one calculation object: a class name, an object type, a timespan, a separate data
 * timespan, a name-to-value attribute map, and an optional calculation rule id with a sequence
 * number. Each constructor that takes no data timespan makes the data timespan share the main
 * timespan. Only the five-argument constructor sets a rule; every other constructor leaves the id
 * null and the sequence at -1. After clear() drops every reference, getAttributes returns null and
 * the methods that read or set single attributes throw NullPointerException.
 */
package com.ec.frmw.bs.calc.engine.common;

import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

import java.util.HashMap;
import java.util.Map;

public class CalculationObjectImpl implements CalculationObject {
	private Timespan timespan;
	private Timespan dataTimespan;
	private String className;
	private String objectType;
	private Map<String, CalculationValue> attributes = new HashMap<String, CalculationValue>();
	private String calcRuleId;
	/**
	 * -1 marks that no rule sequence is set; hasCalcRule requires a value of zero or more.
	 */
	private int calcSeqNo = -1;
	
	public CalculationObjectImpl(String className, String objectType, Timespan timespan, Map<String, CalculationValue> attrValueByName) {
		this.timespan = timespan;
		this.dataTimespan = timespan;
		this.className = className;
		this.objectType = objectType;
		// The caller's map is stored by reference, so changes on either side show in both; a null
		// map makes later attribute lookups throw NullPointerException.
		this.attributes = attrValueByName;
		calcRuleId = null;
		calcSeqNo = -1;
	}

	public CalculationObjectImpl() {
		// Both ends of this timespan are null, and dataTimespan below points at the same instance.
		this.timespan = new Timespan(null, null);
		this.dataTimespan = this.timespan;
		this.className = null;
		this.attributes = new HashMap<String, CalculationValue>();
		objectType = null;
		calcRuleId = null;
		calcSeqNo = -1;
	}

	public CalculationObjectImpl(String className, String objectType, Timespan timespan, String calcRuleId, int calcSeqNo) {
		this.timespan = timespan;
		this.dataTimespan = this.timespan;
		this.className = className;
		this.objectType = objectType;
		this.attributes = new HashMap<String, CalculationValue>();
		this.calcRuleId = calcRuleId;
		this.calcSeqNo = calcSeqNo;
	}

	public CalculationObjectImpl(String className, String objectType, Timespan timespan) {
		this.timespan = timespan;
		this.dataTimespan = this.timespan;
		this.className = className;
		this.objectType = objectType;
		this.attributes = new HashMap<String, CalculationValue>();
		calcRuleId = null;
		calcSeqNo = -1;
	}
	
	public CalculationObjectImpl(String className, String objectType, Timespan timespan, Timespan dataTimespan) {
		this.timespan = timespan;
		this.dataTimespan = dataTimespan;
		this.className = className;
		this.objectType = objectType;
		this.attributes = new HashMap<String, CalculationValue>();
		calcRuleId = null;
		calcSeqNo = -1;
	}
	
	public CalculationObjectImpl(Timespan timespan) {
		this.timespan = timespan;
		this.dataTimespan = this.timespan;
		this.className = null;
		this.objectType = null;
		this.attributes = new HashMap<String, CalculationValue>();
		calcRuleId = null;
		calcSeqNo = -1;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#clear()
	 */
	@Override
	public void clear() {
		this.timespan = null;
		this.dataTimespan = null;
		this.className = null;
		this.objectType = null;
		// Clearing before dropping the reference also empties a map that was passed to the first
		// constructor and may still be held by the caller.
		this.attributes.clear();
		this.attributes = null;
		calcRuleId = null;
		calcSeqNo = -1;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getClassName()
	 */
	@Override
	public String getClassName() {
		return this.className;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getObjectType()
	 */
	@Override
	public String getObjectType() {
		return this.objectType;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getAttributes()
	 */
	@Override
	public Map<String, CalculationValue> getAttributes() {
		return this.attributes;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getKey()
	 */
	@Override
	public CalculationValue getKey() {
		// Looks up the attribute stored under the name "Key"; returns null when there is none.
		return this.attributes.get("Key");
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getTimespan()
	 */
	@Override
	public Timespan getTimespan() {
		return timespan;
	}

	 public Timespan getDataTimespan() {
		 return this.dataTimespan;
	 }
	
	public void setAttribute(String name, CalculationValue value) {
		attributes.put(name, value);
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getAttribute(java.lang.String)
	 */
	@Override
	public CalculationValue getAttribute(String name) {
		return attributes.get(name);
	}
		
	public boolean isExecutable() {
		return false;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#isPersistent()
	 */
	@Override
	public boolean isPersistent() {
		// An object without a class name counts as persistent, so the no-argument and
		// Timespan-only constructors both give true.
		return className == null;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#hasCalcRule()
	 */
	@Override
	public boolean hasCalcRule() {
		// All three checks must pass: for example, id "R1" with sequence -1 gives false, and an
		// empty id with sequence 0 also gives false.
		return calcRuleId != null && calcRuleId.length() > 0 && calcSeqNo >= 0;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getCalcRuleId()
	 */
	@Override
	public String getCalcRuleId() {
		return calcRuleId;
	}

	/* (non-Javadoc)
	 * @see CalculationObject#getCalcSeqNo()
	 */
	@Override
	public int getCalcSeqNo() {
		return calcSeqNo;
	}
	
}
