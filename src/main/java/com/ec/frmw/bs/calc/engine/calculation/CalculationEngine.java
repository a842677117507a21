/*
 * Declares the single entry point that runs the engine for one execution context.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.rmi.RemoteException;

public interface CalculationEngine {   

  /**
   * Run the calculation engine
   */
  public void run( ExecutionContext ctx ) throws RemoteException, CalculationException;
}
