/*
 * Declares the two operations a runner performs on an ExecutionContext: creating its log record,
 * and executing it against a result table with an EventResponse.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.controller.event.EventResponse;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.rmi.RemoteException;

public interface CalculationRunner  {
  public void createLogRecord(ExecutionContext ctx) throws RemoteException, CalculationException ;
  public void execute(ExecutionContext ctx, String resultTable, EventResponse response) throws RemoteException, CalculationException ;
}
