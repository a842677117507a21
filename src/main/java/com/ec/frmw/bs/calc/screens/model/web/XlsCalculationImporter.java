/*
 * Accepts an uploaded Excel workbook and stores it as the template of one calculation version,
 * identified by the OBJECT_ID and DAYTIME request properties. init reads those two values, and
 * canLoad reports whether both are present. upload checks them again and then calls loadExcel.
 * loadExcel parses the stream into a LicensedWorkbook, runs XLSWorkbookImporter with a
 * MappingFactory and keeps its summary. It then records the updating user on ov_calculation, locks
 * the calculation_version row and overwrites its xls_template blob with the workbook. getByteCount
 * and getSummary report on the last upload.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.aspose.cells.Workbook;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.upload.IFileUploader;
import com.ec.frmw.bs.calc.xls.MappingFactory;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.bs.xls.common.WorkbookException;
import com.ec.frmw.bs.xls.engine.XLSWorkbookImporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class XlsCalculationImporter implements IFileUploader {
	
	protected final Logger log = Logger.getLogger(getClass());

	protected static final String OBJECT_ID = "OBJECT_ID";
	protected static final String DAYTIME = "DAYTIME";

	protected String objectId = null;
	protected String daytime = null;
	
	/**
	 * Holds the blob length after a successful write, and 0 before one.
	 */
	protected long numBytes = 0;
	/**
	 * Holds the importer's summary, and stays empty until the import transform succeeds.
	 */
	protected String summary = "";

	@Override
	public void init(ViewEvent viewEvent) {
		// Only the OBJECT_ID and DAYTIME property names are used; every other request property is
		// ignored.
		Properties props = (Properties) 
				viewEvent.getDataValueObjects().get("REQUEST_PROPERTIES");
		Enumeration e = props.propertyNames();
		while(e.hasMoreElements()) {
			String name = e.nextElement().toString();
			String value = props.getProperty(name);

			if(OBJECT_ID.equals(name))
				objectId = value;
			else if(DAYTIME.equals(name))
				daytime = value;
		}
	}

	@Override
	public boolean canLoad() {
		return objectId != null && daytime != null;
	}

	@Override
	public Object upload(InputStream is) throws RemoteException {
		// These checks make a direct upload call fail cleanly even if canLoad was not consulted.
		if (objectId == null) {
			log.error("Missing value for mandatory argument " + OBJECT_ID + ".");
			throw new RemoteException("Missing value for mandatory argument " + OBJECT_ID + ".");
		}

		if (daytime == null) {
			log.error("Missing value for mandatory argument " + DAYTIME + ".");
			throw new RemoteException("Missing value for mandatory argument " + DAYTIME + ".");
		}
		
		// The result is always null; callers read outcomes through getByteCount and getSummary.
		loadExcel(is);
		
		
		return null;
	}

	private void loadExcel(InputStream is) throws RemoteException {
		Workbook workbook = null;
    	XLSWorkbookImporter importer = new XLSWorkbookImporter();

    	try {
    		try {
        		// The stream is parsed and transformed before any database work starts, so a
        		// failure here never reaches the template blob.
        		workbook = new LicensedWorkbook(is);
        	} catch (Exception e) {
        		log.error("Unable to convert mappings to internal format: " + e.getMessage(), e);
				throw new RemoteException("Unable to convert mappings to internal format: " + e.getMessage(), e);
        	}

        	importer.transform(workbook, new MappingFactory());
    		summary = importer.getSummary();
        } catch (IOException e) {
    		log.error("Unable to convert mappings to internal format: " + e.getMessage(), e);
			throw new RemoteException("Unable to convert mappings to internal format: " + e.getMessage());
    	} catch (WorkbookException e) {
    		log.error("Unable to convert mappings to internal format: " + e.getMessage(), e);
			throw new RemoteException("Unable to convert mappings to internal format: " + e.getMessage());
    	}
    		
    	String sql;
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	CallableStatement cstmt = null;
    	ResultSet rs = null;
    	OutputStream os = null;
    		
    	try {
    		conn = ConnectionFactory.getConnection();

    		String userId = ECSessionContext.getUserId();
    			
    		// Touch the calculation row, recording the user who last updated it.
    		sql = "update ov_calculation set name=name, last_updated_by=? where object_id=? and daytime=to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
    		stmt = conn.prepareStatement(sql);
    		stmt.setString(1, userId);
    		stmt.setString(2, objectId);
    		stmt.setString(3, daytime);
    		stmt.executeUpdate();
    		stmt.close();
    		stmt = null;

    		// FOR UPDATE locks the version row while its blob is rewritten. daytime must match the
    		// yyyy-mm-dd"T"hh24:mi:ss pattern.
    		sql = "select xls_template " + " from calculation_version" + " where object_id=? and daytime=to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') for update";
    		stmt = conn.prepareStatement(sql);
    		stmt.setString(1, objectId);
    		stmt.setString(2, daytime);
    		
    		rs = stmt.executeQuery();
    		
    		// With no matching version row the upload fails, after the ov_calculation update has
    		// already run on this connection.
    		if (!rs.next()) {
    			log.error("Upload failed. ");
    			throw new RemoteException("Upload failed.");
    		}
    			
        	Blob blob = rs.getBlob("xls_template");
        	// Truncating to zero first means a smaller new workbook leaves none of the old
        	// template's bytes behind. Writing then starts at position 1.
        	blob.truncate(0);
        	os = blob.setBinaryStream(1);

        	try {
        		// The workbook saved here is the one after importer.transform has processed it.
        		workbook.save(os, 5);
        	} catch (Exception e) {
        		log.error("Upload failed: " + e.getMessage(), e);
        		throw new RemoteException("Upload failed: " + e.getMessage(), e);
        	}
        		
        	this.numBytes = blob.length();

        	os.close();
        	os = null;

        	rs.close();
        	rs = null;
        	stmt.close();
        	stmt = null;
		} catch (SQLException e) {
			log.error("Upload failed: " + e.getMessage(), e);
			throw new RemoteException("Upload failed: " + e.getMessage());
		} catch (NamingException e) {
			log.error("Upload failed: " + e.getMessage(), e);
			throw new RemoteException("Upload failed: " + e.getMessage());
		} catch (IOException e) {
			log.error("Upload failed: " + e.getMessage(), e);
			throw new RemoteException("Upload failed: " + e.getMessage());
		} finally {
			// Statement and result set fields are nulled after normal closing, so this cleanup
			// acts on whatever is still open after a failure.
			ConnectionFactory.cleanUp(conn, stmt, rs);

			try {
				if (os != null) {
					os.close();
				}

				if (cstmt != null) {
					cstmt.close();
				}
			} catch (IOException e) {
				log.error("Upload failed: " + e.getMessage(), e);
				throw new RemoteException("Upload failed: " + e.getMessage());
			} catch (SQLException e) {
				log.error("Upload failed: " + e.getMessage(), e);
				throw new RemoteException("Upload failed: " + e.getMessage());
			}
		}
	}

	@Override
	public long getByteCount() {
		return numBytes;
	}

	@Override
	public String getSummary() {
		return summary;
	}

}
