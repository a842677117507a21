package com.ec.frmw.bs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import com.ec.eccore.util.sql.ConnectionFactory;

import standin.db.OracleDriver;

/**
 * Opens an in-memory database for one test class: points calc.db.url at it (the schema is
 * created on first connect) and loads the class's data scripts from the classpath.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	/**
	 * Each script's statements end with a semicolon at the end of a line.
	 */
	public static void open(String name, String... classpathScripts) {
		System.setProperty("calc.db.url", OracleDriver.PREFIX + "mem:" + name);
		try (Connection conn = ConnectionFactory.getConnection()) {
			for (String script : classpathScripts) {
				try (InputStream in = TestDatabase.class.getResourceAsStream("/" + script)) {
					if (in == null) {
						throw new IllegalArgumentException("Missing test script " + script);
					}
					OracleDriver.runScript(conn, new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		} catch (SQLException | NamingException | IOException e) {
			throw new IllegalStateException("Cannot open test database " + name, e);
		}
	}
}
