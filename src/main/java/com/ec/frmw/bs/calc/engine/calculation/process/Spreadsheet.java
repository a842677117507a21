/*
 * Runs an Excel workbook template as a calculation step. eval wraps the context's variable,
 * iterator, set and object caches in adapters and loads a fresh workbook from the template bytes.
 * It then passes XLSWorkbook.run a parameter map holding the period, start date, global object
 * attributes and iterator values, and saves the resulting workbook to the logger's output stream.
 * getReferencedSetNames and getReferencedVariableNamesRecursive read the workbook's mappings from
 * one instance that is loaded on first use and kept in asposeWorkbook. Every load goes through
 * getNewWorkbookInstance, which first replaces named-range references in the sheets whose names
 * start with "EC".
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Range;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.calculation.ObjectCache;
import com.ec.frmw.bs.calc.engine.calculation.SetCache;
import com.ec.frmw.bs.calc.engine.calculation.logger.WorkbookCalculationLogger;
import com.ec.frmw.bs.calc.xls.DataAccessHandler;
import com.ec.frmw.bs.calc.xls.MappingFactory;
import com.ec.frmw.bs.calc.xls.ObjectCacheAdapter;
import com.ec.frmw.bs.calc.xls.SetCacheAdapter;
import com.ec.frmw.bs.xls.common.IDataAccessHandler;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.IObjectCache;
import com.ec.frmw.bs.xls.common.IParameterHandler;
import com.ec.frmw.bs.xls.common.ISetCache;
import com.ec.frmw.bs.xls.common.ISetMapping;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.bs.xls.common.ParameterHandler;
import com.ec.frmw.bs.xls.common.WorkbookException;
import com.ec.frmw.bs.xls.engine.XLSWorkbook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The object representation of an Excel spreadsheet calculation.
 *
 *
 */
public class Spreadsheet extends CalculationBase
{
    /**
     * Template bytes; every call to getNewWorkbookInstance reads a new workbook from them, so the
     * template itself is never changed.
     */
    private byte[] templateWorkbook = null;
    private IMappingFactory mappingFactory = null;
    private IParameterHandler parameterHandler = null;
    /**
     * Loaded lazily by the first of the two reference queries and then reused by both; eval does
     * not use it and always loads its own instance.
     */
    private Workbook asposeWorkbook = null;

    /**
     * Constructor.
     *
     * @param contextId
     * @param objectId
     * @param daytime
     * @param code
     * @param name
     * @param scope
     * @param templateWorkbook
     * @param logPrflParamOverrideValueByCode
     *            this is a map of paramCode to paramValue, which override the
     *            parameter values, specified in the execution context of the
     *            execution. It can be used to override the values of
     *            Parameters that are specific to the log profile being
     *            executed.
     */
    public Spreadsheet(String contextId, String objectId, String daytime, String code, String name, String scope, byte[] templateWorkbook, Map<String, String> logPrflParamOverrideValueByCode)
    {
        super(contextId, objectId, daytime, code, name, "WORKBOOK", scope, logPrflParamOverrideValueByCode);
        this.templateWorkbook = templateWorkbook;

        this.mappingFactory = new MappingFactory();

        // The two names match the keys that eval puts into the parameter map before calling run.
        this.parameterHandler = new ParameterHandler(new HashSet<String>(Arrays.asList(new String[]{"daytime", "time_scope_code"})));
    }

