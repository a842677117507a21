package com.ec.frmw.bs.xls.engine;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.eccore.util.date.DaytimeException;
import com.ec.eccore.util.date.DaytimeHelper;
import com.ec.eccore.util.date.IDaytime;
import com.ec.frmw.bs.xls.common.IDataAccessHandler;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.IObjectCache;
import com.ec.frmw.bs.xls.common.IParameterHandler;
import com.ec.frmw.bs.xls.common.IParameterMapping;
import com.ec.frmw.bs.xls.common.IPropertyMapping;
import com.ec.frmw.bs.xls.common.ISetCache;
import com.ec.frmw.bs.xls.common.ISetMapping;
import com.ec.frmw.bs.xls.common.MappingHelper;
import com.ec.frmw.bs.xls.common.ResolvedValueMapping;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * All workbook mappings can be found at predefined mapping sheets in the
 * workbook. Mapping sheet can be identified using the name EC* where * is any
 * string. Example mapping sheet : EC, EC-1, EC0001, EC99999.
 */
public class XLSWorkbook {
	public static final Pattern INTEGER_PATTERN = Pattern.compile("^[+-]?\\d+$");
	public static final String MAPPINGSHEET_PREFIX = "EC";
	/**
	 * 65535 and 255 are the highest zero-based row and column indexes of the legacy XLS format,
	 * which has 65536 rows and 256 columns.
	 */
	public static final int MAX_ROW_INDEX = 65535;
	public static final int MAX_COLUMN_INDEX = 255;

	protected final Logger log = Logger.getLogger(this.getClass());
	protected Workbook workbook = null;
	protected IDaytime executionDate = null;	
	protected ExecutionSummary mappingSummary = new ExecutionSummary();

	protected IDataAccessHandler dataAccessHandler = null;
	protected ISetCache setCache = null;
	protected IObjectCache objectCache = null;
	protected IMappingFactory mappingFactory = null;
	protected IParameterHandler parameterHandler = null;
	protected DaytimeHelper daytimeHelper = null;

	public XLSWorkbook(Workbook workbook, IDataAccessHandler dataAccessHandler, IMappingFactory mappingFactory,
			IParameterHandler parameterValidator, ISetCache setCache, IObjectCache objectCache,
			DaytimeHelper daytimeHelper) {

		this.dataAccessHandler = dataAccessHandler;
		this.mappingFactory = mappingFactory;
		this.parameterHandler = parameterValidator;
		this.setCache = setCache;
		this.objectCache = objectCache;
		this.workbook = workbook;
		this.daytimeHelper = daytimeHelper;
	}

	/**
	 * This constructor leaves objectCache null, while property mappings read from it during
	 * resolution.
	 */
	public XLSWorkbook(Workbook workbook, IDataAccessHandler dataAccessHandler, IMappingFactory mappingFactory,
			IParameterHandler parameterValidator, ISetCache setCache, DaytimeHelper daytimeHelper) {

		this.dataAccessHandler = dataAccessHandler;
		this.mappingFactory = mappingFactory;
		this.parameterHandler = parameterValidator;
		this.setCache = setCache;
		this.workbook = workbook;
		this.daytimeHelper = daytimeHelper;
	}

	public static List<Worksheet> getMappingSheets(Workbook workbook) {
		List<Worksheet> mappingSheets = new ArrayList<Worksheet>();
		Worksheet sheet = null;
		for (int i = 0; i < workbook.getWorksheets().getCount(); i++) {
			sheet = workbook.getWorksheets().get(i);
			// The prefix test is case-sensitive and needs no separator, so "EC-1" and "ECX"
			// qualify but "ec1" does not. Sheets are returned in workbook order.
			if (sheet.getName().startsWith(MAPPINGSHEET_PREFIX))
				mappingSheets.add(sheet);
		}
		
		return mappingSheets;		
	}
	
	protected static List<IMultiKeyMapping> getMultiKeyMappings(List<IMapping> mappings) {
		List<IMultiKeyMapping> resultMappings = new ArrayList<IMultiKeyMapping>();
		
		for (int i = 0; i < mappings.size(); i++) {
			if(mappings.get(i) instanceof IMultiKeyMapping)
				resultMappings.add((IMultiKeyMapping)mappings.get(i));
		}
		
		return resultMappings;
	}

	protected List<ResolvedValueMapping> getValueMappings(List<IMapping> mappings) {
		List<ResolvedValueMapping> valueMappings = new ArrayList<ResolvedValueMapping>();
		
		for (int i = 0; i < mappings.size(); i++) {
			if(mappings.get(i) instanceof ResolvedValueMapping)
				valueMappings.add((ResolvedValueMapping) mappings.get(i));
		}
		
		return valueMappings;
	}
	
