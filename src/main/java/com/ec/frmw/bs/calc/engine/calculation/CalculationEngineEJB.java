/*
 * Container-managed session bean form of the engine. Callers need the WEB role, and each run call
 * starts a new transaction. A CalculationException marks that transaction for rollback and is then
 * rethrown to the caller.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.log4j.Logger;

@Stateless
@LocalBean 
// only authorize for web users
@RolesAllowed({"WEB"}) 
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class CalculationEngineEJB extends CalculationEngineImpl  { 
 
  // The factory uses JNDI_APP_NAME, and the other two constants name the same bean in the global
  // and module scopes.
  public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-calc/" + CalculationEngineEJB.class.getSimpleName();
  public static final String JNDI_APP_NAME = "java:app/frmw-calc/" + CalculationEngineEJB.class.getSimpleName();  
  public static final String JNDI_MODULE_NAME = "java:module/" + CalculationEngineEJB.class.getSimpleName();  
  
  private static final long serialVersionUID = 1L;

  private Logger log = Logger.getLogger( getClass().getName() );

  @Resource
  private SessionContext sessionContext;

  public void run( ExecutionContext ctx ) throws EJBException, CalculationException {
    try {
      super.run( ctx );
    }
    catch ( CalculationException e ) {
      log.warn( "Got a CalculationException ==> Rollback current transaction" );
      // Only the REQUIRES_NEW transaction of this call is marked for rollback. Exceptions other
      // than CalculationException pass through this method unhandled.
      sessionContext.setRollbackOnly();
      throw e;
    }
  }
}
