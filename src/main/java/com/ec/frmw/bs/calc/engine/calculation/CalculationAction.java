/*
 * Runs the calculation engine for one user event. It reads the event's parameters, fills in
 * defaults, derives a missing end date and validates the input, then splits the period into
 * transactions and runs each one. In SINGLE mode the whole start-to-end range is one transaction;
 * otherwise it is cut into consecutive time-scope slices. Each transaction gets its own runner, a
 * log profile read from the database and a root context built from the shared parameters object,
 * whose transaction values are overwritten on each pass. Any failure sets status 2 and ends the
 * loop, and the elapsed time is appended to the response text.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.date.IDaytime;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogProfile;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.engine.exception.EngineException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * <p>
 * Business action that runs the calculation engine for the period given by the user event.
 * </p>
 */
public class CalculationAction extends AbstractBusinessAction {

    /**
     * All transactions of a run share this object. init refills it from the event, and each loop
     * pass overwrites the transaction-* and timestamp values before a context is built from it.
     */
    private EngineParameters parameters = new EngineParameters();
    private Logger log = Logger.getLogger(this.getClass().getName());
    private CalculationDaytimeHelper daytimeHelper = new CalculationDaytimeHelper();

    /**
     * Stores the event in the inherited field that execute reads through parameters.init, so it
     * must be set before execute is called.
     */
    public void setUserEvent( UserEvent userEvent ) {
        this.userEvent = userEvent;
    }

    public Object execute( Connection conn ) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();

