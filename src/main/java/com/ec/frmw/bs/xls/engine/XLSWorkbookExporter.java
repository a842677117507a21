/*
 * Rewrites the key cells of a workbook's multi-key mappings from internal GUID form to the
 * external form built by MappingHelper.toExternalKey, looking each GUID up in the objects table
 * through one prepared statement. transform collects the mappings through XLSWorkbook, walks each
 * mapping's key values and key cells in step, and caches every lookup so a GUID is queried at most
 * once per call. getSummary returns the text set by the latest transform that ended normally.
 */
package com.ec.frmw.bs.xls.engine;

import com.aspose.cells.Cell;
import com.aspose.cells.Workbook;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.IWorkbookTransformer;
import com.ec.frmw.bs.xls.common.MappingHelper;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Replace internal keys (GUID:s) with corresponding external format keys (CLASS_NAME:CODE).
 */
public class XLSWorkbookExporter implements IWorkbookTransformer {

	/** Descriptive summary of replacement work */
	private String summary = "No mappings converted to external format. ";

	/**
	 * @see com.ec.frmw.bs.xls.common.IWorkbookTransformer#getSummary()
	 */
	@Override
	public String getSummary() {
		return this.summary;
	}

	/**
	 * @see com.ec.frmw.bs.xls.common.IWorkbookTransformer#transform(com.aspose.cells.Workbook, com.ec.frmw.bs.xls.common.IMappingFactory)
	 */
	@Override
	public void transform(Workbook workbook, IMappingFactory mappingFactory)	throws WorkbookException {
		List<IMapping> mappings = XLSWorkbook.getMappings(workbook, mappingFactory);
		
		// With no mappings only the summary changes and no connection is opened.
		if ( mappings.size() == 0 ) {
			summary = "No mappings found.";
		} else {		
		
			// Only deal with multikey mappings
			List<IMultiKeyMapping> multiKeyMappings = XLSWorkbook.getMultiKeyMappings(mappings);

			// A GUID with no row is stored as null, so containsKey stays true and the miss is not
			// queried again in this call.
			Map<String,String> externalKeyByGuid = new HashMap<String,String>();

			String sql = "select class_name,code from objects where object_id=?";
			int nofDistinctInternalKeys = 0;
			int nofDistinctConversions = 0;
			// Attempts count every GUID cell, repeats included, while the two distinct counters
			// grow only on a GUID's first lookup.
			int nofConversionAttempts = 0;
			int nofSuccessfulConversions = 0;
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				conn = ConnectionFactory.getConnection();
				stmt = conn.prepareStatement(sql);
				
				for (Iterator<IMultiKeyMapping> it = multiKeyMappings.iterator();it.hasNext();) {
					IMultiKeyMapping mapping = it.next();
					List<String> keyValues = mapping.getKeyValues();
					List<Cell> keyCells = mapping.getKeyCells();
					// Index i addresses both keyValues and keyCells, so the two lists must line up
					// one to one for each mapping.
					for (int i=0;i<keyValues.size();i++) {
						// Only keys in internal format
						if ( MappingHelper.isGUID(keyValues.get(i))) {
							String guid = keyValues.get(i);
							String externalKeyValue = null;
							if ( !externalKeyByGuid.containsKey(guid) ) {
								stmt.setString(1,guid);
								rs = stmt.executeQuery();
								if ( rs.next() ) {
									String className = rs.getString("CLASS_NAME");
									String code = rs.getString("CODE");
									externalKeyValue = MappingHelper.toExternalKey(className,code);
									externalKeyByGuid.put(guid,externalKeyValue);
								} else {
									// No match in DB
									externalKeyByGuid.put(guid,null);
								}
								// Update statistics
								rs.close();
								// Clearing rs means the finally block is handed a result set only
								// when an exception interrupts a lookup.
								rs = null;
								nofDistinctInternalKeys++;
								if ( externalKeyValue != null) {
									nofDistinctConversions++;
								}
							}
							nofConversionAttempts++;
						    // A GUID without a row still counts as an attempt but leaves its cell
						    // unchanged.
						    if ( externalKeyByGuid.get(guid) != null) {
							    nofSuccessfulConversions++;
							    // Update key value to "external" value
							    keyCells.get(i).setValue(externalKeyByGuid.get(guid));
						    }
						}
					}
				}
			} catch (SQLException e) {
				// Cells rewritten before the failure keep their new values, and the summary keeps
				// its previous text.
				throw new WorkbookException("Failed to convert mappings to external format. " + e.getMessage(),e);
				
			} catch (NamingException e) {
				throw new WorkbookException("Failed to convert mappings sheet to external format. " + e.getMessage(),e);
			} finally {
				ConnectionFactory.cleanUp(conn, stmt, rs);
			}

			// For example, 3 distinct GUIDs of which 2 were found, spread over 10 cells of which 7
			// matched, give "2 (of 3) distinct internal keys replaced in 7 (of 10) cells."
			summary = nofDistinctConversions + " (of " + nofDistinctInternalKeys + ") distinct internal keys replaced in " + nofSuccessfulConversions + " (of " + nofConversionAttempts + ") cells.";
		}
	}
}
