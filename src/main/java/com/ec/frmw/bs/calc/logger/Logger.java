package com.ec.frmw.bs.calc.logger;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.Map;

import org.dom4j.Element;

/**
 * Base of the log tree. Each node owns one dom4j element and tracks only its most recent child.
 */
public abstract class Logger {

    protected static org.apache.log4j.Logger systemLog = org.apache.log4j.Logger.getLogger(PeriodLogger.class);

    protected Element logElement;
    protected Logger parentLogger = null;
    protected Logger childLogger = null;
    protected LogMgr logMgr;
    protected boolean logged = false;

    /**
     * Releases the subtree from the bottom up; the logger is unusable afterwards.
     */
    public void clear() {
        if (childLogger != null) {
            childLogger.clear();
            childLogger = null;
        }

        if (logElement != null) {
            logElement.clearContent();
            logElement = null;
        }

        parentLogger = null;
        logMgr = null;
    }

    /**
     * Sets an attribute. For the "key" attribute the matching code is added as well, if known.
     * @param attributeName
     * @param value
     * @throws CalculationException
     */
    public void setAttribute(String attributeName, String value) throws CalculationException {
        if(attributeName == null) {
            throw new LoggerException("Attribute Name can not be null");
        }

        logElement.addAttribute(attributeName, (value==null ? "" : value));

        if (!attributeName.equalsIgnoreCase("key")) {
            return;
        }

        Map keyCodes = logMgr.getKeyCodeMap();
        if (keyCodes == null || value == null) {
            return;
        }

        if (keyCodes.containsKey(value)) {
            logElement.addAttribute("code", (String) keyCodes.get(value));
        }
    }

    protected String nvl(String str) {
        return str == null ? "<null>" : str;
    }

    /**
     * Only the first call passes the flag up the parent chain. On the way back, each ancestor
     * appends its current child's element if that child has logged and is not attached yet, so
     * only branches that logged something join the tree, and each joins once. A node whose
     * parent has moved on to a newer child appends itself to the parent.
     */
    public void setLogged(boolean logged) {
        if (!this.logged) {
            this.logged=logged;
            if (parentLogger != null) {
                parentLogger.setLogged(logged);
                if (logged && logElement.getParent() == null) {
                    parentLogger.getLogElement().add(logElement);
                }
            }
        }

        // Add child element
        if (childLogger != null && childLogger.logged && childLogger.getLogElement().getParent() == null) {
            logElement.add(childLogger.getLogElement());
        }
    }

    public Element getLogElement() {
        return logElement;
    }

}
