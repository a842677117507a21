/*
 * Stand-in for the oracle.sql.BLOB the Oracle JDBC driver hands back for a BLOB column: the LOB's
 * bytes, read from its row when fetched. Writes through setBinaryStream and truncate change the
 * content and store it in the row the BLOB was selected FOR UPDATE from; positions count from 1,
 * and 0 is taken as 1.
 */
package standin.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;

public class OracleBlob extends oracle.sql.BLOB {

	private byte[] data;
	private final OracleJdbc.LobRow row;

	OracleBlob(byte[] data, OracleJdbc.LobRow row) {
		this.data = data;
		this.row = row;
	}

	@Override
	public long length() {
		return data.length;
	}

	@Override
	public byte[] getBytes(long pos, int length) {
		int from = (int) Math.min(Math.max(pos, 1) - 1, data.length);
		return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
	}

	@Override
	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(data);
	}

	@Override
	public void truncate(long len) throws SQLException {
		data = Arrays.copyOf(data, (int) Math.min(len, data.length));
		store();
	}

	@Override
	public OutputStream setBinaryStream(final long pos) throws SQLException {
		if (row == null) {
			throw new SQLException("ORA-22920: row containing the LOB value is not locked");
		}
		return new OutputStream() {
			private int at = (int) Math.max(pos, 1) - 1;

			@Override
			public void write(int b) {
				if (at >= data.length) {
					data = Arrays.copyOf(data, at + 1);
				}
				data[at++] = (byte) b;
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
		row.store(data);
	}
}
