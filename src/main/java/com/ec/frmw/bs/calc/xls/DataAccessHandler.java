package com.ec.frmw.bs.calc.xls;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationVariable;
import com.ec.frmw.bs.calc.common.IteratorCache;
import com.ec.frmw.bs.calc.common.VariableCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.mathml.exception.UserException;
import com.ec.frmw.bs.xls.common.IDataAccessHandler;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class receives calls from mapping objects encapsulating cells in a spreadsheet and
 * provides the required data. A VariableCache object is used to provide the data to be
 * read, and to store data to be written.
 *<br><br>
 * Implements the IDataAccessHandler interface of the bs-xls library. 
 */
public class DataAccessHandler implements IDataAccessHandler {

	private Logger log = Logger.getLogger(getClass());

	/** Gets the values of read variables and stores the values of written variables */
	private VariableCache variableCache = null;
	
	/** Gets values of iterators */
	private IteratorCache iteratorCache = null;
	
	/** Gets value types for specific dimension types */
	private Map<String, String> dataTypeByObjectType = null;

	/** Maps signatures of variables to their corresponding CalculationVariable objects */
	private Map<String, CalculationVariable> variableByName = new HashMap<String, CalculationVariable>();
	
	/** Records calculation data */
	private DataLogger dataLogger = null;
	
	/** Values of response parameters by their name */
	private Map<String, Object> responseParamValueByName = null;

	/**
	 * Creates a DataAccessHandler instance.
	 * @param variableCache Gets values for variables and stores values of variables
	 * @param iteratorCache Gets values of iterators
	 * @param responseParamValueByName Map in which new values of response parameters are stored
	 * @param dataTypeByObjectType Set of data types for dimension types
	 */
	public DataAccessHandler(VariableCache variableCache, IteratorCache iteratorCache,
			Map<String, Object> responseParamValueByName,
			Map<String, String> dataTypeByObjectType, DataLogger dataLogger) {
		this.variableCache = variableCache;
		this.iteratorCache = iteratorCache;
		this.responseParamValueByName = responseParamValueByName;
		// Lookups by a mapping's source name resolve through this map. If two variables share a
		// name, the last one wins.
		for (CalculationVariable variable : variableCache.getVariables()) {
			variableByName.put(variable.getName(), variable);
		}
		this.dataTypeByObjectType = dataTypeByObjectType;
		this.dataLogger = dataLogger;
	}


	/**
	 * Returns the number of values in the key portion of the specified mapping. For mappings
	 * referencing a variable, this is the number of dimensions of the variable; otherwise the
	 * number of key values of the mapping is returned.
	 */
	@Override
	public int getKeyCount(IMultiKeyMapping mapping) throws WorkbookException {
		String name = mapping.getSourceName();
		// A mapping without a source name is not tied to a variable, so its own key values give
		// the count.
		if (name != null) {
			CalculationVariable variable = variableByName.get(name);
			if (variable != null) {
				return variable.getNumberOfDimensions();
			}
			throw new WorkbookException("Failed to get number of keys for unknown variable '"
					+ name + "'.");
		}
		return mapping.getKeyValues().size();
	}

	/**
	 * Returns the time scope code for a date key of a variable reference.
	 */
	@Override
	public String getTimeScopeCode(IMultiKeyMapping dataMapping, int dim) throws WorkbookException {
		
		String name = dataMapping.getSourceName();
		CalculationVariable variable = variableByName.get(name);
		if (variable == null) {
			throw new WorkbookException("Failed to get time scope code for unknown variable '"
					+ name + "'.");
		}
		// The dimension's object type itself is returned as the time scope code. SUB_DAY has no
		// fixed code and is rejected.
		String dimObjectType = variable.getDimensionObjectTypes()[dim];
		if ("SUB_DAY".equals(dimObjectType)) {
			throw new WorkbookException("Time scope code for sub-daily dimensions must be specified in the corresponding key cell.");
		}
		return dimObjectType;
		
	}
	
	/**
	 * Returns true if the specified key of a variable reference represents a date value.
	 */
	@Override
	public boolean isDateKey(IMultiKeyMapping dataMapping, int dim) {
		
		String name = dataMapping.getSourceName();
		CalculationVariable variable = variableByName.get(name);
		// An unknown variable counts as a non-date key here. validate reports the unknown
		// signature instead.
		if (variable == null) {
			return false;
		}
		String objectType = variable.getDimensionObjectTypes()[dim];
		return CalculationValueHelper.isDateObjectType(objectType);
	
	}
	