    /** {@inheritDoc} */
    @Override
    public void eval(ExecutionContext ctx) throws CalculationException
    {
        // The cast requires the context's logger to be a WorkbookCalculationLogger.
        WorkbookCalculationLogger logger = (WorkbookCalculationLogger)ctx.getLogger();

        IDataAccessHandler dataAccessHandler = new DataAccessHandler(ctx.getVariableCache(), ctx.getIteratorCache(), ctx.getResponseParameterMap(),
                ctx.getObjectMeta().getDataTypeByObjectType(), logger);

        SetCache calcSetCache = ctx.getSetCache();
        ObjectCache calcObjectCache = ctx.getObjectCache();

        // Keys have the form "attribute:objectType". For example, attribute "volume" on object
        // type "WELL" is stored as "volume:WELL", mapped to that attribute's data type for the
        // object cache adapter.
        Map<String, String> dataTypeByProperty = new HashMap<String, String>();
        for (String objectTypeCode : ctx.getObjectMeta().getObjectTypeCodes())
        {
            for (String attributeName : ctx.getObjectMeta().getAttributesForObjectTypeCode(objectTypeCode))
            {
                String property = attributeName + ":" + objectTypeCode;
                String dataType = ctx.getObjectMeta().getAttributeDataType(objectTypeCode, attributeName);
                dataTypeByProperty.put(property, dataType);
            }
        }

        ISetCache setCache = new SetCacheAdapter(calcSetCache, ctx.getIteratorCache(), ctx.getGlobalObject(), calcSetCache.getDataTypeBySetName());
        IObjectCache objectCache = new ObjectCacheAdapter(calcObjectCache, dataTypeByProperty);

        // execute the calculation spreadsheet
        String summary = null;
        XLSWorkbook workbook = null;
        OutputStream logOS = null;
        try
        {
            try
            {
                // Any failure while loading or wrapping the workbook is reported as an
                // EvaluationException carrying the context path.
                workbook = new XLSWorkbook(getNewWorkbookInstance(), dataAccessHandler, mappingFactory, parameterHandler, setCache, objectCache,
                            ctx.getDaytimeHelper().getDaytimeHelper());
            }
            catch(Exception e)
            {
                throw new EvaluationException("Exception ocurred during creation of workbook for spreadsheet " + ctx.getPath(), e);
            }

            // Get the parameters
            String calcPeriod = ctx.getParameters().getValue("period");
            String daytime = ctx.getParameters().getValue("transaction-startdate");

            // Entries are added in a fixed order: daytime and time_scope_code first, then global
            // attributes, then iterator values. A later put with the same key overwrites an
            // earlier one, so an iterator named like a global attribute wins.
            Map<String, String> params = ctx.getParameters().getParametersRaw();
            params.put("daytime", daytime);
            params.put("time_scope_code", calcPeriod);

            // add the global object attributes to the params
            CalculationObject global = ctx.getObjectCache().getGlobal();
            Map<String, CalculationValue> globalAttributes = global.getAttributes();
            for (String name : globalAttributes.keySet())
            {
                // Attribute values are passed to the workbook in the key form produced by
                // ObjectCacheAdapter, not as raw calculation values.
                String value = ObjectCacheAdapter.getXLSKeyFromCalcValue(globalAttributes.get(name));
                params.put(name, value);
            }

            // add the iterator values to the params
            Map<String, CalculationValue> iteratorValueByName = ctx.getIterators();
            for (String name : iteratorValueByName.keySet())
            {
                CalculationValue value = iteratorValueByName.get(name);
                params.put(name, ObjectCacheAdapter.getXLSKeyFromCalcValue(value));
            }

            // Start the logger for this calc item
            logOS = logger.startWorkbook();

            summary = workbook.run(params);
        }
        catch (WorkbookException e)
        {
            throw new EvaluationException("Exception ocurred during execution of spreadsheet " + ctx.getPath(), e);
        }
        catch (CalculationException e)
        {
            throw new EvaluationException("Exception ocurred during execution of spreadsheet " + ctx.getPath(), e);
        }
        catch (IOException e)
        {
            throw new EvaluationException("Exception ocurred during execution of spreadsheet " + ctx.getPath(), e);
        }
        finally
        {
            // The finally block runs only if the log stream was opened. The EC sheets are removed
            // only when all three log-profile checks pass. Save, close and finishWorkbook are
            // chained through nested finally blocks, so each later step still runs when an earlier
            // one throws. Any exception here is logged rather than rethrown, so it does not
            // replace an exception from the try block.
            if (logOS != null)
            {
                try
                {
                    if( ctx.getLogProfile().isEnabled("XLS_WORKBOOKS") &&
                        ctx.getLogProfile().isYesNoContainValue("XLS_DELETE_EC_SHEET") &&
                        ctx.getLogProfile().isEnabled("XLS_DELETE_EC_SHEET"))
                    {
                        removeECMappingSheetForWorkbook(workbook);
                    }

                    try
                    {
                        workbook.getWorkbook().save(logOS, 5);
                    }
                    finally
                    {
                        try
                        {
                            logOS.close();
                        }
                        finally
                        {
                            logger.finishWorkbook();
                        }
                    }
                }
                catch(Exception e)
                {
                    log.error("Failed to finish workbook logger.", e);
                }
            }
        }

        log.debug("Execution summary: " + summary);
        log.debug("Finished Evaluating Spreadsheet: " + ctx.getPath());

    }