	protected List<IMapping> getReadMappings(List<IMapping> mappings) {
		List<IMapping> readMappings = new ArrayList<IMapping>();

		for (int i = 0; i < mappings.size(); i++) {
			if(mappings.get(i).isReadMapping())
				readMappings.add(mappings.get(i));
		}

		return readMappings;		
	}
	
	protected List<IMapping> getWriteMappings(List<IMapping> mappings) {
		List<IMapping> write = new ArrayList<IMapping>();

		for (int i = 0; i < mappings.size(); i++) {
			if(mappings.get(i).isWriteMapping())
				write.add(mappings.get(i));
		}

		return write;		
	}
	
	protected List<IParameterMapping> getParameterMappings(List<IMapping> mappings) {
		List<IParameterMapping> parameterMappings = new ArrayList<IParameterMapping>();

		for (int i = 0; i < mappings.size(); i++) {
			if(mappings.get(i) instanceof IParameterMapping )
				parameterMappings.add((IParameterMapping)mappings.get(i));
		}

		return parameterMappings;
	}
		
	/**
	 * Cell references are checked only for mappings whose syntax is valid, so each mapping adds at
	 * most one error.
	 */
	protected List<String> validateMappingSyntax(List<IMapping> mappings) {
		List<String> errors = new ArrayList<String>();
		for (int i = 0; i < mappings.size(); i++) {
			IMapping mapping = mappings.get(i);
			String errMsg = mapping.validateSyntax();
			if(errMsg == null)
				errMsg = mapping.validateCellReference(this.workbook);
			
			if(errMsg != null)
				errors.add(errMsg);
		}
		return errors;
	}
	
	/**
	 * Row 0 of a mapping sheet is skipped as the header. getMaxRow is a zero-based, inclusive
	 * index, hence <=. Rows with no cells are skipped. When the factory returns null, only rows
	 * whose column 1 reads CONSTANT are kept, and these bypass the isEnabled check. Any other
	 * unrecognised row is dropped without an error.
	 */
	protected static List<IMapping> readMappingSheet(Worksheet sheet, IMappingFactory mappingFactory) {
		List<IMapping> mappings = new ArrayList<IMapping>();
		
		// We must break numbering acording to the manual mapping rules, since XLS-library is
		// not consequent. I.e. row and column in the API are zero-based.
		if(sheet != null) {
			int maxRow = sheet.getCells().getMaxRow();
			
			for (int r = 1; r <= maxRow; r++) {
				Row row = sheet.getCells().getRows().get(r);
				Cell lastCell = row.getLastCell();
				if (lastCell != null) {
					IMapping mapping = mappingFactory.createMapping(sheet, row);
					if(mapping == null) {						
						String mappingType = row.get(IMapping.MAPPINGTYPE_COLUMN) != null ? row.get(IMapping.MAPPINGTYPE_COLUMN).getStringValue().trim() : "";
						if ("CONSTANT".equals(mappingType)) {
							mapping = new ResolvedValueMapping(sheet, row);
							mappings.add(mapping);
						}						
					} else {
						// Mappings reported as disabled are left out of the result.
						if(mapping.isEnabled())
							mappings.add(mapping);
					}
				}
			}			
		}	

		return mappings;
	}

	public static List<IMapping> getMappings(Workbook workbook, IMappingFactory mappingFactory) {
		List<Worksheet> worksheets = XLSWorkbook.getMappingSheets(workbook);
		List<IMapping> mappings = new ArrayList<IMapping>();
		
		for (int i = 0; i < worksheets.size(); i++) {
			List<IMapping> sheetMappings = readMappingSheet(worksheets.get(i), mappingFactory);
			mappings.addAll(sheetMappings);
		}
		
		return mappings;
	}

