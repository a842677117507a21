package com.ec.eccore.util.download;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

/**
 * Stand-in for the vendor framework class of the same name: downloads one BLOB of an object
 * version. Parameters: CLASS_NAME (the object view is OV_&lt;CLASS_NAME&gt;), BLOB_FUNCTION (the
 * select expression giving the BLOB, over the view's columns), OBJECT_ID, DAYTIME (the version in
 * force at that ISO date), HTTP_RESPONSE_FILENAME and HTTP_RESPONSE_FILENAME_EXTENSION. init
 * finds the version, and fails when there is none; the connection stays open until cleanup.
 */
public class BlobDownloader implements IDownloadContent {

	private Map<String, String> parameters;
	private Connection conn;
	private PreparedStatement stmt;
	private ResultSet rs;
	private Blob blob;

	public BlobDownloader() {
	}

	/**
	 * Request parameters as name to String: a "prefix." before the name is dropped and an array
	 * value is reduced to its first element.
	 */
	public static Map<String, String> removeParameterPrefixes(Map parameterMap) {
		Map<String, String> result = new HashMap<String, String>();
		if (parameterMap == null) {
			return result;
		}
		for (Iterator it = parameterMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String key = String.valueOf(e.getKey());
			Object value = e.getValue();
			if (value instanceof String[]) {
				String[] values = (String[]) value;
				value = values.length == 0 ? null : values[0];
			}
			result.put(key.substring(key.lastIndexOf('.') + 1), value == null ? null : value.toString());
		}
		return result;
	}

	public void init(Map parameterMap) throws DownloadContentException {
		parameters = removeParameterPrefixes(parameterMap);
		for (String name : new String[] { "CLASS_NAME", "BLOB_FUNCTION", "OBJECT_ID", "DAYTIME" }) {
			if (parameters.get(name) == null || parameters.get(name).length() == 0) {
				throw new DownloadContentException("Missing parameter " + name);
			}
		}
		if (!TextResourceHelper.isValidSqlObjectName(parameters.get("CLASS_NAME"))) {
			throw new DownloadContentException("Invalid class name");
		}
		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement("SELECT " + parameters.get("BLOB_FUNCTION") + " FROM OV_" + parameters.get("CLASS_NAME")
					+ " WHERE object_id = ? AND daytime <= to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')"
					+ " AND (end_date IS NULL OR end_date > to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'))");
			stmt.setString(1, parameters.get("OBJECT_ID"));
			stmt.setString(2, parameters.get("DAYTIME"));
			stmt.setString(3, parameters.get("DAYTIME"));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new DownloadContentException("No " + parameters.get("CLASS_NAME") + " version found for the given object and date");
			}
			blob = rs.getBlob(1);
			if (blob == null) {
				throw new DownloadContentException("The " + parameters.get("CLASS_NAME") + " version has no content");
			}
		} catch (DownloadContentException e) {
			cleanup();
			throw e;
		} catch (Exception e) {
			cleanup();
			throw new DownloadContentException("Could not read the content: " + e.getMessage(), e);
		}
	}

	public InputStream getInputStream() throws DownloadContentException {
		try {
			return blob.getBinaryStream();
		} catch (Exception e) {
			throw new DownloadContentException("Could not read the content: " + e.getMessage(), e);
		}
	}

	public String getContentType() throws DownloadContentException {
		return "xls".equalsIgnoreCase(parameters.get("HTTP_RESPONSE_FILENAME_EXTENSION")) ? "application/vnd.ms-excel"
				: "application/octet-stream";
	}

	public String getContentDisposition() throws DownloadContentException {
		String name = parameters.get("HTTP_RESPONSE_FILENAME");
		String ext = parameters.get("HTTP_RESPONSE_FILENAME_EXTENSION");
		return "attachment; filename=\"" + (name == null ? "download" : name) + (ext == null ? "" : "." + ext) + "\"";
	}

	public String getCacheControl() throws DownloadContentException {
		return "max-age=0";
	}

	public void cleanup() {
		ConnectionFactory.cleanUp(conn, stmt, rs);
		conn = null;
		stmt = null;
		rs = null;
		blob = null;
	}
}