    /**
     * Removes the sheet "EC", then "EC-1", "EC-2" and so on, stopping at the first missing number.
     * For example, with EC-1, EC-2 and EC-4 present, EC-4 is kept.
     */
    private void removeECMappingSheetForWorkbook(XLSWorkbook workbook)
    {
        workbook.getWorkbook().getWorksheets().removeAt("EC");

        boolean finishedDeleting = true;
        int i = 1;
        while (finishedDeleting)
        {
            Worksheet ws = workbook.getWorkbook().getWorksheets().get("EC-" + i);
            if (ws != null)
            {
                workbook.getWorkbook().getWorksheets().removeAt("EC-" + i);
                i++;
            }
            else
            {
                finishedDeleting = false;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getReferencedSetNames() throws CalculationException
    {
        // Loads the shared instance on first use; a load failure is rethrown as
        // EvaluationException and leaves the field null, so the next call tries again.
        if(this.asposeWorkbook == null)
        {
            try
            {
                this.asposeWorkbook = getNewWorkbookInstance();
            }
            catch(Exception e)
            {
                throw new EvaluationException("Failed to get referenced sets from spreadsheet. ", e);
            }
        }

        Set<String> setNames = new HashSet<String>();
        // A set mapping adds its set name and a multi-key mapping adds all of its key sets; other
        // mapping types add nothing. The HashSet drops duplicates.
        List<IMapping> mappings = XLSWorkbook.getMappings(this.asposeWorkbook, mappingFactory);
        for(int i = 0; i < mappings.size(); i++)
        {
            // if it is a SetMapping
            IMapping mapping = mappings.get(i);
            if(mapping instanceof ISetMapping)
            {
                ISetMapping setMapping = (ISetMapping)mapping;
                setNames.add(setMapping.getSetName());
            }
            else if(mapping instanceof IMultiKeyMapping)
            {
                IMultiKeyMapping multiKeyMapping = (IMultiKeyMapping)mapping;
                setNames.addAll(multiKeyMapping.getKeySets());

            }
        }

        return setNames;
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getReferencedVariableNamesRecursive() throws CalculationException
    {
        if(this.asposeWorkbook == null)
        {
            try
            {
                this.asposeWorkbook = getNewWorkbookInstance();
            }
            catch(Exception e)
            {
                throw new EvaluationException("Failed to get referenced sets from spreadsheet. ", e);
            }
        }

        Set<String> sourceNames = new HashSet<String>();
        // Only the source names of multi-key mappings count as referenced variables.
        // ProcessElementBase.registerLocalVariables uses this result to choose which local
        // variables to register.
        List<IMapping> mappings = XLSWorkbook.getMappings(this.asposeWorkbook, mappingFactory);
        for(int i = 0; i < mappings.size(); i++)
        {
            IMapping mapping = mappings.get(i);
            if(mapping instanceof IMultiKeyMapping)
            {
                IMultiKeyMapping multiKeyMapping = (IMultiKeyMapping)mapping;
                sourceNames.add(multiKeyMapping.getSourceName());
            }
        }

        return sourceNames;
    }

    @SuppressWarnings("resource")
    private Workbook getNewWorkbookInstance() throws Exception
    {
        Workbook asposeWorkbook = null;

        new LicensedWorkbook();
        // The input stream is closed in finally, even when loading the workbook throws.
        ByteArrayInputStream is = new ByteArrayInputStream(this.templateWorkbook);
        try
        {
            asposeWorkbook = new LicensedWorkbook(is);
        }
        finally
        {
            is.close();
        }

        // Replace named range references in the third column of the EC sheets
        // with the ranges they refer to
        Map<String, String> namedRangesMap = new HashMap<String, String>();
        // Maps each named range's name to its refers-to text. A null array leaves the map empty,
        // so no cell is rewritten.
        Range[] namedRange = asposeWorkbook.getWorksheets().getNamedRanges();
        for(int i = 0; namedRange != null && i < namedRange.length; i++)
        {
            namedRangesMap.put(namedRange[i].getName(), namedRange[i].getRefersTo());
        }

        WorksheetCollection worksheets = asposeWorkbook.getWorksheets();
        for(int j = 0; j < worksheets.getCount(); j++)
        {
            Worksheet worksheet = worksheets.get(j);

            // This matches "EC" itself as well as "EC-1", "EC-2" and any other sheet whose name
            // starts with "EC".
            if(worksheet.getName().startsWith("EC"))
            {
                Cells cells = worksheet.getCells();
                for(int i = 0; i < cells.getMaxRow(); i++)
                {
                    Cell cell = cells.get(i, IMapping.CELLREFERENCE_COLUMN);
                    String formula = cell.getFormula();
                    // Only a formula that is exactly "=" plus a range name is rewritten. For
                    // example, "=Rates", where Rates is a named range, becomes that range's
                    // refers-to text, while "=A1+B1" is left as it is.
                    if(formula != null && formula.startsWith("="))
                    {
                        formula = formula.substring(1);
                        if(namedRangesMap.containsKey(formula))
                        {
                            formula = namedRangesMap.get(formula);
                            cell.setFormula(formula);
                        }
                    }
                }
            }
        }

        // Each call returns a new, independent instance, so changes made during one eval never
        // reach another.
        return asposeWorkbook;
    }
}
