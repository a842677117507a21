/*
 * Builds the root calc_period element of the calculation log and writes the run-wide sections into
 * it: input parameters, variable definitions, the object list, input and output variable values,
 * and errors. LogMgr creates one instance, and pass and task loggers hang below it. Each getter
 * replaces the tracked child, and a child attaches its element through setLogged only once it
 * logs. logObjectCache also builds the key-to-code map stored on LogMgr, which later calls use to
 * show codes next to object keys, including in error stack traces through replaceObjectId.
 * Failures while writing are rethrown as LoggerException.
 */
package com.ec.frmw.bs.calc.logger;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.CalculationVariable;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.VariableCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PeriodLogger extends Logger {

    public static final String START = "period-start";
    public static final String END = "period-end";

    /**
     * The root has no parent, so setLogged calls coming up from children stop here.
     */
    public PeriodLogger(LogMgr logMgr) {
        logElement = DocumentHelper.createElement("calc_period");
        this.logMgr = logMgr;
    }

    /**
     * Replaces the tracked child, so clear() releases only the latest pass logger; earlier ones
     * stay in the tree only if they attached themselves through setLogged.
     */
    public PassLogger getPassLogger() {
        PassLogger logger = new PassLogger(this, logMgr);
        childLogger = logger;
        return logger;
    }

    public void logInputParameters(CalcParameters params) throws LoggerException {
        logInputParameters(params.getAllParams());
    }

    public void logInputParameters(UserEvent userEvent) throws LoggerException {
        logInputParameters(userEvent.getParmeters());
    }

    /**
     * Writes one parameter element per map entry under a new input element. Four known names get
     * capitalised labels and all others keep their key. Keys and values must be strings, or the
     * cast fails and the error is rethrown as LoggerException.
     */
    private void logInputParameters(Map params) throws LoggerException {
        try {
            Element input = logElement.addElement("input");
            for (Iterator it = params.keySet().iterator(); it.hasNext();) {
                String name = (String) it.next();
                String value = (String) params.get(name);
                if ("context".equals(name)) {
                    logInputParameter(input, "Context", value);
                } else if ("period".equals(name)) {
                    logInputParameter(input, "Period", value);
                } else if ("jobcode".equals(name)) {
                    logInputParameter(input, "JobCode", value);
                } else if ("loglevel".equals(name)) {
                    logInputParameter(input, "LogLevel", value);
                } else {
                    logInputParameter(input, name, value);
                }
            }
        } catch (Exception e) {
            throw new LoggerException("Error logging input parameters", e);
        }
    }

    /**
     * Uses the same child replacement as getPassLogger, so a task logger and a pass logger cannot
     * both be the tracked child.
     */
    public TaskLogger getTaskLogger() {
        TaskLogger logger = new TaskLogger(this, logMgr);
        childLogger = logger;
        return logger;
    }

    private void logInputParameter(Element input, String name, String value) {
        Element attribute = input.addElement("parameter");
        attribute.addAttribute("name", name);
        attribute.addAttribute("value", value);
    }

    public void logVariableDefinitions(VariableCache vc) throws LoggerException {
        try {
            // Writes nothing unless the configuration asks for variable definitions.
            if (logMgr.getConfig().logVarDefs()) {
                Element defsElm = logElement.addElement("variable-defs");
                Collection vars = vc.getVariables();
                for (Iterator it = vars.iterator(); it.hasNext();) {
                    CalculationVariable var = (CalculationVariable) it.next();

                    Element defElm = defsElm.addElement("variable-def");
                    defElm.addAttribute("name", var.getName());
                    defElm.addAttribute("object-type", var.getObjectType() != null ? var.getObjectType() : "");
                    defElm.addAttribute("data-type", var.getDataType() != null ? var.getDataType() : "");

                    String[] dimTypes = var.getDimensionObjectTypes();
                    // Dimensions are numbered by position, and string concatenation turns a null
                    // dimension type into the text null.
                    for (int i = 0; i < dimTypes.length; i++) {
                        Element dimElm = defElm.addElement("dimension");
                        dimElm.addAttribute("order", "" + i);
                        dimElm.addAttribute("value", "" + dimTypes[i]);
                    }
                }
            }
        } catch (Exception e) {
            throw new LoggerException("Error logging variable definitions", e);
        }
    }

    /**
     * Writes the object list only when configured, but always rebuilds the key-to-code map and
     * stores it on LogMgr, replacing any earlier map.
     */
    public void logObjectCache(Collection objects) throws LoggerException {
        try {
            Element objectsElm = null;
            if (logMgr.getConfig().logObjects()) {
                objectsElm = logElement.addElement("objects");
            }

            /******** Key -> Code mapping for replacing keys in error messages in the log ******/
            HashMap keyCodeMap = new HashMap();

            for (Iterator objIt = objects.iterator(); objIt.hasNext();) {
                CalculationObject obj = (CalculationObject) objIt.next();

                CalculationValue value = obj.getKey();
                ScalarValue key = value.toScalarValue();
                Timespan timespan = obj.getTimespan();
                String startTime = timespan.getStart();
                String endTime = timespan.getEnd();

                if (startTime == null) {
                    startTime = "";
                }

                if (endTime == null) {
                    endTime = "";
                }

                // Joins start time and key with a dollar sign, so start S and key K give S$K;
                // without a start time the id is just the key.
                String id = (startTime.length() > 0 ? startTime + "$" : "") + CalculationValueHelper.toString(key);

                String objType = key.getObjectType();

                Element objElm = null;
                // Checked again for each object because objectsElm exists only when object logging
                // is on.
                if (logMgr.getConfig().logObjects()) {
                    objElm = objectsElm.addElement("object");
                    objElm.addAttribute("id", id);
                    objElm.addAttribute("object-type", objType);
                    objElm.addAttribute("daytime", startTime);
                    objElm.addAttribute("end-date", endTime);
                }

                String objectId = null;
                String code = null;
                Map attributes = obj.getAttributes();

                for (Iterator attrIt = attributes.entrySet().iterator(); attrIt.hasNext();) {
                    Map.Entry attr = (Map.Entry) attrIt.next();
                    String attrName = attr.getKey().toString();
                    String attrValue = null;

                    CalculationValue attrValRaw = (CalculationValue) attr.getValue();
                    if (attrValRaw != null) {
                        attrValRaw = attrValRaw.toScalarValue();
                        attrValue = CalculationValueHelper.toString(attrValRaw);
                    }

                    // Attribute names match ignoring case, and a later CODE or KEY attribute
                    // overwrites an earlier one.
                    if (attrName.equalsIgnoreCase("CODE")) {
                        code = attrValue;
                    } else if (attrName.equalsIgnoreCase("KEY")) {
                        objectId = attrValue;
                    }

                    if (logMgr.getConfig().logObjects()) {
                        Element attrElm = objElm.addElement("attribute");
                        attrElm.addAttribute("name", attrName);
                        attrElm.addAttribute("value", attrValue);
                    }
                }

                /******* Add key-code mapping **************************/
                if (objectId != null && code != null && !objectId.equals(code)) {
                    // An entry is added only when the object has both KEY and CODE and they
                    // differ, so a key that maps to itself is skipped.
                    keyCodeMap.put(objectId, code);
                }
            }

            // Replaces the manager's map, which setAttribute, SetEquationLogger and
            // replaceObjectId read.
            logMgr.setKeyCodeMap(keyCodeMap);
        } catch (Exception e) {
            throw new LoggerException("Not able to write the objects to the calculation log", e);
        }
    }

    public void logInputVariableCache(VariableCache variableCache) throws LoggerException {
        try {
            if (logMgr.getConfig().logInVariables()) {
                if (systemLog.isDebugEnabled()) {
                    systemLog.debug("Log input variable cache is on");
                }
                logVariableCache(variableCache, "input-variables");
            }
        } catch (Exception e) {
            throw new LoggerException("Not able to write input variables to  calculation log", e);
        }
    }

    public void logOutputVariableCache(VariableCache variableCache) throws LoggerException {
        try {
            if (logMgr.getConfig().logOutVariables()) {
                if (systemLog.isDebugEnabled()) {
                    systemLog.debug("Log output variable cache is on");
                }
                logVariableCache(variableCache, "output-variables");
            }
        } catch (Exception e) {
            throw new LoggerException("Not able to write output variables to  calculation log", e);
        }
    }

    /**
     * Writes one variable element per variable, and dumpRecursive flattens its unsampled values
     * into value elements.
     */
    private void logVariableCache(VariableCache variableCache, String elmName) throws CalculationException {
        Element topElm = logElement.addElement(elmName);

        // Scratch buffer shared across the recursion for the keys on the current path; it holds up
        // to ten levels of nesting.
        String[] tmp = new String[10];

        systemLog.debug("var size = " + variableCache.getVariables().size());
        Iterator it = variableCache.getVariables().iterator();
        while (it.hasNext()) {
            CalculationVariable var = (CalculationVariable) it.next();

            Element varElm = topElm.addElement("variable");
            varElm.addAttribute("name", var.getName());

            Object unsampledValues = var.getUnsampledValues();
            if (unsampledValues != null) {
                dumpRecursive(unsampledValues, varElm, tmp, 0);
            }
        }
    }

    /**
     * The keys that points to a map will be placed in the keys array. if the values
     * are a calculationValue, the value will be dumped to the log and the keys array
     * will be used for dumping information on where to put the value
     */
    private void dumpRecursive(Object val, Element varElm, String[] keysSoFar, int level) throws CalculationException {
        // Each map level writes its key into slot level and recurses, and a non-map leaf becomes
        // one value element carrying key0 up to the current depth. For example, {A: {B: v}} gives
        // a value element with key0=A, key1=B and the text of v. Slots past the current level keep
        // stale keys but are never read.
        if (val instanceof Map) {
            for (Iterator it = ((Map) val).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                keysSoFar[level] = (String) e.getKey();
                dumpRecursive(e.getValue(), varElm, keysSoFar, level + 1);
            }
        } else {
            Element valElm = varElm.addElement("value");
            for (int i = 0; i < level; i++) {
                valElm.addAttribute("key" + i, keysSoFar[i]);
            }
            CalculationValue cv = (CalculationValue) val;

            String strVal = null;
            // A null leaf is written as <null>, while a MissingValue leaf gives a value element
            // with no text, so the two stay distinguishable.
            if (cv == null) {
                strVal = "<null>";
                valElm.setText(strVal);
            } else {
                cv = cv.toScalarValue();
                if (!(cv instanceof MissingValue)) {
                    strVal = CalculationValueHelper.toString(cv);
                    valElm.setText(strVal);
                }
            }
        }
    }

    public void error(Throwable e) throws LoggerException {
        error(e, null);
    }

    /**
     * Builds an error element with an optional message and the stack trace of e, and appends it
     * straight to the period element without going through setLogged.
     */
    public void error(Throwable e,String msg) throws LoggerException {

        try {

            Element error = DocumentHelper.createElement("error");

            if (msg != null) {
                Element message = DocumentHelper.createElement("message");
                message.addText(msg);
                error.add(message);
            }

            if (e != null) {

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.close();
                sw.close();

                Element exception = DocumentHelper.createElement("exception");

                String text = sw.toString().trim();

                // Object keys in the trace are swapped for their codes so that the log shows
                // readable codes.
                text = replaceObjectId(text);

                exception.addCDATA(text);
                error.add(exception);
            }

            logElement.add(error);

        } catch (Exception ex) {
            throw new LoggerException("Error writing the error message",ex);
        }
    }

    /**
     * Scans left to right. At each position it tries a 35-character window, then a 32-character
     * window, against the key-to-code map; on a hit it appends the code, otherwise it copies one
     * character. A window is tried only when it ends before the last character of the text, so a
     * key ending exactly at the end stays as is. With no map, or an empty one, the text is
     * returned unchanged.
     */
    private String replaceObjectId(String error) {

        Map keyCodes = logMgr.getKeyCodeMap();
        if (keyCodes == null || keyCodes.size()==0) {
            return error;
        }

        // The capacity is only a starting size; the buffer grows as codes are appended.
        StringBuffer text = new StringBuffer(error.length()+40);

        for (int pos=0;pos<error.length();) {
            String sub=null;
            if (pos+35 < error.length()) {
                sub = error.substring(pos,pos+35);
            }

            if (sub != null && keyCodes.containsKey(sub)) {
                text.append(keyCodes.get(sub));
                pos+=35;
            } else if (pos+32 < error.length()&&keyCodes.containsKey(error.substring(pos,pos+32))) {
                text.append(keyCodes.get(error.substring(pos,pos+32)));
                pos+=32;
            } else {
                text.append(error.charAt(pos));
                pos++;
            }
        }
        return text.toString();
    }
}