	public String run(Map<String,String> parameters) throws WorkbookException {
		List<String> errors = new ArrayList<String>();
		List<Worksheet> mappingSheets = getMappingSheets(this.workbook);
		
		if (mappingSheets.size() == 0) 
			throw new WorkbookException("Invalid workbook; no mapping sheet found.");
		
		try {
			// The helper is created only when none was injected. Its init failures, SQLException
			// or NamingException, are both reported as WorkbookException.
			if(daytimeHelper == null) {
				daytimeHelper = new DaytimeHelper();
				daytimeHelper.init();
			}
		} catch (SQLException e) {
			throw new WorkbookException("Failed to initialise daytime helper. ", e);
		} catch (NamingException e) {
			throw new WorkbookException("Failed to initialise daytime helper. ", e);
		}

		// First off we have to check all parameters.
		this.parameterHandler.init(parameters);
		// Parameters must be initialised and the mandatory ones checked before the execution
		// daytime is derived from them. The relative date keys below depend on that daytime.
		String userEventError = parameterHandler.validateMandatory();
		if(userEventError != null) 
			throw new WorkbookException(userEventError);
		// Now also set the workbooks execution day-time.
		try {
			executionDate = daytimeHelper.createDaytime(parameterHandler.getExecutionDaytime(), parameterHandler.getTimeScopeCode());
		} catch (DaytimeException e) {
			throw new WorkbookException("Failed to initialise execution date from parameters. ", e);
		}
		
		// Let's read all the mappings in the sheets.
		List<IMapping> mappings = getMappings(this.workbook, this.mappingFactory);
		
		// Make sure we can build all mappings, i.e. validate syntax
		errors = validateMappingSyntax(mappings);
		// The earlier stages leave the list empty, so reassigning it loses nothing. Every stage
		// below throws as soon as it has collected errors, reporting all of that stage's errors at
		// once.
		if (errors.size() > 0)
			throw new WorkbookException("\n" + MappingHelper.concat("\n", errors));

		// Make sure we can validate all mappings with data access layer.
		List<IMultiKeyMapping> multiKeyMappings = getMultiKeyMappings(mappings);
		for (int i = 0; i < multiKeyMappings.size(); i++) {
			IMultiKeyMapping mapping = multiKeyMappings.get(i);
			String dataMappingError = this.dataAccessHandler.validate(mapping);
			if(dataMappingError != null)
				errors.add(dataMappingError);
		}
		if(errors.size() > 0)
			throw new WorkbookException("\n" + MappingHelper.concat("\n", errors));

		// Now we need to check all parameter mappings and make sure all parameters 
		// are mapped to a value. Any parameter mapped to a non-existing cell or 
		// unmapped parameter will generate errors.
		for (int i = 0; i < mappings.size(); i++) {
			if(mappings.get(i) instanceof IParameterMapping) {
				IParameterMapping parameterMapping = (IParameterMapping)mappings.get(i);
				String mappingType = parameterMapping.getMappingType().toLowerCase();
				// Every parameter mapping must name a known parameter. Unknown names and values
				// that do not convert to the parameter data type are collected and reported
				// together.
				if(this.parameterHandler.getParameterValue(parameterMapping.getParameterName()) != null) {
					String value = this.parameterHandler.getParameterValue(parameterMapping.getParameterName());
					CellReference cellRef = parameterMapping.getCellReference();
					
					try {
						cellRef.setValue(this.workbook, value, parameterMapping.getParameterDataType());
					} catch (ParseException e) {
						errors.add("Cannot convert " + mappingType + " " + parameterMapping.getParameterName() + "='" + value + 
								"' to a " + parameterMapping.getParameterDataType() + ".");
					}	
				} else
					errors.add("Reference to unknown " + mappingType + " '" +parameterMapping.getParameterName() + "' in row " +
							parameterMapping.getRowNumber() + ".");
			}
		}
		if(errors.size() > 0)
			throw new WorkbookException("\n" + MappingHelper.concat("\n", errors));
		
		// Add mappings to the summary	
		this.mappingSummary.addMappingSection("Initial mappings", mappings);
		
		// Resolve relative date key values of the multi-key mappings into
		// absolute dates relative to the execution day-time.
		for (IMapping mapping : mappings) {
			if(mapping instanceof IMultiKeyMapping) {
				IMultiKeyMapping mkmapping = (IMultiKeyMapping) mapping;
				// Key index k is also the index into getKeyCells(), so the resolved value is
				// written back to the cell the key was read from.
				mkmapping.refreshKeys();
				List<String> keys = mkmapping.getKeyValues();
				for(int k=0;k<keys.size();k++) {
					String keyValue = keys.get(k);					
					// Key index 1 of a property mapping always counts as a date key, whatever the
					// data access handler reports. Set keys are left as they are; only single
					// values become absolute dates.
					boolean isDate = dataAccessHandler.isDateKey(mkmapping,k) || 
						(mkmapping instanceof IPropertyMapping && k == 1);

					// NOTE: if the key slipped through before, it is still there, but should
					// be resolved now since a date pattern was given.
					if(isDate && !MappingHelper.isSetKey(keyValue)) {
						String absoluteDateValue = null;
						if(DaytimeHelper.ISO_DAYTIME_PATTERN.matcher(keyValue).matches()) {
							// This is ok
							absoluteDateValue = keyValue;
						} else if (DaytimeHelper.ISO_DAYTIME_DST_PATTERN.matcher(keyValue).matches()) {
							// User is trying to identify a DST daytime explicitly, this is ok also
							absoluteDateValue = keyValue;
						} else {
							// This is ok if the value is either a relative date 
							// offset or a relative date offset followed by a
							// time-scope code, separated by ':'. If no time scope
							// code is given, the data access handler provides it.
	
							String timeScopeCode = null;
							// A key such as "-2:<code>" splits at ':' into offset -2 and that
							// time-scope code; anything after a second ':' is ignored. Without ':'
							// the whole key is the offset, and the data access handler supplies
							// the code for key index k.
							if(keyValue.indexOf(":") != -1)
								timeScopeCode = keyValue.split(":")[1];
							else
								timeScopeCode = dataAccessHandler.getTimeScopeCode(mkmapping, k);
	
							// now we need the truncated value for a day-time in the timescope
							IDaytime daytime = null;
							try {
								daytime = this.daytimeHelper.trunc(executionDate, timeScopeCode);
							} catch (DaytimeException e) {
								throw new WorkbookException("Failed to resolve relative date key for mapping.", e);
							}
	
							int offset = 0;
							// A key that is not an integer makes Integer.valueOf throw
							// NumberFormatException, which is turned into a WorkbookException.
							try {
								if(keyValue.indexOf(":") != -1)
									offset = Integer.valueOf(keyValue.split(":")[0]);
								else
									offset = Integer.valueOf(keyValue);
							} catch (NumberFormatException e) {
								throw new WorkbookException("Failed to resolve relative date key for mapping.", e);
							}
	
							IDaytime resolvedDaytime = null;
							try {
								resolvedDaytime = this.daytimeHelper.getRelativeDaytime(daytime, offset);
							} catch (DaytimeException e) {
								throw new WorkbookException("Failed to resolve relative date key for mapping.", e);
							}
	
							absoluteDateValue = resolvedDaytime.asString();
	
							if(log.isDebugEnabled())
								log.debug("resolveDateKeys('" + keyValue + "','" + timeScopeCode + "')='" + absoluteDateValue + 
										"' for executionDaytime='" + executionDate.asString() + "'.");
						}
						// Finally write the new date-value to the key cell and refresh
						mkmapping.getKeyCells().get(k).setValue(absoluteDateValue);
						mkmapping.refreshKeys();
					}
				}
			}
		}

		// Now we see what mappings are defined as setMappings and then fetch 
		// sets as defined by the names given. Note that there may be sets that 
		// share the same cell-ranges, which may be horizontal or vertical.
		mappings = resolvePropertyMappings();
		// Both calls re-read every mapping sheet, so this list replaces the one returned by the
		// property step. Property values are written into cells before the dynamic mappings are
		// expanded.
		mappings = resolveDynamicMappings();
		// the constant mappings must run next because they will have direct impact
		// on key values used in the next step. The resolved mappings were put in 
		// mapping sheets (EC-1, EC-2 etc.) and now is time to process them. 
		// This is done exactly as any other mapping should.
		
		this.mappingSummary.addMappingSection("Resolved mappings", mappings);
		// run the constant mappings and get all mappings that should be sent 
		// to the data layer.
		List<ResolvedValueMapping> valueMappings = getValueMappings(mappings);
		for (int i = 0; i < valueMappings.size(); i++) {
			ResolvedValueMapping mapping = valueMappings.get(i);
			try {
				mapping.getCellReference().setValue(this.workbook, mapping.getValue(), mapping.getDataType());
			} catch (ParseException e) {
				throw new WorkbookException("Failed to convert " + mapping.getValue() + " to a " + 
						mapping.getDataType() + "." + e.getMessage(), e);
			}
		}
		
		// read mappings fetch their values from the data layer.
		List<IMapping> readMappings = getReadMappings(mappings);
		// Transfer data is cleared first so each read mapping carries only the result of this run.
		for (int i = 0; i < readMappings.size(); i++) {
			IMapping mapping = readMappings.get(i);
			mapping.clearTransferData();
		}

		this.dataAccessHandler.processReadMappings(readMappings);						
		this.mappingSummary.addTransferSection("Processed read mappings", readMappings);

		// Statuses other than OK and ERROR are only logged at debug level and do not fail the run.
		for (int i = 0; i < readMappings.size(); i++) {
			IMapping mapping = readMappings.get(i);
			if(mapping.getTransferStatus() == IMapping.TransferStatus.OK) {
				// Just map the value from the hash-map with key matching 
				// mapping-key with respect to fixed dates.
				try {
					mapping.getCellReference().setValue(this.workbook, mapping.getTransferData());
				} catch (ParseException e) {
					errors.add(e.getMessage());
				}
			}
			else if (mapping.getTransferStatus() == IMapping.TransferStatus.ERROR)
				errors.add(mapping.getTransferMessage());
			else
				log.debug(mapping.getTransferMessage());
		}
		
		if (errors.size() > 0)
			throw new WorkbookException("\n" + MappingHelper.concat("\n", errors));

		// The workbook must be recalculated and the Excel-model must be in a 
		// state where it can be used to update the writable cells with new
		// values. Using the method:calculateFormula(boolean) may not be such a
		// good idea.
		workbook.calculateFormula();
		
		// write mappings send their cell values to the data layer
		List<IMapping> writeMappings = getWriteMappings(mappings);
		for (int i = 0; i < writeMappings.size(); i++) {
			IMapping mapping = writeMappings.get(i);
			mapping.clearTransferData();
			// This runs after the recalculation above, so each write mapping sends the single
			// current value of its cell, formula results included.
			mapping.setTransferData(mapping.getCellReference().getSingleValue(this.workbook));
		}
		
		this.dataAccessHandler.processWriteMappings(writeMappings);
		this.mappingSummary.addTransferSection("Processed write mappings", writeMappings);
		for (int i = 0; i < writeMappings.size(); i++) {
			IMapping mapping = writeMappings.get(i);
			if (mapping.getTransferStatus() == IMapping.TransferStatus.ERROR)
				errors.add(mapping.getTransferMessage());
			else if(mapping.getTransferStatus() != IMapping.TransferStatus.OK)
				log.debug(mapping.getTransferMessage());
		}
		
		if (errors.size() > 0)
			throw new WorkbookException("\n" + MappingHelper.concat("\n", errors));

		return this.mappingSummary.asString();
	}

