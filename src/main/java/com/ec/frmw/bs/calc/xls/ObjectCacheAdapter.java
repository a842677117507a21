package com.ec.frmw.bs.calc.xls;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.ObjectCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MultiVersionKeyValue;
import com.ec.frmw.bs.calc.common.calcvalue.VersionKeyValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.xls.common.IObjectCache;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapts calculation module ObjectCache to Excel workbook format.
 */
public class ObjectCacheAdapter implements IObjectCache {
    
    private static final Logger LOG = Logger.getLogger(ObjectCacheAdapter.class);
    
    private ObjectCache objectCache = null;
    private Map<String, String> dataTypeByProperty = null;

    /**
     * Instantiates.
     * @param objectCache  the underlying ObjectCache
     * @param dataTypeByProperty  map of data types, one entry for each property-objectType pair
     */
    public ObjectCacheAdapter(ObjectCache objectCache, Map<String, String> dataTypeByProperty) {
        this.objectCache = objectCache;
        this.dataTypeByProperty = dataTypeByProperty;
    }

    /**
     * Gets the data type of a property.
     * @see com.ec.frmw.bs.xls.common.IObjectCache#getPropertyDataType(java.lang.String)
     */
    public String getPropertyDataType(String property) {
        // Returns null when the property has no registered data type.
        return dataTypeByProperty.get(property);
    }

    /**
     * Gets the value of a property.
     * @see com.ec.frmw.bs.xls.common.IObjectCache#getPropertyValue(java.lang.String, java.lang.String[])
     */
    public String getPropertyValue(String property, String[] xlsKeys) throws WorkbookException {
        // The property must have the form "attribute:objectType", e.g. "Code:ALLOC_STREAM".
        // Without a colon, index 1 throws ArrayIndexOutOfBoundsException, which the catch below
        // does not handle.
        String attributeName = property.split(":")[0];
        String objectType = property.split(":")[1];
        String value = null;

        LOG.debug("xlsKeys: " + Arrays.toString(xlsKeys));

        try {
            // Get the object key
            CalculationValue key = getCalcValueFromXLSKey(xlsKeys[0], "STRING", objectType);
            CalculationValue calcValue = null;
            if (key instanceof MultiVersionKeyValue) {
                // Get the attribute, a property was specified and the object is versioned
                CalculationValue date = CalculationValueHelper.getCalculationValue(xlsKeys[1], "DATE", "DAY");
                calcValue = objectCache.getObjectAttribute(key, attributeName, date);
            } else {
                // Get the attribute, a property was specified but the object is not versioned
                calcValue = objectCache.getObjectAttribute(key, attributeName);
            }

            // A missing attribute yields null rather than an exception.
            if (calcValue != null) {
                // Return attribute value
                if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
                    // Backwards compatible: return plain string form of the value
                    value = CalculationValueHelper.toString(calcValue);
                } else {
                    // Return key code of version
                    value = getXLSKeyFromCalcValue(calcValue);
                }
            }
            return value;
        } catch (CalculationException e) {
            // Wraps only CalculationException, naming the attribute and the object key for the
            // workbook user.
            throw new WorkbookException("Failed to get attribute '" + attributeName + "' for object '" + xlsKeys[0] + "'.", e);
        }
    }

    /**
     * Converts an XLS object key (versioned object key code, unversioned object key, or attribute value) to a calc value.
     * @param xlsKey  XLS object key (versioned object key code or unversioned object key or attribute value)
     * @param dataType  data type of calc value
     * @param objectType  object type to which calc value will be assigned (used for key values)
     * @return the calc value
     * @throws CalculationException if the conversion fails
     */
    public static CalculationValue getCalcValueFromXLSKey(String xlsKey, String dataType, String objectType) throws CalculationException {
        // Multi-version key codes are tested first, then single version key codes. Only plain
        // values use dataType and objectType.
        if (MultiVersionKeyValue.isMultiVersionKeyCode(xlsKey)) {
            return MultiVersionKeyValue.createFromKeyCode(xlsKey);
        } else if (VersionKeyValue.isVersionKeyCode(xlsKey)) {
            return VersionKeyValue.createFromKeyCode(xlsKey);
        } else {
            return CalculationValueHelper.getCalculationValue(xlsKey, dataType, objectType);
        }
    }

    /**
     * Converts a calc value to an XLS object key (versioned object key code, unversioned object key, or attribute value).
     * @param value  calculation value
     * @return the XLS object key
     * @throws CalculationException if the conversion fails
     */
    public static String getXLSKeyFromCalcValue(CalculationValue value) throws CalculationException {
        // Checks types in the same order as getCalcValueFromXLSKey. Any other value is written as
        // its plain string form.
        if (value instanceof MultiVersionKeyValue) {
            return ((MultiVersionKeyValue)value).keyCode();
        } else if (value instanceof VersionKeyValue) {
            return ((VersionKeyValue)value).keyCode();
        } else {
            return CalculationValueHelper.toString(value);
        }
    }

}
