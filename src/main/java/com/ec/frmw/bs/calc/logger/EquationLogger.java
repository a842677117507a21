/*
 * Records one equation or condition under an "equation" or "condition" element: its input and
 * output values with their subscripts, its result and its user messages. Values are cached as
 * nested maps keyed by variable name and then by subscript strings; inputs keep the first value
 * per key path and outputs the last. finish writes the caches as XML when equation logging is on,
 * passes them up to the calculation-object logger for merging across equations, and clears them.
 * Missing values are never recorded.
 */
package com.ec.frmw.bs.calc.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implementation of Equation Logger Interface (EquationLogger). Exceptions thrown that extends from LoggerException.
 */
public class EquationLogger extends Logger implements com.ec.frmw.bs.calc.mathml.logger.EquationLogger {
    private HashMap inputValues = null;
    private HashMap outputValues = null;
    private Map keyCodeMap = null;
    /**
     * Receives this equation's cached inputs and outputs in finish.
     */
    private CalcObjectLogger calcObjectLogger = null;
    
    // equation types, used by the block logger as well
    protected static String EQUATION = "equation";
    protected static String CONDITION = "condition";
    
    public EquationLogger(Logger parent, LogMgr logMgr, CalcObjectLogger calcObjectLogger, String equationType) {
        this.parentLogger = parent;
        this.logMgr = logMgr;
        this.keyCodeMap = this.logMgr.getKeyCodeMap();
        this.calcObjectLogger = calcObjectLogger;
        // Any type other than CONDITION yields an "equation" element.
        this.logElement = DocumentHelper.createElement(equationType.equals(CONDITION) ? "condition" : "equation");
    }
    
    /**
     * Walks every key but the last, creating intermediate maps, then sets the last key's value.
     * Example: keys [V,"A","B"] with value "5" give {V:{A:{B:"5"}}}; without overwrite, a later
     * "7" for the same path is dropped. A key that already holds a leaf where a map is needed
     * makes the cast throw.
     */
    private void addToInternalCache(HashMap cache, String []keys, Object value, boolean overwrite) {
        HashMap m = cache;
        
        for(int i = 0;i < keys.length - 1;i++) {
            HashMap m2 = (HashMap)m.get(keys[i]);
            
            if(m2 == null) {
                m2 = new HashMap();
                m.put(keys[i], m2);
            }
            
            m = m2;
        }
        
        String lastKey = keys[keys.length - 1];
        
        if(overwrite || !m.containsKey(lastKey)) {
            // Overwrite old value
            m.put(lastKey, value);
        }
    }
    
    private void dumpInternalCache(HashMap cache, String elmName) throws LoggerException {
        try {
            if(cache == null) {
                return;
            }
            
            Element topElm = logElement.addElement(elmName);

            Iterator vit = cache.entrySet().iterator();
            Element varElm;
            Map.Entry e;
            Object values;
            // Shared key-path buffer for key paths up to ten levels deep.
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
        } catch(Exception e) {
            throw new LoggerException("Error logging input/output variables", e);
        }
    }
    
    /**
     * Works like the object logger's walk, but a SetValue leaf becomes member-ref children, each
     * with its id and the code looked up from its scalar string, and any other leaf is cast to
     * String.
     */
    private void dumpRecursive(Object val, Element varElm, String []keysSoFar, int level) throws LoggerException {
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
                valElm.addAttribute(CalcObjectLogger.KEY + i, keysSoFar[i]);
                if(keyCodeMap.containsKey(keysSoFar[i])) {
                    valElm.addAttribute("code" + i, (String)keyCodeMap.get(keysSoFar[i]));
                }
            }

