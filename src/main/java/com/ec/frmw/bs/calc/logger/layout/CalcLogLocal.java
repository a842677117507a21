/*
 * Local view of a calculation log bean: a caller first binds it to a log key with activateEJB,
 * then reads or writes the stored log document, its gzipped bytes, summary and alarm objects, or
 * sets status, level and elapsed time. CalcLogSessionBean calls activateEJB before every other
 * call it makes.
 */
package com.ec.frmw.bs.calc.logger.layout;

import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.RemoveException;

import org.dom4j.Document;
import org.dom4j.DocumentException;

@Local
public interface CalcLogLocal  {

  public abstract void activateEJB(CalcLogEntityPK id);

  public abstract void removeEJB() throws RemoveException, EJBException;

  public abstract CalcLogEntityPK getId();

  public abstract void setCalcLogDocument(Document document) throws EJBException, LayoutException;

  public abstract Document getCalcLogDocument() throws LayoutException, DocumentException;

  public abstract byte[] getGZippedLog() throws LayoutException;

  public abstract String getLogSummary() throws LayoutException;

  public abstract List getLogAlarmObjects() throws EJBException, LayoutException;

  public abstract void setElapsedTime(long elapsedTime);

  public abstract void setStatus(String status);

  public abstract void setLogLevel(String logLevel);

  public abstract void ejbLoad() throws EJBException;

  public abstract void ejbStore() throws EJBException;

}
