/*
 * Chooses the engine implementation from the current run mode. Inside the container it returns the
 * session bean found by JNDI, so container transaction handling applies. In standalone mode it
 * builds the plain implementation with no container transactions, and any other mode is logged as
 * fatal and raises CreateException.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.session.RunModeHelper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CalculationEngineFactory {

    private static final Logger log = Logger.getLogger( CalculationEngineFactory.class.getName() );

    private CalculationEngineFactory() {
    }

    /**
     * The run mode is compared case-sensitively, so only exactly ECJBOSS or STANDALONE is
     * accepted.
     */
    public static CalculationEngine createCalculationEngine() throws RemoteException, NamingException, CreateException {
        String runMode = RunModeHelper.getCurrentMode();

        if ( runMode.equals( "ECJBOSS" ) ) {
            log.info( "In ECJBoss container, using EJB. Transaction handling is active." );
            InitialContext initialContext = new InitialContext();
            CalculationEngineEJB calculationEngineEJB = (CalculationEngineEJB) initialContext
                    .lookup( CalculationEngineEJB.JNDI_APP_NAME );
            return calculationEngineEJB;
        }
        else if ( runMode.equals( "STANDALONE" ) ) {
            log.warn( "Not in container, using direct reference to the Impl class. Transaction handling is not active!" );
            return new CalculationEngineImpl();
        }
        else {
            log.fatal( "Unknown runmode '" + runMode + "'." );
            throw new CreateException( "Unable to create CalculationEngine instance, unknown runmode '" + runMode
                                       + "'." );
        }
    }
}