	private List<IMapping> resolveDynamicMappings() throws WorkbookException {
		List<Worksheet> worksheets = getMappingSheets(this.workbook);
		
		for (int i = 0; i < worksheets.size(); i++) {
			Worksheet sheet = worksheets.get(i);
			int maxRow = sheet.getCells().getMaxRow();
				
			for (int r = 1; r <= maxRow; r++) {
				Row row = sheet.getCells().getRows().get(r);
				Cell lastCell = row.getLastCell();
				if (lastCell != null) {
					IMapping mapping = this.mappingFactory.createMapping(sheet, row);
					if(mapping != null) {
						try {
							// Mappings are rebuilt from the sheet rows rather than reusing the
							// objects from run(). A mapping that is both multi-key and set mapping
							// takes the multi-key path.
							if(mapping instanceof IMultiKeyMapping)
								this.resolve((IMultiKeyMapping) mapping);
							else if (mapping instanceof ISetMapping)
								this.resolve((ISetMapping) mapping);
						} catch (WorkbookException e) {
							// The wrapped error names the sheet and the mapping row so the failing
							// row can be located.
							throw new WorkbookException("Sheet '" + mapping.getSheet().getName() + "', row " + mapping.getRowNumber() + ": Failed to resolve " + mapping.getMappingType() + " mapping. ", e);
						}
					}
				}
			}
		}
		
		return getMappings(this.workbook, this.mappingFactory);		
	}

