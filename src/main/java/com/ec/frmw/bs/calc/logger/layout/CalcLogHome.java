/*
 * Local home whose create builds a CalcLogLocal from string properties.
 */
package com.ec.frmw.bs.calc.logger.layout;

import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CalcLogHome extends EJBLocalHome {

  public CalcLogLocal create(Map<String, String> pProps) throws CreateException;

}
