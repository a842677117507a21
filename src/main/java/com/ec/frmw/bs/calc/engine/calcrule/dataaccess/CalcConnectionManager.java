package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

/**
 * Connection manager that manages connections for the calculator. In case the
 * execution is done outside the container it can be configured with the
 * attributes defined here.
 */
public class CalcConnectionManager {

	/**
	 * If set to true the connections will be created directly, otherwise they
	 * will be taken from the connectionpool. Set to false by default.
	 */
	public static boolean debug = false;

	/**
	 * The connectionstring used to create the connection, set the username,
	 * password and connection url
	 */
	public static String connectionString = "";

	/**
	 * Standard getConnection method.
	 * 
	 * @return The connection, created directly in debug mode, otherwise taken
	 *         from the connection factory.
	 * 
	 * @throws SQLException
	 * @throws NamingException
	 */
	public static Connection getConnection() throws SQLException,
			NamingException {

		Connection con = null;

		// In debug mode connectionString must hold the JDBC URL and credentials for DriverManager;
		// otherwise connections come from the ConnectionFactory pool.
		if (debug) {
			con = DriverManager.getConnection(connectionString);
		} else {
			con = ConnectionFactory.getConnection();
		}

		return con;
	}

	/**
	 * Standard cleanup operation.
	 * 
	 * @param con
	 * @param st
	 * @param rs
	 */
	public static void cleanUp(Connection con, Statement st, ResultSet rs) {
		// Closes the result set, statement and connection, so callers must not use the connection
		// after this.
		ConnectionFactory.cleanUp(con, st, rs);
	}

	/**
	 * Standard cleanup operation.
	 * 
	 * @param st
	 * @param rs
	 */
	public static void cleanUp(Statement st, ResultSet rs) {
		// Leaves the connection open so it can be reused for another statement.
		ConnectionFactory.cleanUp(st, rs);
	}

}
