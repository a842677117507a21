/*
 * Rewrites the key cells of a workbook's multi-key mappings from external form to internal object
 * ids, the reverse of the exporter. Each external key is split by MappingHelper into a class name
 * and a code, which are bound to one prepared statement against the objects table. Results are
 * cached by the full external key string, so each distinct key costs at most one query per
 * transform call, and getSummary reports the counts from the latest transform that ended normally.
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
 * Replace external keys (CLASS_NAME:CODE format) with corresponding internal keys (GUID).
 */
public class XLSWorkbookImporter implements
		IWorkbookTransformer {

	/** Descriptive summary of replacement work */
	private String summary = "No mappings converted to internal format. ";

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
		
		// Returning early skips opening a connection and leaves the mapping cells untouched.
		if ( mappings.size() == 0 ) {
			summary = "No mappings found. ";
			return;
		} 			
		
		// Only deal with multikey mappings
		List<IMultiKeyMapping> multiKeyMappings = XLSWorkbook.getMultiKeyMappings(mappings);

		// Misses are stored as null, so a key with no matching row is not queried again for later
		// cells in this call.
		Map<String,String> guidByExternalKey = new HashMap<String,String>();

		String sql = "select object_id from objects where class_name=? and code=?";
		int nofDistinctExternalKeys = 0;
		int nofDistinctConversions = 0;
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
				// The same index i is used for keyValues and keyCells, so each mapping must list
				// values and cells in matching order.
				for (int i=0;i<keyValues.size();i++) {
					// Only keys in "external" format
					if ( MappingHelper.isExternalKey(keyValues.get(i))) {
						String externalKeyValue = keyValues.get(i);
						if ( !guidByExternalKey.containsKey(externalKeyValue) ) {
							String refClassName = MappingHelper.getClassNameFromExternalKey(externalKeyValue);
							String refCode = MappingHelper.getCodeFromExternalKey(externalKeyValue);
							String internalKeyValue = null;
							// The class name fills the first placeholder and the code the second,
							// in the order of the where clause.
							stmt.setString(1,refClassName);
							stmt.setString(2,refCode);
							rs = stmt.executeQuery();
							if ( rs.next() ) {
								// If several rows match a class name and code pair, only the first
								// row returned is used.
								internalKeyValue = rs.getString("OBJECT_ID");
								guidByExternalKey.put(externalKeyValue, internalKeyValue);
							} else {
								// No match in DB
								guidByExternalKey.put(externalKeyValue,null);
							}
							// Update statistics
							rs.close();
							// Clearing rs means the finally block is handed a result set only when
							// an exception interrupts a lookup.
							rs = null;
							nofDistinctExternalKeys++;
							if ( internalKeyValue != null) {
								nofDistinctConversions++;
							}
						}
						nofConversionAttempts++;
					    // An unmatched key counts as an attempt but keeps its external text in the
					    // cell.
					    if ( guidByExternalKey.get(externalKeyValue) != null) {
						    nofSuccessfulConversions++;
						    // Update key value to internal value
						    keyCells.get(i).setValue(guidByExternalKey.get(externalKeyValue));
					    }
					}
				}
			}			
		} catch (SQLException e) {
			// Cells converted before the failure stay converted, and the summary keeps its
			// previous text.
			throw new WorkbookException("Failed to convert mappings to internal format. " + e.getMessage(),e);
			
		} catch (NamingException e) {
			throw new WorkbookException("Failed to convert mappings to internal format. " + e.getMessage(),e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}

		// For example, 4 distinct external keys of which 3 were found, used in 9 cells of which 8
		// matched, give "3 (of 4) distinct external keys replaced in 8 (of 9) cells."
		summary = nofDistinctConversions + " (of " + nofDistinctExternalKeys + ") distinct external keys replaced in " + nofSuccessfulConversions + " (of " + nofConversionAttempts + ") cells.";
	}
}
