/*
 * Holds the definition of one class attribute: its column expression, data type, object type,
 * key/calc-type/sequence flags and a list of filter values. The flags are stored as strings and
 * count as true only when they equal exactly "Y", so "y" or null is false. A column expression
 * wrapped in single quotes is treated as a constant. toSqlSyntax hands the column to StringHelper,
 * which prefixes the alias and wraps DATE columns in to_char.
 */
package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import java.util.ArrayList;
import java.util.List;

public class ObjectClassAttribute implements ECClassAttribute {
	
	private String className;
	private String sqlSyntax;
	private String dataType;
	private String objectType;
	private String name;
	private String isKey;
	private String isCalcType;
	private String isSeqNo;
	private List filters;
	private String classObjectType;
	
	protected ObjectClassAttribute(String className, String clsObjecttype, String columnName, String dataType, String objectType, 
			String name, String isKey, String isCalcType, String isSeqNo, String filter) {
		this.className = className;
		this.classObjectType = clsObjecttype;
		this.sqlSyntax = columnName;
		this.dataType = dataType;
		this.objectType = objectType; 
		this.name = name;
		this.isKey = isKey;
		this.isCalcType = isCalcType;
		this.isSeqNo = isSeqNo;
		this.filters = new ArrayList();
		
		// The filter is a comma-separated list of values
		if (filter != null && filter.trim().length() > 0) {
			// split does not trim, so "A, B" gives "A" and " B", and trailing empty entries such
			// as the one after "A," are dropped.
			String values[] = filter.split(",");
			for (int i = 0; i < values.length; i++) {
				this.filters.add(values[i]);
			}
		}
	}
	
	public String getName() {
		return name;
	}
	public String getClassName() {
		return className;
	}
	public String getDataType() {
		return dataType;
	}
	public String getObjectType() {
		return objectType;
	}
	public String getSqlSyntax() {
		return sqlSyntax;
	}
	public String getSignature() {
		// Signature joins class and column expression, e.g. "WELL.DAYTIME".
		return className + "." + sqlSyntax;
	}
	public List getFilters() {
		return filters;
	}

	public boolean isConstant() {
		return sqlSyntax != null && sqlSyntax.startsWith("'") && sqlSyntax.endsWith("'");
	}
	
	public String getConstant() {
		String constant = null;
		if (this.isConstant()) {
			// Strips the surrounding quotes, so "'ABC'" yields ABC; a non-constant expression
			// yields null.
			constant = sqlSyntax.substring(1, sqlSyntax.length() - 1);
		}
		return constant;
	}
	
	public boolean isKey() {
		return isKey != null && isKey.equals("Y");
	}
	
	public boolean isSequenceNo() {
		return isSeqNo != null && isSeqNo.equals("Y");
	}

	public boolean isCalcType() {
		return isCalcType != null && isCalcType.equals("Y");
	}

	public String toSqlSyntax(String alias) {
		return StringHelper.toSqlSyntax(alias, dataType, sqlSyntax);
	}
	
	public String getClassObjectType() {
		return this.classObjectType;
	}
}
