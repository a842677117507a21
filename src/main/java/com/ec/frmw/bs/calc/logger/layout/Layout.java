package com.ec.frmw.bs.calc.logger.layout;

import org.dom4j.Document;

/**
 * Interface to which layout classes are to implement.
 *
 */
public interface Layout {

  /**
   * Saves the formatted document to the repository
   */
  public void save(Document doc) throws LayoutException;

}
