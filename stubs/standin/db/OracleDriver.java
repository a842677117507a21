/*
 * Stand-in for the Oracle database and its JDBC driver: a java.sql.Driver for URLs
 * "jdbc:calcora:<H2 URL body>" (for example jdbc:calcora:file:./calcdb or jdbc:calcora:mem:Test)
 * that opens the H2 database in MODE=Oracle, creates the database packages (standin/db/packages.sql),
 * the project's schema (schema.sql) and the view trigger (standin/db/triggers.sql) on first connect
 * when they are absent, and hands the connection out wrapped by OracleJdbc.
 */
package standin.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OracleDriver implements Driver {

	public static final String PREFIX = "jdbc:calcora:";

	private static final Logger log = Logger.getLogger(OracleDriver.class);

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String body = url.substring(PREFIX.length());
		String h2 = "jdbc:h2:" + body + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH" + (body.startsWith("mem:") ? ";DB_CLOSE_DELAY=-1" : "");
		Connection raw = new org.h2.Driver().connect(h2, info);
		try {
			createSchema(raw);
		} catch (SQLException | RuntimeException e) {
			raw.close();
			throw e;
		}
		return OracleJdbc.wrap(raw);
	}

	/** Creates the tables, views and packages unless the database already has them. */
	private static synchronized void createSchema(Connection raw) throws SQLException {
		try (Statement st = raw.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = 'CALCULATION'")) {
			rs.next();
			if (rs.getInt(1) > 0) {
				return;
			}
		}
		log.info("Creating the calculation schema and database packages");
		runScript(raw, resource("/standin/db/packages.sql"));
		runScript(raw, resource("/schema.sql"));
		runScript(raw, resource("/standin/db/triggers.sql"));
	}

	private static String resource(String name) throws SQLException {
		try (InputStream in = OracleDriver.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new SQLException("Missing resource " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SQLException("Cannot read " + name, e);
		}
	}

	/**
	 * Runs a script whose statements end with a semicolon at the end of a line (a trailing "--"
	 * comment aside). A failing statement throws, naming it.
	 */
	public static void runScript(Connection conn, String script) throws SQLException {
		StringBuilder stmt = new StringBuilder();
		try (Statement st = conn.createStatement()) {
			for (String line : script.split("\r?\n")) {
				String code = line.replaceFirst("\\s*--[^']*$", "");
				if (code.endsWith(";")) {
					stmt.append(code, 0, code.length() - 1);
					try {
						st.execute(stmt.toString());
					} catch (SQLException e) {
						throw new SQLException("Failed: " + stmt, e);
					}
					stmt.setLength(0);
				} else {
					stmt.append(line).append('\n');
				}
			}
		}
		if (stmt.toString().trim().length() > 0) {
			throw new SQLException("Statement without a closing semicolon: " + stmt);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
