package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValueBase;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calcrule.RecordCache;
import com.ec.frmw.bs.calc.engine.calcrule.VariableCollection;
import com.ec.frmw.bs.calc.engine.common.CalculationObjectImpl;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Title: ObjectClass</p>
 *
 * <p>Description: This is the concrete implementation of the ECClass for "object classes".  Object classes have the following
 *  denoting features:
 *  1) As their name suggests, they are the source of "objects" for calculations.
 *  2) Object classes are mapped to a view, containing the unique column(s) that identify a "calculation object",
 *  as well as the attribute columns.  Each attribute maps to a named attribute in the object class model.
 *  </p>
 */
public class ObjectClass implements ECClass {
  private Logger log = Logger.getLogger(getClass());
  private String className;
  private String classType;
  private String sourceName;
  private String dataType;
  private String objectType;
  private String parentClassName;
  private String timeScopeCode;
  private ObjectClassAttribute calcTypeAttr; //the attribute used to determine calculation scheme if any
  private ObjectClassAttribute sequenceNoAttr; //the attribute used to determine calculation sequence if any
  private List<ObjectClass> implementingClasses = new ArrayList<>();
  private String dateColumn[];
  private HashMap<String, ObjectClassAttribute> attributeBySignature; //attribute definitions by attribute signature
  private HashMap<String, DataClass> dataClasses; //data classes associated with this class
  private Map paramFilterByKey;
  private RecordCache recordCache = null;

  /**
   * Constructor.
   *
   * @param className String
   * @param classType String
   * @param sourceName String
   * @param dateColumn String[]
   * @param dataType String
   * @param objectType String
   * @param timeScopeCode String
   * @param paramFilterByKey Map
   * @param recordCache RecordCache
   * @throws CalculationException
   */
  public ObjectClass(String className, String classType, String sourceName, String[] dateColumn,
                     String dataType, String objectType, String timeScopeCode, Map paramFilterByKey, RecordCache recordCache) throws CalculationException {
    this.className = className;
    this.classType = classType;
    this.sourceName = sourceName;
    parentClassName = null;
    this.timeScopeCode = timeScopeCode;
    this.dataType = dataType;
    this.objectType = objectType;
    attributeBySignature = new HashMap<>();
    dataClasses = new HashMap<>();
    this.dateColumn = dateColumn;
    calcTypeAttr = null;
    sequenceNoAttr = null;
    this.paramFilterByKey = paramFilterByKey;
    this.recordCache = recordCache;
  }

  /**
   * Set the object classes (if any) that implement this object class (actually, the interface class).
   *
   * @param classes List The object classes (if any) that implement this object class.
   */
  public void setImplementingClasses(List classes) {
  	// The list is copied, so later changes to the caller's list are not seen here.
  	implementingClasses = new ArrayList<>(classes);
  }

  /**
   * Getter for Implementing classes.
   *
   * @return List The object classes (if any) that implement this object class.
   */
  @Override
  public List getImplementingClasses() {
  	// Returns the live list, so changes made through it affect attribute propagation.
  	return implementingClasses;
  }
  /**
   * Returns the attributes of this object class.
   *
   * @return Collection The attributes of this object class.
   */
  @Override
  public Collection getAttributes() {
    // This is a live view of the map, and it reflects later additions and overrides.
    return attributeBySignature.values();
  }

  /**
   * Accessor.
   *
   * @return String The object type of this class.
   */
  @Override
  public String getObjectTypeSignature() {
  	return objectType;
  }

  /**
   * Constructor.
   *
   * @param that ObjectClass
   */
  protected ObjectClass(ObjectClass that) {
    // The copy starts with no attributes or data classes, and does not take sourceName,
    // implementingClasses or recordCache. It shares the dateColumn array and the filter map, and
    // keeps references to the source's calc type and sequence attributes.
    className = that.className;
    classType = that.classType;
    parentClassName = that.parentClassName;
    timeScopeCode = that.timeScopeCode;
    dataType = that.dataType;
    objectType = that.objectType;
    attributeBySignature = new HashMap<>();
    dataClasses = new HashMap<>();
    dateColumn = that.dateColumn;
    calcTypeAttr = that.calcTypeAttr;
    sequenceNoAttr = that.sequenceNoAttr;
    paramFilterByKey = that.paramFilterByKey;
  }

