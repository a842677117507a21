/*
 * Property mapping row built on the multi-key base; its constructor reads the source column again,
 * trimming it and turning blank or 0 into null.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

public class PropertyMappingBase extends MultiKeyMappingBase implements IPropertyMapping {
	 protected PropertyMappingBase(Worksheet sheet, Row row, boolean isInputMapping, boolean isOutputMapping) {
		 super(sheet, row, isInputMapping, isOutputMapping);
			if (row.get(IMapping.SOURCE_COLUMN) != null) {
				this.sourceName = MappingHelper.asString(row.get(IMapping.SOURCE_COLUMN).getStringValue());
			}		
	}
}
