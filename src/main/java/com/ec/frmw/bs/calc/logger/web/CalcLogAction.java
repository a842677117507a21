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
   * The view event is not read, so both getters return null.
   */
  public CalcLogAction(ViewEvent viewEvent) {
  }

  public CalcLogEntityPK getCalcLogKey() {
    return calcLogKey;
  }

  public String getCommand() {
    return command;
  }


}