  /**
   * Accessor method.
   *
   * @return String
   */
  public String getDataType() {
    return dataType;
  }

  /**
   * Accessor method.
   *
   * @return String
   */
  public String getObjectType() {
   return objectType;
  }

  /**
   * Accessor method.
   *
   * @return String
   */
  public String getTimeScopeCode() {
    return timeScopeCode;
  }

  /**
   * Accessor method.
   *
   * @return boolean True if this object class corresponds to a time-versioned table.
   */
  public boolean isVersioned() {
    return timeScopeCode!=null && timeScopeCode.equals("VERSIONED");
  }

  /**
   * Reads all objects of this class within a specified time scope.
   *
   * @param startDate String Start of the time scope.
   * @param endDate String End of the time scope.
   * @param period String The calculation period (if any).
   * @param calcCollectionId String The calculation collection id (if any).
   * @return List The read objects.
   * @throws CalculationException
   */
  public List read(String startDate, String endDate,
       String period, String calcCollectionId) throws CalculationException {

	  ArrayList<String> params = new ArrayList<>();
	  ArrayList<String> cols = new ArrayList<>();
	  ArrayList<String> sources = new ArrayList<>();
      ArrayList<String> where = new ArrayList<>();
      ArrayList<String> colNames = new ArrayList<>();

		// The SYSTEM class never touches the database. It returns a single synthetic object
		// instead.
		if ("SYSTEM".equals(className)) {
			return getSystemAttribute();
		}

    for (ObjectClassAttribute attr : attributeBySignature.values()) {
      if (attr.getSqlSyntax() != null && !attr.isConstant()) {
        String colName = attr.getSqlSyntax();
        // Column names are concatenated into the SQL text, so each one is checked before use. One
        // invalid name stops the whole read.
        if (TextResourceHelper.isValidSqlObjectName(colName)) { //is the column name valid to avoid SQL code injection?
          cols.add(attr.toSqlSyntax("o"));
          colNames.add(colName);
        } else {
          log.warn("Invalid column name: " + TextResourceHelper.removeCRLF(colName));
          throw new InvalidConfigurationException("Invalid column name: " + TextResourceHelper.removeCRLF(colName));
        }
      }
    }

    //is the date column name valid to avoid SQL code injection?
    if (dateColumn.length == 2 &&
    		TextResourceHelper.isValidSqlObjectName(dateColumn[0]) &&
    		TextResourceHelper.isValidSqlObjectName(dateColumn[1])) {
      cols.add(StringHelper.toSqlSyntax("o", "DATE", dateColumn[0]));
      colNames.add(dateColumn[0]);

      cols.add(StringHelper.toSqlSyntax("o", "DATE", dateColumn[1]));
      colNames.add(dateColumn[1]);

      // Placeholder order is end, start, start. A row matches when it begins before endDate and
      // ends after startDate. A null end column falls back to startDate+1, so open-ended rows
      // always pass the end test.
      params.add(endDate);
      params.add(startDate);
      params.add(startDate);
      where.add("(o." + dateColumn[0] + "<" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND NVL(o." + dateColumn[1] +
              ", " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + "+1)>" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")");

    } else if (dateColumn.length == 1 &&
    		TextResourceHelper.isValidSqlObjectName(dateColumn[0])) {

    	cols.add(StringHelper.toSqlSyntax("o", "DATE", dateColumn[0]));

    	colNames.add(dateColumn[0]);

    	// One date column selects rows on a half-open range: on or after startDate and before
    	// endDate.
    	params.add(startDate);

    	params.add(endDate);

    	where.add("(o." + dateColumn[0] + ">=" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND o." + dateColumn[0] +
    			"<" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")");

    } else if (dateColumn.length > 0 && !TextResourceHelper.isValidSqlObjectName(dateColumn[0]) ||
              (dateColumn.length==2 && !TextResourceHelper.isValidSqlObjectName(dateColumn[1]))) {
      // This is reached only when the valid one- and two-column branches did not match. It reports
      // every configured name.
      throw new InvalidConfigurationException("Invalid dateColumn name(s): " +
                                              TextResourceHelper.removeCRLF(dateColumn[0]) +
                                              (dateColumn.length==2 ? (" " + TextResourceHelper.removeCRLF(dateColumn[1])) : ""));
    }

    ArrayList<String> filter = new ArrayList<>();
    ArrayList<String> filterParams = new ArrayList<>();
    ArrayList<String> periodFilter = new ArrayList<>();
      ArrayList<String> collectionFilter = new ArrayList<>();
    //build filter tests and frequency filter test if any
    for (ObjectClassAttribute attr : attributeBySignature.values()) {
  		if (!attr.isConstant() && TextResourceHelper.isValidSqlObjectName(attr.getSqlSyntax())) {
  			for (Iterator<String> fit = attr.getFilters().iterator(); fit.hasNext(); ) {
  				String attributeFilter = fit.next();
  				// NETWORK_GROUP with no calcCollectionId, and PERIOD with no period, fall through
  				// to the parameter lookup below under the lowercased filter name.
  				if (attributeFilter.equals("NETWORK_GROUP") && calcCollectionId != null) {
  					collectionFilter.add("o." + attr.getSqlSyntax() + "=n.element_id");
  		  	} else if (attributeFilter.equals("PERIOD") && period != null) {
  		  		if (period.equals("DAY")) {
  		  			periodFilter.add("o." + attr.getSqlSyntax() +
  		  					" in ('DAY','DAY_MONTH','SUB_DAY_DAY','SUB_DAY_DAY_MONTH','DAY_MONTH_YEAR')");
  		  		} else if (period.equals("MTH")) {
  		  			periodFilter.add("o." + attr.getSqlSyntax() +
  		  					" in ('MONTH','DAY_MONTH','SUB_DAY_DAY_MONTH','DAY_MONTH_YEAR','MONTH_YEAR')");
  		  		} else if (period.equals("YR")) {
  		  			periodFilter.add("o." + attr.getSqlSyntax() +
  		  					" in ('YEAR','MONTH_YEAR','DAY_MONTH_YEAR')");
  		  		} else {
  		  			periodFilter.add("o." + attr.getSqlSyntax() +
  		  					" in ('SUB_DAY','SUB_DAY_DAY','SUB_DAY_DAY_MONTH')");
  		  		}
  				} else if (attributeFilter.equals("Y") || attributeFilter.equals("N") ) {
  	  			// Only the exact literals Y or N reach here, so they are written into the SQL text
  	  			// instead of being bound.
  	  			filter.add("o." + attr.getSqlSyntax() + "='" + attributeFilter + "'");
  				} else {
            // Other filter names are keys into paramFilterByKey after lowercasing. If the key is
            // missing or its value is null, no filter is added. Data types other than STRING, DATE
            // and NUMBER add no filter either.
            String paramName = attributeFilter.toLowerCase();
            String paramValue = null;
            if (paramFilterByKey.containsKey(paramName)) {
              paramValue = (String)paramFilterByKey.get(paramName);
            }
            if (paramValue != null) {
				if (attr.getDataType().equals("STRING")) {
					filter.add("o." + attr.getSqlSyntax() + "=?");
					filterParams.add(paramValue);
				} else if (attr.getDataType().equals("DATE")) {
					filter.add("o." + attr.getSqlSyntax() + "=to_date(?, " +
  		                    "'YYYY-MM-DD\"T\"HH24:MI:SS'" + ") ");
					filterParams.add(paramValue);
				} else if (attr.getDataType().equals("NUMBER")) {
					filter.add("o." + attr.getSqlSyntax() + "=? ");
					filterParams.add(paramValue);
				}
            }
          }
  			}
  		} else if (!attr.isConstant() && !TextResourceHelper.isValidSqlObjectName(attr.getSqlSyntax())) {
  			// Constant attributes carry no SQL column name and are not checked here.
  			throw new InvalidConfigurationException("Invalid attr SQL syntax: " + TextResourceHelper.removeCRLF(attr.getSqlSyntax()));
  		}
    }

    //build "main" sql statement.
    String sourceViewName = sourceName;
    // Only the trimmed name is validated, but the untrimmed name is what goes into the FROM
    // clause.
    if (TextResourceHelper.isValidSqlObjectName(sourceViewName.trim())) {
        sources.add(sourceViewName + " o");

        //if a calculation collection is chosen - it is necessary to connect to
        //IV_CALC_COLLECTION_ELEMENT table
        if (collectionFilter.size() > 0) {
            sources.add("IV_CALC_COLLECTION_ELEMENT n");

            cols.add("to_char(n.DAYTIME," + "'YYYY-MM-DD\"T\"HH24:MI:SS'" + ")" +
                       " AS CONNECTION_DAYTIME");
            cols.add("to_char(n.END_DATE," + "'YYYY-MM-DD\"T\"HH24:MI:SS'" + ")" +
                       " AS CONNECTION_END_DATE");

            colNames.add("CONNECTION_DAYTIME");

            colNames.add("CONNECTION_END_DATE");

    	where.add("(n.DAYTIME<" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND NVL(n.END_DATE, " + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" +
            			"+1)>" + "to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")");

    	where.add("n.OBJECT_ID=?");

      // These must stay in the same order as the where clauses added just above, and after the
      // date-column params, because all placeholders are bound by position. The where list runs
      // date clause, collection dates, OBJECT_ID, then filters, and the params follow that order.
      params.add(endDate);
      params.add(startDate);
      params.add(startDate);
      params.add(calcCollectionId);

        }

    	if (filter.size() > 0) {
    		where.add("(" + StringHelper.toString(filter, " AND ") + ")");
    		// Filter params go after the date and collection params because the filter clause is
    		// added to the where list after those clauses. The period filter binds nothing, since
    		// its values are literals.
    		params.addAll(filterParams);
    	}
    	if (periodFilter.size() > 0) {
    		where.add("(" + StringHelper.toString(periodFilter, " OR ") + ")");
    	}

      // Every source view must expose APPROVAL_STATE and REC_ID. These are read by name for every
      // row to register the record.
      String query = "SELECT o.APPROVAL_STATE, o.REC_ID, " + StringHelper.toString(cols, ",") + " FROM " + StringHelper.toString(sources, ",") +
        ((where.size() > 0) ? (" WHERE " + StringHelper.toString(where, " AND ")) : "");

    int numUnions = 0;

    //one union part per collection filter; the parameters are bound once per part
    if (collectionFilter.size() > 0) {
      // Every UNION part repeats the whole query with its own placeholders, so the params list is
      // bound once per part in the loop below. For example, 4 params and 2 collection filters give
      // 8 placeholders: part one uses positions 1-4 and part two uses 5-8. UNION also drops rows
      // that appear in more than one part.
      StringBuffer totQuery = new StringBuffer(collectionFilter.size() * (query.length() + 50));
      for (int i = 0; i < collectionFilter.size(); i++) {
        if (i > 0) {
          totQuery.append("\r\nUNION\r\n");
          numUnions++;
        }
        totQuery.append(query);
        // The WHERE keyword is always present here, because the collection date clause was added
        // to the where list whenever collectionFilter is non-empty.
        totQuery.append(" AND " + collectionFilter.get(i));
      }
      query = totQuery.toString();
    }

    if (log.isDebugEnabled()) {
    	log.debug("Selecting objects from class '" + className + "'.");
    	log.debug("\tQuery: " + query);
    }

    ArrayList<CalculationObject> objects= new ArrayList<>(); //caveat - record fetch size is changed
    try  (Connection conn = ConnectionFactory.getConnection();
         PreparedStatement stmt = conn.prepareStatement(query)){
      stmt.setFetchSize(100);
      int pos = 1;
      // The same params sequence is bound numUnions+1 times, continuing the running position each
      // time.
      for (int i = 0; i < numUnions + 1; i++) {
        for (Iterator<String> it = params.iterator(); it.hasNext();) {
          stmt.setString(pos++, it.next());
        }
        if (log.isDebugEnabled()) {
          log.debug("\tParams: "  + StringHelper.toString(params, ","));
        }
      }
      try (ResultSet rs = stmt.executeQuery()){
        while (rs.next()) {
          HashMap<String, String> rec = new HashMap<>();

          String approvalState = rs.getString("APPROVAL_STATE");

          String recId = rs.getString("REC_ID");

          // The key is registered before the row is converted so that scalar attribute values can
          // carry it.
          String recKey = recordCache.register(className, approvalState, recId);

            // Each colNames entry must be the result label of the matching cols entry, because
            // values are fetched by label. The connection columns are aliased to their names for
            // this reason.
            for (String column : colNames) {
              String value = rs.getString(column);

              rec.put(column, value);
            }

            CalculationObject obj = toCalculationObject(rec, recKey);
            // A null result means the row's time scope does not overlap the connection scope, and
            // the row is skipped.
            if (obj != null) {
              objects.add(obj);
            }

        }
      }

      } catch (Exception e) {
        throw new DataAccessException("Error occurred during object class read (" + getClassName() + ").", e);
      }
      return objects;
    }else {
      log.warn("Invalid sourceName: " + TextResourceHelper.removeCRLF(sourceViewName));
    	throw new InvalidConfigurationException("Invalid sourceName: " +
    			TextResourceHelper.removeCRLF(sourceViewName));
    }

  }

	/**
	 * Builds one object with REC_ID and OBJECT_ID "system" and an empty approval state. The record
	 * holds no date columns, so its time scope is built from nulls.
	 */
	private List<CalculationObject> getSystemAttribute() throws CalculationException {
		ArrayList<CalculationObject> objects= new ArrayList<>();
		String recKey = recordCache.register("SYSTEM", "", "system");
		HashMap<String, String> rec = new HashMap<>();
		rec.put("APPROVAL_STATE", "");
		rec.put("REC_ID", "system");
		rec.put("OBJECT_ID", "system");
    CalculationObject obj = toCalculationObject(rec, recKey);
    objects.add(obj);
    return objects;
	}

  /**
   * Creates a calculation object from the result row.
   *
   * @param record HashMap
   * @param recKey String
   * @return CalculationObject
   * @throws CalculationException
   */
  private CalculationObject toCalculationObject(HashMap record, String recKey) throws CalculationException {
    CalculationObjectImpl object = null;
    try {
      //parse record data related to the key columns.
      //if the record is fully outside of the scope of the
      //calculation - do not include the object in the set
      //of valid calculation objects.
      Timespan objScope = new Timespan(((dateColumn.length > 0) ? ((String)record.get(dateColumn[0])) : null),
                                       ((dateColumn.length > 1) ? ((String)record.get(dateColumn[1])) : null));

      Timespan intersect = objScope;

      //If there is some collection - check connection data
      //This presumes that in case of record corresponding to some
      //connection the result will include two column-named
      //columns
      if (record.containsKey("CONNECTION_DAYTIME") && record.containsKey("CONNECTION_END_DATE")) {
        Timespan connScope = new Timespan((String)record.get("CONNECTION_DAYTIME"),
            (String)record.get("CONNECTION_END_DATE"));
        intersect = objScope.intersect(connScope);
      }

      //check if object scope has any overlap with the studied connection end date
      if (!intersect.isEmpty()) {
        if (isExecutable()) { //the calculation object is executable if it has the right type and execution sequence attribute
          String calcRuleObjectId = (String)record.get(calcTypeAttr.getSqlSyntax());
          // The sequence number defaults to 0 when the column is null. A non-numeric value fails
          // the whole object.
          int sequenceNo = 0;
          String seqNoString = (String)record.get(sequenceNoAttr.getSqlSyntax());
          if (seqNoString != null) {
        	  try {
        		  sequenceNo = Integer.parseInt((String)record.get(sequenceNoAttr.getSqlSyntax()));
        	  } catch (NumberFormatException ex) {
        		  throw new DataAccessException("Invalid execution sequence number '" + sequenceNoAttr.getSqlSyntax() +
        								    "=" + seqNoString + "'.");
        	  }
          }
          // A null or empty calculation type gives a plain object with no rule id or sequence,
          // even in an executable class.
          if (calcRuleObjectId == null || calcRuleObjectId.equals("")) {
        	  object = new CalculationObjectImpl(getClassName(),
                                               getObjectType(),
                                               intersect);
          } else {
        	  object = new CalculationObjectImpl(getClassName(),
                                               getObjectType(),
                                               intersect,
                                               calcRuleObjectId,
                                               sequenceNo);
          }
        } else {
        	object = new CalculationObjectImpl(getClassName(),
                                             getObjectType(),
                                             intersect);
        }
        for (Iterator<ObjectClassAttribute> it = attributeBySignature.values().iterator(); it.hasNext(); ) {
          ObjectClassAttribute attr = it.next();
          if (attr.getName() != null) {
            try {
              CalculationValue calcValue = null;
              if (attr.isConstant()) {
            	  calcValue = CalculationValueHelper.getCalculationValue(attr.getConstant(),
                                                   attr.getDataType(),
                                                   attr.getObjectType());
              } else {
                String value = (String)record.get(attr.getSqlSyntax());
                // A null STRING becomes an empty string. A null of any other type leaves calcValue
                // null, and null is set as the attribute.
                if (value == null) {
                  if ((attr.getDataType()).equals("STRING")) { //for string singles, NULL will be converted to empty string
                    calcValue = CalculationValueHelper.getCalculationValue("",
                                                     attr.getDataType(),
                                                     attr.getObjectType());
                  }
                } else {
                	calcValue = CalculationValueHelper.getCalculationValue(value,
                                                     attr.getDataType(),
                                                     attr.getObjectType());
                }
                // Only values read from the row get the record key. Constants do not.
                if (calcValue != null && calcValue instanceof ScalarValueBase) {
                  ((ScalarValueBase)calcValue).setRecordKey(recKey);
                }
              }
              object.setAttribute(attr.getName(), calcValue);
            } catch (CalculationException e) {
              throw new DataAccessException("Failed to create CalculationValue for attribute '" +
                                            attr.getName() + "'. ");
            }
          }
        }
      }
      return object;
    } catch (Exception ex) {
      throw new DataAccessException("Failed to create calculation object for class '" +
                                    className + "' record " + StringHelper.toString(record) +
                                    ".", ex);
    }
  }

  /**
   * Accessor method.
   *
   * @return String
   */
  @Override
  public String getClassName() {
    return className;
  }

  /**
   * Getter for ClassType attribute.
   *
   * @return java.lang.String
   */
  public String getClassType() {
    return classType;
  }

  /**
   * Accessor method.
   *
   * @return String
   */
  @Override
  public String getParentClassName() {
    return parentClassName;
  }

  /**
   * Mutator method.
   *
   * @param name String
   */
  public void setParentClassName(String name) {
    parentClassName = name;
  }

  /**
   * Determines if the class is an interface.
   *
   * @return boolean True if the class is an interface, false otherwise.
   */
  @Override
  public boolean isInterface() {
  	return classType != null && classType.equals("INTERFACE");
  }
  /**
   * Adds an attribute definition to the set of attributes defined for this class.
   *
   * @param a ECClassAttribute
   */
  @Override
  public void addAttribute(ECClassAttribute a) {
    ObjectClassAttribute attr = (ObjectClassAttribute)a;
    //ignore the added attribute if a similar attribute (same signature) is already defined
    //if an attribute with similar sql syntax but different signature exist, the earlier
    //defined attribute definition will be removed.
    boolean duplicate = attributeBySignature.containsKey(attr.getSignature());
    if (!duplicate) {
      //determine if there is an older version of this attribute by comparing sql syntax - if yes - override
      //(if possible).
      String override = null;
      for (Iterator<ObjectClassAttribute> it = attributeBySignature.values().iterator(); !duplicate && override == null && it.hasNext(); ) {
        ObjectClassAttribute currAttr = it.next();
        // The same SQL syntax under a new signature replaces the old attribute only when the new
        // one belongs to this class. Otherwise the new one is rejected.
        if (currAttr.getSqlSyntax().equals(attr.getSqlSyntax())) { //similar sql syntax
          if (!attr.getClassName().equals(className)) { //override only possible if defined in current class def
            duplicate = true;
          } else {
            override = currAttr.getSignature();
          }
        }
      }
      if (override != null) { //remove the overriden attribute
        attributeBySignature.remove(override);
      }

      // When an attribute is both calc type and sequence number, only calcTypeAttr is set. A later
      // attribute of either kind replaces the earlier one.
      if (!duplicate) {
        attributeBySignature.put(attr.getSignature(), attr);
       	if (attr.isCalcType()) {
       		calcTypeAttr = attr;
       	} else if (attr.isSequenceNo()) {
       		sequenceNoAttr = attr;
       	}
      }
      //Propagate attribute to implementing object classes (if any).
      for (Iterator<ObjectClass> it = implementingClasses.iterator(); it.hasNext(); ) {
      	ObjectClass impl = it.next();
      	impl.addAttribute(attr);
      }
    }
  }

  /**
   * Adds a reference to a data class which shall be read when an object class instance is populated.
   * The data class must be owned by this object class.
   *
   * @param	dataClass	DataClass	The data class to be associated with the object class.
   * @exception	CalculationException
   */
  protected void addDataClass(DataClass dataClass) throws CalculationException {
    // A data class name that is already registered is ignored without an owner check.
    if (!dataClasses.containsKey(dataClass.getClassName())) {
      if (!dataClass.getOwnerClassName().equals(className)) {
        throw new DataAccessException("Failed to add data class '" +  dataClass.getClassName() +
                                      "' with owner class '" + dataClass.getOwnerClassName() +
                                      "' to object class " + className + ".");
      } else {
        dataClasses.put(dataClass.getClassName(), dataClass);
      }
    }
  }

  /**
   * Reads the values of the named attribute from the first associated data class that has a readable
   * attribute of that name and returns any records.
   *
   * @param	variableName	String	The name of the attribute for which values shall be read.
   * @param	indices	CalculationValue[]
   * @param	subDailyCalc	boolean
   * @param	cache	VariableCollection
   * @exception	CalculationException
   */
  public void readValues(String variableName, CalculationValue[] indices,
                         boolean subDailyCalc, VariableCollection cache) throws
          CalculationException {
    boolean found = false;
    for (Iterator<DataClass> classIt = dataClasses.values().iterator(); !found &&
         classIt.hasNext(); ) {
      DataClass dataClass = classIt.next();
      for (Iterator<DataClassAttribute> attrIt = dataClass.getAttributes().iterator();
           !found && attrIt.hasNext(); ) {
        DataClassAttribute dataClassAttr = attrIt.next();
        if (dataClassAttr.getName().equals(variableName) && dataClassAttr.isReadable()) {
          int[] classCounts = dataClass.readValues(dataClassAttr, indices,
              subDailyCalc, cache);
          // Only a read that returns rows stops the search. Otherwise the next readable match is
          // tried, in the unspecified order of the HashMap.
          found = classCounts[0] > 0;
        }
      }
    }
  }

  /**
   * Determines if the object class is executable, i.e. has execution parameters defined thru an attribute
   *
   * @return boolean
   */
  public boolean isExecutable() {
    // Both attributes are needed. With only one of them, rows become plain objects.
    return calcTypeAttr != null && sequenceNoAttr != null;
  }

  /**
   * Returns an array of the names of the RecDate or begin and end date columns, depending on how
   * many such columns are provided.
   *
   * @return String[]
   */
 public String[] getDateColumns() {
   return dateColumn;
 }

  /**
   * Validates if the model for the object class is complete.  If yes, this function returns.  If no, an EC exception is thrown.
   *
   * @throws CalculationException
   */
  public void validate() throws CalculationException {
    if (className == null) {
      throw new InvalidConfigurationException("Missing class name for object class " + this);
    }
    if (classType == null) {
      throw new InvalidConfigurationException("Missing class type for object class " + this);
    }
    if (objectType == null || objectType.trim().length() == 0) {
      throw new InvalidConfigurationException("Object class '" + className + "' does not have an object type.");
    }
    if (dataType == null || dataType.trim().length() == 0) {
      throw new InvalidConfigurationException("Object class '" + className + "' does not have a data type.");
    }
    ObjectClassAttribute keyAttr = null;
    // The model is complete only if some attribute is named exactly "Key".
    for (Iterator<ObjectClassAttribute> it = attributeBySignature.values().iterator(); it.hasNext() && keyAttr == null; ) {
      ObjectClassAttribute attr = it.next();
      if (attr.getName() != null && attr.getName().equals("Key")) {
        keyAttr = attr;
      }
    }
    if (keyAttr == null) {
      throw new InvalidConfigurationException("Object class '" + className + "' does not have an attribute named 'Key'.");
    }
  }

  /**
   * Determines equality between two object class definitions.
   *
   * @param o Object The class instance to compare against
   * @return boolean True if the class definitions are equal, false otherwise.
   */
  @Override
  public boolean equals(Object o) {
    boolean equal = false;
    // Classes must match exactly, so a subclass instance never equals an ObjectClass.
    if (o != null && o.getClass().equals(getClass())) {
      ObjectClass that = (ObjectClass)o;
      equal = keyCode().equals(that.keyCode());
    }
    return equal;
  }

  /**
   * Returns a string that uniquely identifies this class.
   *
   * @return String The class key.
   */
  private String keyCode() {
    // For example, className "A" and objectType "B" give "A|B". A null part appears as the text
    // "null".
    return className + "|" + objectType;
  }

  /**
   * Returns the hashcode for this class.
   *
   * @return int The hashcode for this class.
   */
  @Override
  public int hashCode() {
    return keyCode().hashCode();
  }
}
