package com.ec.frmw.bs.calc.logger.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.frmw.bs.calc.logger.layout.CalcLogSessionBean;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Implementation of a web model which will render information from an
 * {@link AllocJobLogEntity alloc_job_log entry} as a simple error text.
 */
public class CalcLogSummaryWebModel extends AbstractWebModel implements DocumentModel {

  private static final Logger log = Logger.getLogger(CalcLogSummaryWebModel.class);

  /** The run_no this model should retrieve details for */
  private long runNo;


  /**
   * {@inheritDoc}
   *
   * <p>Checks to see if a valid runNo was supplied. In doing so, the following
   * arguments are considered:
   * <ul>
   *   <li><code>runno</code> is retrieved and used to initialize the field {@link #runNo runNo}</li>
   * </ul>
   */
  public void init(ViewEvent viewEvent) throws WebModelInitException {
    super.init(viewEvent);
    XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
    // The first runno argument with a non-empty value sets runNo, a non-numeric one throws
    // NumberFormatException out of init, and when none matches, runNo stays 0.
    for(Element arg : (List<Element>)getConfiguration().selectNodes("arg")) {
      if(!"runno".equalsIgnoreCase(arg.attributeValue("name"))) {
        continue;
      }
      //noinspection ConstantConditions
      String temp = (String) xmlResolveArgs.resolveArgumentValue(arg, viewEvent);
      if(temp != null && !temp.equals("")) {
        runNo = Long.parseLong((String) xmlResolveArgs.resolveArgumentValue(arg, viewEvent));
        break;
      }
    }
  }


  /**
   * {@inheritDoc}
   *
   * <p>Delegates to {@link #toDocument() toDocument()} and calls
   * {@link org.dom4j.Document#asXML() asXML}
   *
   */
  public String toXml() throws ViewEventException {
    return toDocument().asXML();
  }

  public Document toDocument() throws ViewEventException {

    String summaryMessage = null;
    // runNo 0 or less skips both lookups and shows the fixed notice.
    if(runNo > 0) {
      summaryMessage = getErrorMessageFromSummary();
      // Fallback happens only when no summary row exists; a summary whose errors carry no usable
      // text returns an empty string, which is kept and shows empty text instead of the notice.
      if(summaryMessage == null) {
        summaryMessage = getErrorMessageFromSessionBean();
      }
    }

    if(summaryMessage == null) {
      summaryMessage = "No summary available.";
    }

    try {

      String xml =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n" +
        "  <class name=\"TEXTVIEW\">\n" +
        "    <property name=\"TEXT\"/>\n" +
        " </class>\n" +
        "  <object name=\"TEXTVIEW\">\n" +
        "    <property name=\"TEXT\"></property>\n" +
        "  </object>\n" +
        "</data>\n";

      // Parsing the constant template yields the element tree; the message is then added to the
      // TEXT property of the only object as a CDATA section, so characters such as < and & are
      // written as they are by asXML.
      Document doc = DocumentHelper.parseText(xml);

      //
      // Add the summary message
      //
      ((Element) doc.selectSingleNode("/data/object/property"))
        .add(DocumentHelper.createCDATA(summaryMessage));
      return doc;
    } catch (DocumentException e) {
      throw new ViewEventException("Error parsing document", e);
    }
  }

  private String getErrorMessageFromSummary() throws ViewEventException {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    StringBuilder error = null;
    try {
      String sql = "SELECT log_summary FROM alloc_job_log where run_no = ? and log_summary is not null and length(log_summary)>0";
      c = ConnectionFactory.getConnection();
      ps = c.prepareStatement(sql);
      ps.setLong(1, runNo);
      rs = ps.executeQuery();

      if(rs.next()) {
        Blob summaryBlob = rs.getBlob(1);
        try (InputStream is = new GZIPInputStream(summaryBlob.getBinaryStream())){
          SAXReader reader = new SAXReader();
          // Do not resolve external entities or DTDs
          reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          Document doc = reader.read(is);
          error = new StringBuilder();
          // Each summary error prefers its exception text and falls back to its message text, both
          // trimmed, and an error with neither is skipped; for example, exception text of only
          // spaces with message Division by zero appends ERROR MESSAGE:, a CRLF, Division by zero
          // and two CRLFs.
          for (Element errElm : (List<Element>)doc.selectNodes("/calculation-log/summary/error")) {
            Element excpElm = (Element) errElm.selectSingleNode("exception");
            String msg = excpElm == null ? null : excpElm.getText().trim();
            if(StringUtils.isEmpty(msg)){
              Element msgElm = (Element) errElm.selectSingleNode("message");
              msg =  msgElm == null ? null : msgElm.getText().trim();
            }
            if (!StringUtils.isEmpty(msg)) {
              error.append("ERROR MESSAGE:\r\n").append(msg).append("\r\n\r\n");
            }
          }
        }

      }
      else {
        log.debug("Didn't find a valid log_summary in log table.");
      }
    } catch (Exception e) {
      // Every failure, from the JNDI or SQL calls to a blob that is not gzip or not XML, is
      // reported as ViewEventException.
      throw new ViewEventException("Error getting log: " + e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(c, ps, rs);
    }
    // null means no summary row was found; a row that was found gives a string, possibly empty.
    return error == null ? null : error.toString();
  }

  private String getErrorMessageFromSessionBean() throws ViewEventException {
    try {
      Context ctx = new InitialContext();
      CalcLogSessionBean calcLog = (CalcLogSessionBean) ctx.lookup(CalcLogSessionBean.JNDI_APP_NAME);
      // The session bean builds its key from the caller's system name and this run number.
      return calcLog.getLogSummary(this.runNo);
    } catch (Exception e) {
      throw new ViewEventException("Error getting log summary message", e);
    }

  }

}
