/*
 * Reads and writes the values of one configured data class, stored in the table or view named by
 * sourceName and keyed by up to five dimension columns. The constructor fixes the dimensions and
 * works out whether the class is sub-daily, which dimension is the production day and which is the
 * first date dimension; addAttribute then fills two attribute maps that the read and write paths
 * look up. read loads requested attributes for a period and a list of owner keys into a
 * VariableCollection, readValues loads one attribute for one full index, and writeData groups
 * values by record and column set before updating existing rows and inserting the rest. Each row
 * read is registered in the shared RecordCache and its record key is attached to every value built
 * from it. Summer-time flags travel as S or W suffixes in calculation keys and as Y or N in the
 * SUMMER_TIME column.
 */
package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.NullValue;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValueBase;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calcrule.RecordCache;
import com.ec.frmw.bs.calc.engine.calcrule.VariableCollection;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DataClass implements DataTarget, ECClass {
	/**
	 * Largest number of owner keys bound into one IN list in read; with 250 keys the query runs
	 * for slices of 100, 100 and 50.
	 */
	private static final int MAX_INLIST_SIZE = 100;

	private String className;
	private String classType;
	private String sourceName;
	private String parentClassName;
	private String timeScopeCode;
	/**
	 * Validity date columns: element 0 is the start date, and when a second element exists the row
	 * also has an end date; read chooses between a range filter and an overlap filter by this
	 * length.
	 */
	private String[] dateColumn;

	/**
	 * Attributes keyed by name; addAttribute keeps the first attribute registered for each name.
	 */
	private Map<String,DataClassAttribute> attributesByName = new HashMap<String,DataClassAttribute>();
	/**
	 * The same attributes keyed by their SQL column mapping, so writeValuesForGivenMapping can
	 * find the data type of each mapped column.
	 */
	private Map<String,DataClassAttribute> attributesByColumnName = new HashMap<String,DataClassAttribute>();
	private String ownerClassName;
	/**
	 * Per-dimension object types, data types and column names, all of the length set by the
	 * constructor; index i in each array refers to the same dimension.
	 */
	private String[] dimObjectType;
	private String[] dimDataType;
	private String[] dimColumnName;
	/**
	 * Dimensions whose column is not written by this class; they are left out of the key columns
	 * of the UPDATE, INSERT and count statements.
	 */
	private boolean[] isSetByTrigger;

	private Logger log = Logger.getLogger(this.getClass());
	private boolean sampleClass;
	private boolean alwaysInsert;
	/**
	 * Optional dataset qualifier: when both the attribute name and the parameter value are set,
	 * every read and write adds an equality condition on that column bound to qualifierParamValue,
	 * using to_date when its data type is DATE.
	 */
	private String qualifierAttributeName;
	private String qualifierDataType;
	private String qualifierParamValue;
	/**
	 * True when any dimension has object type SUB_DAY; rows of such classes carry a SUMMER_TIME
	 * column that is read and written alongside the key.
	 */
	private boolean isSubDailyClass;
	/**
	 * Index of the PRODUCTION_DAY dimension of a sub-daily class, or -1 when there is none.
	 */
	private int productionDayDim;
	/**
	 * Index of the first DATE dimension that is not that production day, or -1; readValues matches
	 * only dimensions up to this one.
	 */
	private int daytimeDim;
	/**
	 * Session user written to last_updated_by and CREATED_BY; the constructor turns a missing user
	 * into an empty string, so it is never null afterwards.
	 */
	private String userId;
	/**
	 * Shared cache that registers every row read and returns the record key stored on its values;
	 * the readers also ask it whether validate mode is on.
	 */
	private RecordCache recordCache = null;


	/**
	 * Rejects any non-null source, dimension column, qualifier or date column name that
	 * TextResourceHelper does not accept as an SQL object name, because these names are
	 * concatenated into SQL text later; no field is set before these checks pass.
	 */
	public DataClass(String className, String classType, String sourceName, String[] dateColumn, String timeScopeCode,
			String ownerClassName,
			String objectType0, String objectType1, String objectType2, String objectType3, String objectType4,
			String columnName0, String columnName1, String columnName2, String columnName3, String columnName4,
			String dataType0, String dataType1, String dataType2, String dataType3, String dataType4,
			boolean sampleClass, boolean isSetByTrigger2, boolean isSetByTrigger3, boolean isSetByTrigger4, 
			boolean alwaysInsert, String qualifierAttributeName, String qualifierDataType, String qualifierParamValue,
			RecordCache recordCache) {
		// ParamChecks
		if (sourceName != null && !TextResourceHelper.isValidSqlObjectName(sourceName)) {
			throw new IllegalArgumentException("Param 'sourceName' is invalid.");
		}
		if (columnName0 != null && !TextResourceHelper.isValidSqlObjectName(columnName0)) {
			throw new IllegalArgumentException("Param 'columnName0' is invalid.");
		}
		if (columnName1 != null && !TextResourceHelper.isValidSqlObjectName(columnName1)) {
			throw new IllegalArgumentException("Param 'columnName1' is invalid.");
		}
		if (columnName2 != null && !TextResourceHelper.isValidSqlObjectName(columnName2)) {
			throw new IllegalArgumentException("Param 'columnName2' is invalid.");
		}
		if (columnName3 != null && !TextResourceHelper.isValidSqlObjectName(columnName3)) {
			throw new IllegalArgumentException("Param 'columnName3' is invalid.");
		}
		if (columnName4 != null && !TextResourceHelper.isValidSqlObjectName(columnName4)) {
			throw new IllegalArgumentException("Param 'columnName4' is invalid.");
		}
		if (qualifierAttributeName != null && !TextResourceHelper.isValidSqlObjectName(qualifierAttributeName)) {
			throw new IllegalArgumentException("Param 'qualifierAttributeName' is invalid.");
		}
		if (dateColumn != null) {
			for (String col : dateColumn) {
				if (!TextResourceHelper.isValidSqlObjectName(col)) {
					throw new IllegalArgumentException("Param 'dateColumn' is invalid.");
				}
			}
		}

		// The number of dimensions is the position of the first slot whose object type, column
		// name or data type is null, and later slots are ignored; for example, with objectType2
		// null the class has two dimensions even if slots 3 and 4 are filled.
		String[] objecttype = null;
		String[] columnname = null;
		String[] datatype = null;
		boolean[] setByTrigger = null;
		this.sampleClass = sampleClass;
		this.alwaysInsert = alwaysInsert;
		this.qualifierAttributeName = qualifierAttributeName;
		this.qualifierDataType = qualifierDataType;
		this.qualifierParamValue = qualifierParamValue;
		this.recordCache = recordCache;

		if (objectType0 == null || columnName0 == null || dataType0 == null){
			objecttype = new String[0];
			columnname = new String[0];
			datatype   = new String[0];
			setByTrigger   = new boolean[0];
		} else if (objectType1 == null || columnName1 == null || dataType1 == null){
			objecttype = new String[1];
			objecttype[0] = objectType0;

			columnname = new String[1];
			columnname[0] = columnName0;

			datatype = new String[1];
			datatype[0] = dataType0;
			
			// The first two dimensions are never set by trigger here; only slots 2 to 4 take their
			// trigger flag from the arguments.
			setByTrigger = new boolean[1];
			setByTrigger[0] = false;
		} else if (objectType2 == null || columnName2 == null || dataType2 == null){
			objecttype = new String[2];
			objecttype[0] = objectType0;
			objecttype[1] = objectType1;

			columnname = new String[2];
			columnname[0] = columnName0;
			columnname[1] = columnName1;

			datatype = new String[2];
			datatype[0] = dataType0;
			datatype[1] = dataType1;
			
			setByTrigger = new boolean[2];
			setByTrigger[0] = false;
			setByTrigger[1] = false;
		} else if (objectType3 == null || columnName3 == null || dataType3 == null){
			objecttype = new String[3];
			objecttype[0] = objectType0;
			objecttype[1] = objectType1;
			objecttype[2] = objectType2;

			columnname = new String[3];
			columnname[0] = columnName0;
			columnname[1] = columnName1;
			columnname[2] = columnName2;

			datatype = new String[3];
			datatype[0] = dataType0;
			datatype[1] = dataType1;
			datatype[2] = dataType2;
			
			setByTrigger = new boolean[3];
			setByTrigger[0] = false;
			setByTrigger[1] = false;
			setByTrigger[2] = isSetByTrigger2;
		} else if (objectType4 == null || columnName4 == null || dataType4 == null){
			objecttype = new String[4];
			objecttype[0] = objectType0;
			objecttype[1] = objectType1;
			objecttype[2] = objectType2;
			objecttype[3] = objectType3;
	
			columnname = new String[4];
			columnname[0] = columnName0;
			columnname[1] = columnName1;
			columnname[2] = columnName2;
			columnname[3] = columnName3;
	
			datatype = new String[4];
			datatype[0] = dataType0;
			datatype[1] = dataType1;
			datatype[2] = dataType2;
			datatype[3] = dataType3;
			
			setByTrigger = new boolean[4];
			setByTrigger[0] = false;
			setByTrigger[1] = false;
			setByTrigger[2] = isSetByTrigger2;
			setByTrigger[3] = isSetByTrigger3;
		} else {
			objecttype = new String[5];
			objecttype[0] = objectType0;
			objecttype[1] = objectType1;
			objecttype[2] = objectType2;
			objecttype[3] = objectType3;
			objecttype[4] = objectType4;
	
			columnname = new String[5];
			columnname[0] = columnName0;
			columnname[1] = columnName1;
			columnname[2] = columnName2;
			columnname[3] = columnName3;
			columnname[4] = columnName4;
	
			datatype = new String[5];
			datatype[0] = dataType0;
			datatype[1] = dataType1;
			datatype[2] = dataType2;
			datatype[3] = dataType3;
			datatype[4] = dataType4;
			
			setByTrigger = new boolean[5];
			setByTrigger[0] = false;
			setByTrigger[1] = false;
			setByTrigger[2] = isSetByTrigger2;
			setByTrigger[3] = isSetByTrigger3;
			setByTrigger[4] = isSetByTrigger4;
		} 
		this.ownerClassName = ownerClassName;
		this.dimObjectType = objecttype;
		this.dimColumnName = columnname;
		this.dimDataType   = datatype;
		this.isSetByTrigger = setByTrigger;
		this.className = className;
		this.classType = classType;
		this.sourceName = sourceName;
		this.parentClassName = null;
		this.timeScopeCode = timeScopeCode;
		this.dateColumn = dateColumn;

		// Derived dimension roles. Example: dimensions (a STRING id, a DATE column named
		// PRODUCTION_DAY, a DATE column with object type SUB_DAY) give isSubDailyClass true,
		// productionDayDim 1 and daytimeDim 2, and PRODUCTION_DAY is marked as set by trigger.
		isSubDailyClass = false;
		daytimeDim = -1;
		productionDayDim = -1;
		for (int i=0; i<dimObjectType.length && !isSubDailyClass; i++) {
			isSubDailyClass = dimObjectType[i].equals("SUB_DAY");
		}
		// PRODUCTION_DAY only gets its special role in a sub-daily class; in any other class a
		// DATE-typed PRODUCTION_DAY column can itself become daytimeDim.
		for (int i=0; i<dimColumnName.length; i++) {
			if (dimColumnName[i].equals("PRODUCTION_DAY") && isSubDailyClass) {
				isSetByTrigger[i] = true;
				productionDayDim = i;
			} else if (dimDataType[i].equals("DATE") && daytimeDim == -1) {
				daytimeDim = i;
			}
		}

		// Captured once at construction, so writes use the session user that was current when this
		// object was built.
		userId = ECSessionContext.getUserId();
		if (userId == null) {
			userId = "";
		}
	}

	public String getOwnerClassName() {
		return ownerClassName;
	}
	/**
	 * A data class has no implementing classes; the returned list is empty and immutable.
	 */
	public List<ECClass> getImplementingClasses() {
		return Collections.emptyList();
	}
	public int getDimCount() {
		return dimObjectType.length;
	}
	/**
	 * Returns the internal array itself, so a caller that changes it changes this class.
	 */
	public String[] getDimObjectTypes() {
		return dimObjectType;
	}
	public String[] getDimDataTypes() {
		return dimDataType;
	}
	public String getDimColumnName(int i) {
		return dimColumnName[i];
	}
	public boolean getDimSetByTrigger(int i) {
		return isSetByTrigger[i];
	}
	/**
	 * True when at least one dimension is set by trigger; false for a class with no dimensions.
	 */
	public boolean getAnyDimSetByTrigger() {
		boolean setByTrigger=false;
		for (int i=0; i<isSetByTrigger.length; i++) {
			setByTrigger = setByTrigger || isSetByTrigger[i];
		}
		return setByTrigger;
	}
	public boolean isOnlyInsert() {
		return alwaysInsert;
	}

	/**
	 * Comma-joined dimension object types, so types A and B give "A,B"; null rather than an empty
	 * string when there are no dimensions.
	 */
	public String getObjectTypeSignature() {
		String signature = dimObjectType.length > 0 ? "" : null;
		for (int i = 0; i < dimObjectType.length; i++) {
			signature += ((i > 0) ? "," : "") + dimObjectType[i];
		}
		return signature;
	}

	public String[] getDimColumnNames() {
		return dimColumnName;
	}

	public String getClassName() {
		return className;
	}

	public String getClassType() {
		return classType;
	}

	public String[] getDateColumns() {
		return this.dateColumn;
	}
	public String getTimeScopeCode() {
		return this.timeScopeCode;
	}	
	
	public boolean subDailyClass() {
		return this.isSubDailyClass;
	}

	/**
	 * Only returns null.
	 */
	public String getParentClassName() {
		return parentClassName;
	}
	/**
	 * Only the exact, case-sensitive class type INTERFACE counts.
	 */
	public boolean isInterface() {
		return (this.classType != null && this.classType.equals("INTERFACE"));
	}
	/**
	 * Column mapping for a variable; an unknown name yields a null attribute and therefore a
	 * NullPointerException.
	 */
	public String getDBMapping(String varName) {
		return getAttributeByName(varName).getSqlSyntax();
	}
	/**
	 * Expects a DataClassAttribute; a later attribute with an already known name is ignored in
	 * both maps, so its column mapping is not registered either.
	 */
	public void addAttribute(ECClassAttribute classAttribute) {
		DataClassAttribute attr = (DataClassAttribute)classAttribute;
		if (!attributesByName.containsKey(attr.getName())) {
			attributesByName.put(attr.getName(), attr);
			attributesByColumnName.put(attr.getSqlSyntax(), attr);
		}
	}
	/**
	 * Stops at the first readable attribute; a class with no attributes is not readable.
	 */
	public boolean isReadable() {
		boolean readable = false;
		Iterator<DataClassAttribute> it = attributesByName.values().iterator();
		DataClassAttribute attr;
		while (!readable && it.hasNext()) {
			attr = it.next();
			readable |= attr.isReadable();
		}
		return readable;
	}
	public boolean isWritable() {
		// True if at least one attribute of this class is writable.
		boolean writable = false;
		Iterator<DataClassAttribute> it = attributesByName.values().iterator();
		DataClassAttribute attr;
		while (!writable && it.hasNext()) {
			attr = it.next();
			writable |= attr.isWritable();
		}
		return writable;
	}
	/**
	 * Live view of the name map's values, in no defined order.
	 */
	public Collection<DataClassAttribute> getAttributes() {
		return attributesByName.values();
	}
	public DataClassAttribute getAttributeByName(String variableName) {
		return attributesByName.get(variableName);
	}
	/**
	 * getDimCount is zero when the first dimension slot given to the constructor was incomplete,
	 * so such a class fails here.
	 */
	public void validate() throws CalculationException {
		if (this.className == null) {
			throw new InvalidConfigurationException("Missing class name for data class " + this);
		}
		if (this.classType == null) {
			throw new InvalidConfigurationException("Missing class type for data class " + this);
		}
		if (this.ownerClassName == null) {
			throw new InvalidConfigurationException("Missing owner class name for data class " + this);
		}
		if (getDimCount() == 0) {
			throw new InvalidConfigurationException("No dimensions configured for data class '" + this.className + "'.");
		}
	}
	/**
	 * Loads the requested readable attributes for a period and a list of owner keys into cache,
	 * running one query per slice of owner keys matched against dimension 0. Returns {records
	 * read, values stored}; both are zero, with no query, when no name in variableNames maps to a
	 * readable attribute with a name and a mapping. Every failure in the query phase is rethrown
	 * as DataAccessException.
	 */
	public int[] read(String startDate, String endDate, String frequency, List<CalculationValue> ownerKeys, VariableCollection cache, List<String> variableNames, boolean subDayCalculation) throws CalculationException {
		long t0 = System.currentTimeMillis();
		int recordCount = 0;
		int valueCount = 0;
		List<String> params = new ArrayList<String>();
		List<String> cols = new ArrayList<String>();
		List<DataClassAttribute> variables = new ArrayList<DataClassAttribute>();
		String sourceViewName = sourceName;
		boolean subDayClass = subDailyClass();
		
		// Selected columns start with every dimension, then SUMMER_TIME for sub-daily classes,
		// then the end date column and its summer-time column when there are two date columns,
		// then the requested attributes.
		for (int i=0; i<dimColumnName.length; i++) {
			cols.add(StringHelper.toSqlSyntax("d", dimDataType[i], dimColumnName[i]));
		}
		if (subDayClass) { 
			cols.add(StringHelper.toSqlSyntax("d", "STRING", "SUMMER_TIME"));
		}
		if (dateColumn.length>1) {
			cols.add(StringHelper.toSqlSyntax("d", "DATE", dateColumn[1]));
			if (subDayClass) {
				cols.add(StringHelper.toSqlSyntax("d", "STRING", dateColumn[1] + "_" + "SUMMER_TIME"));
			}
		}
		DataClassAttribute attr;
		for (Iterator<DataClassAttribute> it = getAttributes().iterator(); it.hasNext();) {
			attr = it.next(); 
			if (attr.getSqlSyntax() != null 
					&& attr.getName() != null 
					&& attr.isReadable() 
					&& variableNames.contains(attr.getName())) {
				cols.add(attr.toSqlSyntax("d"));
				variables.add(attr);
			}
		}
		if (variables.isEmpty()){
			return new int[] {0,0};
		}
		// Sub-daily calculations pass dates with a summer-time suffix; it is split off so the bare
		// date can be bound to to_date, and the two flags are compared to see whether the period
		// crosses a change of summer time.
		String[] dateAndDstStart = CalculationValueHelper.splitDateAndDst(startDate);
		String[] dateAndDstEnd = CalculationValueHelper.splitDateAndDst(endDate);
		boolean differentSTFlag = false;
		String startDateNewVersion;
		String endDateNewVersion;
		// Both sub-daily branches set the same values; only the later SUMMER_TIME filter also
		// depends on whether the class itself is sub-daily.
		if (subDayClass && subDayCalculation) {
			// Both ends may have different summer time flags
			differentSTFlag = !dateAndDstStart[1].equalsIgnoreCase(dateAndDstEnd[1]);
			startDateNewVersion = dateAndDstStart[0];
			endDateNewVersion   = dateAndDstEnd[0];
		} else if (subDayCalculation) {
			differentSTFlag = !dateAndDstStart[1].equalsIgnoreCase(dateAndDstEnd[1]);
			startDateNewVersion = dateAndDstStart[0];
			endDateNewVersion   = dateAndDstEnd[0];
		} else {
			// Not a sub-daily calculation - use the dates as given.
			startDateNewVersion = startDate;
			endDateNewVersion = endDate;
		}
		
		String where = "";
		// A SUMMER_TIME filter is added only when the class and the calculation are both sub-daily
		// and both ends share a flag; when the flags differ no filter is added and rows with
		// either flag are read.
		if (subDayClass && subDayCalculation && !differentSTFlag) {
			// Sub-daily - both ends have the same summer time flag
			if (dateColumn.length == 2) {
				// Parameter order follows the placeholders: period end, period start twice, then
				// the start's summer-time flag in database form.
				params.add(endDateNewVersion);
				params.add(startDateNewVersion);
				params.add(startDateNewVersion);
				params.add(convertDstFlagToDbFormat(dateAndDstStart[1]));
				where = "(d." + dateColumn[0] + "<" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND NVL(d." + dateColumn[1] + ", " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + "+1)>" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND d." + "SUMMER_TIME" + " = " + "?" + ")";
			} else if (dateColumn.length == 1) {
				params.add(startDateNewVersion);
				params.add(endDateNewVersion);
				params.add(convertDstFlagToDbFormat(dateAndDstStart[1]));				
				where = "(d." + dateColumn[0] + ">=" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND d." + dateColumn[0] + "<" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND d." + "SUMMER_TIME" + " = " + "?" + ")";
			}
		} else if (dateColumn.length == 2) {
			// Two date columns: a row is read when it starts before the period end and ends after
			// the period start; a row without an end date is treated as ending one day after the
			// period start, so it always passes the end test.
			params.add(endDateNewVersion);
			params.add(startDateNewVersion);
			params.add(startDateNewVersion);
			where = "(d." + dateColumn[0] + "<" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND NVL(d." + dateColumn[1] + ", " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + "+1)>" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")";
		} else if (dateColumn.length == 1) {
			// One date column: a half-open range, so rows dated at the period start are read and
			// rows dated at the period end are not.
			params.add(startDateNewVersion);
			params.add(endDateNewVersion);
			where = "(d." + dateColumn[0] + ">=" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND d." + dateColumn[0] + "<" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")";
		}
		List<String> orderBy = new ArrayList<String>();
		String orderByClause = "";
		// For sample classes the filter also accepts, per key, the latest row dated at or before
		// the period start, so a sample taken before the period still supplies a value.
		if (isSampleClass()){
			// Filter out non-latest records.
			String subSelectEquals = "";
			// Non-date dimensions both order the result and correlate the sub-select with the
			// outer row, so the maximum is taken per key rather than over the whole source.
			for (int i=0; i<dimColumnName.length; i++) {
				if (!"DATE".equals(dimDataType[i])) {
					orderBy.add(StringHelper.toSqlSyntax("d", dimDataType[i], dimColumnName[i]));
					subSelectEquals += (" AND d." + dimColumnName[i] + " = i." + dimColumnName[i] );
				}
			}
			if (qualifierAttributeName != null && qualifierParamValue != null) {
				subSelectEquals += " AND d." + qualifierAttributeName + "=i." + qualifierAttributeName + " ";
			}
			orderBy.add(StringHelper.toSqlSyntax("d", "NUMBER", dateColumn[0]));
			// Bound after the period parameters because the sub-select text follows the existing
			// filter.
			params.add(startDateNewVersion);
			where = "(" + where 
					+ " OR d." + dateColumn[0] + " = (SELECT MAX(i." + dateColumn[0] + ")" +
							" FROM " + sourceViewName + " i WHERE i." + dateColumn[0] + " <= " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" +  subSelectEquals + "))";
			// Rows come sorted by the non-date dimensions and then by the start date column.
			orderByClause = " ORDER BY " + StringHelper.toString(orderBy, " ,");
		} 
		// The qualifier parameter goes last, matching its condition appended at the end of the
		// filter.
		if (qualifierAttributeName != null && qualifierParamValue != null) {
			String value = (qualifierDataType.equals("DATE")) ? "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" : "?";
			params.add(qualifierParamValue);
			where += " AND d." + qualifierAttributeName + "=" + value + " ";
		}
		
		// The IN list on dimension 0 and the ORDER BY clause are appended per slice below.
		String query = "SELECT d.APPROVAL_STATE, d.REC_ID, " + StringHelper.toString(cols, ",") 
						 + " FROM " + sourceViewName + " d "
						 + "WHERE " + where;
		
		if (log.isDebugEnabled()) {
			log.debug("Selecting data from class '" + className + "'.");
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection();
			
			int prevBatchSize = 0;
			// The statement is rebuilt and prepared again only when the slice size changes, so 250
			// keys prepare it twice, once for 100 placeholders and once for 50.
			for (int i=0; i<ownerKeys.size(); i += MAX_INLIST_SIZE) {
				List<String> inListPlaceholders = new ArrayList<String>(); 
				int currBatchSize = ((ownerKeys.size() - i) >= MAX_INLIST_SIZE) ? MAX_INLIST_SIZE : ownerKeys.size() - i; 
				if (currBatchSize != prevBatchSize) {
					for (int j=0; j<currBatchSize; j++) {
						inListPlaceholders.add("?");
					}
					String fullQuery = query + "AND (d." 
								+ getDimColumnName(0) + " IN (" + StringHelper.toString(inListPlaceholders.toArray(), ",") + "))" 
								+ orderByClause;
		
					if (log.isDebugEnabled()) {
						log.debug("\tQuery: " + fullQuery);
					}
		
					// Closes the statement built for the previous slice size before replacing it;
					// on the first slice stmt is still null.
					ConnectionFactory.cleanUp(stmt, null);
					stmt = conn.prepareStatement(fullQuery);
				}

				// Fixed filter parameters are bound first, then this slice's owner keys as
				// strings, matching the placeholder order of the query.
				int pos = 1;
				List<Object> qparams = null;
				Iterator<String> it = params.iterator();
				while (it.hasNext()) {
					stmt.setString(pos++, it.next());
				}
				if (log.isDebugEnabled()) {
					qparams = new ArrayList<Object>(params);
				}
				for (int j=0; j<currBatchSize; j++) {
					CalculationValue val = ownerKeys.get(i+j);
					stmt.setString(pos++, CalculationValueHelper.toString(val));
					if (log.isDebugEnabled()) {
						qparams.add(val);
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("\tParams: " + StringHelper.toString(qparams, ","));
				}
		
				rs = stmt.executeQuery();
				stmt.setFetchSize(100);
		
				String recId, approvalState, recKey;
				CalculationValue[] key = null;
				while (rs.next()) {
					approvalState = rs.getString("APPROVAL_STATE");
					recId = rs.getString("REC_ID");
					// Registering the row yields the record key that is later set on every value
					// built from it.
					recKey = recordCache.register(className, approvalState, recId);
					key = new CalculationValue[dimColumnName.length];
					List<String> keyMinusDate = new ArrayList<String>();
					String productionDay = null;
					String daytime = null;
					// Builds the full key from the dimension columns; SUB_DAY dimensions get the S
					// or W suffix from the row's SUMMER_TIME, and daytime becomes the first DATE
					// dimension other than the production day, suffix included.
					for (int dim=0; dim<dimColumnName.length; dim++) {
						String value = rs.getString(dimColumnName[dim]); 
						if (dim == productionDayDim) {
							productionDay = value;
						}
						if (subDayClass && "SUB_DAY".equalsIgnoreCase(dimObjectType[dim])) {
							String summerTime = rs.getString("SUMMER_TIME");
							value += convertDstFlagToCalcFormat(summerTime);
						}
						key[dim] = CalculationValueHelper.getCalculationValue(value, dimDataType[dim], dimObjectType[dim]);
						if (!"DATE".equalsIgnoreCase(dimDataType[dim])) {
			        		keyMinusDate.add(rs.getString(dimColumnName[dim]));
			        	}
						if ("DATE".equalsIgnoreCase(dimDataType[dim])
								&& dim != productionDayDim
								&& daytime == null) {
							daytime = value;
						}
					}
					// NUMBER attributes are read as BigDecimal into a RealValue; other types go
					// through their string form, with a null STRING read as an empty string.
					for (DataClassAttribute attr2 : variables) {
						CalculationValue calcValue = null;
						if (attr2.getDataType().equals("NUMBER")) {
							BigDecimal value = rs.getBigDecimal(attr2.getSqlSyntax());
							calcValue = (value == null) ? null : new RealValue(value);
						} else {
							String value = rs.getString(attr2.getSqlSyntax());
							if (value == null && attr2.getDataType().equals("STRING")) {
								value = "";
							}
							calcValue = (value == null) ? null : CalculationValueHelper.getCalculationValue(value, attr2.getDataType(), attr2.getObjectType());
						}
						// Other nulls stay null unless the cache is in validate mode, where they
						// become a NullValue that also receives the record key.
						if (calcValue == null && recordCache.isInValidateMode()) {
							calcValue = new NullValue();
						}
						if (calcValue != null) {
							((ScalarValueBase)calcValue).setRecordKey(recKey);
						}
						// Sample values also carry their validity: the start from daytime, the end
						// from the END_DATE column when there are two date columns, and the
						// production day.
						if (isSampleClass()) {
							String sampleStartTime = daytime;
							String sampleEndTime = null;
							if (dateColumn.length > 1) {
								sampleEndTime = rs.getString("END_DATE");							
							}
							cache.setSampleVariableValue(attr2.getName(), key, calcValue, sampleStartTime, sampleEndTime, productionDay);
							valueCount++;
						} else {
							cache.setVariableValue(attr2.getName(), key, calcValue);
							valueCount++;
						}
					}
		        	// One record per row, while valueCount adds one per requested attribute per
		        	// row, so 3 rows with 2 attributes give {3, 6}.
		        	recordCount++;
		        }
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			// Any failure, including SQL errors and errors raised by the cache, becomes a
			// DataAccessException naming the class; the connection, statement and result set are
			// released in finally either way.
			throw new DataAccessException("Error occurred during data class read ("+ getClassName() + ").", e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		long t1 = System.currentTimeMillis();
		if (log.isDebugEnabled()) {
			log.debug("Read " + valueCount + " variable values from " + recordCount + " '" + getClassName() + "' records in " + (t1-t0) + "ms.");
		}
		return new int[] {recordCount, valueCount};
	}
	
	public boolean isSampleClass(){
		return this.sampleClass;
	}

	/**
	 * Holds one row fetched by readValues until the summer-time filtering decides whether it goes
	 * into the cache; the sample fields are filled only for sample classes.
	 */
	class OutOfPeriodRec {
		public CalculationValue[] keys;
		public CalculationValue value;
		public String sampleStart;
		public String sampleEnd;
		public String productionDay;
		public String toString() {
			return "primary key={" + StringHelper.toString(keys, ",") +
				", value=" + value +
				", sample start=" + sampleStart +
				", sample end=" + sampleEnd +
				", production day=" + productionDay;
		}
	}
	
	/**
	 * Reads one attribute for one full index and stores the matching rows in cache. Only
	 * dimensions up to daytimeDim, excluding the production day, are matched; in sample classes a
	 * matched date dimension selects the latest row at or before the given date. Returns {records,
	 * values}, which are equal here because each row yields one value.
	 */
	public int[] readValues(DataClassAttribute attr, CalculationValue[] indexValues, boolean subDailyCalc, VariableCollection cache) throws CalculationException {
		int recordCount = 0;
		int valueCount = 0;
		
		String[] keystrings = CalculationValueHelper.toString(indexValues);
		
		// indices holds the key strings with any SUB_DAY summer-time suffix removed, since
		// SUMMER_TIME is matched as a separate column.
		String[] indices = new String[keystrings.length];

		// When accessing data on sub-day these is no need to know if it is DST or not
		for (int i=0; i<indices.length; i++) {
			String value = keystrings[i];
			if (dimObjectType[i].equals("SUB_DAY")) {
				String[] dateAndDst = CalculationValueHelper.splitDateAndDst(keystrings[i]);
				value = dateAndDst[0];
			}
			indices[i] = value;
		}

		// The number of keys given must equal the number of dimensions.
		if (indices.length != dimObjectType.length) {
			throw new DataAccessException("Tried to access " + 
					dimObjectType.length + "D variable '" + attr.getName() + "' with " +
					indices.length + " index keys.");
		}

		// Example: for dimensions (id, PRODUCTION_DAY, a SUB_DAY date) in a sub-daily class,
		// productionDayDim is 1 and daytimeDim is 2, so only the id and the SUB_DAY date are
		// matched; dimensions after daytimeDim are never matched.
		boolean[] queryDim = new boolean[indices.length];
		for (int i=0; i<indices.length; i++) {
			// Params must be prepared from given indices EXCEPT for production_day and time dimensions more detailed than given time
			queryDim[i] = i<=daytimeDim && i!=productionDayDim;
		}
		List<String> condition = new ArrayList<String>();
		List<String> params = new ArrayList<String>();
		for (int i=0; i<indices.length; i++) {
			if (queryDim[i]) {
				if (!dimDataType[i].equals("DATE")) {
					condition.add(dimColumnName[i] + "=?");
					params.add(indices[i]);
				} else if (!sampleClass) {
					condition.add(dimColumnName[i] + "=" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')");
					params.add(indices[i]);
					if (dimObjectType[i].equals("SUB_DAY")) {
						condition.add("SUMMER_TIME=?");
						String[] dateAndDst = CalculationValueHelper.splitDateAndDst(keystrings[i]);
						params.add(convertDstFlagToDbFormat(dateAndDst[1]));
					}
				} else { // Sampled class with a date-typed dim that is queried on (including day dim of sub-day-sampled class)
					// Sample class: match the newest row dated at or before the key, under the
					// conditions already built for earlier dimensions.
					String datasetQualifierCondition = "";
					if (qualifierAttributeName != null && qualifierParamValue != null) {
						String value = (qualifierDataType.equals("DATE")) ? "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" : "?";
						datasetQualifierCondition = " AND " + qualifierAttributeName + "=" + value + " ";
					}
					condition.add(dimColumnName[i] + "= (SELECT max(" + dimColumnName[i] + ") " +
							"FROM " + sourceName + " " +
							"WHERE " + StringHelper.toString(condition, " AND ") + 
							" AND " + dimColumnName[i] + "<= " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + 
							datasetQualifierCondition +
							")");
					// The sub-select repeats the earlier conditions, so their key values are bound
					// again in the same order, followed by the date and the optional qualifier.
					for (int t=0; t<i; t++) {
						if (queryDim[t]) {
							params.add(indices[t]);
						}
					}
					params.add(indices[i]);
					if (qualifierAttributeName != null && qualifierParamValue != null) {
						params.add(qualifierParamValue);
					}
				}
			}
		}
		// Outer qualifier condition, bound after all dimension parameters because it is appended
		// last.
		if (qualifierAttributeName != null && qualifierParamValue != null) {
			String value = (qualifierDataType.equals("DATE")) ? "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" : "?";
			params.add(qualifierParamValue);
			condition.add("d." + qualifierAttributeName + "=" + value + " ");
		}

		// Every dimension is selected even when it is not matched, so each returned row carries a
		// full key.
		List<String> columns = new ArrayList<String>();
		for (int i=0; i<indices.length; i++) {
			columns.add(StringHelper.toSqlSyntax("d", dimDataType[i], dimColumnName[i]));
		}
		if (subDailyClass()) { 
			columns.add(StringHelper.toSqlSyntax("d", "STRING", "SUMMER_TIME"));
		}
		columns.add(attr.toSqlSyntax());
		
		if (isSampleClass() && dateColumn.length>1) {
			columns.add("d." + "END_DATE" );
		}

		String query = 
			"SELECT d.APPROVAL_STATE, d.REC_ID, "
			+ StringHelper.toString(columns, ",") 
	    + " FROM " + sourceName + " d"
			+ " WHERE " + StringHelper.toString(condition, " AND ");
		
		if (log.isDebugEnabled()) {
			log.debug("Reading values for variable " + attr.getName() + 
					" from data class '" + getClassName() + "'.");
			log.debug("\tQuery: " + query);
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Collects the distinct daytime values returned, suffix included; more than one is treated
		// below as the repeated hour at the end of summer time.
		Set<CalculationValue> daytimeSet = new HashSet<CalculationValue>();
		try {
			conn = ConnectionFactory.getConnection();
			
			stmt = conn.prepareStatement(query);

			int pos = 1;
			Iterator<String> it = params.iterator();
			while (it.hasNext()) {
				stmt.setString(pos++, it.next());
			}
			if (log.isDebugEnabled()) {
				log.debug("\tParams: " + StringHelper.toString(params, ","));
			}

			rs = stmt.executeQuery();
			
			String recId, approvalState, recKey;
			// Rows are buffered so the filter below can see every daytime before anything is
			// stored.
			List<OutOfPeriodRec> tmpCache = new ArrayList<OutOfPeriodRec>();
			while (rs.next()) {
				approvalState = rs.getString("APPROVAL_STATE");
				recId = rs.getString("REC_ID");
				recKey = recordCache.register(className, approvalState, recId);
				CalculationValue[] index = new CalculationValue[indices.length];
				String productionDay = null;
				for (int c=0; c<indices.length; c++) {
					String value = rs.getString(dimColumnName[c]); 
					if (c == productionDayDim) {
						productionDay = value;
					}
					// Null STRING dimension values become empty strings; a null of another type
					// leaves a null entry in the key.
					if (value == null && dimDataType[c].equals("STRING")) {
						value = "";
					}
					if (subDailyClass() && "SUB_DAY".equalsIgnoreCase(dimObjectType[c])) {
						String summerTime = rs.getString("SUMMER_TIME");
						value += convertDstFlagToCalcFormat(summerTime);
					}
					index[c] = (value == null) ? null : CalculationValueHelper.getCalculationValue(value, dimDataType[c], dimObjectType[c]);
					if (c == daytimeDim) {
						daytimeSet.add(index[c]);
					}
				}
				// Unlike read, every attribute type is read through its string form here.
				String value = rs.getString(attr.getSqlSyntax());
				if (value == null && attr.getDataType().equals("STRING")) {
					value = "";
				}
				CalculationValue calcValue = (value == null) ? 
						null : 
						CalculationValueHelper.getCalculationValue(value, attr.getDataType(), attr.getObjectType());
				// As in read, nulls become a NullValue only in validate mode.
				if (calcValue == null && recordCache.isInValidateMode()) {
					calcValue = new NullValue();
				}
				if (calcValue != null) {
					((ScalarValueBase)calcValue).setRecordKey(recKey);
				}
				
				OutOfPeriodRec rec = new OutOfPeriodRec();
				rec.keys = index;
				rec.value = calcValue;
				if (isSampleClass()) {
					rec.productionDay = productionDay;
					// The daytime key is cast to StringValue; its raw string, suffix included,
					// becomes the sample start.
					rec.sampleStart = ((StringValue)index[daytimeDim]).getUnderlyingValue();
					if (dateColumn.length > 1) {
						rec.sampleEnd = rs.getString("END_DATE");							
					}
				}
				tmpCache.add(rec);
	        	recordCount++;
	        	valueCount++;
	        }
			// The requested daytime split into timestamp and flag, for comparison with each
			// buffered row.
			String[] keyDate = CalculationValueHelper.splitDateAndDst(keystrings[daytimeDim]);
			for (OutOfPeriodRec rec : tmpCache) {
				if (isSampleClass()){
					boolean skip = false;
					if (subDailyClass()) {
						// Repeated hour: a row with an earlier timestamp is kept only with flag W,
						// a row with the same timestamp only when its flag equals the requested
						// one, and later rows are kept. With dates in the YYYY-MM-DDTHH24:MI:SS
						// form used here, string comparison follows time order.
						if (daytimeSet.size() > 1) {
							// This was the double hour
							String[] recDate = CalculationValueHelper.splitDateAndDst(((StringValue)rec.keys[daytimeDim]).getUnderlyingValue());
							if (keyDate[0].compareTo(recDate[0]) > 0) { // We have fetched a record from day previous to queried day
								skip = !recDate[1].equals("W");
							} else if (keyDate[0].compareTo(recDate[0]) == 0) {
								skip = !recDate[1].equals(keyDate[1]);
							}
							if (log.isDebugEnabled()) {
								String msg = "Out-of-period query for sub-daily sampled value, " + attr.getName() + "{"
										+ StringHelper.toString(indexValues, ",") 
										+ "}, hit the double hour. ";
								msg += "Record " + rec + (skip ? " was NOT registered in the cache." : " WAS registered in the cache.");
								log.debug(msg);
							}
						} else {
							// Otherwise a row dated after the requested daytime is dropped.
							if (keystrings[daytimeDim].compareTo(((StringValue)rec.keys[daytimeDim]).getUnderlyingValue()) < 0) {
								skip = true;
							}
						}
					}
					
					if (!skip) {
						cache.setSampleVariableValue(attr.getName(), rec.keys, rec.value, rec.sampleStart, rec.sampleEnd, rec.productionDay);
					}
				} else {
					// Non-sample rows are all stored as read.
					cache.setVariableValue(attr.getName(), rec.keys, rec.value);
				}
			}
		} catch (Exception e) {
			throw new DataAccessException("Error occurred during data class read (" + getClassName() + ").", e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		if (log.isDebugEnabled()) {
			String keyStr = StringHelper.toString(indexValues, ",");
			log.debug("Out-of-period access to " + attr.getName() + "{" + keyStr + "}: " + 
					valueCount + " variable values from " + recordCount + 
					" '" + getClassName() + "' records.");
		}
		return new int[] {recordCount, valueCount};
	}

	/**
	 * Writes all values of this class. values is sorted in place, cut into runs of consecutive
	 * values with identical index values, each run being one database record, and records whose
	 * runs list the same column mappings are written together. An empty list does nothing, and
	 * every failure surfaces as DataAccessException, wrapping any inner one.
	 */
	public void writeData(List<DataAccessHandler.VariableValue> values, String[] period, boolean subDailyCalc) throws CalculationException {

		// Values are grouped by db mapping string before they are written

		try {

			if (values.size() == 0) {
				return;
			}

			if (log.isDebugEnabled()) {
				log.debug("Started writing " + values.size() + " values to class " + getClassName() + ".");
			}

			// Sort values first on index value and then on db mapping. After this sorting, both
			// indices and db-mappings can be used when grouping values further below.
			try {
				// Grouping below relies on this order: values with equal index values must end up
				// adjacent, with their mappings in a consistent order.
				Collections.sort(values);
			} catch (Exception ex) {
				throw new DataAccessException("Couldn't sort values on index value and db mapping.", ex);
			}

			// Group values by alike db mapping sets
			Map<String,List<DataAccessHandler.VariableValue>> valuesByMappings = new HashMap<String,List<DataAccessHandler.VariableValue>>();
			// Walks the sorted list once; mappingsToNow collects the comma-joined mappings of the
			// current record, and when the index changes the whole record is appended to the list
			// for that mapping string. Example: records A with VAL1,VAL2, B with VAL1,VAL2 and C
			// with VAL1 give the key "VAL1,VAL2" holding four values and "VAL1" holding one.
			int firstValueIndexWithCurrentSubscripts = 0;
			DataAccessHandler.VariableValue val;
			DataAccessHandler.VariableValue firstValueWithCurrentSubscripts = values.get(0);
			StringBuffer mappingsToNow = new StringBuffer(100); 
			mappingsToNow.append(firstValueWithCurrentSubscripts.dbMapping);
			for (int i=1; i<values.size(); i++) {
				val = values.get(i);
				if (!val.hasIdenticalIndexValues(firstValueWithCurrentSubscripts)) {
					String mappingsKey = mappingsToNow.toString();
					List<DataAccessHandler.VariableValue> valList = valuesByMappings.get(mappingsKey);
					if (valList == null) {
						valList = new ArrayList<DataAccessHandler.VariableValue>();
						valuesByMappings.put(mappingsKey, valList);
					}
					for (int valueIdx = firstValueIndexWithCurrentSubscripts; valueIdx < i; valueIdx++) {
						valList.add(values.get(valueIdx));
					}
					mappingsToNow = new StringBuffer(100); 
					mappingsToNow.append(val.dbMapping);
					firstValueWithCurrentSubscripts = val;
					firstValueIndexWithCurrentSubscripts = i;
				} else {
					if (mappingsToNow.length() > 0) {
						mappingsToNow.append(',');
					}
					mappingsToNow.append(val.dbMapping);
				}
			}
			{
				// Flushes the last record, which the loop never closes.
				String mappingsKey = mappingsToNow.toString();
				List<DataAccessHandler.VariableValue> valList = valuesByMappings.get(mappingsKey);
				if (valList == null) {
					valList = new ArrayList<DataAccessHandler.VariableValue>();
					valuesByMappings.put(mappingsKey, valList);
				}
				for (int valueIdx = firstValueIndexWithCurrentSubscripts; valueIdx < values.size(); valueIdx++) {
					valList.add(values.get(valueIdx));
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Done grouping values by DB mappings.");
			}

			// Each group is written by its own call, which builds its own statements; groups are
			// processed in HashMap order.
			Iterator<Map.Entry<String,List<DataAccessHandler.VariableValue>>> it = valuesByMappings.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,List<DataAccessHandler.VariableValue>> e = it.next();
				writeValuesForGivenMapping(e.getKey(), e.getValue());
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Done writing " + values.size() + " values to class " + getClassName() + ".");
			}
		} catch(Exception ex) {
			throw new DataAccessException("Data write failed for class '" + className + "'.", ex);
		}
	}

	/**
	 * Writes records that all use the same mapped columns: values must hold whole records of one
	 * value per mapped column, consecutive and in mapping order. Unless the class is insert-only,
	 * records are first updated in batches, and records that matched no existing row are then
	 * inserted in one batch.
	 */
	private void writeValuesForGivenMapping(String mappings, List<DataAccessHandler.VariableValue> values) throws CalculationException {
		Connection conn = null;
		PreparedStatement psUpdate = null;
		PreparedStatement psInsert = null;
		PreparedStatement selectStmt = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("Started writing " + values.size() + " values to " + getClassName() + "[" + mappings + "].");
			}

			// Key columns for writing: the dimension columns without those set by trigger, plus
			// SUMMER_TIME for sub-daily classes.
			String dbTarget = sourceName;
			String[] dbIndexTargets = dimColumnName;
			String[] dbIndexDataTypes = dimDataType;

			boolean isTrigger = getAnyDimSetByTrigger();
			
			if (isTrigger) {
				int newLength = dimColumnName.length;
				for (int t=0; t<dimColumnName.length; t++){
					if (getDimSetByTrigger(t)) {
						newLength--;
					}
				}
				// Copies the non-trigger columns in order; with three dimensions and the third set
				// by trigger, the key columns are the first two.
				int oldColumnCounter = 0; 
				int newColumnCounter = 0;
				dbIndexTargets = new String[newLength];
				dbIndexDataTypes = new String[newLength];
				while (newColumnCounter < newLength) {
					if (getDimSetByTrigger(oldColumnCounter)) {
						oldColumnCounter++;
						continue;
					}
					dbIndexTargets[newColumnCounter] = dimColumnName[oldColumnCounter];
					dbIndexDataTypes[newColumnCounter] = dimDataType[oldColumnCounter];
					newColumnCounter++;
					oldColumnCounter++;
				}
			}
			if (subDailyClass()) {
				String[] subDayDbIndexTargets = new String[dbIndexTargets.length+1];
				String[] subDayDbIndexDataTypes = new String[dbIndexTargets.length+1];
				for (int c=0; c<dbIndexTargets.length; c++) {
					subDayDbIndexTargets[c] = dbIndexTargets[c];
					subDayDbIndexDataTypes[c] = dbIndexDataTypes[c];
				}
				// SUMMER_TIME goes last, matching addValuesToStatement, which binds the
				// summer-time flag after the index values.
				subDayDbIndexTargets[dbIndexTargets.length] = "SUMMER_TIME";
				subDayDbIndexDataTypes[dbIndexTargets.length] = "String";
				dbIndexTargets = subDayDbIndexTargets;
				dbIndexDataTypes = subDayDbIndexDataTypes;
			}
			// Column mappings of this group in record order; each must have been registered
			// through addAttribute, or the write fails before any SQL runs.
			String[] dbValueTargets = mappings.split(",");
			String[] dbValueDataTypes = new String[dbValueTargets.length];
			for (int i=0; i<dbValueDataTypes.length; i++) {
				DataClassAttribute attr = attributesByColumnName.get(dbValueTargets[i]);
				if (attr == null) { 
					throw new DataAccessException("Couldn't find data class attribute for db mapping '" + 
							dbValueTargets[i] + "'.");
				}
				dbValueDataTypes[i] = attr.getDataType();
			}
			
			StringBuffer updateSQL = new StringBuffer();
			// The UPDATE sets last_updated_by and each mapped column, converting through TO_DATE
			// and TO_NUMBER by data type, on the row matching every key column and the optional
			// qualifier.
			if (!isOnlyInsert()) {
				try {
					updateSQL.append("UPDATE ");
					updateSQL.append(dbTarget);
					updateSQL.append("\r\nSET\r\n");
					updateSQL.append("   last_updated_by = ?\r\n");
					for (int i=0; i<dbValueTargets.length; i++) {
						updateSQL.append("   ,");
						updateSQL.append(dbValueTargets[i]);
						updateSQL.append(" = ");
						if (dbValueDataTypes[i].equals("DATE")) {
							updateSQL.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
						} else if (dbValueDataTypes[i].equals("NUMBER")) {
							updateSQL.append("TO_NUMBER(?)");
						} else {
							updateSQL.append('?');
						}
						updateSQL.append("\r\n");
					}
					updateSQL.append("WHERE ");
					StringBuffer whereClause = new StringBuffer();
					for (int i=0; i<dbIndexTargets.length; i++) {
						if (whereClause.length() > 0) {
							whereClause.append("AND ");
						}
						whereClause.append(dbIndexTargets[i]);
						whereClause.append(" = ");
						if (dbIndexDataTypes[i].equals("DATE")) {
							whereClause.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
						} else if (dbIndexDataTypes[i].equals("NUMBER")) {
							whereClause.append("TO_NUMBER(?)");
						} else {
							whereClause.append('?');
						}
						whereClause.append("\r\n");
					}
					
					if (qualifierAttributeName != null && qualifierParamValue != null) {
						if (whereClause.length() > 0) {
							whereClause.append("AND ");
						}
						whereClause.append(qualifierAttributeName);
						whereClause.append(" = ");
						if (qualifierDataType.equals("DATE")) {
							whereClause.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
						} else {
							whereClause.append("?");
						}
						whereClause.append("\r\n");
					}
					
					updateSQL.append(whereClause);
					if (log.isDebugEnabled()) {
						log.debug("Update SQL:\r\n" + updateSQL.toString());
					}
				} catch (Exception ex) {
					throw new DataAccessException("Failed to build UPDATE SQL.", ex);
				}
			}

			// The INSERT lists the mapped columns, the key columns, the optional qualifier and
			// CREATED_BY, and binds them in that order.
			StringBuffer insertSQL = new StringBuffer();
			try {
				insertSQL.append("INSERT INTO ");
				insertSQL.append(dbTarget);
				insertSQL.append("\r\n(");
				for (int i=0; i<dbValueTargets.length; i++) {
					if (i > 0) {
						insertSQL.append(", ");
					}
					insertSQL.append(dbValueTargets[i]);
				}
				for (int i=0; i<dbIndexTargets.length; i++) {
					insertSQL.append(", ");
					insertSQL.append(dbIndexTargets[i]);
				}
				if (qualifierAttributeName != null && qualifierParamValue != null) {
					insertSQL.append(", ");
					insertSQL.append(qualifierAttributeName);
				}
				// userId is never null after construction, so CREATED_BY is always included.
				if (userId != null) {
					insertSQL.append(", ");
					insertSQL.append("CREATED_BY");
				}
				insertSQL.append(")\r\nVALUES\r\n(");
				for (int i=0; i<dbValueTargets.length; i++) {
					if (i > 0) {
						insertSQL.append(", ");
					}
					if (dbValueDataTypes[i].equals("DATE")) {
						insertSQL.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
					} else if (dbValueDataTypes[i].equals("NUMBER")) {
						insertSQL.append("TO_NUMBER(?)");
					} else {
						insertSQL.append('?');
					}
				}
				for (int i=0; i<dbIndexTargets.length; i++) {
					insertSQL.append(", ");
					if (dbIndexDataTypes[i].equals("DATE")) {
						insertSQL.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
					} else if (dbIndexDataTypes[i].equals("NUMBER")) {
						insertSQL.append("TO_NUMBER(?)");
					} else {
						insertSQL.append('?');
					}
				}
				if (qualifierAttributeName != null && qualifierParamValue != null) {
					insertSQL.append(", ");
					if (qualifierDataType.equals("DATE")) {
						insertSQL.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
					} else {
						insertSQL.append("?");
					}
				}
				if (userId != null) {
					insertSQL.append(", ?");
				}
				insertSQL.append(")\r\n");
				if (log.isDebugEnabled()) {
					log.debug("Insert SQL:\r\n" + insertSQL.toString());
				}
			} catch (Exception ex) {
				throw new DataAccessException("Failed to build INSERT SQL.", ex);
			}

			// Count query used to tell, record by record, whether a row with the key exists when a
			// batch count is inconclusive; unlike the others it binds NUMBER keys without
			// TO_NUMBER.
			StringBuffer selectSQL = new StringBuffer();
			try {
				selectSQL.append("SELECT COUNT(*) FROM ");
				selectSQL.append(dbTarget);
				selectSQL.append("\r\n");
				selectSQL.append("WHERE ");
				for (int i=0; i<dbIndexTargets.length; i++) {
					if (i > 0) {
						selectSQL.append("AND ");
					}
					selectSQL.append(dbIndexTargets[i]);
					selectSQL.append(" = ");
					if (dbIndexDataTypes[i].equals("DATE")) {
						selectSQL.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
					} else {
						selectSQL.append('?');
					}
					selectSQL.append("\r\n");
				}
				
				if (qualifierAttributeName != null && qualifierParamValue != null) {
					selectSQL.append("AND ");
					selectSQL.append(qualifierAttributeName);
					selectSQL.append(" = ");
					if (qualifierDataType.equals("DATE")) {
						selectSQL.append("TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
					} else {
						selectSQL.append("?");
					}
					selectSQL.append("\r\n");
				}
				
				if (log.isDebugEnabled()) {
					log.debug("Select SQL:\r\n" + selectSQL.toString());
				}
			} catch (Exception ex) {
				throw new DataAccessException("Failed to build SELECT SQL.", ex);
			}

			// Each record contributes one value per mapped column, so 6 values over columns
			// VAL1,VAL2 make 3 records.
			int numRecords = values.size() / dbValueTargets.length;
			// Records per UPDATE batch.
			int batchSize = 30;
		
			conn = ConnectionFactory.getConnection();
			
			if (!isOnlyInsert()) {
				try {
					psUpdate = conn.prepareStatement(updateSQL.toString());
				} catch(Exception ex) {
					throw new DataAccessException("Couldn't prepare UPDATE statement.", ex);
				}
			}
			try {
				selectStmt = conn.prepareStatement(selectSQL.toString());
			} catch(Exception ex) {
				throw new DataAccessException("Couldn't prepare SELECT statement.", ex);
			}
			// Stays all false for insert-only classes, so every record is then inserted.
			boolean[] isRecordUpdated = new boolean[numRecords];
			int totalUpdatedRecords = 0;
			int currentRecord;
			int firstRecordInCurrentBatch = 0;
			// UPDATE parameters: 1 is the user, values start at 2, then the key values, then the
			// qualifier at position columns + keys + 2; with 2 value columns and 3 key columns the
			// qualifier is parameter 7.
			for (currentRecord=0; currentRecord<numRecords && !isOnlyInsert(); currentRecord++) {
				addValuesToStatement(psUpdate, values, currentRecord * dbValueTargets.length, dbValueDataTypes, true, 2);
				// Set after the values because addValuesToStatement starts at 2 and never touches
				// parameter 1.
				psUpdate.setString(1, userId);

				if (qualifierAttributeName != null && qualifierParamValue != null) {
					psUpdate.setString(dbValueTargets.length + dbIndexTargets.length + 2, qualifierParamValue);
				}
				
				int[] countArr;
				// Stays -1 while the batch is still filling, which leaves
				// firstRecordInCurrentBatch unchanged below. Example: 70 records run as batches 0
				// to 29, 30 to 59 and 60 to 69.
				int numUpdated = -1;
				try {
					// Every record joins the batch, which is sent when full and after the last record.
					psUpdate.addBatch();
					if (currentRecord==numRecords - 1 || (currentRecord - firstRecordInCurrentBatch +1) == batchSize) {
						countArr = psUpdate.executeBatch();
						numUpdated = 0;
						if (countArr != null) {
							for (int i=0; i<countArr.length; i++) {
								numUpdated += countArr[i];
							}
						}
					}
				} catch(Exception ex) {
					throw new DataAccessException("Oracle UPDATE failed for batch with " + 
							(currentRecord - firstRecordInCurrentBatch +1) + " records.", ex);
				}
				// Counts are summed over the batch: zero is taken as no record matched, a total
				// equal to the batch size as every record matched, and anything in between is
				// resolved by the count query.
				if (numUpdated >= 0) {
					totalUpdatedRecords += numUpdated;
					if (numUpdated == 0) { // Batch update reported zero - nothing was updated
						for (int i=firstRecordInCurrentBatch; i<=currentRecord; i++) {
							isRecordUpdated[i] = false;
						}
					} else if (numUpdated == (currentRecord - firstRecordInCurrentBatch +1)) {
						for (int i=firstRecordInCurrentBatch; i<=currentRecord; i++) {
							isRecordUpdated[i] = true;
						}
					} else { // Batch update count is neither zero nor the batch size - check each record
						try {
							int record;
							for (record=firstRecordInCurrentBatch; record<=currentRecord; record++) {
								/**
								 * Binds only the key values, from parameter 1, with the qualifier
								 * after them.
								 */
								addValuesToStatement(selectStmt, values, record * dbValueTargets.length, dbValueDataTypes, false, 1);
								if (qualifierAttributeName != null && qualifierParamValue != null) {
									selectStmt.setString(dbIndexTargets.length + 1, qualifierParamValue);
								}
								ResultSet rsCount = selectStmt.executeQuery();
								rsCount.next();
								int updateCnt = rsCount.getInt(1);
								isRecordUpdated[record] = (updateCnt > 0);
								rsCount.close();
							}
						} catch (Exception ex) {
							throw new DataAccessException("Record existance check failed.", ex);
						}
					}
					// The next batch starts after the executed one.
					firstRecordInCurrentBatch = currentRecord+1;
				}
			}
			if (! isOnlyInsert()) {
				log.info("Updated " + totalUpdatedRecords + " records in " + dbTarget + "[" + mappings + "].");
			}
			int valNo;
			int totalInsertedRecords;
			try {
				psInsert = conn.prepareStatement(insertSQL.toString());
				currentRecord = 0;
				valNo = 0;
				totalInsertedRecords = 0;
			} catch(Exception ex) {
				throw new DataAccessException("Couldn't prepare INSERT statement.", ex);
			}
			// Walks the records again, valNo stepping by the column count; only records not
			// updated join the insert batch, which is sent once after the loop.
			while (valNo < values.size()) {
				if (!isRecordUpdated[currentRecord]) {
					addValuesToStatement(psInsert, values, valNo, dbValueDataTypes, true, 1);
					// Parameters after the values and keys: the qualifier, then the user.
					int index = dbValueTargets.length + dbIndexTargets.length + 1;
					if (qualifierAttributeName != null && qualifierParamValue != null) {
						psInsert.setString(index++, qualifierParamValue);
					}
					if (userId != null) {
						psInsert.setString(index++, userId);
					}
					try {
						psInsert.addBatch();
					} catch(Exception ex) {
						throw new DataAccessException("Oracle INSERT batch failed, " + 
								"record number is " + currentRecord + 
								", batch size is " + batchSize  + ".", ex);
					}
				}
				valNo += dbValueTargets.length;
				currentRecord++;
			}
			int count;
			try {
				// Sends all inserts at once; the logged total is the sum of the counts returned by
				// the driver.
				int[] countArr = psInsert.executeBatch();
				count = 0;
				if (countArr != null) {
					for (int i=0; i<countArr.length; i++) {
						count += countArr[i];
					}
				}
			} catch(Exception ex) {
				throw new DataAccessException("Oracle INSERT batch closing failed.", ex);
			}
			totalInsertedRecords += count;
			log.info("Inserted " + totalInsertedRecords + " records in " + dbTarget + "[" + mappings + "].");

			if (log.isDebugEnabled()) {
				log.debug("Done writing " + values.size() + " values to " + getClassName() + "[" + mappings + "].");
			}
		} catch(Exception ex) {
			throw new DataAccessException("Failed to write data to " + getClassName() + "[" + mappings + "]", ex);
		} finally {
			// Both write statements, the count statement and the connection are released whatever
			// happened.
			ConnectionFactory.cleanUp(psUpdate, null);
			ConnectionFactory.cleanUp(psInsert, null);
			ConnectionFactory.cleanUp(conn, selectStmt, null);
		}
	}
	
	/**
	 * Binds one record starting at stmtStartIndex: its mapped values first when includeValues is
	 * set, then each key value not set by trigger, then for sub-daily classes the summer-time
	 * flag. The key comes from the record's first value, since all values of a record share it.
	 */
	private void addValuesToStatement(PreparedStatement stmt, List<DataAccessHandler.VariableValue> values, int valuesStartIndex, String[] valueDataTypes, boolean includeValues, int stmtStartIndex) throws SQLException, CalculationException {
		try {
			int stmtParamIndex = stmtStartIndex;
			DataAccessHandler.VariableValue val = null;
			String[] dateAndDst = new String[2];
			boolean isSubDayClass = false; 
			if (includeValues) {
				for (int colNo=0; colNo<valueDataTypes.length; colNo++) {
					val = values.get(valuesStartIndex + colNo);
					
					try {
						// Real values are bound as text after setting their scale to 50 with
						// half-even rounding, and the SQL converts them with TO_NUMBER.
						if (val.value instanceof RealValue) {
							BigDecimal value = ((RealValue)val.value).getUnderlyingValue().bigDecimalValue();
							value = value.setScale(50, BigDecimal.ROUND_HALF_EVEN);
							stmt.setString(stmtParamIndex++, value.toString());
						} else {
							String value = CalculationValueHelper.toString(val.value);
							stmt.setString(stmtParamIndex++, value);
						}
					} catch (Exception ex) {
						throw new DataAccessException("Failed to set data value " + val + " at statement index " + (colNo + 1), ex);
					}
					
				}
			}
			CalculationValue[] indexValues = values.get(valuesStartIndex).indexValues;
			if (subDailyClass()) {
				isSubDayClass = true;
			}
			for (int indexNo=0; indexNo<indexValues.length; indexNo++) {
				try {
					CalculationValue indexValue = indexValues[indexNo];
					String calcValue = CalculationValueHelper.toString(indexValue);
					// SUB_DAY keys lose their summer-time suffix; the flag of the last SUB_DAY key
					// is kept in dateAndDst for the final parameter.
					if (isSubDayClass && "SUB_DAY".equalsIgnoreCase(dimObjectType[indexNo])) {
						dateAndDst = CalculationValueHelper.splitDateAndDst(calcValue);
						calcValue = dateAndDst[0];				    
					}
					// Skipped because the statements have no column for a dimension set by
					// trigger.
					if (!getDimSetByTrigger(indexNo)) {
						stmt.setString(stmtParamIndex++, calcValue);
					}
				} catch (Exception ex) {
					throw new DataAccessException("Failed to set index value '" + 
						CalculationValueHelper.toString(indexValues[indexNo]) + 
						"' number " + (indexNo + 1), ex);
				}
			}
			// The flag taken from the SUB_DAY key above is bound last, converted from S or W to Y
			// or N.
			if (isSubDayClass) {
				stmt.setString(stmtParamIndex++, convertDstFlagToDbFormat(dateAndDst[1]));
			}
		}catch (Exception ex) {
			throw new DataAccessException("Failed to set parameters in prepared statement.", ex);
		}
	}

	/**
	 * Two data classes are equal when their class names are equal; hashCode uses the same name, so
	 * the two agree.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DataClass)) {
			return false;
		}
		return className.equals(((DataClass)obj).className);
	}
	
	public int hashCode() {
		return className.hashCode();
	}

	/**
	 * Database Y becomes S and any other value becomes W; a null flag throws NullPointerException.
	 */
	private String convertDstFlagToCalcFormat(String flag) {
		return (flag.equalsIgnoreCase("Y")) ? "S":"W";
	}

	/**
	 * S becomes Y and anything else N, the inverse of the conversion above for S and W.
	 */
	private String convertDstFlagToDbFormat(String flag) {
		return (flag.equalsIgnoreCase("S")) ? "Y":"N";
	}
	
}