	/**
	 * Processes a list of mapping objects representing data contained in read cells.
	 * Must set the corresponding transfer data for each mapping using the following method:
	 * <code>mapping.setTransferData(value, dataType, status, message);</code>
	 */
	@Override
	public void processReadMappings(List<IMapping> mappings) throws WorkbookException {
		log.info("Processing " + mappings.size() + " read mappings.");

		for (int i = 0; i < mappings.size(); i++) {
			String transferDataValue = null;
			String transferDataType = null;
			String transferStatusMessage = null;
			String signature = null;
			CalculationValue[] indices = null;
			CalculationValue calcValue = null;
			CalculationVariable variable = null;

			// Each later step runs only while the status is still OK.
			int transferStatusCode = IMapping.TransferStatus.OK;  // Default

			IMapping mapping = mappings.get(i);
			
			// Skip unknown mappings
			if (!(mapping instanceof MappingFactory.ReadMapping)) {
				transferStatusMessage = "Skip unknown mapping type " + mapping.getClass().getName();
				transferStatusCode = IMapping.TransferStatus.SKIPPED;
				log.warn(transferStatusMessage);
			} else {
				MappingFactory.ReadMapping readMapping = (MappingFactory.ReadMapping) mapping;
				
				// Get the signature and the values of the indices as CalculationValue objects
				// of the correct data type. 
				signature = readMapping.getSourceName();
				variable = variableByName.get(signature);
				indices = new CalculationValue[variable.getNumberOfDimensions()];
				for (int d = 0; d < indices.length; d++) {
					String objectType = variable.getDimensionObjectTypes()[d];
					String dataType = dataTypeByObjectType.get(objectType);
					// Object types without a configured data type are parsed as STRING.
					if (dataType == null)
						dataType = "STRING";
					try {
						String xlsKey = readMapping.getKeyValues().get(d);
						indices[d] = ObjectCacheAdapter.getCalcValueFromXLSKey(xlsKey, dataType, objectType);
					} catch (CalculationException ex) {
						transferStatusMessage = "Error ocurred for variable '" + signature + "' key="
								+ (d + 1) + ": " + ex.getMessage();
						transferStatusCode = IMapping.TransferStatus.ERROR;
						log.error(transferStatusMessage, ex);
					}
				}
				
				// Get the value of the variable from the cache
				if (transferStatusCode == IMapping.TransferStatus.OK) {
					try {
						calcValue = variableCache.lookupVariableValue(signature, indices);
					} catch (CalculationException ex) {
						transferStatusMessage = "Error ocurred for variable '" + signature + "': "
								+ ex.getMessage();
						transferStatusCode = IMapping.TransferStatus.ERROR;
						log.error(transferStatusMessage, ex);
					}
				}
				
				// Convert the value to a string
				if (transferStatusCode == IMapping.TransferStatus.OK) {
					// A null or MissingValue gives a null transfer value with status OK. This is an
					// empty cell, not an error.
					if (calcValue != null && !(calcValue instanceof MissingValue)) {
						try {
							// The flag chooses which formatting is used for the cell text.
							if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
								transferDataValue = CalculationValueHelper.toString(calcValue);
							} else {
								transferDataValue = ObjectCacheAdapter.getXLSKeyFromCalcValue(calcValue);
							}
						} catch (CalculationException ex) {
							transferStatusMessage = "Error ocurred for variable '" + signature + "': "
									+ ex.getMessage();
							transferStatusCode = IMapping.TransferStatus.ERROR;
							log.error(transferStatusMessage, ex);
						}
					} else {
						transferDataValue = null;
					}
				}
				
				// Set the data type
				if (transferStatusCode == IMapping.TransferStatus.OK) {
					// The variable's declared data type wins. The type is taken from the value
					// only when none is declared.
					transferDataType = variable.getDataType();
					if (transferDataType == null) {
						try
						{
							transferDataType = CalculationValueHelper.getDataType(calcValue);
						}
						catch (CalculationException ex) {
							transferStatusMessage = "Error ocurred for variable '" + signature + "': "
								+ ex.getMessage();
							transferStatusCode = IMapping.TransferStatus.ERROR;
							log.error(transferStatusMessage, ex);
						}
					}
				}
			}

			// Set the transfer data to the mapping object
			try {
				// Runs for every mapping, including skipped and failed ones, so each cell receives
				// a status. For a skipped mapping the data logger receives null signature, indices
				// and value.
				mapping.setTransferData(transferDataValue, transferDataType,
						transferStatusCode, transferStatusMessage);
				
				if (dataLogger != null) {
					dataLogger.addInputValue(signature, indices, calcValue);
				}
			} catch (Exception e) {
				// Only a mapping still at OK is downgraded. An ERROR or SKIPPED set earlier is
				// kept.
				if (transferStatusCode == IMapping.TransferStatus.OK) {
					mapping.setTransferDataStatus(IMapping.TransferStatus.ERROR, e.getMessage());
				}
				log.error(transferStatusMessage, e);
			}
		}

