/*
 * Common base for a mapping defined by one spreadsheet row. The constructor reads the disabled
 * flag, mapping type, cell reference formula and description from fixed columns, and records cell
 * names for the row. Subclasses supply validate(), which validateSyntax wraps with a row-number
 * prefix; validateCellReference separately checks the target reference, which getCellReference
 * parses lazily. A per-instance transfer object carries one value with its data type, status and
 * message, and clearTransferData starts a fresh one.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.CellsHelper;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.engine.CellReference;
import com.ec.frmw.bs.xls.engine.DataTypeConverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class MappingBase implements IMapping {
	
	/**
	 * Holds the value passed through this mapping; status starts at 0 and the other fields start
	 * at null.
	 */
	private class DataTransferObject {
		protected Object value = null;
		protected String dataType = null;
		protected String message = null;
		protected int status = 0;
	}
	protected int rowIndex = -1;
	protected boolean isDisabled = false;
	protected String cellReferenceString = null;
	protected String mappingType = null;
	protected String description = null;
	protected Worksheet sheet = null;
	protected Row row = null;
    private CellReference cellReference = null;
    protected List<String> cellNames = new ArrayList<String>();
	protected boolean isInputMapping = false;
	protected boolean isOutputMapping = false;
	protected DataTransferObject dto = new DataTransferObject();
	
	/**
	 * Replacing the holder also drops any data type inferred by an earlier
	 * setTransferData(Object).
	 */
	public final void clearTransferData() {
		dto = new DataTransferObject();
	}
	
	public final void setTransferData(Object value) {
		dto.value = value;
		// The type is inferred only while none is set. After an Integer the type is NUMBER, and a
		// later Calendar keeps NUMBER until clearTransferData. A null value gets STRING, since
		// null matches no instanceof test.
		if (dto.dataType == null || dto.dataType.trim().length() == 0) {
			if (dto.value instanceof Calendar) {
				dto.dataType = "DATE";
			} else if (dto.value instanceof java.lang.Number) {
				dto.dataType = "NUMBER";
			} else if (dto.value instanceof java.lang.Boolean) {
				dto.dataType = "BOOLEAN";
			} else {
				dto.dataType = "STRING";
			}
		}
	}
	
	public final void setTransferData(String value, String dataType, int status, String message) throws ParseException {
		// Conversion runs before any field is assigned, so if it throws a ParseException the
		// holder keeps all its old fields.
		dto.value = DataTypeConverter.convertToObject(value,dataType);
		dto.dataType = dataType;
		dto.message = message;
		dto.status = status;
	}
	
	public final void setTransferDataStatus(int status, String message) {
		dto.message = message;
		dto.status = status;		
	}
	
	public final Object getTransferDataValue() {
		return dto.value;
	}
	public final String getTransferDataType() {
		return dto.dataType;
	}
	public final String getTransferMessage() {
		return dto.message;
	}
	public final int getTransferStatus() {
		return dto.status;
	}
	/**
	 * Converts the held value to text in the requested type; getTransferData() without an argument
	 * returns the raw object instead.
	 */
	public final String getTransferData(String dataType) throws ParseException {
		return DataTypeConverter.convertToString(dto.value,dataType);
	}
	public final Object getTransferData() {
		return dto.value;
	}

	protected MappingBase(Worksheet sheet, Row row, boolean isInputMapping, boolean isOutputMapping) {
		this.row = row;
		this.sheet = sheet;
		this.isInputMapping = isInputMapping;
		this.isOutputMapping = isOutputMapping;
		// Each column is read only when row.get returns a cell. Only an exact upper-case Y
		// disables the row.
		if (row.get(IMapping.DISABLED_COLUMN) != null) {
			this.isDisabled = "Y".equals(row.get(IMapping.DISABLED_COLUMN).getStringValue());
		}
		if (row.get(IMapping.MAPPINGTYPE_COLUMN) != null) {
			this.mappingType = row.get(IMapping.MAPPINGTYPE_COLUMN).getStringValue();
		}
		if (row.get(IMapping.CELLREFERENCE_COLUMN) != null) {
			// The reference is taken from the cell's formula, not its displayed value, and is
			// parsed later by getCellReference.
			this.cellReferenceString = row.get(IMapping.CELLREFERENCE_COLUMN).getFormula();
		}
		if (row.get(IMapping.DESCRIPTION_COLUMN) != null) {
			this.description = row.get(IMapping.DESCRIPTION_COLUMN).getStringValue();
		}
		this.rowIndex = row.getIndex();
		// Names are stored for column 0 up to, but not including, the last cell's column. With the
		// last cell in column 5, columns 0 to 4 are cached, and getCellName asks the row for any
		// other column.
		if (row.getLastCell() != null) {
			for (int i=0; i<row.getLastCell().getColumn(); i++) {
				this.cellNames.add(CellsHelper.cellIndexToName(row.getIndex(), i));
			}
		}
	}

	public Worksheet getSheet() {
		return sheet;
	}

	public Row getRow() {
		return row;
	}
	
	// interface methods
	
	@Override
	public final boolean isReadMapping() {
		return isInputMapping;
	}	

	@Override
	public final boolean isWriteMapping() {
		return isOutputMapping;
	}	
	
	public boolean isDisabled() {
		return isDisabled;
	}	
	
	@Override
	public String getCellName(int columnIndex) {
		if (columnIndex < cellNames.size()) {
			return cellNames.get(columnIndex);
		} else {
			return row.get(columnIndex).getName();
		}
	}
	
	@Override
	public String getMappingType() {
		return mappingType;
	}
	
	@Override
	public String toString() {
		return  "CellReference=" + cellReferenceString + "', " +
				"MappingType='" + mappingType + "'";
	}
	
	@Override
	public int getRowNumber() {
		// Converts the zero-based row index to the one-based number used in messages: index 0
		// gives Row 1.
		return rowIndex + 1;
	}
	
    @Override
    public String validateCellReference(Workbook workbook) {
        String errMsg = null;
        // Disabled mappings skip the check and return null, as do enabled ones whose reference
        // validates.
        if (this.isEnabled()) {
            if (cellReferenceString == null) {
                errMsg = "Missing cell reference in " + this.getCellName(IMapping.CELLREFERENCE_COLUMN);
            } else {
                errMsg = this.getCellReference().validate(workbook);
            }
            if (errMsg!=null) {
                errMsg = "Row " + this.getRowNumber() + ": " + errMsg;
            }
        }
        return errMsg;
    }    
	
    @Override
	public String validateSyntax() {
		String errMsg = null;
		errMsg =  this.validate();
		if (errMsg!=null) {
			errMsg = "Row " + this.getRowNumber() + ": " + errMsg;
		}
		return errMsg;
	}
	
	public abstract String validate();

	@Override
	public String getCellReferenceString() {
		return cellReferenceString;
	}

	private String getSheetName() {
		return (sheet != null ? sheet.getName() : null);
	}      

	@Override
	public CellReference getCellReference() {
        // The reference is parsed once, with this sheet's name as the default sheet, and then
        // cached; later changes to cellReferenceString are not picked up.
        if (cellReference==null) {
            cellReference = CellReference.parseReferenceString(cellReferenceString, getSheetName());
        }
        return cellReference;
	}

    @Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isEnabled() {
		return !isDisabled;
	}

    @Override
	public void disable() {
		// Only the sheet cell is written. isDisabled keeps the value read at construction, so
		// isEnabled on this object does not change.
		row.get(IMapping.DISABLED_COLUMN).setValue("Y");
	}
}
