/*
 * Records the members of a set value as member-ref elements under a set element, each with its key
 * and, when known, the object code.
 */
package com.ec.frmw.bs.calc.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SetEquationLogger extends Logger implements com.ec.frmw.bs.calc.mathml.logger.SetEquationLogger {

    /**
     * Taken from LogMgr at construction, so logObjectCache must have run first. This is the same
     * map instance, so clear() below empties it for LogMgr and every other reader too.
     */
    private Map keyCodeMap = null;
    public SetEquationLogger(Logger parent,LogMgr logMgr) {
        parentLogger = parent;
        this.logMgr = logMgr;
        this.keyCodeMap = this.logMgr.getKeyCodeMap();
        logElement = DocumentHelper.createElement("set");
    }

    @Override
    public void clear() {
        super.clear();
        if (keyCodeMap != null) {
            keyCodeMap.clear();
            keyCodeMap = null;
        }
    }

    @Override
    public void logSet(SetValue values) throws CalculationException {
        try {
            if (logMgr.getConfig().logEquation()) {
                // Attaches this element and its ancestors to the tree before members are added.
                setLogged(true);
                int total = values.getNumberOfValues();

                setAttribute("element-count", ""+total);

                for(int j = 0; j < total; j++){

                    Element member = DocumentHelper.createElement("member-ref");

                    String key = null;
                    ScalarValue keyval = null;
                    try{

                        keyval = values.getValue(j).toScalarValue();
                        key = CalculationValueHelper.toString(keyval);
                    }catch(Exception e){
                        throw new LoggerException("Error getting value and key: " + values.getValue(j).toString());
                    }

                    member.addAttribute("key", key);

                    // Needs a non-null map; otherwise this throws and the outer catch reports it
                    // as a LoggerException.
                    if(keyCodeMap.containsKey(key)){
                        member.addAttribute("code",(String)keyCodeMap.get(key));
                    }

                    logElement.add(member);

                }

            }

        } catch (Exception e) {
            // Any failure, including the inner LoggerException, is rethrown with the set's text
            // and without the cause.
            throw new LoggerException("Error logging set: setvalue = " + values.toString());
        }
    }
}
