/*
 * Mapping row that binds a cell to a named execution parameter. The name comes from the source
 * column, and the data type stays STRING until setParameterDataType changes it. validate checks
 * the name first, then that the type is in a fixed list.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

import java.util.Arrays;

public class ParameterMappingBase extends MappingBase implements IParameterMapping {
	
	protected String parameterName = null;
	protected String parameterDataType = "STRING";
	
	@Override
	public String toString() {
		return  "ParameterMapping: " +
				"ParameterName='" + parameterName + "', " +
				"ParameterDataType='" + parameterDataType + "', " +
				super.toString();		
	}

	public ParameterMappingBase(Worksheet sheet, Row row, boolean isInputMapping, boolean isOutputMapping) {
		super(sheet, row, isInputMapping, isOutputMapping);
		if (row.get(IMapping.SOURCE_COLUMN) != null) {
			// asString turns a blank or 0 cell into null, which validate then reports as a missing
			// parameter name.
			this.parameterName = MappingHelper.asString(row.get(IMapping.SOURCE_COLUMN).getStringValue());
		}
	}
	
	// interface methods
	
	@Override
	public String getParameterName() {
		return parameterName;
	}
	
	@Override
	public String getParameterDataType() {
		return parameterDataType;
	}	
	
	@Override
	public void setParameterDataType(String dataType) {
		this.parameterDataType = dataType;
	}		
	
	@Override
	public String validate() {
		String validDataTypes = "STRING, DATE, NUMBER, INTEGER, BOOLEAN";
		String errMsg = null;
		if (parameterName == null) {
			errMsg = "Missing parameter name in cell " + this.getCellName(IMapping.SOURCE_COLUMN);
		} else if (parameterDataType == null || "".equals(parameterDataType)) {
			errMsg = "Invalid data type for parameter '" + parameterName + "'";
		} else if (!(Arrays.asList(validDataTypes.replace(" ", "").split(","))).contains(parameterDataType)) {
			errMsg = "Invalid data type " + parameterDataType +
					 " for parameter '" + parameterName + "' (valid data types are " + validDataTypes + ")";
		}
		return errMsg;
	}
}
