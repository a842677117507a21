/*
 * Stand-in for the oracle.sql.CLOB the Oracle JDBC driver hands back for a CLOB column: the LOB's
 * text, read from its row when fetched. Writes through setCharacterStream and truncate change the
 * text and store it in the row the CLOB was selected FOR UPDATE from; positions count from 1, and
 * 0 is taken as 1.
 */
package standin.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class OracleClob extends oracle.sql.CLOB {

	private final StringBuilder text;
	private final OracleJdbc.LobRow row;

	OracleClob(String text, OracleJdbc.LobRow row) {
		this.text = new StringBuilder(text);
		this.row = row;
	}

	@Override
	public long length() {
		return text.length();
	}

	@Override
	public String getSubString(long pos, int length) {
		int from = (int) Math.min(Math.max(pos, 1) - 1, text.length());
		return text.substring(from, Math.min(text.length(), from + length));
	}

	@Override
	public Reader getCharacterStream() {
		return new StringReader(text.toString());
	}

	@Override
	public InputStream getAsciiStream() {
		return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public void truncate(long len) throws SQLException {
		text.setLength((int) Math.min(len, text.length()));
		store();
	}

	@Override
	public Writer setCharacterStream(final long pos) throws SQLException {
		if (row == null) {
			throw new SQLException("ORA-22920: row containing the LOB value is not locked");
		}
		return new Writer() {
			private int at = (int) Math.max(pos, 1) - 1;

			@Override
			public void write(char[] buf, int off, int len) {
				for (int i = 0; i < len; i++, at++) {
					if (at < text.length()) {
						text.setCharAt(at, buf[off + i]);
					} else {
						text.append(buf[off + i]);
					}
				}
			}

			@Override
			public void flush() throws IOException {
				try {
					store();
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
	}

	private void store() throws SQLException {
		if (row == null) {
			throw new SQLException("ORA-22920: row containing the LOB value is not locked");
		}
		row.store(text.toString());
	}
}
