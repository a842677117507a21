/*
 * Saves and reads calculation logs inside the caller's container transaction. Each method looks up
 * the calculation log bean through JNDI, binds it to a log key with activateEJB, and only then
 * calls the read or write method. Every failure in the public methods is wrapped in
 * LayoutException.
 */
package com.ec.frmw.bs.calc.logger.layout;

import com.ec.eccore.util.session.ECSessionContext;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;

@Stateless
@LocalBean
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@DeclareRoles("WEB")
@RolesAllowed("WEB")
public class CalcLogSessionBean {

  public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-calc/" + CalcLogSessionBean.class.getSimpleName();
  public static final String JNDI_APP_NAME = "java:app/frmw-calc/" + CalcLogSessionBean.class.getSimpleName();
  public static final String JNDI_MODULE_NAME = "java:module/" + CalcLogSessionBean.class.getSimpleName();

  /**
   * Injected context; getCalcLogEntity reads the caller principal from it to get the system name
   * of the log key.
   */
  @Resource
  SessionContext ctx;

  public void saveCalcLog(CalcLogEntityPK id, Document doc) throws LayoutException {

    try {

      Context ctx = new InitialContext();
      CalcLogLocal calcLog = (CalcLogLocal) ctx.lookup(CalcLogEJB.JNDI_APP_NAME);

      // activateEJB must come first so the looked-up bean is bound to this key before the document
      // is stored.
      calcLog.activateEJB(id);
      calcLog.setCalcLogDocument(doc);

    } catch (Exception e) {
      throw new LayoutException("Error saving calculation log", e);
    }
  }

  public String getLogSummary(long pRunNo) throws EJBException, LayoutException {

    String summary = null;

    try {

      CalcLogLocal calcLog = getCalcLogEntity(pRunNo);

      summary = calcLog.getLogSummary();

    } catch (Exception e) {
      throw new LayoutException("Error getting calculation log", e);
    }

    return summary;

  }

  public List getAlarmObjects(long pRunNo) throws EJBException, LayoutException {

    List objects = null;

    try {

      CalcLogLocal calcLog = getCalcLogEntity(pRunNo);

      objects = calcLog.getLogAlarmObjects();

    } catch (Exception e) {
      throw new LayoutException("Error getting calculation log", e);
    }

    return objects;
  }

  private CalcLogLocal getCalcLogEntity(long pRunNo) throws FinderException, EJBException, NamingException {

    // Here ctx is still the injected SessionContext; the local Context declared on the next line
    // shadows it only from there on. The key pairs the caller's system name with the run number.
    CalcLogEntityPK logPK = new CalcLogEntityPK(ECSessionContext.getSystemName(ctx.getCallerPrincipal()), pRunNo);

    Context ctx = new InitialContext();
    CalcLogLocal calcLog = (CalcLogLocal) ctx.lookup(CalcLogEJB.JNDI_APP_NAME);

    calcLog.activateEJB(logPK);

    return calcLog;
  }

  public byte[] getGZippedLog(long pRunNo) throws EJBException, LayoutException {

    byte[] gzlog = null;

    try {

      CalcLogLocal calcLog = getCalcLogEntity(pRunNo);

      gzlog = calcLog.getGZippedLog();

    } catch (Exception e) {
      throw new LayoutException("Error saving calculation log", e);
    }

    return gzlog;
  }

}
