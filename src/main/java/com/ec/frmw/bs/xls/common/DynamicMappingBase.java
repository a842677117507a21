/*
 * Holds the two expansion policies and the source name that dynamic mappings read from their
 * definition row. The constructor takes the row policy from the ROW_EXPAND cell, the column policy
 * from the COLUMN_EXPAND cell and the source name from the SOURCE cell. The isRowInsert and
 * isColumnInsert checks compare the stored policy against the ExpansionPolicy constants, and
 * validate checks both policies.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

public abstract class DynamicMappingBase extends MappingBase implements IDynamicMapping
{
	/**
	 * Expansion policy for values (rows)
	 */
	
	protected String expandRows = null;
	
	/**
	 * Expansion policy for time period (columns)
	 */
	
	protected String expandColumns = null;
	
	/**
	 * Source name
	 */
	protected String sourceName = null;
	
	/**
	 * 
	 * @param sheet
	 * @param row
	 * @param readMapping
	 * @param writeMapping
	 */
	protected DynamicMappingBase(Worksheet sheet, Row row, boolean readMapping, boolean writeMapping)
	{
		super(sheet, row, readMapping, writeMapping);
		
		// Evaluate mapping definition
		
		if (row.get(IMapping.ROWEXPAND_COLUMN) != null)
		{
			this.expandRows = MappingHelper.asString(row.get(IMapping.ROWEXPAND_COLUMN).getStringValue());
			
			if (this.expandRows == null)
			{
				this.expandRows = ExpansionPolicy.NONE;
			}
		}
		
		if (row.get(IMapping.COLUMNEXPAND_COLUMN) != null)
		{
			this.expandColumns = MappingHelper.asString(row.get(IMapping.COLUMNEXPAND_COLUMN).getStringValue());
			
			if (this.expandColumns == null)
			{
				this.expandColumns = ExpansionPolicy.NONE;
			}
		}
		
		if (row.get(IMapping.SOURCE_COLUMN) != null)
		{
			this.sourceName = MappingHelper.asString(row.get(IMapping.SOURCE_COLUMN).getStringValue());
		}
	}
	
	@Override
	public String getSourceName(){
		return this.sourceName;
	}
	
	@Override
	public boolean isColumnInsertFull()
	{
		// The constant is on the left of equals, so a null policy gives false here rather than an
		// exception.
		return ExpansionPolicy.FULL.equals(this.expandColumns);
	}
	
	@Override
	public boolean isColumnInsertNone()
	{
		return ExpansionPolicy.NONE.equals(this.expandColumns);
	}
	
	@Override
	public boolean isColumnInsertRange()
	{
		return ExpansionPolicy.RANGE.equals(this.expandColumns);
	}

	@Override
	public boolean isRowInsertFull()
	{
		return ExpansionPolicy.FULL.equals(this.expandRows);
	}
	
	@Override
	public boolean isRowInsertNone()
	{
		return ExpansionPolicy.NONE.equals(this.expandRows);
	}
	
	@Override
	public boolean isRowInsertRange()
	{
		return ExpansionPolicy.RANGE.equals(this.expandRows);
	}

	@Override
	public String validate()
	{
		// Rows are checked first and only one message is returned, so a bad column policy is
		// reported only once the row policy is valid.
		String errMsg = ExpansionPolicy.validate(this.expandRows);
		
		if (errMsg == null)
		{
			errMsg = ExpansionPolicy.validate(this.expandColumns);
		}
		
		return errMsg;
	}
}
