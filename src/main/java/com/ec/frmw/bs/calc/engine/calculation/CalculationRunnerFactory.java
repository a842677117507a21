/*
 * Chooses how a CalculationRunner is obtained from the current run mode. In "ECJBOSS" it looks up
 * the EJB by its application JNDI name, so container transaction handling applies. In "STANDALONE"
 * it builds the plain implementation directly, and any other mode is logged and fails with a
 * CreateException.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.session.RunModeHelper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CalculationRunnerFactory
{
  private static final Logger log = Logger.getLogger(CalculationRunnerFactory.class.getName());

  /**
   * Prevent instances.
   */
  private CalculationRunnerFactory()
  {
    // do nothing
  }

  /**
   * @return a new instance of the CalculationRunner.
   */
  public static CalculationRunner createCalculationRunner() throws RemoteException, NamingException, CreateException
  {
	  String runMode = RunModeHelper.getCurrentMode();
	  
	  if (runMode.equals("ECJBOSS"))
	    {
	      // in EC JBoss container
	      log.info("In ECJBoss container, using EJB. Transaction handling is active.");
	      InitialContext init = new InitialContext();
	      // Each call performs a fresh InitialContext lookup; the cast to the bean class works
	      // because the bean exposes a no-interface view.
	      return (CalculationRunnerEJB)init.lookup(CalculationRunnerEJB.JNDI_APP_NAME);
	    }
	    else if (runMode.equals("STANDALONE"))
	    {
	      // not in container
	      log.warn("Not in container, using direct reference to the Impl class. Transaction handling is not active!");
	      return new CalculationRunnerImpl();
	    }
	    else
	    {
	      log.fatal("Unknown runmode '"+runMode+"'.");
	      throw new CreateException("Unable to create CalculationRunner instance, unknown runmode '"+runMode+"'.");
	    }
	  

  }
}
