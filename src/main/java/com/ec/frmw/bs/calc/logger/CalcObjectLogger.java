/*
 * Collects, for one calculation object, the input and output values reported by its equation
 * loggers and writes them into a "calc-object" XML element. Values arrive as nested maps keyed by
 * variable name and then by subscripts, and are merged into per-object caches: inputs keep the
 * first value seen for a key path and outputs keep the last. finish then flattens each cache into
 * variable and value elements, with one key attribute per level and codes taken from the log
 * manager's key-code map. Child loggers for set equations and equation blocks are created on
 * request and recorded as the current child.
 */
package com.ec.frmw.bs.calc.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implementation of Calculation object Logger Interface (CalcObjectLogger). Exceptions thrown that extends from LoggerException.
 */
public class CalcObjectLogger extends Logger implements com.ec.frmw.bs.calc.mathml.logger.CalcObjectLogger {
    /**
     * Nested caches (variable name, then subscript keys, then value), created lazily on first
     * logging and cleared by finish.
     */
    private HashMap inputValues = null;
    private HashMap outputValues = null;
    private Map keyCodeMap = null;
    /**
     * Exists only when object logging was enabled at construction; finish removes it again if
     * nothing was written into it.
     */
    private Element inputValuesElm = null;

    // Use log4j logger as well for warning in old code that can't log correctly
    protected final org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(getClass());

    /**
     * Attribute prefix; the level index is appended, giving key0, key1 and so on.
     */
    public static final String KEY = "key";
    public static final String CALC_RULE_CODE = "calc-rule-code";
    public static final String CALC_RULE_OBJECT_ID = "calc-rule-id";
    
    public CalcObjectLogger(Logger parent, LogMgr logMgr) {
        this.parentLogger = parent;
        this.logMgr = logMgr;
        this.keyCodeMap = this.logMgr.getKeyCodeMap();
        this.logElement = DocumentHelper.createElement("calc-object");
        
        // Added at construction so it sits ahead of the output-variables element that finish
        // appends later.
        if(this.logMgr.getConfig().logCalcObject()) {
            inputValuesElm = logElement.addElement("input-variables");
        }
    }
    
    @Override
    public SetEquationLogger getSetEquationLogger() {
        // Returns null when equation logging is off, so callers must handle a null logger.
        SetEquationLogger logger = null;
        
        if(this.logMgr.getConfig().logEquation()) {
            logger = new SetEquationLogger(this, logMgr);
            this.childLogger = logger;
        }

        return logger;
    }

    @Override
    public EquationBlockLogger getEquationBlockLogger() {
        // Always created regardless of config, unlike the set-equation logger.
        EquationBlockLogger logger = new EquationBlockLogger(this, logMgr);

        this.childLogger = logger;

        return logger;
    }

    /**
     * Logs the inputs on this object level for the calculation to be able to list
     * up the external dependency set for this object
     */
    public void logInputVariables(HashMap inVars) throws LoggerException {
        try {
            // A null or empty map, or object logging switched off, is ignored without marking this
            // logger as logged.
            if(inVars != null && inVars.size() > 0 && logMgr.getConfig().logCalcObject() ) {
                if(!this.logged) {
                    setLogged(true);
                }
                
                if(inputValues == null) {
                    inputValues = new HashMap();
                }
                
                // false keeps an input already recorded for the same key path, so the first
                // reported value wins.
                mergeRecursive(inVars, inputValues, false);
            }
        } catch(Exception e) {
            throw new LoggerException("Error logging input variables: " + inVars, e);
        }
    }
    
    /**
     * Logs the outputs on this object level for the calculation to be able to list
     * up the external dependency set for this object
     */
    public void logOutputVariables(HashMap outVars) throws LoggerException {
        try {
            if(outVars != null && outVars.size() > 0 && logMgr.getConfig().logCalcObject()) {
                if(!this.logged) {
                    setLogged(true);
                }
                
                if(outputValues == null) {
                    outputValues = new HashMap();
                }
                
                // true overwrites, so the last reported output wins.
                mergeRecursive(outVars, outputValues, true);
            }
        } catch(Exception e) {
            throw new LoggerException("Error logging output variables: " + outVars, e);
        }
    }
    
