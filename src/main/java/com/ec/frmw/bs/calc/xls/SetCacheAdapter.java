package com.ec.frmw.bs.calc.xls;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.IteratorCache;
import com.ec.frmw.bs.calc.common.SetCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.xls.common.IParameterHandler;
import com.ec.frmw.bs.xls.common.ISetCache;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapts calculation module SetCache to Excel workbook format.
 */
public class SetCacheAdapter implements ISetCache {

    private SetCache setCache = null;
    private IteratorCache iteratorCache = null;
    private CalculationObject globalObject = null;
    private Map<String, String> dataTypeBySetName = null;

    private static Logger log = Logger.getLogger(SetCacheAdapter.class);

    /**
     * Instantiates.
     * @param setCache  source set cache
     * @param iteratorCache  source iterator cache
     * @param globalObject  source global object
     * @param dataTypeBySetName  map of data type, one entry for each named set
     */
    public SetCacheAdapter(SetCache setCache, IteratorCache iteratorCache, CalculationObject globalObject, Map<String, String> dataTypeBySetName) {
        this.setCache = setCache;
        this.dataTypeBySetName = dataTypeBySetName;
        this.iteratorCache = iteratorCache;
        this.globalObject = globalObject;
    }

    /**
     * Initializes with a <code>IParameterHandler</code> implementation.
     * @see com.ec.frmw.bs.xls.common.ISetCache#init(com.ec.frmw.bs.xls.common.IParameterHandler)
     */
    public void init(IParameterHandler parameterHandler) throws WorkbookException {
    }

    /**
     * Gets the <code>CalculationValue</code> for an iterator by its name. 
     * @param name  the iterator name
     * @return the iterator or null if name is not registered for an iterator
     */
    private CalculationValue getIterator(String name) {
        CalculationValue value = null;
        try {
            // Lookup failures become null so getNamedSet can fall through to the next source.
            value = iteratorCache.getIteratorValue(name);
        } catch (CalculationException e) {
        }
        return value;
    }

    /**
     * Gets the <code>CalculationValue</code> for a global attribute by its name.
     * @param name  the global attribute name
     * @return the global attribute or null if name is not registered for a global attribute
     */
    private CalculationValue getGlobalAttribute(String name) {
        return globalObject.getAttribute(name);
    }

    /**
     * Gets the <code>CalculationValue</code> for a named set by its name.
     * @param name  the set name
     * @return the set or null if name is not registered for a set
     */
    private CalculationValue getSet(String name) {
        CalculationValue value = null;
        try {
            // Same as getIterator: failures become null so the next source is tried.
            value = setCache.getSet(name);
        } catch (CalculationException e) {
        }
        return value;
    }

    /**
     * Gets the data type of a named set.
     * @see com.ec.frmw.bs.xls.common.ISetCache#getDataTypeForNamedSet(java.lang.String)
     */
    public String getDataTypeForNamedSet(String name) throws WorkbookException { 
        // Only one prefix is stripped. "(OBJ)Streams" and "(VER)Streams" therefore share the data
        // type of "Streams".
        if (name.startsWith("(OBJ)")) {
            name = name.substring("(OBJ)".length());
        } else if (name.startsWith("(VER)")) {
            name = name.substring("(VER)".length());
        }
        // Returns null for an unregistered set name.
        return dataTypeBySetName.get(name);
    }
    
    /**
     * Gets values of a named set.
     * @see com.ec.frmw.bs.xls.common.ISetCache#getNamedSet(java.lang.String)
     */
    public List<String> getNamedSet(String name) throws WorkbookException {

        // The exact name is tried first, so a set literally named with a prefix wins over prefix
        // handling.
        CalculationValue set = getSet(name);
        
        // By default, versions are grouped unless backwards compatibility is enabled. The prefixes
        // below override this default.
        boolean groupVersions = ! CalcParameters.isVersioningBackwardsCompatibilityEnabled();
        
        if (set == null) {
            if (name.startsWith("(OBJ)")) {
                // Get set values as unversioned objects
                set = getSet(name.substring("(OBJ)".length()));
                // "(OBJ)" gives one entry per object, with its versions grouped.
                groupVersions = true;
            } else if (name.startsWith("(VER)")) {
                // Get set values as object versions
                set = getSet(name.substring("(VER)".length()));
                // "(VER)" gives one entry per object version.
                groupVersions = false;
            }
        }
        if (set == null) {
            // Iterators and global attributes are looked up by the full name, prefix included.
            set = getIterator(name);
        } 
        if (set == null) {
            set = getGlobalAttribute(name);
        }

        // Fails only after sets, iterators and global attributes have all been tried.
        if (set == null) {
            throw new WorkbookException("Failed to find set, iterator or global attribute '" + name + "'.");
        }

        // Keys keep the order of the source list, and each one is converted like a single
        // attribute value.
        List<String> setKeys = new ArrayList<String>();
        try {
            // Iterators and global attributes are also converted to a set here. A value that
            // cannot be converted ends up in the catch below.
            SetValue setValue = set.toSetValue();
            List<CalculationValue> setValues = groupVersions ? setValue.asListWithGroupedVersions() : setValue.asList();
            for (CalculationValue value : setValues) {
                setKeys.add(ObjectCacheAdapter.getXLSKeyFromCalcValue(value));
                String setKey = ObjectCacheAdapter.getXLSKeyFromCalcValue(value);
                if (log.isDebugEnabled()) {
                    log.debug("Added " + setKey + " to XLS set");
                }
            }
        } catch (Exception e) {
            // Any exception, including runtime ones, is reported as a workbook error for this
            // name.
            throw new WorkbookException("Failed to find set '" + name + "'.", e);
        }
        return setKeys;
    }

}
