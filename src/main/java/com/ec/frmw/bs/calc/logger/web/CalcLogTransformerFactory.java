package com.ec.frmw.bs.calc.logger.web;

/**
 *
 * Factory which converts actions taken on the calculation log
 * into a transformer.
 *
 */
public class CalcLogTransformerFactory {

  /**
   * Creates a transformer for a given action on the calculation log
   * @param action - An action on the calculation log.
   * @return the transformer rendering the log entry of the action's key: its summary for the
   *         command SUMMARY, else its stored log document
   */
  public static CalcLogTransformer create(CalcLogAction action) {

    CalcLogTransformer logTransformer = new CalcLogEntryTransformer(action.getCalcLogKey(),
        "SUMMARY".equalsIgnoreCase(action.getCommand()));

    return logTransformer;
  }

}
