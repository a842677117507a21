package com.ec.frmw.bs.calc.logger;

import org.dom4j.DocumentHelper;

public class PassLogger extends Logger {

    public static final String NAME = "name";
    public static final String FREQ = "frequency";
    public static final String ORDER = "order";

    public PassLogger(Logger parent, LogMgr logMgr) {
        parentLogger = parent;
        this.logMgr = logMgr;
        logElement = DocumentHelper.createElement("pass");
    }

    /**
     * Each call replaces the tracked child, so only the latest increment logger is released by
     * clear(). An increment logger joins this element through setLogged once it has logged.
     */
    public IncrementLogger getIncrementLogger() {
        IncrementLogger logger = new IncrementLogger(this, logMgr);
        childLogger = logger;
        return logger;
    }
}