		log.info("Done processing " + mappings.size() + " read mappings.");
	}

	/**
	 * Processes a list of mapping objects representing cells that have to be written.
	 * Calls setTransferDataStatus() for each mapping object to indicate if an error
	 * occurred or the mapping was skipped.
	 */
	@Override
	public void processWriteMappings(List<IMapping> mappings) throws WorkbookException {
		log.info("Processing " + mappings.size() + " write mappings.");

		for (IMapping mapping : mappings) {
			String transferMessage = null;
			int transferStatus = IMapping.TransferStatus.OK;  // Default
			
			// Specical handling for cells that contain error or warning messages.
			if (mapping instanceof MappingFactory.MessageMappingBase) {
				MappingFactory.MessageMappingBase messageMapping = (MappingFactory.MessageMappingBase) mapping;
				Object data = messageMapping.getTransferData();
				if (data != null) {
					String message = data.toString();
					// Blank messages are ignored. Without a data logger, the message is not
					// logged.
					if (message.trim().length() > 0) {
						if (dataLogger != null) {
							dataLogger.logUserMsg(messageMapping.getMappingType(), message, null);
						}
						
						// Throw an exception for errors to stop further processing
						if (messageMapping instanceof MappingFactory.ErrorMapping) {
							// Throwing ends the loop, so mappings later in the list get no status.
							throw new WorkbookException(message, new UserException(message));
						}
						
					}
				}
			}
			
			// Special handling for response parameters.
			else if (mapping instanceof MappingFactory.ResponseMapping) {
				MappingFactory.ResponseMapping responseMapping = (MappingFactory.ResponseMapping) mapping;
				Object value = responseMapping.getTransferData();
				String name = responseMapping.getAttributeName();
				// A null name or value leaves the map unchanged. A repeated name keeps the last
				// value.
				if (name != null && value != null) {
					responseParamValueByName.put(name, value);
				}
			}
			
			// Store all other cells to the respective variables
			else if (mapping instanceof MappingFactory.WriteMapping) {
				MappingFactory.WriteMapping writeMapping = (MappingFactory.WriteMapping) mapping;
				String signature = writeMapping.getSourceName();
				CalculationVariable variable = variableByName.get(signature);
				CalculationValue[] indices = new CalculationValue[variable.getNumberOfDimensions()];
				for (int d = 0; d < indices.length; d++) {
					String objectType = variable.getDimensionObjectTypes()[d];
					String dataType = dataTypeByObjectType.get(objectType);
					if (dataType == null) {
						dataType = "STRING";
					}
					try {
						String xlsKey = writeMapping.getKeyValues().get(d);
						indices[d] = ObjectCacheAdapter.getCalcValueFromXLSKey(xlsKey, dataType, objectType);
					}
					catch (CalculationException ex) {
						transferMessage = "Error ocurred for variable '" + signature + "' key="
								+ (d + 1) + ": " + ex.getMessage();
						transferStatus = IMapping.TransferStatus.ERROR;
						log.error(transferMessage, ex);
					}
				}
				// The value is converted and stored only when every key was parsed. Otherwise the
				// variable is left unchanged.
				if (transferStatus == IMapping.TransferStatus.OK) {
					try {
						String objectType = variable.getObjectType();
						String dataType = variable.getDataType();
						// A blank declared type falls back to the type the cell reports.
						if (dataType == null || dataType.trim().length() == 0) {
							dataType = writeMapping.getTransferDataType();
						}
						String value = writeMapping.getTransferData(dataType);
						// An empty or null cell writes nothing to the cache and keeps status OK.
						if (value != null && value.length() > 0) {
							CalculationValue calcValue = ObjectCacheAdapter.getCalcValueFromXLSKey(value, dataType, objectType);
							variableCache.setVariableValue(signature, indices, calcValue);
							
							if (dataLogger != null) {
								dataLogger.addOutputValue(signature, indices, calcValue);
							}
						}
					} catch (CalculationException ex) {
						transferMessage = "Error ocurred for variable '" + signature + "': "
								+ ex.getMessage();
						transferStatus = IMapping.TransferStatus.ERROR;
						log.error(transferMessage, ex);
					} catch (ParseException ex) {
						transferMessage = "Error ocurred for variable '" + signature + "': "
								+ ex.getMessage();
						transferStatus = IMapping.TransferStatus.ERROR;
						log.error(transferMessage, ex);
					}
				}
			} 

			// Skip any unknown mapping objects.
			else {
				transferMessage = "Skip unknown mapping type " + mapping.getMappingType()
						+ " (" + mapping.getClass().getName() + ")";
				transferStatus = IMapping.TransferStatus.SKIPPED;
				log.warn(transferMessage);
			}
			
			// Every mapping that reaches here gets a status. On success the message is null.
			mapping.setTransferDataStatus(transferStatus, transferMessage);
		}

		log.info("Done processing " + mappings.size() + " write mappings.");
	}


	/**
	 * Performs custom validations of iterator, read and write mappings. Returns a message if
	 * there is something wrong with the called mapping object, otherwise null. Only formal
	 * correctness is checked here.
	 */
	@Override
	public String validate(IMapping mapping) throws WorkbookException {
		
		if (mapping instanceof MappingFactory.IteratorMapping) {
			MappingFactory.IteratorMapping iteratorMapping = (MappingFactory.IteratorMapping) mapping;
			String iteratorName = iteratorMapping.getParameterName();
			if (iteratorName == null) {
				return "Missing iterator name in cell " + iteratorMapping.getCellName(IMapping.SOURCE_COLUMN);
			}   
			CalculationValue calcValue = null;
			try {
				calcValue = iteratorCache.getIteratorValue(iteratorName);
			} catch (CalculationException ex) {
				log.error(ex);
				return "Error in cell " + iteratorMapping.getCellName(IMapping.SOURCE_COLUMN) + ": " + ex.getMessage();
			}
			try {
				CalculationValueHelper.toString(calcValue);
			} catch (CalculationException ex) {
				log.error(ex);
				return "Error in cell " + iteratorMapping.getCellName(IMapping.SOURCE_COLUMN) + ": " + ex.getMessage();
			}
		}

		// Only read and write mappings are checked for signature and key count. A key count equal
		// to the variable's dimension count keeps the key lookups in the processing loops in
		// range.
		if (mapping instanceof MappingFactory.ReadMapping || mapping instanceof MappingFactory.WriteMapping) {

			IMultiKeyMapping multiKeyMapping = (IMultiKeyMapping) mapping;

			// Match signature; only that way we can now if the signature is invalid
			String signature = multiKeyMapping.getSourceName();
			if (signature == null) {
				return "Missing variable signature in cell " + multiKeyMapping.getCellName(IMapping.SOURCE_COLUMN);
			}   
			CalculationVariable variable = variableByName.get(signature);
			if (variable == null) {
				return "Unknown variable '" + signature + "' in cell " + multiKeyMapping.getCellName(IMapping.SOURCE_COLUMN);
			}

			// Check number of indices
			String[] dimensions = variable.getDimensionObjectTypes();
			if (multiKeyMapping.getKeyValues().size() != dimensions.length) {
				return "Invalid number of keys for variable '" + signature + "' in row "
					+ multiKeyMapping.getRowNumber() + " (got "
					+ multiKeyMapping.getKeyValues().size() + ", expected " + dimensions.length
					+ ").";
			}

		}

		// null means the mapping passed validation.
		return null; 
	}
	

	/**
	 * Returns the value of the named iterator as a string.
	 */
	@Override
	public String getAttributeValue(String name)
			throws WorkbookException {
		// Exceptions from the lookup or the formatting are thrown as a WorkbookException.
		CalculationValue calcValue = null;
		String stringValue = null;
		try {
			calcValue = 
				iteratorCache.getIteratorValue(name);
		} catch (CalculationException e1) {
			throw new WorkbookException("Failed to get value of iterator '" + name + "': "
					+ e1.getMessage(), e1);
		}
		try {
			stringValue = 
				CalculationValueHelper.toString(calcValue);
		} catch (CalculationException e3) {
			throw new WorkbookException("Failed to format value of iterator '" + name + "': "
					+ e3.getMessage(), e3);
		}
		return stringValue;
	}
	
}
