package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.engine.CellReference;

import java.text.ParseException;

public interface IMapping
{
	/**
	 * Transfer status for input and output values.
	 */
	
	public static class TransferStatus
	{
		/** No processing done yet */
		public static final int UNPROCESSED = 0;
		/** Data transfer successful */
		public static final int OK = 1;
		/** Error in data transfer step */
		public static final int ERROR = 2;
		/** Processing skipped */
		public static final int SKIPPED = 3;
		
		public static String toStatusCode(int status)
		{
			switch (status)
			{
			case IMapping.TransferStatus.UNPROCESSED:
				return "UNPROCESSED";
			case IMapping.TransferStatus.OK:
				return "OK";
			case IMapping.TransferStatus.ERROR:
				return "ERROR";
			case IMapping.TransferStatus.SKIPPED:
				return "SKIPPED";
			default:
				return "<UNKNOWN>";
			}
		}
	}
	
	/** Index of DISABLED column */
	public static final int DISABLED_COLUMN = 0;
	/** Index of MAPPING_TYPE column */
	public static final int MAPPINGTYPE_COLUMN = 1;
	/** Index of CELL_REFERENCE column */
	public static final int CELLREFERENCE_COLUMN = 2;
	/** Index of DESCRIPTION column */
	public static final int DESCRIPTION_COLUMN = 3;
	/** Index of SOURCE column */
	public static final int SOURCE_COLUMN = 4;
	/** Index of ROW_EXPAND column */
	public static final int ROWEXPAND_COLUMN = 5;
	/** Index of COLUMN_EXPAND column */
	public static final int COLUMNEXPAND_COLUMN = 6;
	/** Index of FIRST_KEY column */
	public static final int FIRSTKEY_COLUMN = 7;
	
	/**
	 * Returns the sheet that contains the mapping definition
	 * 
	 * @return
	 */
	
	public Worksheet getSheet();
	
	/**
	 * Returns the row that contains the mapping definition
	 * 
	 * @return
	 */
	
	public Row getRow();
	
	/**
	 * Returns the name of the cell in the given column of the mapping row
	 * 
	 * @param col
	 * @return
	 */
	
	public String getCellName(final int col);
	
	/**
	 * Returns the index of the row containing the mapping information
	 * 
	 * @return the row number
	 */
	
	public int getRowNumber();
	
	/**
	 * Returns status of this mapping
	 * 
	 * @return
	 */
	
	public boolean isEnabled();
	
	/**
	 * Disables this mapping.
	 */
	
	public void disable();

	/**
	 * Returns the type of the mapping.
	 * 
	 * @return
	 */
	
	public String getMappingType();
	
	/**
	 * Returns the cell reference string for the mapping's target.
	 * 
	 * @return
	 */
	
	public String getCellReferenceString();
	
	/**
	 * Returns a CellReference object for the mapping's target
	 * 
	 * @return
	 */
	
	public CellReference getCellReference();
	
	/**
	 * Returns a description of this mapping
	 * 
	 * @return
	 */
	
	public String getDescription();
		
	/**
	 * Returns true if this is an input mapping.
	 * 
	 * @return
	 */
	
	public boolean isReadMapping();
	
	/**
	 * Returns true if this is an output mapping.
	 * 
	 * @return
	 */
	
	public boolean isWriteMapping();
	
	/**
	 * Validates the syntax of this mapping and returns an error message
	 * in case of a validation failure. Valid mappings return null.
	 * 
	 * @return
	 */
	
	public String validateSyntax();
	
	/**
	 * Validates the part of the mapping related to the output cell
	 * reference and the input data range.
	 * 
	 * @param workbook
	 * @return
	 */
	
	public String validateCellReference(Workbook workbook);
	
	/**
	 * Removes the content from this mapping's transfer data object
	 * and sets its transfer status to UNPROCESSED.
	 */
	
	public void clearTransferData();

	/**
	 * Sets the given value as the mapping's transfer data.
	 * 
	 * @param transferData
	 */
	
	public void setTransferData(Object transferData);

	/**
	 * Sets the transfer data status.
	 * 
	 * @param status
	 * @param message
	 */
	
	public void setTransferDataStatus(int status, String message);

    /**
     * Sets the given value/datatype as the mapping's transfer data
     * @param value
     * @param dataType
     * @param status
     * @param message
     * @throws ParseException
     */
    public void setTransferData(String value, String dataType, int status, String message)
    throws ParseException;
	
	/**
	 * Returns the mapping's transfer data as a string that is formatted
	 * according to the format parameter.
	 * 
	 * @param format
	 * @return
	 */
	
	public String getTransferData(String format) throws ParseException;

	/**
	 * Returns the transfer data object.
	 * 
	 * @return the transfer data, may be null.
	 */
	
	public Object getTransferData();
	
    /**
     * Returns the transfer data type.
     * 
     * @return the transfer data type, may be null
     */
	
    public String getTransferDataType();

	/**
	 * Returns an additional message for this mapping's transfer data.
	 * 
	 * @return the transfer message, may be null
	 */
	
	public String getTransferMessage();
	
	/**
	 * Returns the transfer status for the mapping's transfer data
	 * 
	 * @return one of the status numbers
	 */
	
	public int getTransferStatus();
}