	private List<IMapping> resolvePropertyMappings() throws WorkbookException {
		List<Worksheet> worksheets = getMappingSheets(this.workbook);
		
		for (int i = 0; i < worksheets.size(); i++) {
			Worksheet sheet = worksheets.get(i);
			int maxRow = sheet.getCells().getMaxRow();
				
			for (int r = 1; r <= maxRow; r++) {
				Row row = sheet.getCells().getRows().get(r);
				Cell lastCell = row.getLastCell();
				if (lastCell != null) {
					IMapping mapping = this.mappingFactory.createMapping(sheet, row);
					if(mapping != null) {
						try {
							if(mapping instanceof IPropertyMapping)
								this.resolve((IPropertyMapping) mapping);

						} catch (WorkbookException e) {
							throw new WorkbookException("Sheet '" + mapping.getSheet().getName() + "', row " + mapping.getRowNumber() + 
									": Failed to resolve " + mapping.getMappingType() + " mapping. ", e);
						}
					}
				}
			}
		}
		
		return getMappings(this.workbook, this.mappingFactory);		
	}

	private void resolve(IPropertyMapping mapping) throws WorkbookException {
		TableSetup tableSetUp = new TableSetup(mapping.getKeyValues());
		ITableLayout tableLayout = tableSetUp.getTableLayout(this.setCache);
		int numRows = tableLayout.getRowCount();
		int numCols = tableLayout.getColumnCount();		
		
		// This cell-range must be expanded or shrunk to take the size of the
		// table layout.
		CellReference rangeRef = mapping.getCellReference();
			
		// Validations on rows	
		if(
			tableSetUp.getRowSetNames().size() > 0 && 
			mapping.isRowInsertNone() && 
			rangeRef.getHeight() < numRows
		)
			throw new WorkbookException("Non-expanding row area '" + rangeRef.getReferenceString() + "' in row '" + 
					mapping.getRowNumber() + "' is too small to accomodate the expanded row sets (" + numRows + " rows are needed).");

		// Validations on cols
		if(
			tableSetUp.getColumnSetNames().size() > 0 && 
			mapping.isColumnInsertNone() && 
			rangeRef.getWidth() < numCols
		)
			throw new WorkbookException("Non-expanding column area '" + rangeRef.getReferenceString() + "' in row '" + 
					mapping.getRowNumber() + "' is too small to accomodate the expanded column sets (" + numCols + " columns are needed).");

		int existingHeight = rangeRef.getHeight();
		int requiredHeight = numRows;
		int existingWidth = rangeRef.getWidth();
		int requiredWidth = numCols;

		// Height expansion and shrinking
		if(existingHeight > requiredHeight) {			
			// The resize calls return a new reference, so rangeRef is reassigned. Height is
			// adjusted first, and the width step then works on the resized range. Example: a 3-row
			// range, a 5-row layout and row mode insert-none fail above with "5 rows are needed"
			// instead of expanding.
			rangeRef = rangeRef.rowShrink(this.workbook, requiredHeight);
		} else if (existingHeight < requiredHeight) {					
			rangeRef = rangeRef.rowExpand(this.workbook, requiredHeight, mapping.isRowInsertRange());
		}

		// Width expansion and shrinking
		if(existingWidth > requiredWidth) {
			rangeRef = rangeRef.colShrink(this.workbook, requiredWidth);
		} else if (existingWidth < requiredWidth) {		
			rangeRef = rangeRef.colExpand(this.workbook, requiredWidth, mapping.isColumnInsertRange());
		}

		List<ITableEntry> entries = tableLayout.expand();
		// No rows are written to the mapping sheet here. The call only checks the entry count, and
		// it can still add a new EC-n sheet.
		Worksheet mappingSheet = getMappingSheetWithAvailableRows(entries.size());
		
		// Mark if there are no more mapping-sheets possible to create.
		if(mappingSheet == null)
			throw new WorkbookException("Dynamic " + mapping.getMappingType() + " mapping expands to " + entries.size() +
					" resolved mappings. Maximum number of mappings exceeded.");
		
		// write the property value for each table entry into its cell of the
		// resized range.
		for (int i = 0; i < entries.size(); i++) {
			ITableEntry entry = entries.get(i);
			String[] keyValues = entry.getKeys();
			String propertyValue = this.objectCache.getPropertyValue(mapping.getSourceName(), keyValues);
			String propertyDataType = this.objectCache.getPropertyDataType(mapping.getSourceName());
			// Entry row and column indexes are relative to the resized range, so the resizing
			// above must come first.
			CellReference resolvedRef = rangeRef.getCellReference(new int[] { entry.getRowIndex(), entry.getColumnIndex() });
			try {
				resolvedRef.setValue(this.workbook, propertyValue, propertyDataType);
			} catch (ParseException e) {
				throw new WorkbookException("Failed to convert '" + propertyValue + "' to '" + propertyDataType + "' in cell '" + resolvedRef.getReferenceString() + "'.");
			}
		}

		// now disable this mapping, since it has been resolved
		mapping.disable();
	}

