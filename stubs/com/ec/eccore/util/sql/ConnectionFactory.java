package com.ec.eccore.util.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Stand-in for the vendor framework class of the same name: hands out database connections and
 * releases them. The URL is the system property calc.db.url (default
 * jdbc:calcora:file:./calcdb, the Oracle stand-in over H2); connections are in autocommit mode.
 */
public class ConnectionFactory {

	private static final Logger log = Logger.getLogger(ConnectionFactory.class);

	public static final String DEFAULT_URL = "jdbc:calcora:file:./calcdb";

	/**
	 * @return a new connection, to be released by the caller with cleanUp
	 * @throws NamingException never here; the container looks the data source up in JNDI
	 */
	public static Connection getConnection() throws SQLException, NamingException {
		// inside a business call of the EJB stand-in: the connection of its transaction
		Connection conn = standin.host.Container.connection();
		if (conn != null) {
			return conn;
		}
		conn = DriverManager.getConnection(System.getProperty("calc.db.url", DEFAULT_URL));
		conn.setAutoCommit(true);
		return conn;
	}

	public static void cleanUp(Connection conn) {
		cleanUp(conn, null, null);
	}

	/**
	 * Closes the result set and the statement, not the connection.
	 */
	public static void cleanUp(Statement stmt, ResultSet rs) {
		cleanUp(null, stmt, rs);
	}

	/**
	 * Closes result set, statement and connection, in that order; any may be null. Close failures
	 * are logged, not thrown.
	 */
	public static void cleanUp(Connection conn, Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			log.warn("Could not close result set", e);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			log.warn("Could not close statement", e);
		}
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			log.warn("Could not close connection", e);
		}
	}
}
