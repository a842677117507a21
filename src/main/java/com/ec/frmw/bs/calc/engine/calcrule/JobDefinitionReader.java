/*
 * Loads the allocation job definition that is in effect at a given time, then its passes, from two
 * database views, and registers each row read with the RecordCache. The first query picks the
 * definition row with the latest daytime not after the given time. Its JOB_NO then selects the
 * passes, ordered by EXEC_ORDER. The same passes list instance is given to the JobDefinition
 * constructor before the second query adds passes to it. Each query opens its own connection and
 * releases it in a finally block.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.engine.calcrule.dataaccess.CalcConnectionManager;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class JobDefinitionReader {

	private Logger log = Logger.getLogger( JobDefinitionReader.class.getName() );

	/**
	 * Holds one attribute's metadata and folds database type names into three categories. FLOAT,
	 * INTEGER and NUMBER become NUMBER, DATE stays DATE, and any other name, for example VARCHAR2,
	 * becomes STRING.
	 */
	private class PassMetaData {
		String attributeName;
		String calcAttributeName;
		String dataType;
		String objectType;
		
		public PassMetaData(String attributeName, String calcAttributeName, String dataType, String objectType) {
			this.attributeName       = attributeName;
			this.calcAttributeName   = calcAttributeName;
			this.objectType          = objectType;

			if ( dataType.equals("FLOAT") || dataType.equals("INTEGER") || dataType.equals("NUMBER") ) {
				this.dataType = "NUMBER";
			}
			else if ( dataType.equals("DATE") ) {
				this.dataType = "DATE";
			} else {
				this.dataType = "STRING";
			}
		}
	}

	/**
	 * The daytime string must match the to_date pattern 'YYYY-MM-DD"T"HH24:MI:SS'. If no
	 * definition row matches, job stays null and null is returned after the pass query has run
	 * with a null job number.
	 */
	public JobDefinition readJobDefinition( String jobCode, String daytime, RecordCache recordCache ) throws DataAccessException {
		JobDefinition job = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		String jobNo = null;
		Connection con = null;
		
		List passes = new LinkedList();

		try {
			// 1. Read allocation job definition
			try {
				// initialize the SQL statement
				String sql = "SELECT JOB_NO, PERIOD, APPROVAL_STATE, REC_ID FROM TV_ALLOC_JOB_DEFINITION WHERE CODE = ? and daytime = (SELECT max(daytime) FROM TV_ALLOC_JOB_DEFINITION WHERE CODE = ? and daytime <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))";
				con = CalcConnectionManager.getConnection();
				stmt = con.prepareStatement(sql);
				// The job code is bound twice because it appears in both the outer query and the
				// max(daytime) subquery.
				stmt.setString(1, jobCode);
				stmt.setString(2, jobCode);
				stmt.setString(3, daytime);
				
				// read data
				rs = stmt.executeQuery();

				// The subquery fixes a single daytime, so normally one row comes back. If several
				// rows share that daytime, the last row read sets job and jobNo.
				while (rs.next()) {
					jobNo                  = rs.getString(1);
					String name            = jobCode;
					String period          = rs.getString(2);
					String approvalState   = rs.getString(3);
					String recId           = rs.getString(4);
					// register returns null when the cache is not in validate mode, so recKey can
					// be null here.
					String recKey          = recordCache.register("ALLOC_JOB_DEFINITION", approvalState, recId);
					
					job = new JobDefinition(name, period, passes, recKey);
				}
			} 
			catch (SQLException e) {
				throw new DataAccessException("Failed to read allocation job definition. ", e);
			} finally {
				// The connection, statement and result set are released before step 2 reuses the
				// same variables.
				CalcConnectionManager.cleanUp(con, stmt, rs);
			}

			// 2. Read allocation job passes

			try {
				// initialize the SQL statement
				String sql = "SELECT * FROM TV_ALLOC_JOB_PASS WHERE JOB_NO = ? ORDER BY EXEC_ORDER";
				con = CalcConnectionManager.getConnection();
				stmt = con.prepareStatement(sql);
				// This is the job number taken from step 1.
				stmt.setString(1, jobNo);

				// read data
				rs = stmt.executeQuery();

				while (rs.next()) {
					String execFreq                  = rs.getString("EXEC_FREQ");
					String calcSeqOrder              = rs.getString("CALC_SEQ_ORDERING");
					String approvalState             = rs.getString("APPROVAL_STATE");
					String recId                     = rs.getString("REC_ID");
					
					if ( log.isDebugEnabled() ) { log.debug( "Found pass. Frequency: " + execFreq + ", calculation order: " + calcSeqOrder ); }

					String recKey = recordCache.register("ALLOC_JOB_PASS", approvalState, recId);
					JobPass currentPass              = new JobPass(execFreq, calcSeqOrder, recKey);

					// 3. Fill metadata each pass
					if ( log.isDebugEnabled() ) { 
						log.debug("Loading additional metadata: attribute: Method, column: METHOD, datatype: STRING");
						log.debug("remove this.... result: METHOD");
					}
					
					// The METHOD column becomes the pass-level parameter "Method" of type STRING.
					// A null column value is stored as "" by addGlobalParameter.
					currentPass.addGlobalParameter("Method",
						                           rs.getString("METHOD"),
						                           "STRING",
						                           ""								                  );
					
				
					passes.add(currentPass);
				}
			} catch (SQLException e) {
				throw new DataAccessException("Failed to read allocation job pass. ", e);
			} finally {
				CalcConnectionManager.cleanUp(con, stmt, rs);
			}
			return job;
		} catch (Exception ex) {
			// This also catches the DataAccessExceptions thrown by the inner blocks and wraps them
			// once more with the job code and daytime.
			throw new DataAccessException("Failed to read job definition and passes for jobCode=" + jobCode + ", daytime='" + daytime + "'. ", ex);
		}
	}
}