	private void resolve(IMultiKeyMapping mapping) throws WorkbookException {
		TableSetup tableSetUp = new TableSetup(mapping.getKeyValues());
		ITableLayout tableLayout = tableSetUp.getTableLayout(this.setCache);
		int numRows = tableLayout.getRowCount();
		int numCols = tableLayout.getColumnCount();		
		
		// This cell-range must be expanded or shrunk to take the size of the
		// table layout.
		CellReference rangeRef = mapping.getCellReference();
			
		// Validations on rows	
		if(
			tableSetUp.getRowSetNames().size() > 0 && 
			mapping.isRowInsertNone() && 
			rangeRef.getHeight() < numRows
		)
			throw new WorkbookException("Non-expanding row area '" + rangeRef.getReferenceString() + "' in row '" + 
					mapping.getRowNumber() + "' is too small to accomodate the expanded row sets (" + numRows + " rows are needed).");

		// Validations on cols
		if(
			tableSetUp.getColumnSetNames().size() > 0 && 
			mapping.isColumnInsertNone() && 
			rangeRef.getWidth() < numCols
		)
			throw new WorkbookException("Non-expanding column area '" + rangeRef.getReferenceString() + "' in row '" + 
					mapping.getRowNumber() + "' is too small to accomodate the expanded column sets (" + numCols + " columns are needed).");

		int existingHeight = rangeRef.getHeight();
		int requiredHeight = numRows;
		int existingWidth = rangeRef.getWidth();
		int requiredWidth = numCols;

		// Height expansion and shrinking
		if(existingHeight > requiredHeight) {			
			rangeRef = rangeRef.rowShrink(this.workbook, requiredHeight);
		} else if (existingHeight < requiredHeight) {					
			rangeRef = rangeRef.rowExpand(this.workbook, requiredHeight, mapping.isRowInsertRange());
		}

		// Width expansion and shrinking
		if(existingWidth > requiredWidth) {
			rangeRef = rangeRef.colShrink(this.workbook, requiredWidth);
		} else if (existingWidth < requiredWidth) {		
			rangeRef = rangeRef.colExpand(this.workbook, requiredWidth, mapping.isColumnInsertRange());
		}

		// Create the actual dynamic mappings based on the information at hand.
		List<ITableEntry> entries = tableLayout.expand();
		Worksheet mappingSheet = getMappingSheetWithAvailableRows(entries.size());
		
		// Mark if there are no more mapping-sheets possible to create.
		if(mappingSheet == null)
			throw new WorkbookException("Dynamic " + mapping.getMappingType() + " mapping expands to " + entries.size() +
					" resolved mappings. Maximum number of mappings exceeded.");
		
		// append one mapping row per table entry, referring to the entry's cell
		// and carrying the entry's key values.
		Cells cells = mappingSheet.getCells();
		// NOTE: this works only if the rows are consecutive
		int lastRow = Math.max(cells.getMaxRow(), 0);

		for (int i = 0; i < entries.size(); i++) {
			ITableEntry entry = entries.get(i);
			String[] keyValues = entry.getKeys();
			CellReference resolvedRef = rangeRef.getCellReference(new int[] { entry.getRowIndex(), entry.getColumnIndex() });
			// One row is appended below the sheet's last used row, never in header row 0, for each
			// table entry. Column 1 holds the type, 2 the target cell reference as a formula, 3 the
			// description, 4 the source name, 5 and 6 "NONE", and the keys follow one per column
			// from 7.
			Row resolvedRow = cells.getRows().get(lastRow + 1);
			resolvedRow.get(IMapping.MAPPINGTYPE_COLUMN).setValue(mapping.getMappingType());
			resolvedRow.get(IMapping.CELLREFERENCE_COLUMN).setFormula(resolvedRef.getReferenceString());
			resolvedRow.get(IMapping.DESCRIPTION_COLUMN).setValue(mapping.getDescription());
			resolvedRow.get(IMapping.SOURCE_COLUMN).setValue(mapping.getSourceName());
			resolvedRow.get(IMapping.ROWEXPAND_COLUMN).setValue("NONE"); 
			resolvedRow.get(IMapping.COLUMNEXPAND_COLUMN).setValue("NONE");
			for (int k=0;k<keyValues.length;k++) {
				String key = keyValues[k];
				resolvedRow.get(IMapping.FIRSTKEY_COLUMN+k).setValue(key);			
			}
			lastRow++;
		}		
		
		// now disable this mapping, since it has been resolved into several mappings
		mapping.disable();
	}

