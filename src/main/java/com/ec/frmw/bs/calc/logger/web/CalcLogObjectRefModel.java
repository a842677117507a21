package com.ec.frmw.bs.calc.logger.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.frmw.bs.calc.logger.layout.CalcLogSessionBean;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Implementation of a web model which will render information from an
 * {@link AllocJobLogEntity alloc_job_log entry} as a group of alm objects
 * with selectable references.
 */
public class CalcLogObjectRefModel extends AbstractWebModel implements DocumentModel {

  private static final Logger log = Logger.getLogger(CalcLogObjectRefModel.class);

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
    // Only arg elements named runno, in any case, count; the first one whose resolved value is
    // non-empty sets runNo and ends the loop. A non-numeric value throws NumberFormatException out
    // of init, and when no argument resolves, runNo stays 0.
    for(Element arg : (List<Element>) getConfiguration().selectNodes("arg")) {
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


  public Document toDocument() throws ViewEventException {
    List alarmObjects = null;
    // With runNo 0 or negative no lookup happens, and the result holds only the class definition
    // with no objects.
    if(runNo > 0) {
      alarmObjects = getAlarmObjectsFromSummary();
      // The fallback runs only when the summary query found no row; a summary holding no user-msg
      // nodes gives an empty list, not null, and so yields an empty table without calling the
      // session bean.
      if(alarmObjects == null) {
        alarmObjects = getAlarmObjectsFromSessionBean();
      }
    }
    return createXml(alarmObjects);
  }

  private List getAlarmObjectsFromSummary() throws ViewEventException {

    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    List<Element> nodes = null;

    try {

      // The where clause drops rows whose summary is null or empty, so such runs take the else
      // branch and return null.
      String sql = "SELECT log_summary FROM alloc_job_log where run_no = ? and log_summary is not null and length(log_summary)>0";
      c = ConnectionFactory.getConnection();
      ps = c.prepareStatement(sql);
      ps.setLong(1, runNo);
      rs = ps.executeQuery();

      if(rs.next()) {
        log.debug("Found a summary BLOB, reading document.");
        Blob summaryBlob = rs.getBlob(1);
        // The stored summary must be gzip data holding XML; a blob without a gzip header fails
        // here with an IOException, reported below as ViewEventException.
        try (InputStream is = new GZIPInputStream(summaryBlob.getBinaryStream())) {
          SAXReader reader = new SAXReader();
          // Do not resolve external entities or DTDs
          reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          Document doc = reader.read(is);
          log.debug("Summary document read, retrieving user msg nodes.");
          // The user-msg elements under calculation-log/user-msgs become the list createXml reads,
          // one row each.
          nodes = new ArrayList<>(doc.selectNodes("/calculation-log/user-msgs/user-msg"));
          log.debug("User messages successfully parsed from summary BLOB.");
        }
      }
      else {
        log.debug("Didn't find a valid log_summary in log table.");
      }

    } catch (NamingException | SQLException | DocumentException | IOException | SAXException e) {
      throw new ViewEventException("Error getting log: " + e.getMessage(), e);
    } finally {
      // Runs on every path, including when getConnection failed and the statement and result set
      // are still null.
      ConnectionFactory.cleanUp(c, ps, rs);
    }

    return nodes;
  }


  private List getAlarmObjectsFromSessionBean() throws ViewEventException {
    List objects = null;
    try {
      Context ctx = new InitialContext();
      CalcLogSessionBean calcLog = (CalcLogSessionBean) ctx.lookup(CalcLogSessionBean.JNDI_APP_NAME);

      // The session bean builds its own key, taking the system name from the caller principal
      // rather than from this model.
      objects = calcLog.getAlarmObjects(this.runNo);

    } catch (Exception e) {
      throw new ViewEventException("Error getting log", e);
    }

    return objects;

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


  @SuppressWarnings("unchecked")
  private Document createXml(List alarmObjects) throws ViewEventException {

    Element root = DocumentHelper.createElement("data");

    Element classEl = root.addElement("class");
    classEl.addAttribute("name", "ALARMS");

    //
    // class properties
    //

    Element prop= classEl.addElement("property");
    // The class declares the property names LEVEL, OBJECT_CODE, LOG_TEXT and RUN_NO that each
    // object below fills with a datavalue, so a name changed here must change there too; RUN_NO is
    // marked viewhidden.
    prop.addAttribute("name", "LEVEL");
    prop.addAttribute("datatype", "STRING");
    prop.addAttribute("vieweditable", "false");
    prop.addAttribute("viewwidth", "70");
    prop.addAttribute("viewlabel", "Level");
    prop.addAttribute("viewcol", "2");

    prop = classEl.addElement("property");
    prop.addAttribute("name", "OBJECT_CODE");
    prop.addAttribute("datatype", "STRING");
    prop.addAttribute("vieweditable", "false");
    prop.addAttribute("viewwidth", "150");
    prop.addAttribute("viewlabel", "Ref. Object");
    prop.addAttribute("viewcol", "3");

    prop= classEl.addElement("property");
    prop.addAttribute("name", "LOG_TEXT");
    prop.addAttribute("datatype", "STRING");
    prop.addAttribute("vieweditable", "false");
    prop.addAttribute("viewwidth", "600");
    prop.addAttribute("viewlabel", "Log Text");
    prop.addAttribute("viewcol", "4");

    prop = classEl.addElement("property");
    prop.addAttribute("name", "RUN_NO");
    prop.addAttribute("datatype", "NUMBER");
    prop.addAttribute("viewcol", "5");
    prop.addAttribute("viewhidden", "true");


    //
    // Add the objects
    //

    if(alarmObjects != null) {

      for(Object alarmObject : alarmObjects) {
        // Each item from either source must be a dom4j Element, otherwise this cast throws
        // ClassCastException.
        Element element = (Element) alarmObject;
        String level = element.attributeValue("level");
        String refObject = element.attributeValue("ref-objName");
        // The reference falls back from ref-objName to ref-label to ref-key; an element with only
        // ref-key="K1" shows K1, and one with none of the three leaves refObject null, so dom4j's
        // addAttribute adds no datavalue.
        if(refObject == null) {
          refObject = element.attributeValue("ref-label");
        }
        if(refObject == null) {
          refObject = element.attributeValue("ref-key");
        }
        String msg = element.getText();

        if(log.isDebugEnabled()) {
          log.debug("refObject: " + refObject + ", level: " + level + ", msg: " + msg);
        }

        Element objectEl = root.addElement("object");
        objectEl.addAttribute("name", "ALARMS");
        objectEl.addAttribute("status", "unchanged");

        prop = objectEl.addElement("property");
        prop.addAttribute("name", "LEVEL");
        prop.addAttribute("datavalue", level);

        prop = objectEl.addElement("property");
        prop.addAttribute("name", "OBJECT_CODE");
        prop.addAttribute("datavalue", refObject);

        prop = objectEl.addElement("property");
        prop.addAttribute("name", "LOG_TEXT");
        prop.addAttribute("datavalue", msg);

        prop = objectEl.addElement("property");
        prop.addAttribute("name", "RUN_NO");
        // Every row carries the run number whose log was read.
        prop.addAttribute("datavalue", String.valueOf(runNo));

      }
    }

    return DocumentHelper.createDocument(root);
  }

}
