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
   * @return always null, no transformers are available
   */
  public static CalcLogTransformer create(CalcLogAction action) {

    // The action argument is not read, so every action gets the same result.
    CalcLogTransformer logTransformer = null;

    return logTransformer;
  }

}