        long totalExecTime = System.currentTimeMillis();
        // A status of 0 keeps the transaction loop going, and any other value set later stops it
        // before the next transaction.
        response.setStatusCode( 0 );
        try {
            // read input parameters
            parameters.init( userEvent );

            // Defaults apply only where the event left a value null, so the engine sees
            // linktoevent=N, simulate=N, MULTIPLE transactions, the DEFAULT dataset and NODETAIL
            // logging unless told otherwise.
            if ( parameters.getValue( "linktoevent" ) == null )
                parameters.setValue( "linktoevent", "N" );

            if ( parameters.getValue( "simulate" ) == null )
                parameters.setValue( "simulate", "N" );

            if ( parameters.getValue( "transactionmode" ) == null )
                parameters.setValue( "transactionmode", "MULTIPLE" );

            if ( parameters.getValue( "dataset" ) == null )
                parameters.setValue( "dataset", "DEFAULT" );

            if ( parameters.getValue( "loglevel" ) == null )
                parameters.setValue( "loglevel", "NODETAIL" );
         
            // check end date
            String endDate = parameters.getValue( "enddate" );
            String startDate = parameters.getValue( "startdate" );
            String calcPeriod = parameters.getValue( "period" );
            // A missing enddate is derived from startdate. YR gives the first of the next year,
            // MTH the first of the next month, and DAY the next day. Any other period throws,
            // which ends the run with status 2. Without a startdate the mandatory check reports it.
            if ( endDate == null && startDate != null ) {
                // calculate end date from start date and calc period
                if ( "YR".equals( calcPeriod ) )
                    endDate = DateHelper.getFirstOfNextYear( startDate );
                else if ( "MTH".equals( calcPeriod ) )
                    endDate = DateHelper.getFirstOfNextMonth( startDate );
                else if ( "DAY".equals( calcPeriod ) )
                    endDate = DateHelper.getRelativeDate( startDate, 1 );
                else
                    throw new EngineException( "Cannot calculate enddate from startdate for calc_period '" + calcPeriod
                                               + "'." );

                parameters.setValue( "enddate", endDate );
            }
            
            // validateMandatory returns null when every mandatory value is present and the error
            // text otherwise. The catch below turns that text into a status 2 response reading
            // "Got a Throwable: <errors>".
            String errors = parameters.validateMandatory();
            if ( errors != null ) {
                throw new EngineException( errors );
            }

            // validate start and end date --------------------------------------------------------

            // Check if the calculation engine was called with a startdate or enddate
            // that is representing an hour within a Daylight Saving Time onset gap.
            // The error is not thrown here but passed on to the calculation run.
            String delayedDaytimeError = null;

            // The helper is initialised before any of its lost-hour checks or daytime conversions
            // are used.
            daytimeHelper.init();

            // Only sub-daily periods are checked for DST lost hours. The start date is checked
            // first, so if it is lost the end date is not examined and only one message is kept.
            boolean isSubDailyCalcPeriod = daytimeHelper.isSubDailyTimeScopeCode( calcPeriod );
            if ( isSubDailyCalcPeriod ) {
                // sub-daily time scope --> check if start and end date are valid

                if ( daytimeHelper.isLostHour( startDate ) ) {
                    delayedDaytimeError = "Invalid parameter value: startdate='" + startDate
                                          + "'. The hour is lost due to DST.";
                }
                else if ( daytimeHelper.isLostHour( endDate ) ) {
                    delayedDaytimeError = "Invalid parameter value: enddate='" + endDate
                                          + "'. The hour is lost due to DST.";
                }
            }
          
            // create transactions ----------------------------------------------------------------

            String[][] transactions = null;

            // The comparison ignores case, so 'single' also selects one transaction over the raw
            // start and end dates with no splitting.
            if ( "SINGLE".equalsIgnoreCase( parameters.getValue( "transactionmode" ) ) ) {
                transactions = new String[1][2];
                transactions[0][0] = startDate;
                transactions[0][1] = endDate;
            }
            else {
                // Split calculation engine call into single timescope
                // transaction calls (MULTIPLE Mode).
                IDaytime startDaytime = daytimeHelper.createDaytime( startDate, calcPeriod );
                IDaytime endDaytime = daytimeHelper.createDaytime( endDate, calcPeriod );
                // createDaytimeSet supplies the slice start points. Each slice ends where the next
                // one begins, and the last slice ends at endDaytime.
                List<IDaytime> daytimes = daytimeHelper.createDaytimeSet( startDaytime, endDaytime );

                int sz = daytimes.size();
                transactions = new String[sz][2];
                transactions[0][0] = daytimes.get( 0 ).asString();
                transactions[sz - 1][1] = endDaytime.asString();

                // For example, with starts A, B and C and end E, the loop yields [A,B], [B,C] and
                // [C,E], so the slices are contiguous and leave no gaps.
                for ( int i = 1; i < sz; i++ ) {
                    transactions[i][0] = daytimes.get( i ).asString();
                    transactions[i - 1][1] = transactions[i][0];
                }
            }

            // transactions are prepared, execute them --------------------------------------------
          
            for ( int i = 0; ( response.getStatusCode() == 0 ) && i < transactions.length; i++ )
            {
              
                // populate transaction start/enddate
                parameters.setValue( "transaction-startdate", transactions[i][0] );
                parameters.setValue( "transaction-enddate", transactions[i][1] );
               
                // The ISO variants go through stripDstFlag. The start variant is later bound to a
                // to_date mask of yyyy-mm-dd"T"hh24:mi:ss when an override log profile is
                // resolved.
                parameters.setValue( "transaction-iso-startdate", daytimeHelper.stripDstFlag( transactions[i][0] ) );
                parameters.setValue( "transaction-iso-enddate", daytimeHelper.stripDstFlag( transactions[i][1] ) );
            
                // The timestamp is refreshed on each pass, so every transaction's context carries
                // the time it was built.
                parameters.setValue( "timestamp", DateHelper.toIsoDate( DateHelper.getCalendarInstance() ) );

                // execute calculation for current transaction, defined by transaction start and end ----
                
                // create calculation instance
                CalculationRunner run = null;
                try
                {
                    // A new runner is created for each transaction, and the loop does not start
                    // another one once the response status is no longer 0.
                    run = CalculationRunnerFactory.createCalculationRunner();
                }
                catch ( Exception e )
                {
                    // The outer Throwable handler catches this exception, so it ends as status 2
                    // in the response instead of propagating.
                    throw new BusinessActionExecuteException ("Failed to create CalculationRun." ,e);
                }

                // determine log profile that is valid for the current calculation
                // 1) if a profile override code was specified, resolve it using calculation id and transaction start
                // 2) otherwise use the log level passed in
                LogProfile baseProfile = null;
                // The profile is resolved per transaction because an override depends on the
                // calculation id and the transaction start. Without an override, the loglevel
                // value itself is used as the profile code.
                String logProfileOvrdCode = parameters.getCalcLogProfileOvrdCode();
                if (logProfileOvrdCode != null) 
                {                    
                    // 1)
                    baseProfile = getBaseLogProfile( parameters.getValue( "calculation_id" ), parameters.getValue( "transaction-iso-startdate" ), logProfileOvrdCode );
                }
                else 
                {                      
                    // 2)
                    baseProfile = getBaseLogProfile( null, null, parameters.getValue( "loglevel" ) );               
                }

                // create context        
                ExecutionContext ctx = ExecutionContext.createRootContext( parameters, daytimeHelper, baseProfile  );
               
                // The log record is created from the context before execute runs. Any delayed DST
                // error is passed to execute on every transaction.
                run.createLogRecord( ctx );               

                // ok, execute calculation for the current transaction 
                run.execute( ctx, delayedDaytimeError, response ); 
            } // for each transaction
        }
        catch ( Throwable e ) {
            // Any failure, including runner-creation errors and Java Errors, is appended to the
            // existing response text and sets status 2, leaving later transactions unrun.
            log.error( "Got a Throwable: " + e.getMessage(), e );
            String responseMsg = response.getText() + "\nGot a Throwable: " + e.getMessage();
            response.setText( responseMsg );
            response.setStatusCode( 2 );
        }
        totalExecTime = System.currentTimeMillis() - totalExecTime;
        // Integer division truncates to whole seconds, so 2500 ms gives "2Sec". This line is added
        // on success and failure alike.
        String responseMsg = "\nEC Calculation Engine Completed in " + totalExecTime / 1000 + "Sec";
        log.info( "Response Message [" + response.getStatusCode() + "]: " + responseMsg );

