/*
 * Owns one calculation run's log. It holds the configuration and hands out the single PeriodLogger
 * at the root of the logger tree. It also keeps the key-to-code map that
 * PeriodLogger.logObjectCache fills and other loggers read, and turns the tree into a document at
 * the end. Callers create it, call init (unless a debug manager was given a settings document),
 * build the log through getPeriodLogger, then call finish. reset releases the tree so that a new
 * period logger can be taken. In debug mode the log goes to the server log at debug level instead
 * of being saved through XMLLayout.
 */
package com.ec.frmw.bs.calc.logger;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.bs.calc.logger.config.Config;
import com.ec.frmw.bs.calc.logger.config.ConfigException;
import com.ec.frmw.bs.calc.logger.config.ConfigReader;
import com.ec.frmw.bs.calc.logger.layout.Layout;
import com.ec.frmw.bs.calc.logger.layout.LayoutException;
import com.ec.frmw.bs.calc.logger.layout.XMLLayout;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class LogMgr {

    private static org.apache.log4j.Logger systemLog = org.apache.log4j.Logger.getLogger(LogMgr.class);

    private Document doc = null;
    private Config config = null;
    /**
     * -1 marks a manager without a run, and finish then does nothing.
     */
    private long runNo = -1;
    private String logLevel;
    private boolean debugMode = false;

    private PeriodLogger periodLogger = null;
    private Map keyCodeMap = null;

    public LogMgr(long runNo, String logLevel) throws LoggerException, ConfigException {
        this(runNo,logLevel,false);
    }

    private LogMgr(long runNo, String logLevel, boolean debugMode) throws LoggerException, ConfigException {
        this.debugMode = debugMode;
        this.runNo = runNo;
        this.logLevel = logLevel;
    }

    public static LogMgr getDebugLogMgr(long runNo, String logLevel) throws LoggerException, ConfigException {
        return new LogMgr(runNo,logLevel,true);
    }

    public static LogMgr getDebugLogMgr(long runNo, String logLevel, Document logSettings) throws LoggerException, ConfigException {
        LogMgr mgr =  getDebugLogMgr(runNo,logLevel);
        ConfigReader reader = new ConfigReader();
        // The configuration comes from the given settings document, so calling init afterwards
        // would replace it with the default debug configuration.
        mgr.config = reader.getConfiguration(logSettings,logLevel);
        return mgr;
    }


    public String getTaskDetailDescription(String className, String recId) {

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        String description = "";

        try {
            conn = ConnectionFactory.getConnection();
            // Calls a database function with the class name and record id to get a readable
            // description of the record.
            pstmt = conn.prepareStatement("select EcDp_Task_Detail.RecIDDetailDescription(?,?) from dual");
            pstmt.setString(1,className);
            pstmt.setString(2,recId);

            rs = pstmt.executeQuery();
            rs.next();

            // If no row came back, getString throws, so any failure here ends in the catch and the
            // method returns the empty string.
            description = rs.getString(1);

        } catch (Exception e) {
            systemLog.error("Error getting task detail description for class '"+className+"' and rec_id '"+recId+"'.",e);
        } finally {
            ConnectionFactory.cleanUp(conn,pstmt,rs);
        }

        return description;
    }

    public void init() throws ConfigException {

        if (debugMode) {
            config = Config.getDebugConfig();
        } else {
            ConfigReader reader = new ConfigReader();
            config = reader.getConfiguration(logLevel);
        }
    }





    /**
     * Releases the whole logger tree and the built document, after which getPeriodLogger can hand
     * out a new period logger.
     */
    public void reset() {

        if (periodLogger != null) {
            periodLogger.clear();
            periodLogger = null;
        }

        if (doc != null) {
            doc.clearContent();
            doc = null;
        }
    }

    public void finish() throws LoggerException, LayoutException {

        if (runNo == -1) {
            return;
        }

        try {
            // The period element becomes the document root; if no period logger was taken, the
            // null reference fails here and is reported as a LoggerException.
            doc = DocumentHelper.createDocument(periodLogger.getLogElement());
        } catch (Exception e) {
            throw new LoggerException("Could not get the period logger");
        }

        if (debugMode && systemLog.isDebugEnabled()) {
            try {
                String logStr = XMLFormatHelper.toXml(doc);
                systemLog.debug(logStr);
            } catch (IOException e) {
                throw new LoggerException("Error printing the calculation log to server log",e);
            }
        }

        // Only a non-debug run saves the log, through a layout bound to the run number.
        if (!debugMode) {
            Layout layout = new XMLLayout(runNo);
            layout.save(doc);
        }
    }

    /**
     * One period logger per manager until reset clears it; a second call throws.
     */
    public PeriodLogger getPeriodLogger() throws LoggerException {
        if (periodLogger != null) {
            throw new LoggerException("Not allowed to have more than one period logger");
        }
        periodLogger = new PeriodLogger(this);
        return periodLogger;
    }

    public Config getConfig() {
        return config;
    }

    public Map getKeyCodeMap() {
        return keyCodeMap;
    }

    /**
     * Set by PeriodLogger.logObjectCache; every reader gets this same map instance, so clearing it
     * in one logger empties it for all.
     */
    public void setKeyCodeMap(Map keyCodeMap) {
        this.keyCodeMap = keyCodeMap;
    }

}
