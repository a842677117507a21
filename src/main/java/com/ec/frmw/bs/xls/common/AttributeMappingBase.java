/*
 * Reads an attribute mapping from a worksheet row. The attribute name comes from the SOURCE
 * column, and the data type starts as STRING until the setter replaces it. validate reports only
 * the first problem it finds: it checks the name, then whether a type is set, then whether the
 * type is in the fixed list. It returns null when all three checks pass.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

import java.util.Arrays;

public class AttributeMappingBase extends MappingBase implements IAttributeMapping
{
	protected String attributeName = null;
	protected String attributeDataType = "STRING";
	
	/**
	 * 
	 * @param sheet
	 * @param row
	 * @param readMapping
	 * @param writeMapping
	 */
	public AttributeMappingBase(Worksheet sheet, Row row, boolean readMapping, boolean writeMapping)
	{
		super(sheet, row, readMapping, writeMapping);
		
		// Evaluate mapping definition

		if ((row.get(IMapping.SOURCE_COLUMN)) != null)
		{
			// The name is only set when the SOURCE cell exists, so a row without that cell keeps a
			// null name and fails validation.
			this.attributeName = MappingHelper.asString(row.get(IMapping.SOURCE_COLUMN).getStringValue());
		}
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public String getAttributeName()
	{
		return this.attributeName;
	}
	
	@Override
	public String getAttributeDataType()
	{
		return this.attributeDataType;
	}

	@Override
	public void setAttributeDataType(String dataType)
	{
		this.attributeDataType = dataType;
	}

	@Override
	public String validate()
	{
		String validDataTypes = "STRING, DATE, NUMBER, INTEGER, BOOLEAN";
		
		if (this.attributeName == null)
		{
			return "Missing attribute name in cell " + getCellName(IMapping.SOURCE_COLUMN);
		}
		else if (this.attributeDataType == null || "".equals(this.attributeDataType))
		{
			return "Missing data type for attribute '" + this.attributeName + "'";
		}
		else if (!Arrays.asList(validDataTypes.replace(" ", "").split(",")).contains(this.attributeDataType))
		{
			return "Invalid data type '" + this.attributeDataType	+ "' for attribute '" + this.attributeName
				+ "' (valid data types are " + validDataTypes + ")";
		}
		else
		{
			return null;
		}
	}
}