        response.setText( response.getText() + responseMsg );
        return response;
    }
   
    /**
     * Reads the parameters of the base log profile and creates the profile from them.
     */
    private LogProfile getBaseLogProfile( String objectId, String daytime, String logProfileCode )
      throws CalculationException
    {
        // When objectId is null, the Decode takes logProfileCode directly as the profile.
        // Otherwise the object id, daytime and code go to the override function with '<=' to
        // resolve the base profile. The two alt_code lookups give the parameter's type and the
        // value's alternate code under that type.
        String sql = "select profile_code, param_code, param_value, \n"
                + "       ec_prosty_codes.alt_code(param_code, 'CALC_LOG_PROFILE_PARAM') param_code_type, \n"
                + "       ec_prosty_codes.alt_code(param_value, ec_prosty_codes.alt_code(param_code, 'CALC_LOG_PROFILE_PARAM')) param_alt_code \n"
                + "from calc_log_profile_param pp \n"
                + "where profile_code = Decode(?, null, ?, ec_calc_log_profile_ovrd.base_profile_code(?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'),?,'<='))";
      
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String,String> valueByName = new HashMap<String,String>();
        try
        {
            log.info( StringHelper.getSqlQueryLogMessage( "Get base log profile", sql, objectId, logProfileCode, objectId, daytime, logProfileCode) );
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement( sql );
            // Positions 1 and 3 both take objectId, and 2 and 5 both take the code, because the
            // SQL uses them in the Decode test, the Decode fallback and the function call.
            stmt.setString( 1, objectId );              
            stmt.setString( 2, logProfileCode );
            stmt.setString( 3, objectId );
            stmt.setString( 4, daytime );
            stmt.setString( 5, logProfileCode );
            rs = stmt.executeQuery();
            while ( rs.next() ) {
                String paramCode = rs.getString( "param_code" );
                String paramValue = rs.getString( "param_value" );
                String paramAltCode = rs.getString( "param_alt_code" );
                String paramCodeType = rs.getString( "param_code_type" );
                // YES_NO parameters keep their raw value and depth parameters keep their alternate
                // code. Any other type is logged and left out of the map, and a repeated
                // param_code overwrites the earlier value.
                if ( "YES_NO".equals( paramCodeType ) )
                {
                    valueByName.put( paramCode, paramValue );
                }
                else if ( "CALC_LOG_PROFILE_DEPTH".equals( paramCodeType ) ) 
                {            
                    valueByName.put( paramCode, paramAltCode );              
                }
                else
                {
                    log.warn( "Unknown calculation log profile parameter type '" + paramCodeType + "' encountered. ");
                }
            }
        }
        // JDBC exceptions
        catch ( SQLException e ) {
            // SQL and naming failures both become DataAccessException, which execute catches as a
            // Throwable and reports as status 2.
            throw new DataAccessException( "Failed to read calculation log profile parameters. ", e );
        }
        // naming exceptions
        catch ( NamingException e ) {
            throw new DataAccessException( "Failed to read calculation log profile parameters. ", e );
        }
        finally {
            // Runs on success and on failure, so the connection, statement and result set opened
            // here are released.
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        
        // When no rows match, createProfile receives an empty map.
        return LogProfile.createProfile( valueByName );
    }
}
