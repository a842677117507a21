/*
 * Mapping row that names a set and a direction, both read from the source column as
 * direction:name, either plain or inside square brackets. validate runs the superclass checks
 * first, then requires a set name and a valid direction, and adds a format hint to any error.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

public class SetMappingBase extends DynamicMappingBase implements ISetMapping {
	protected String setName = null;
	protected String direction = null;
	protected SetMappingBase(Worksheet sheet, Row row) {
		super(sheet, row,false,false);
		if (row.get(IMapping.SOURCE_COLUMN) != null) {
			String sourceString = MappingHelper.asString(row.get(IMapping.SOURCE_COLUMN).getStringValue());
			if(sourceString != null) {
				// Text that matches neither pattern leaves setName and direction null, which
				// validate reports as a missing set name.
				if(SETSOURCE_PATTERN.matcher(sourceString).matches()) {
					this.setName = sourceString.split(":")[1];
					this.direction = sourceString.split(":")[0];
				} else if(IDynamicMapping.SETKEY_PATTERN.matcher(sourceString).matches()) {
					// Stripping the brackets lets the same split apply: [ROWS:myStreams] becomes
					// ROWS:myStreams, which gives direction ROWS and set name myStreams.
					sourceString = sourceString.substring(1,sourceString.length()-1);
					this.setName = sourceString.split(":")[1];
					this.direction = sourceString.split(":")[0];
				}
			}
			
			
		}
	}
	// interface methods
	@Override
	public String getDirection() {
		return direction;
	}		
	
	@Override
	public String getSetName() {
		return setName;
	}

	@Override
	public String validate() {
		String errMsg = super.validate();
		if (errMsg == null) {		
			if (setName == null) {
				errMsg = "Missing set name in " + this.getCellName(IMapping.SOURCE_COLUMN);
			} else { 
				errMsg = IDynamicMapping.SetKeyQualifier.validate(direction);
			}
			if (errMsg != null) {
				errMsg += " (format: <direction>:<set name>; example: ROWS:myStreams)";
			}
		}
		return errMsg;
	}

}