	/**
	 * Example: nrows 65535 gives 65536 > 65535, so null is returned and the caller reports that
	 * the maximum number of mappings is exceeded.
	 */
	private Worksheet getMappingSheetWithAvailableRows(int nrows) {
		// Must handle situations where no more rows can be added
		if ((nrows + 1) > MAX_ROW_INDEX)
			return null;
		
		List<Worksheet> mappingSheets = getMappingSheets(this.workbook);

		// Step 1 : find the first mapping sheet that has room for nrows of mappings
		int sheetIx = -1;
		for (int i = 0; i < mappingSheets.size() && sheetIx == -1; i++) {
			Worksheet sheet = mappingSheets.get(i);
			// Index according to manual is not consequent with the API. Thus
			// difference of one.
			int lastRow = sheet.getCells().getMaxRow();
			// A sheet qualifies only while its last used row plus nrows stays below 65535. With
			// last row 65000 and 600 new rows the sum is 65600, so the next sheet is tried.
			if ((lastRow + nrows) < MAX_ROW_INDEX)
				sheetIx = i;
		}

		// Step 2 : if no sheet, create a new mapping sheet
		Worksheet worksheet = null;

		if (sheetIx != -1)
			worksheet = mappingSheets.get(sheetIx);
		else {
			// We must get a mapping name with a number that has not been used.
			boolean foundName = false;
			// EC-1, EC-2, ... are tried in turn and the first name with no sheet is taken. The new
			// sheet keeps the EC prefix, so later calls to getMappingSheets include it.
			int i = 1;
			String name = MAPPINGSHEET_PREFIX + "-" + i;
			String tmpName = name;
			while (!foundName) {
				Worksheet ws = this.workbook.getWorksheets().get(tmpName);
				if (ws != null) {
					i++;
					tmpName = MAPPINGSHEET_PREFIX + "-" + i;
				} else {
					name = tmpName;
					foundName = true;
				}
			}
			worksheet = this.workbook.getWorksheets().add(name);
		}

		// Step 3 : return the found or new mapping sheet
		return worksheet;
	}
		
