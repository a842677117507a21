package com.ec.frmw.bs.calc.logger.web;

import org.dom4j.Document;

/**
 *
 * Interface for a transformer of the calculation log.
 *
 */
public interface CalcLogTransformer {

  /**
   * Returns the calculation log document produced for one action.
   */
  public Document getTransformedDocument();

}
