/*
 * Stand-in for the Oracle JDBC driver's connection, prepared statement and result set objects:
 * thin wrappers over H2's that rewrite Oracle SQL on its way in (OracleSql), let executeQuery run
 * an INSERT (it returns an empty result set, as Oracle's driver does), and hand back LOBs as
 * oracle.sql.BLOB / oracle.sql.CLOB. A LOB read by "SELECT ... FROM table WHERE ... FOR UPDATE"
 * can be written through, and its new content is stored in its row; writing any other LOB fails
 * as on Oracle (ORA-22920). Plain statements (createStatement) are H2's own: the project's code
 * sends only plain INSERTs through them.
 */
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

final class OracleJdbc {

	private static final Pattern DML = Pattern.compile("(?is)^\\s*insert\\b.*");
	private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^\\s*select\\s+.+?\\s+from\\s+([\\w$#.]+)\\s+where\\s+(.+?)\\s+for\\s+update\\s*$");

	private OracleJdbc() {
	}

	static Connection wrap(Connection raw) {
		return proxy(Connection.class, new ConnectionHandler(raw));
	}

	private static <T> T proxy(Class<T> iface, InvocationHandler h) {
		return iface.cast(Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class<?>[] { iface }, h));
	}

	private static Object call(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * The row a LOB was read from under FOR UPDATE: the table, the statement's WHERE clause and
	 * its bind values, so the new content can be stored with an UPDATE of the same row.
	 */
	static final class LobRow {
		private final Connection raw;
		private final String table;
		private final String where;
		private final Map<Integer, Object> binds;
		private final String column;

		private LobRow(Connection raw, String table, String where, Map<Integer, Object> binds, String column) {
			this.raw = raw;
			this.table = table;
			this.where = where;
			this.binds = binds;
			this.column = column;
		}

		/** This row's LOB in column. */
		LobRow of(String column) {
			return new LobRow(raw, table, where, binds, column);
		}

		void store(Object content) throws SQLException {
			try (PreparedStatement ps = raw.prepareStatement("UPDATE " + table + " SET " + column + " = ? WHERE " + where)) {
				ps.setObject(1, content);
				for (Map.Entry<Integer, Object> e : binds.entrySet()) {
					ps.setObject(e.getKey() + 1, e.getValue());
				}
				ps.executeUpdate();
			}
		}
	}

	private static final class ConnectionHandler implements InvocationHandler {
		private final Connection raw;

		ConnectionHandler(Connection raw) {
			this.raw = raw;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (name.equals("prepareStatement") || name.equals("prepareCall")) {
				OracleSql.Rewritten r = OracleSql.rewrite((String) args[0], raw);
				args[0] = r.sql;
				Class<? extends PreparedStatement> type = name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
				return proxy(type, new StatementHandler((PreparedStatement) call(raw, m, args), r, raw));
			}
			return call(raw, m, args);
		}
	}

	private static final class StatementHandler implements InvocationHandler {
		private final PreparedStatement target;
		private final OracleSql.Rewritten prepared;
		private final Connection raw;
		private final Map<Integer, Object> binds = new TreeMap<Integer, Object>();

		StatementHandler(PreparedStatement target, OracleSql.Rewritten prepared, Connection raw) {
			this.target = target;
			this.prepared = prepared;
			this.raw = raw;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			Class<?>[] types = m.getParameterTypes();
			if (name.startsWith("set") && types.length >= 2 && types[0] == int.class) {
				int index = (Integer) args[0];
				binds.put(index, args[1]);
				if (prepared.params == null) {
					return call(target, m, args);
				}
				for (int i = 0; i < prepared.params.length; i++) {
					if (prepared.params[i] == index) {
						Object[] moved = args.clone();
						moved[0] = i + 1;
						call(target, m, moved);
					}
				}
				return null;
			}
			if (name.equals("clearParameters")) {
				binds.clear();
			} else if (name.equals("executeQuery")) {
				if (DML.matcher(prepared.sql).matches()) {
					target.executeUpdate();
					return new SimpleResultSet();
				}
				return proxy(ResultSet.class, new ResultSetHandler(target.executeQuery(), lobRow()));
			}
			return call(target, m, args);
		}

		private LobRow lobRow() {
			Matcher x = FOR_UPDATE.matcher(prepared.sql);
			if (!x.matches()) {
				return null;
			}
			return new LobRow(raw, x.group(1), x.group(2), new TreeMap<Integer, Object>(binds), null);
		}
	}

	private static final class ResultSetHandler implements InvocationHandler {
		private final ResultSet target;
		private final LobRow row;

		ResultSetHandler(ResultSet target, LobRow row) {
			this.target = target;
			this.row = row;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (name.equals("getString")) {
				// Oracle gives a NUMBER as its plain digits: 100, not H2's 1E+2 or 100.000
				Object value = args[0] instanceof String ? target.getObject((String) args[0]) : target.getObject((Integer) args[0]);
				if (value instanceof java.math.BigDecimal) {
					return ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
				}
			}
			if (!name.equals("getBlob") && !name.equals("getClob")) {
				return call(target, m, args);
			}
			Object lob = call(target, m, args);
			if (lob == null) {
				return null;
			}
			LobRow at = null;
			if (row != null) {
				at = row.of(args[0] instanceof String ? (String) args[0] : target.getMetaData().getColumnName((Integer) args[0]));
			}
			if (lob instanceof Blob) {
				Blob b = (Blob) lob;
				return new OracleBlob(b.getBytes(1, (int) b.length()), at);
			}
			Clob c = (Clob) lob;
			return new OracleClob(c.getSubString(1, (int) c.length()), at);
		}
	}
}
