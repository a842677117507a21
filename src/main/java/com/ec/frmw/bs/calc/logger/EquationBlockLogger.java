/*
 * Logs one equation block as an "equation-block" element and hands out equation and condition
 * loggers for it, each also tied to the calculation-object logger above.
 */
package com.ec.frmw.bs.calc.logger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implementation of Equation Block Logger Interface (EquationBlockLogger). Exceptions thrown that extends from LoggerException.
 */
public class EquationBlockLogger extends Logger implements com.ec.frmw.bs.calc.mathml.logger.EquationBlockLogger {
    Element condition = null;
    
    public EquationBlockLogger(Logger parent, LogMgr logMgr) {
        this.parentLogger = parent;
        this.logMgr = logMgr;
        this.logElement = DocumentHelper.createElement("equation-block");
    }

    @Override
    public EquationLogger getEquationLogger() {
        // The cast requires the parent to be a CalcObjectLogger, as it is when the block comes
        // from getEquationBlockLogger; the new logger replaces any earlier current child.
        EquationLogger logger = new EquationLogger(this, logMgr, (CalcObjectLogger)parentLogger, EquationLogger.EQUATION);
            
        this.childLogger = logger;
        
        return logger;
    }

    @Override
    public EquationLogger getConditionLogger() {
        EquationLogger logger = new EquationLogger(this, logMgr, (CalcObjectLogger)parentLogger, EquationLogger.CONDITION);
            
        this.childLogger = logger;
        
        return logger;
    }
}
