package com.ec.frmw.bs.calc.logger;

import org.dom4j.DocumentHelper;

/**
 * Each call replaces the tracked child, so only the latest calc-object logger is attached by
 * setLogged or released by clear().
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