	private void resolve(ISetMapping mapping) throws WorkbookException {
		
		TableSetup tableSetUp = new TableSetup(mapping.getSourceName());
		
		// Once the table set-up is created, we can request a fully expanded 
		// table layout. The height and width of this layout is used to 
		// determine if we should expand or shrink the current mapping area.
		//
		ITableLayout tableLayout = tableSetUp.getTableLayout(this.setCache);
		int numRows = tableLayout.getRowCount();
		int numCols = tableLayout.getColumnCount();

		List<String> keySet = this.setCache.getNamedSet(mapping.getSetName());
		String dataType = this.setCache.getDataTypeForNamedSet(mapping.getSetName());

		// This cell-range must be expanded or shrunk to take the size of the
		// named set.
		CellReference rangeRef = mapping.getCellReference();
			
		// Validations on rows	
		if(
			tableSetUp.getRowSetNames().size() > 0 && 
			mapping.isRowInsertNone() && 
			rangeRef.getHeight() < numRows
		)
			throw new WorkbookException("Non-expanding row area '" + rangeRef.getReferenceString() + "' in row '" + 
					mapping.getRowNumber() + "' is too small to accomodate the expanded row sets (" + numRows + " rows are needed).");

		// Validations on cols
		if(
			tableSetUp.getColumnSetNames().size() > 0 && 
			mapping.isColumnInsertNone() && 
			rangeRef.getWidth() < numCols
		)
			throw new WorkbookException("Non-expanding column area '" + rangeRef.getReferenceString() + "' in row '" + 
					mapping.getRowNumber() + "' is too small to accomodate the expanded column sets (" + numCols + " columns are needed).");

		// Resizing follows the size of the named set, while the insert-none checks above use the
		// table layout of the source name.
		int requiredSize = keySet.size();
		// The existing size is taken along the mapping direction.
		int existingSize = "ROWS".equals(mapping.getDirection()) ? rangeRef.getHeight() : rangeRef.getWidth();
		
		// Resize along the mapping direction
		if(existingSize > requiredSize) {			
			// Any direction other than "ROWS" is resized along columns.
			if("ROWS".equals(mapping.getDirection()))
				rangeRef = rangeRef.rowShrink(this.workbook, requiredSize);
			else
				rangeRef = rangeRef.colShrink(this.workbook, requiredSize);
		} else if (existingSize < requiredSize) {					
			if("ROWS".equals(mapping.getDirection()))
				rangeRef = rangeRef.rowExpand(this.workbook, requiredSize, mapping.isRowInsertRange());
			else
				rangeRef = rangeRef.colExpand(this.workbook, requiredSize, mapping.isColumnInsertRange());
		}

		// Create the actual dynamic mappings based on the information at hand.
		List<ITableEntry> entries = tableLayout.expand();
		Worksheet mappingSheet = getMappingSheetWithAvailableRows(entries.size());
		
		// Mark if there are no more mapping-sheets possible to create.
		if(mappingSheet == null)
			throw new WorkbookException("Dynamic " + mapping.getMappingType() + " mapping expands to " + entries.size() +
					" resolved mappings. Maximum number of mappings exceeded.");
		
		// append one constant mapping row per table entry, writing the set
		// value into the entry's cell.
		Cells cells = mappingSheet.getCells();
		// NOTE: this works only if the rows are consecutive
		int lastRow = Math.max(cells.getMaxRow(), 0);

		for (int i = 0; i < entries.size(); i++) {
			ITableEntry entry = entries.get(i);
			String[] keyValues = entry.getKeys();
			CellReference resolvedRef = rangeRef.getCellReference(new int[] { entry.getRowIndex(), entry.getColumnIndex() });
			Row resolvedRow = cells.getRows().get(lastRow + 1);
			// Each entry becomes a CONSTANT row with the target cell in column 2, the set's data
			// type in column 3 and the entry's first key as the value in column 4. When the
			// factory returns null for such rows, readMappingSheet turns them into
			// ResolvedValueMapping.
			resolvedRow.get(IMapping.MAPPINGTYPE_COLUMN).setValue("CONSTANT");
			resolvedRow.get(IMapping.CELLREFERENCE_COLUMN).setFormula(resolvedRef.getReferenceString());
			resolvedRow.get(ResolvedValueMapping.VALUE_COLUMN).setValue(keyValues[0]);
			resolvedRow.get(ResolvedValueMapping.VALUE_DATATYPE_COLUMN).setValue(dataType);
			lastRow++;
		}		
		
		// now disable this mapping, since it has been resolved into several mappings
		mapping.disable();
	}
	
	public Workbook getWorkbook() {
		return this.workbook;
	}
	
}
