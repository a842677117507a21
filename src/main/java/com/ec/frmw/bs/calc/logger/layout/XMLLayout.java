package com.ec.frmw.bs.calc.logger.layout;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.dom4j.Document;

/**
 * Layout style which saves the logged messages as a
 * DOM document.
 */
public class XMLLayout implements Layout {

  /** The calculation  job (in the alloc_job_log table) this log relates to */
  private long runNo;

  public XMLLayout(long runNo) {
    this.runNo = runNo;
  }

  /* (non-Javadoc)
   * @see com.ec.frmw.bs.calc.logger.layout.Layout#save(org.dom4j.Document)
   */
  public void save(Document doc) throws LayoutException {

    try {

      Context ctx = new InitialContext();

      CalcLogSessionBean calcLog;

      calcLog = (CalcLogSessionBean) ctx.lookup(CalcLogSessionBean.JNDI_APP_NAME);

      // Saves always use the fixed system name DBPOOL, while reads in CalcLogSessionBean use the
      // caller's system name.
      calcLog.saveCalcLog(new CalcLogEntityPK("DBPOOL", this.runNo), doc);

    } catch (Exception e) {
      throw new LayoutException("Error saving the calculation log.  runNo: " + runNo, e);
    }
  }
}
