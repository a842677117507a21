package com.ec.frmw.bs.calc.logger.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.frmw.bs.calc.logger.layout.CalcLogEntityPK;

/**
 *
 * Action for the calculation log.
 *
 */
public class CalcLogAction {

  private String command;

  private CalcLogEntityPK calcLogKey;

  /**
   * Reads the event parameters RUN_NO (the run number of the alloc_job_log entry, decimal) and
   * COMMAND (what to render of it; see {@link CalcLogTransformerFactory}).
   */
  public CalcLogAction(ViewEvent viewEvent) {
    command = viewEvent.getParameter("COMMAND");
    calcLogKey = new CalcLogEntityPK(null, Long.parseLong(viewEvent.getParameter("RUN_NO")));
  }

  public CalcLogEntityPK getCalcLogKey() {
    return calcLogKey;
  }

  public String getCommand() {
    return command;
  }


}
