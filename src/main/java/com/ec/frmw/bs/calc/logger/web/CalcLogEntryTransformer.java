package com.ec.frmw.bs.calc.logger.web;

import com.ec.frmw.bs.calc.logger.layout.CalcLogEJB;
import com.ec.frmw.bs.calc.logger.layout.CalcLogEntityPK;
import com.ec.frmw.bs.calc.logger.layout.CalcLogLocal;

import javax.ejb.EJBException;
import javax.naming.InitialContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Renders one alloc_job_log entry, read through its {@link CalcLogLocal} bean: either its stored
 * log document, or a <code>summary</code> document holding the error text of the run.
 */
public class CalcLogEntryTransformer implements CalcLogTransformer {

  private final CalcLogEntityPK key;
  private final boolean summary;

  public CalcLogEntryTransformer(CalcLogEntityPK key, boolean summary) {
    this.key = key;
    this.summary = summary;
  }

  /**
   * Any failure, the lookup and an unreadable log included, becomes an EJBException.
   */
  public Document getTransformedDocument() {
    try {
      CalcLogLocal calcLog = (CalcLogLocal) new InitialContext().lookup(CalcLogEJB.JNDI_APP_NAME);
      calcLog.activateEJB(key);
      if (summary) {
        Document doc = DocumentHelper.createDocument(DocumentHelper.createElement("summary"));
        doc.getRootElement().addAttribute("run-no", String.valueOf(key.getRunNo())).addCDATA(calcLog.getLogSummary());
        return doc;
      }
      return calcLog.getCalcLogDocument();
    } catch (Exception e) {
      throw new EJBException("Error reading the calculation log of run " + key.getRunNo(), e);
    }
  }
}