            if(val != null) {
                if(val instanceof SetValue) {
                    SetValue sv = (SetValue)val;
                    
                    valElm.addAttribute("member-count", "" + sv.getNumberOfValues());
                    
                    for(int i = 0; i < sv.getNumberOfValues();i++) {
                        Element e = valElm.addElement("member-ref");
                        
                        try {
                            e.addAttribute("id", CalculationValueHelper.toString(sv.getValue(i)));
                            ScalarValue keyval = sv.getValue(i).toScalarValue();
                            
                            String key = CalculationValueHelper.toString(keyval);
    
                            e.addAttribute("code", (String)keyCodeMap.get(key));
                        } catch(CalculationException e1) {
                            throw new LoggerException("Error logging variable element, " + varElm.getName() + ", where level is  " + level, e1);
                        }
                     }
                } else {
                    // Leaves are scalar strings from addInputValue and addOutputValue; sets were
                    // handled above.
                    valElm.addAttribute("value", (String)val);
                }
            }
        }
    }

    @Override
    public void addInputValue(String varName, CalculationValue[] subscripts, CalculationValue value) throws CalculationException {
        try {
            // A MissingValue is skipped entirely and does not mark this logger as logged.
            if(value instanceof MissingValue)  {
                return;
            }

            // Either flag is enough, because object-level logging needs this cache in finish even
            // when equation XML is off.
            if(logMgr.getConfig().logEquation() || logMgr.getConfig().logCalcObject()) {
                if(!this.logged) {
                    setLogged(true);
                }

                if(inputValues == null) {
                    inputValues = new HashMap();
                }

                // keys[0] is the variable name, followed by each subscript converted to a scalar
                // string, so two subscripts give three keys.
                String []keys = new String[subscripts.length + 1];

                keys[0] = varName;
                
                for(int i = 0;i < subscripts.length;i++) {
                    keys[i + 1] = CalculationValueHelper.toString(subscripts[i].toScalarValue());
                }
                
                Object objValue;

                // The scalar string is preferred; if that conversion throws, a clone of the
                // value's set form is stored instead.
                try {
                    objValue = CalculationValueHelper.toString(value.toScalarValue());
                } catch(Exception e) {
                    objValue = value.toSetValue().clone();
                }

                // false: the first value reported for a key path is kept.
                addToInternalCache(inputValues, keys, objValue, false);
            }
        } catch(Exception e) {
            throw new LoggerException("Error logging input value where name is " + varName + " and value is " + value, e);
        }
    }
    
    @Override
    public void addOutputValue(String varName, CalculationValue[] subscripts, CalculationValue value) throws CalculationException {
        try {
            if(value instanceof MissingValue) {
                return;
            }

            if(logMgr.getConfig().logEquation() || logMgr.getConfig().logCalcObject()) {
                if(!this.logged) {
                    setLogged(true);
                }

                if(outputValues == null) {
                    outputValues = new HashMap();
                }

                String []keys = new String[subscripts.length + 1];

                keys[0] = varName;
                
                for(int i = 0;i < subscripts.length;i++) {
                    keys[i + 1] = CalculationValueHelper.toString(subscripts[i].toScalarValue());
                }
                
                Object objValue = "";

                try {
                    objValue = CalculationValueHelper.toString(value.toScalarValue());
                } catch(Exception e) {
                    objValue = value.toSetValue().clone();
                }

                // true: the last value reported for a key path wins.
                addToInternalCache(outputValues, keys, objValue, true);
            }
        } catch(Exception e) {
            throw new LoggerException("Error logging output value where name is " + varName + " and value is " + value, e);
        }
    }

    @Override
    public void setResult(CalculationValue value) throws CalculationException {
        try {
            // Only with equation logging on; each call appends another result element, and a value
            // that cannot become a scalar raises a LoggerException.
            if(logMgr.getConfig().logEquation()) {
                if(!this.logged) {
                    setLogged(true);
                }

                Element resElm = logElement.addElement("result");
                ScalarValue sc = value.toScalarValue();

                resElm.setText(CalculationValueHelper.toString(sc));
            }
        } catch(Exception e) {
            throw new LoggerException("Error logging result with value " + value, e);
        }
    }

    @Override
    public void finish() throws CalculationException {
        if(inputValues != null) {   // only dump this for equation logging enabled
            if(logMgr.getConfig().logEquation()) {
                dumpInternalCache(inputValues, "input-variables");
            }

            // Handed on whenever the cache exists, whatever the equation flag; the object logger
            // itself ignores it when object logging is off.
            calcObjectLogger.logInputVariables(inputValues);

            // Clearing the cache keeps a second finish from dumping or passing the values again.
            inputValues = null;
        }


        if(outputValues != null) {
            // only dump this for equation logging enabled
            if(logMgr.getConfig().logEquation()) {
                dumpInternalCache(outputValues, "output-variables");
            }
            calcObjectLogger.logOutputVariables(outputValues);
            outputValues = null;
        }
    }

    @Override
    public void logUserMsg(String level, String msg, CalculationValue refObject) throws CalculationException {
        try {
            if(!this.logged) {
                setLogged(true);
            }

            // A null reference gives an empty object code; ref-objName is the mapped code when the
            // key-code map has one, otherwise the raw string.
            String objectCode = refObject == null ? "" : CalculationValueHelper.toString(refObject);
            
            Element e = DocumentHelper.createElement("user-msg");
            
            e.addAttribute("level", level);
            e.setText(msg);
            
            String code = (String)keyCodeMap.get(objectCode);
            
            if(code != null) {
                e.addAttribute("ref-objName", code);
            } else {
                e.addAttribute("ref-objName", objectCode);
            }
            
            // User messages go into the element at once, whatever the config, unlike values, which
            // wait for finish.
            logElement.add(e);
        } catch (Exception e) {
            throw new LoggerException("Error logging user message for level " + level + " with message " + msg, e);
        }
    }

}
