package com.ec.frmw.bs.calc.logger.web;

import com.ec.frmw.bs.calc.logger.layout.CalcLogSessionBean;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import javax.ejb.EJBException;
import javax.naming.InitialContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

/**
 * Renders one alloc_job_log entry, read through the {@link CalcLogSessionBean}: either its stored
 * log document, or a <code>summary</code> document holding the error text of the run.
 */
public class CalcLogEntryTransformer implements CalcLogTransformer {

  private final long runNo;
  private final boolean summary;

  public CalcLogEntryTransformer(long runNo, boolean summary) {
    this.runNo = runNo;
    this.summary = summary;
  }

  /**
   * Any failure, the lookup and a missing or unreadable log included, becomes an EJBException.
   */
  public Document getTransformedDocument() {
    try {
      CalcLogSessionBean calcLog = (CalcLogSessionBean) new InitialContext().lookup(CalcLogSessionBean.JNDI_APP_NAME);
      if (summary) {
        Document doc = DocumentHelper.createDocument(DocumentHelper.createElement("summary"));
        doc.getRootElement().addAttribute("run-no", String.valueOf(runNo)).addCDATA(calcLog.getLogSummary(runNo));
        return doc;
      }
      SAXReader reader = new SAXReader();
      // Do not resolve external entities or DTDs
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return reader.read(new GZIPInputStream(new ByteArrayInputStream(calcLog.getGZippedLog(runNo))));
    } catch (Exception e) {
      throw new EJBException("Error reading the calculation log of run " + runNo, e);
    }
  }
}