    /**
     * Nested HashMap values are merged into matching nested maps in dest, which are created as
     * needed; leaf values are copied unless the key exists and overwriting is off. Example: dest
     * {X:{a:1}} and src {X:{a:2,b:3}} give {X:{a:1,b:3}} without overwrite and {X:{a:2,b:3}} with
     * it. If dest holds a leaf where src has a map, the cast throws and callers wrap the error in
     * a LoggerException.
     */
    private void mergeRecursive(HashMap src, HashMap dest, boolean overwriteValues) {
        Iterator it = src.entrySet().iterator();
        Map.Entry e;
        String key;
        Object value;
        
        while(it.hasNext()) {
            e = (Map.Entry)it.next();
            key = (String)e.getKey();
            value = e.getValue();
            
            if(value instanceof HashMap) {
                HashMap newDest = (HashMap)dest.get(key);
                
                if(newDest == null) {
                    newDest = new HashMap();
                    
                    dest.put(key, newDest);
                }
                
                mergeRecursive((HashMap)value, newDest, overwriteValues);
            } else if(overwriteValues || !dest.containsKey(key)) {
                dest.put(key, value);
            }
        }
    }
    
    private void dumpInternalCache(HashMap cache, Element topElm) {
        if(cache == null) {
            return;
        }
        
        Iterator vit = cache.entrySet().iterator();
        Element varElm;
        Map.Entry e;
        Object values;
        // Shared key-path buffer; holds key paths up to ten levels deep.
        String []tmp = new String[10];

        while(vit.hasNext()) {
            e = (Map.Entry)vit.next();
            varElm = topElm.addElement("variable");

            varElm.addAttribute("name", (String)e.getKey());
            
            values = e.getValue();
            
            if(values != null) {
                dumpRecursive(values, varElm, tmp, 0);
            }
        }
    }
    
    /**
     * Depth-first walk: each map level stores its key at keysSoFar[level], and each leaf becomes a
     * value element carrying key0 to key(level-1), plus codeN wherever the key-code map knows the
     * key. Example: variable V holding {A:{B:"5"}} yields value key0="A" key1="B" value="5".
     */
    private void dumpRecursive(Object val, Element varElm, String []keysSoFar, int level) {
        Element valElm;
        
        if(val instanceof HashMap) {
            Iterator it = ((HashMap)val).entrySet().iterator();
            Map.Entry e;
            
            while(it.hasNext()) {
                e = (Map.Entry)it.next();
                keysSoFar[level] = (String)e.getKey();
                
                dumpRecursive(e.getValue(), varElm, keysSoFar, level + 1);
            }
        } else {
            valElm = varElm.addElement("value");
            
            for(int i = 0;i < level;i++) {
                valElm.addAttribute(KEY + i, keysSoFar[i]);
                if (keyCodeMap.containsKey(keysSoFar[i])) {
                    valElm.addAttribute("code" + i, (String) keyCodeMap.get(keysSoFar[i]));
                }
            }
            // A null leaf still produces a value element, but one carrying only key attributes.
            if (val != null) valElm.addAttribute("value", val.toString());
        }
    }
    
    /**
     * Inputs go into the element created at construction; if none were cached and that element is
     * empty, it is removed. An output-variables element is added only when outputs were cached.
     * Both caches are cleared, so a repeat call adds nothing.
     */
    public void finish() throws LoggerException {
        try {
            if(inputValues != null) {
                dumpInternalCache(inputValues, inputValuesElm);
                inputValues = null;
            } else if(inputValuesElm != null && !inputValuesElm.hasContent()) {
                logElement.remove(inputValuesElm);
                inputValuesElm = null;
            }
            
            if(outputValues != null) {
                Element elm = logElement.addElement("output-variables");
                
                dumpInternalCache(outputValues, elm);
                
                outputValues = null;
            }
        } catch(Exception e) {
            throw new LoggerException("Error when finishing the logging to Caclulation Object where Key is " + logElement.attributeValue(KEY), e);
        }
    }

	@Override
	public void logSet(String name, String objectTypeCode, List<CalculationValue> elements) throws CalculationException {
		// Only writes a warning; the set is not recorded.
		log4j.warn(getClass().getName() + ".logSet(...) is not supported by old calculation engine.");
	}
}
