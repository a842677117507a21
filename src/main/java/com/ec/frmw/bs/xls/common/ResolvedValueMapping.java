/*
 * Constant mapping row holding a raw text value from column 4 and its data type name from column
 * 3. The text is not converted, and validate accepts every row.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

public class ResolvedValueMapping extends MappingBase {

	public static final String MAPPING_TYPE = "CONSTANT";
	public static final int VALUE_COLUMN = 4;
	public static final int VALUE_DATATYPE_COLUMN = 3;
	
	protected String value = null;
	protected String dataType = null;
	
	public ResolvedValueMapping(Worksheet sheet, Row row) {
		// Both flags are false, so isReadMapping and isWriteMapping return false for every
		// constant.
		super(sheet, row,false,false);
		if (row.get(VALUE_COLUMN) != null) {
			this.value = row.get(VALUE_COLUMN).getStringValue();
		}
		if (row.get(VALUE_DATATYPE_COLUMN) != null) {
			this.dataType = row.get(VALUE_DATATYPE_COLUMN).getStringValue();
		}
	}

	public String getValue() {
		return value;
	}

	public String getDataType() {
		return dataType;
	}

	@Override
	public String validate() {
		return null;
	}
}
