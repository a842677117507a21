/*
 * Resolves the system reference values that are valid at a given date. getSystemReferenceValues
 * gets a map from attribute name to a daytime-sorted map of values, which
 * getSystemReferenceValueMap loads from the database and keeps in the refValues field. For each
 * attribute it then picks the latest entry whose daytime is not after the reference date. The
 * loader first reads the context's configured columns, their data types and their names, then
 * selects those columns from TV_SYSTEM_REF_VALUE and converts each cell into a CalculationValue.
 */
package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.NamingException;

/**
 * Implementation for the SystemReferenceValueDAO.
 */
public class ECSystemReferencevalueDAO implements SystemReferenceValueDAO {

    /**
     * @param refDate with pattern yyyy-mm-ddTHH:mm:ss.
     */
    public Map getSystemReferenceValues(String refDate, String calcContextId) throws DataAccessException {
        // Filled on the first call whose read completes and reused on later calls.
        Map allRefValues = getSystemReferenceValueMap(calcContextId);

        // Maps each attribute name to its single value valid at refDate; attributes with no entry
        // at or before refDate are absent.
        Map refValuesByDate = new HashMap();
        Calendar validFrom = null;

		try {
			validFrom = DateHelper.toCalendar(refDate);

			Iterator iter = allRefValues.keySet().iterator();
			while(iter.hasNext()) {
				String valueName = (String)iter.next();
				SortedMap valueMap = (SortedMap)allRefValues.get(valueName);
				Set dateKeys = valueMap.keySet();

				String matchKey = null;
				// take over iterator sort, find last matching in loop;
				Iterator iterator = dateKeys.iterator();
				// TreeMap keys come in ascending string order, and yyyy-mm-ddTHH:mm:ss strings
				// sort chronologically, so the last key overwriting matchKey is the latest one not
				// after validFrom; with keys for day A and a later day C and refDate between them,
				// the day A value is chosen.
				while (iterator.hasNext())
				{
					String dateKey = (String)iterator.next();

					Calendar compareTime = DateHelper.toCalendar(dateKey.toString());
					// An equal time counts as a match, so a value that starts exactly at refDate
					// already applies.
					if (validFrom.after(compareTime) || validFrom.equals(compareTime)) {
						matchKey = dateKey;
					}
				}

				if (matchKey != null) {
					// The stored value can be null when the database cell was null, and it is
					// still put into the result.
					CalculationValue actualValue = (CalculationValue)valueMap.get(matchKey);
					refValuesByDate.put(valueName, actualValue);
				}
			}
		} catch (ParseException e) {
			// A malformed refDate or stored daytime key aborts the whole lookup.
			throw new DataAccessException("Could not retrieve System Reference Values", e);
		}
        return refValuesByDate;

    }

    /**
     * Reads all system reference values for the given context once and caches
     * them per attribute, keyed by daytime.
     */
    private Map getSystemReferenceValueMap(String calcContextId)  throws DataAccessException {
        // Built on the first call and kept only when the read completes; later calls return the
        // same map, and a failed read is retried on the next call.
        if(refValues == null) {
        	// Rows are collected in a local map and only assigned to refValues after every row is
        	// read, so an exception leaves the field null.
        	HashMap loadedValues = new HashMap();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			Connection con = null;


			// nameMap maps a column to its calc attribute name, or to itself when none is
			// configured; typeMap maps that name to its data type.
			HashMap typeMap = new HashMap();
			HashMap nameMap = new HashMap();

			try {
				con = CalcConnectionManager
						.getConnection();

				// read which columns are requested by this context
				String attributeQuery = "select sql_syntax, " +
					"ec_class_attribute.data_type('SYSTEM_REF_VALUE', sql_syntax) as data_type, "+
					"attribute_name from CALC_CONTEXT_ATTRIBUTE cca, CALC_CONTEXT cc where "
						+ "cca.object_id = cc.object_id and cc.object_code = ?";
				pstmt = con.prepareStatement(attributeQuery);
				pstmt.setString(1, calcContextId);
				rs = pstmt.executeQuery();
				ArrayList cols = new ArrayList();
				while (rs.next()) {
					String colName = rs.getString("SQL_SYNTAX");
					String colType = rs.getString("DATA_TYPE");
					String colCalcName = rs.getString("ATTRIBUTE_NAME");
					cols.add(colName);
					if(colCalcName != null) {
						nameMap.put(colName, colCalcName);
						typeMap.put(colCalcName, colType);
					} else {
						nameMap.put(colName, colName);
						typeMap.put(colName, colType);
					}
				}

				// Closes the first statement and result set before the variables are reused; the
				// connection stays open for the second query.
				CalcConnectionManager.cleanUp(pstmt, rs);
				
				// With no configured columns no value query runs and an empty map is stored.
				if(cols.size() > 0) {
					String valueQuery = "SELECT " + StringHelper.toString(cols, ",")
							+ " FROM TV_SYSTEM_REF_VALUE";

					pstmt = con.prepareStatement(valueQuery);
					rs = pstmt.executeQuery();
	
					String dayTime, attributeName, attributeValue;
					while (rs.next()) {
						// Keeps characters 0-9 and 11-18, turning a "yyyy-mm-dd HH:mm:ss" string
						// into "yyyy-mm-ddTHH:mm:ss", the form parsed in getSystemReferenceValues.
						dayTime = rs.getString("DAYTIME");
						dayTime = dayTime.substring(0, 10) + "T"
								+ dayTime.substring(11, 19);
						// DAYTIME is taken out of the column list so it is not stored as an
						// attribute value.
						cols.remove("DAYTIME");
	
						Iterator iter = cols.iterator();
						while (iter.hasNext()) {
							attributeName = (String) iter.next();
	
							attributeValue = rs.getString(attributeName);
	
							String calcAttributeName = (String) nameMap
									.get(attributeName);
	
							String dataType = (String) typeMap.get(calcAttributeName);
	
							// special case date
							if (dataType.equals("DATE") && attributeValue != null) {
								// DATE values get the same reshaping into the yyyy-mm-ddTHH:mm:ss
								// form.
								attributeValue = attributeValue.substring(0, 10)
										+ "T"
										+ attributeValue.substring(11, 19);
	
							}
							// null if this is null
							CalculationValue calcValue = null;
							if (attributeValue != null) {
								calcValue = CalculationValueHelper
										.getCalculationValue(attributeValue,
												dataType, "DAY");
							}
	
							SortedMap valueMap = (SortedMap) loadedValues
									.get(calcAttributeName);
	
							if (valueMap == null) {
								// add a value map as tree for this attribute
								valueMap = new TreeMap();
	
								loadedValues.put(calcAttributeName, valueMap);
	
							}
	
							// A later row with the same daytime replaces the earlier value for
							// that attribute.
							valueMap.put(dayTime, calcValue);
	
						}
	
					}
				}

				refValues = loadedValues;
			} catch (SQLException e) {
				throw new DataAccessException("Error occurred during system reference value read", e);
			} catch (NamingException e) {
				throw new DataAccessException("Error occurred during system reference value read", e);
			} catch (CalculationException e) {
				throw new DataAccessException("Error occurred during system reference value read", e);
			} finally {
			    // Runs on success and on failure, releasing the connection together with the last
			    // statement and result set.
			    CalcConnectionManager.cleanUp(con, pstmt, rs);
			}
        }
        return refValues;
    }
    
    /**
     * Null until a load completes; afterwards returned unchanged by every call.
     */
    private HashMap refValues;

}
