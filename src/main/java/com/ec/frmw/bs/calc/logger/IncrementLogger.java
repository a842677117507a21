package com.ec.frmw.bs.calc.logger;

import org.dom4j.DocumentHelper;

/**
 * Each call replaces the tracked child, so only the latest calc-object logger is released by
 * clear(). A calc-object logger joins this element through setLogged once it has logged.
 */
public class IncrementLogger extends Logger {

    public static final String START = "increment-start";
    public static final String END = "increment-end";



    public IncrementLogger(Logger parent,LogMgr logMgr) {
        parentLogger = parent;
        this.logMgr = logMgr;
        logElement = DocumentHelper.createElement("increment");
    }

    public CalcObjectLogger getCalcObjectLogger() {
        CalcObjectLogger logger = new CalcObjectLogger(this,logMgr);
        childLogger = logger;
        return logger;
    }

}
