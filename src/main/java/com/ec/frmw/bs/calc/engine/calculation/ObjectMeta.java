/*
 * Loads the calculation object metadata of one calculation context from the database and answers
 * lookups about object types, their attributes and the database classes that implement them.
 * readMetaData runs four reads in a fixed order: object types, then class-to-view mappings, then
 * column filters, then attributes. Each later read attaches its rows to ObjectType entries made by
 * the first read, and the attribute read also attaches to DBClass entries made by the mapping
 * read. All results sit in shared maps keyed by object type code or class name. Every query method
 * throws IllegalStateException until the isInitialised flag is set.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.scheduler.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Holds the metadata of a single context. readMetaData returns at once after its first full
 * success, so a second call with another context id keeps the first context's data.
 */
public class ObjectMeta {

  /**
   * Standard attribute names. registerAttribute compares against the literal "Key", which equals
   * KEY, to set the object type's data type.
   */
  static public class AttributeName {
    static public final String KEY = "Key";
    static public final String CODE = "Code";
    static public final String NAME = "Name";
    static public final String OBJECT_TYPE = "ObjectType";
    static public final String CLASS = "Class";
    static public final String PERIOD = "Period";
  }

  /**
   * Codes compared against calc_obj_type_category. DATABASE is also built into
   * SELECT_OBJECT_TYPE_DB_MAPPINGS, so only types of that category get class mappings.
   */
  static public class CalcObjectTypeCategory {
    static public final String DATABASE = "DB";
    static public final String PREDEFINED = "PREDERINED";
    static public final String SIMPLE = "SIMPLE";
  }

  /**
   * registerAttribute spreads a MAIN row to every class of its object type. A row with any other
   * level, such as IMPLEMENTING, is applied only to the class named on that row.
   */
  static public class CalcAttrLevel {
    static public final String IMPLEMENTING = "IMPLEMENTING";
    static public final String MAIN = "MAIN";
  }

  static public class CalcObjAttrFilter {
    protected static final String NETWORK_GROUP = "NETWORK_GROUP";
    protected static final String PERIOD = "PERIOD";
    protected static final String YES = "YES";
    protected static final String NO = "NO";
    protected static final String USER_EXIT = "USER_EXIT";
  }


  /**
   * DBClass adds these two columns as DATE to the classes of object types whose class type is
   * OBJECT or INTERFACE, the same test as ObjectType.isVersioned.
   */
  static public class VersionColumn {
    static public final String DAYTIME = "DAYTIME";
    static public final String END_DATE = "END_DATE";

    static public boolean isVersionColumn(String column) {
      return (DAYTIME.equals(column) || END_DATE.equals(column));
    }
  }


//-------------------------------------------------------------------
//
//
//    PROTECTED SQL CONSTANTS
//
//
//-------------------------------------------------------------------

  protected final String SELECT_OBJECT_TYPES =		// NOSONAR, this is real SQL, not pseudo
      "select object_type_code\n" +
      ",      name\n" +
      ",      Ec_Class.Class_Type(object_type_code) as class_type\n" +
      ",      Nvl(EcDp_Calc_Meta.getCalcDataType(data_type),'STRING') as data_type\n" +
      ",      calc_obj_type_category\n" +
      "from   dv_calc_object_type\n" +
      "where object_id=?";


  /**
   * Outer-joins each DB object type to its class and to IMPLEMENTS dependencies. When a type has
   * no implementing child, Nvl makes its own class the implementing class, and parent_class_name
   * is always the type's own class. The instr test wraps both the exclusion list and the name in
   * commas so only whole names match. For example, list "A,B" becomes ",A,B," and excludes class B
   * but not class AB.
   */
  protected final String SELECT_OBJECT_TYPE_DB_MAPPINGS = 	// NOSONAR, this is real SQL, not pseudo
      "select t.object_type_code,t.impl_class_name,t.view_name, t.parent_class_name from (\n" +
        "  select o.object_type_code\n" +
        "  ,      Nvl(d.child_class,c.class_name) as impl_class_name\n" +
        "  ,      c.class_name as parent_class_name\n" +
        "  ,      ecdp_classmeta.getClassViewName(Nvl(d.child_class,c.class_name)) as view_name\n" +
        "  ,      excl_impl_class_list\n" +
        "  ,      c.class_type\n" +
        "  from   calc_object_type o\n" +
        "  ,      class c\n" +
        "  ,      class_dependency d\n" +
        "  where  o.object_id=?\n" +
        "  and    o.calc_obj_type_category='" + CalcObjectTypeCategory.DATABASE + "'\n" +
        "  and    d.dependency_type(+)='IMPLEMENTS'\n" +
        "  and    o.object_type_code = c.class_name (+)\n" +
        "  and    o.object_type_code = d.parent_class (+)\n" +
        "  ) t\n" +
        "where  instr(','||excl_impl_class_list||',',','||t.impl_class_name||',')=0";


  /**
   * Joins calc_object_filter rows to the implementing class through one of three column forms: a
   * class attribute of that name, a relation role name plus _CODE, or a role name plus _ID. Only
   * rows that carry a parameter filter or an attribute filter are kept, and each gets data type
   * STRING. sort_order is 1 when the filter sits on the object type's own class and 2 otherwise,
   * so within each type the own-class rows come first.
   */
  protected final String SELECT_OBJECT_FILTERS =	// NOSONAR, this is real SQL, not pseudo
      "select object_type_code, impl_class_name,  ec_class.class_type(impl_class_name) as class_type, sql_syntax, data_type, parameter_filter, calc_obj_attr_filter from (\n" +
      "  select a.object_id, a.object_type_code, a.impl_class_name, a.sql_syntax, 'STRING' as data_type, a.parameter_filter, a.calc_obj_attr_filter, Decode(a.impl_class_name, a.object_type_code, 1, 2) as sort_order\n" +
      "  from   class_attribute c\n" +
      "  ,      calc_object_filter a\n" +
      "  where  a.impl_class_name=c.class_name\n" +
      "  and    a.sql_syntax=c.attribute_name\n" +
      "  and   (a.parameter_filter is not null or a.calc_obj_attr_filter is not null)\n" +
      "  union all\n" +
      "  select a.object_id, a.object_type_code, a.impl_class_name, a.sql_syntax, 'STRING' as data_type, a.parameter_filter, a.calc_obj_attr_filter, Decode(a.impl_class_name, a.object_type_code, 1, 2) as sort_order\n" +
      "  from   class_relation c\n" +
      "  ,      calc_object_filter a\n" +
      "  where  a.impl_class_name=c.to_class_name\n" +
      "  and    a.sql_syntax=c.role_name||'_CODE'\n" +
      "  and   (a.parameter_filter is not null or a.calc_obj_attr_filter is not null)\n" +
      "  union all\n" +
      "  select a.object_id, a.object_type_code, a.impl_class_name, a.sql_syntax, 'STRING' as data_type, a.parameter_filter, a.calc_obj_attr_filter, Decode(a.impl_class_name, a.object_type_code, 1, 2) as sort_order\n" +
      "  from   class_relation c\n" +
      "  ,      calc_object_filter a\n" +
      "  where  a.impl_class_name=c.to_class_name\n" +
      "  and    a.sql_syntax=c.role_name||'_ID'\n" +
      "  and   (a.parameter_filter is not null or a.calc_obj_attr_filter is not null)\n" +
      ") t\n" +
      "where t.object_id=?\n" +
      "order by t.object_type_code, t.sort_order asc";


  // The whole thing here is to achieve that the main attribute attached to the object type itself (e.g. License_Quantity for License)
  // is returned before the implementing attributes, i.e. in order for the code to take the main value first
  protected final String SELECT_OBJECT_ATTRIBUTES =	// NOSONAR, this is real SQL, not pseudo
      "select a.object_type_code\n" +
      ",      a.name\n" +
      ",      a.value_object_type_code\n" +
      ",      a.calc_attr_level_code\n" +
      ",      a.shortest_version_period\n" +
      ",      a.version_sample_method\n" +
      ",      m.impl_class_name\n" +
      ",      m.sql_syntax\n" +
      ",      Nvl(EcDp_Calc_Meta.getCalcDataType(ec_class_attribute.data_type(m.impl_class_name,m.sql_syntax)),'STRING') as data_type\n" +
      "from   calc_object_attribute a\n" +
      ",      calc_obj_attr_db_mapping m\n" +
      "where  a.object_id=m.object_id (+)\n" +
      "and    a.object_type_code=m.object_type_code (+)\n" +
      "and    a.name=m.name (+)\n" +
      "and    a.object_id=?\n" +
      "order by Decode(calc_attr_level_code,'MAIN', 1, 2) asc";


  protected final String SELECT_CALC_CONTEXT_SYSREF_ATTR =	// NOSONAR, this is real SQL, not pseudo
      "select ec_class_attribute.data_type('SYSTEM_REF_VALUE',sql_syntax) as data_type, sql_syntax, attribute_name\n" +
      "from   dv_calc_context_sysref_attr\n" +
      "where  object_id=?";



//-------------------------------------------------------------------
//
//
//   MEMBER FIELDS
//
//
//--------------------------------------------------------------------
  private static final String VERSION_SAMPLE_METHOD_NONE = "NONE";

  protected final Logger log = Logger.getLogger(getClass());

  /**
   * Implementing class name to the object type codes it serves. One class can serve several object
   * types. Filled only by readObjectTypeDbMappings.
   */
  protected Map<String, Set<String>> objectTypeCodesByClassName = new HashMap<String, Set<String>>();
  /**
   * Main store, filled by readObjectTypes. The filter and attribute reads throw
   * DataAccessException for any object type code that is not in it.
   */
  protected Map<String, ObjectType> objectTypeByObjectTypeCode = new HashMap<String, ObjectType>();
  /**
   * Parent class, which is the object type's own class, to its implementing classes.
   * getObjectTypeCodesForClassName uses it to answer for a parent class name that has no mapping
   * of its own.
   */
  protected Map<String, Set<String>> classNameByParentClassName = new HashMap<String, Set<String>>();

  /**
   * Set only after all four reads succeed. After a failed read it stays false, so a later
   * readMetaData runs every read again on top of whatever entries the failed run already added.
   */
  protected boolean isInitialised = false;

  /**
   * One implementing class of an object type: its view and the columns to use from it, with their
   * data types, attribute mappings and filters.
   */
  static public class DBClass {

    protected String objectTypeCode; // TODO: Replace with reference to parent object type;
    protected String className;
    protected String viewName;
    protected String parentClassName;
    protected List<String> sqlSyntaxKeys = new ArrayList<String>();
    /**
     * Every column known for the class: the version columns, filter columns and mapped attribute
     * columns.
     */
    protected Set<String> sqlSyntaxses = new HashSet<String>();
    /**
     * Attribute name to the column that holds it in this class; a MAIN column is overwritten by an
     * IMPLEMENTING row for the same attribute.
     */
    protected Map<String, String> sqlSyntaxByAttrName = new HashMap<String, String>();
    /**
     * Attribute name to the value object type code given on its attribute row.
     */
    protected Map<String, String> objectTypeByAttrName = new HashMap<String, String>();
    protected Map<String, String> dataTypeBySqlSyntax = new HashMap<String, String>();

    /**
     * Column to its calc_obj_attr_filter value; an entry is made only when that value is not null.
     */
    protected Map<String, String> advancedFilterBySqlSyntax = new HashMap<String, String>();
    protected Map<String, String> parameterFilterBySqlSyntax = new HashMap<String, String>();

    /**
     * classType is the class type of the owning object type, not of this class. viewName stays
     * null until registerDbMapping sets it.
     */
    public DBClass(String objectTypeCode, String className, String classType) {
      this.objectTypeCode = objectTypeCode;
      this.className = className;
      viewName = null;
      if ("OBJECT".equals(classType) || "INTERFACE".equals(classType)) {
        sqlSyntaxses.add(VersionColumn.DAYTIME);
        sqlSyntaxses.add(VersionColumn.END_DATE);
        dataTypeBySqlSyntax.put(VersionColumn.DAYTIME, "DATE");
        dataTypeBySqlSyntax.put(VersionColumn.END_DATE, "DATE");
      }
    }
  }

  /**
   * One object type. readObjectTypes sets its scalar fields directly, and the register methods
   * fill its attribute maps and its DBClass entries.
   */
  static public class ObjectType {

    protected String name;
    protected String objectTypeCode;
    protected String objectTypeCategory;
    protected String dataType;
    protected String classType;
    /**
     * Attributes whose row has no column, which includes attributes with no mapping row because of
     * the outer join.
     */
    protected Set<String> attributesWithoutDBMapping = new HashSet<String>();
    protected Map<String, String> dataTypeByAttributeName = new HashMap<String, String>();
    protected Map<String, String> shortestVersionPeriodByAttributeName = new HashMap<String, String>();
    protected Map<String, String> versionSampleMethodByAttributeName = new HashMap<String, String>();
    /**
     * Keyed by implementing class name. Entries come from registerDbMapping, and also from
     * getDbClass when a filter row names a class that is not an interface.
     */
    protected Map<String, DBClass> dbClassByClassName = new HashMap<String, ObjectMeta.DBClass>();

    /**
     * Gets or creates the entry. A new DBClass takes this type's code and class type, so for
     * versioned types it starts with DAYTIME and END_DATE.
     */
    private DBClass getDbClass(String className) {
      DBClass dbClass = dbClassByClassName.get(className);
      if (dbClass == null) {
        dbClass = new DBClass(objectTypeCode, className, classType);
        dbClassByClassName.put(className, dbClass);
      }
      return dbClass;
    }

    public boolean isVersioned() {
      return "OBJECT".equals(classType) || "INTERFACE".equals(classType);
    }

    /**
     * Returns true at the first class holding a filter of either kind. Returns false when there
     * are no classes or none has a filter.
     */
    public boolean isFiltered() {
      Iterator<String> it = dbClassByClassName.keySet().iterator();
      while (it.hasNext()) {
        String className = it.next();
        DBClass dbClass = dbClassByClassName.get(className);
        if (!dbClass.advancedFilterBySqlSyntax.isEmpty()) {
          return true;
        }

        if (!dbClass.parameterFilterBySqlSyntax.isEmpty()) {
          return true;
        }
      }
      return false;
    }


    /**
     * Creates the class entry if absent; a repeated class name keeps the entry and replaces its
     * view name.
     */
    protected void registerDbMapping(String implClassName, String viewName) {
      this.getDbClass(implClassName).viewName = viewName;
    }

    /**
     * An INTERFACE row is copied to every class already registered for this object type, so with
     * no mapped classes nothing is stored. For example, with classes A and B, an INTERFACE row on
     * column X adds X to both. Other rows go to the named class, which is created if absent. A
     * null filter is skipped, but the column and its data type are still recorded.
     */
    protected void registerFilter(String classType, String className, String sqlSyntax, String dataType,
        String parameterFilter, String advancedFilter) {
      if ("INTERFACE".equals(classType)) {
        Iterator<String> it = dbClassByClassName.keySet().iterator();
        while (it.hasNext()) {
          String implClassName = it.next();
          // Here getDbClass only finds existing entries, so the key set is not changed while it is
          // being iterated.
          DBClass dbClass = getDbClass(implClassName);
          dbClass.dataTypeBySqlSyntax.put(sqlSyntax, dataType);

          if (parameterFilter != null) {
            dbClass.parameterFilterBySqlSyntax.put(sqlSyntax, parameterFilter);
          }

          if (advancedFilter != null) {
            dbClass.advancedFilterBySqlSyntax.put(sqlSyntax, advancedFilter);
          }

          dbClass.sqlSyntaxses.add(sqlSyntax);
        }
      }
      else {
        DBClass dbClass = getDbClass(className);
        dbClass.dataTypeBySqlSyntax.put(sqlSyntax, dataType);

        if (parameterFilter != null) {
          dbClass.parameterFilterBySqlSyntax.put(sqlSyntax, parameterFilter);
        }

        if (advancedFilter != null) {
          dbClass.advancedFilterBySqlSyntax.put(sqlSyntax, advancedFilter);
        }

        dbClass.sqlSyntaxses.add(sqlSyntax);
      }
    }

    /**
     * Because SELECT_OBJECT_ATTRIBUTES returns MAIN rows first, a MAIN column reaches every class
     * before IMPLEMENTING rows overwrite it per class. For example, MAIN Quantity on column QTY
     * over classes A and B, followed by an IMPLEMENTING Quantity on B with column B_QTY, leaves A
     * mapping QTY and B mapping B_QTY, while B's column set holds both.
     */
    protected void registerAttribute(String name, String dataType, String valueObjectTypeCode,
        String shortestVersionPeriod, String versionSampleMethod, String sqlSyntax, String calcAttrLevelCode,
        String className) {
      dataTypeByAttributeName.put(name, dataType);
      // Defaults: DAY for the version period and NONE for the sample method, so the getters return
      // non-null values for every registered attribute.
      shortestVersionPeriodByAttributeName.put(name, ((shortestVersionPeriod == null) ? "DAY" : shortestVersionPeriod));
      versionSampleMethodByAttributeName.put(name, ((versionSampleMethod == null) ? VERSION_SAMPLE_METHOD_NONE : versionSampleMethod));
      // The data type of the Key attribute replaces the one read for the object type itself.
      if ("Key".equals(name)) {
        this.dataType = dataType;
      }
      // A null or empty column marks the attribute as having no database mapping, and it is added
      // to no class.
      if (sqlSyntax == null || "".equals(sqlSyntax)) {
        attributesWithoutDBMapping.add(name);
      }
      else {
        if (CalcAttrLevel.MAIN.equals(calcAttrLevelCode)) {

          Iterator<String> it = dbClassByClassName.keySet().iterator();
          while (it.hasNext()) {
            String implClassName = it.next();
            DBClass dbClass = getDbClass(implClassName);
            dbClass.sqlSyntaxByAttrName.put(name, sqlSyntax);
            dbClass.sqlSyntaxses.add(sqlSyntax);
            dbClass.dataTypeBySqlSyntax.put(sqlSyntax, dataType);
            dbClass.objectTypeByAttrName.put(name, valueObjectTypeCode);
          }

        }
        else {
          // IMPLEMENTING rows use the map entry directly, without getDbClass. A row whose class was
          // not registered by a DB mapping of this object type is not attached to any class.
          DBClass dbClass = dbClassByClassName.get(className);
          if (dbClass != null) {
            dbClass.sqlSyntaxByAttrName.put(name, sqlSyntax);
            dbClass.sqlSyntaxses.add(sqlSyntax);
            dbClass.dataTypeBySqlSyntax.put(sqlSyntax, dataType);
            dbClass.objectTypeByAttrName.put(name, valueObjectTypeCode);
          }
        }
      }
    }

    /**
     * These three tests compare the stored category exactly; a type with no category matches none
     * of them.
     */
    public boolean isDBObjectType() {
      return CalcObjectTypeCategory.DATABASE.equals(objectTypeCategory);
    }

    public boolean isSimpleType() {
      return CalcObjectTypeCategory.SIMPLE.equals(objectTypeCategory);
    }

    public boolean isPredefinedType() {
      return CalcObjectTypeCategory.PREDEFINED.equals(objectTypeCategory);
    }

    /**
     * An attribute is valid once any row registered it, whether or not it has a column.
     */
    public boolean isValidAttributeName(String name) {
      return dataTypeByAttributeName.containsKey(name);
    }

    public boolean isAttributeWithoutDBMapping(String name) {
      return attributesWithoutDBMapping.contains(name);
    }

    public String getAttributeDataType(String attributeName) {
      return dataTypeByAttributeName.get(attributeName);
    }

    public String getShortestVersionPeriod(String attributeName) {
      return shortestVersionPeriodByAttributeName.get(attributeName);
    }

    public String getVersionSampleMethod(String attributeName) {
      return versionSampleMethodByAttributeName.get(attributeName);
    }
  }


//-------------------------------------------------------------------
//
//
//  CONSTRUCTOR
//
//
//--------------------------------------------------------------------

  public ObjectMeta() {
    isInitialised = false;
  }


//-------------------------------------------------------------------
//
//
//   META DATA READ-IN
//
//
//--------------------------------------------------------------------

  private void readObjectTypes(String contextId) throws CalculationException {
    // Reads one row per object type of the context into objectTypeByObjectTypeCode. A repeated
    // code replaces the earlier entry.
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long startMillis = -1;
    long stopMillis = -1;
    int recordCount = 0;
    startMillis = System.currentTimeMillis();
    log.info(StringHelper.getSqlQueryLogMessage("Select calculation object types", SELECT_OBJECT_TYPES, contextId));
    try {
      // Each read takes its own connection, and cleanUp in the finally block releases the
      // connection, statement and result set on success and on failure.
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(SELECT_OBJECT_TYPES);
      stmt.setString(1, contextId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        ObjectType objectType = new ObjectType();
        objectType.name = rs.getString("name");
        objectType.objectTypeCode = rs.getString("object_type_code");
        objectType.classType = rs.getString("class_type");
        // The query's Nvl gives STRING when the type has no calc data type.
        objectType.dataType = rs.getString("data_type");
        objectType.objectTypeCategory = rs.getString("calc_obj_type_category");
        if (log.isDebugEnabled()) {
          String recordDescription = "Object_Type:" +
              ", objectTypeCode=" + objectType.objectTypeCode +
              ", objectTypeCategory=" + objectType.objectTypeCategory +
              ", calcContext=" + contextId;
          log.debug(recordDescription);
        }
        objectTypeByObjectTypeCode.put(objectType.objectTypeCode, objectType);
      }

    }
    catch (SQLException e) {
      // SQL and JNDI failures are both rethrown as DataAccessException, which ends readMetaData
      // before isInitialised is set.
      throw new DataAccessException("Failed  to read object types", e);
    }
    catch (NamingException e) {
      throw new DataAccessException("Failed  to read object types", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    stopMillis = System.currentTimeMillis();
    log.info(recordCount + " calc_object_type records read in " + (stopMillis - startMillis) + "ms.");
  }


  /**
   * Records each implementing class with its view on its object type, and fills both class-name
   * indexes.
   */
  private void readObjectTypeDbMappings(String contextId) throws CalculationException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long startMillis = -1;
    long stopMillis = -1;
    int recordCount = 0;
    startMillis = System.currentTimeMillis();
    log.info(StringHelper.getSqlQueryLogMessage("Select calculation object type DB mappings", SELECT_OBJECT_TYPE_DB_MAPPINGS, contextId));
    try {
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(SELECT_OBJECT_TYPE_DB_MAPPINGS);
      stmt.setString(1, contextId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        String objectTypeCode = rs.getString("object_type_code");
        String implClassName = rs.getString("impl_class_name");
        String viewName = rs.getString("view_name");
        String parentClassName = rs.getString("parent_class_name");
        // Maintain classNameByParentClassName map
        if (!classNameByParentClassName.containsKey(parentClassName)) {
          classNameByParentClassName.put(parentClassName, new HashSet<String>());
        }
        classNameByParentClassName.get(parentClassName).add(implClassName);

        // Looks up the type loaded by readObjectTypes, so this read must run after it.
        objectTypeByObjectTypeCode.get(objectTypeCode).registerDbMapping(implClassName, viewName);
        if (!objectTypeCodesByClassName.containsKey(implClassName)) {
          objectTypeCodesByClassName.put(implClassName, new HashSet<String>());
        }
        objectTypeCodesByClassName.get(implClassName).add(objectTypeCode);
        if (log.isDebugEnabled()) {
          String recordDescription = "Object Type Db Mapping:" +
              ", objectTypeCode=" + objectTypeCode +
              ", className=" + implClassName +
              ", viewName=" + viewName + ", parentClassName=" + parentClassName;
          log.debug(recordDescription);
        }
      }

    }
    catch (SQLException e) {
      throw new DataAccessException("Failed  to read object type DB mappings", e);
    }
    catch (NamingException e) {
      throw new DataAccessException("Failed  to read object type DB mappings", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    stopMillis = System.currentTimeMillis();
    log.info(recordCount + " object type DB mappings read in " + (stopMillis - startMillis) + "ms.");
  }


  /**
   * Runs after the mapping read so that INTERFACE filter rows find the implementing classes they
   * are copied to.
   */
  private void readObjectTypeDbFilters(String contextId) throws CalculationException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long startMillis = -1;
    long stopMillis = -1;
    int recordCount = 0;
    startMillis = System.currentTimeMillis();
    log.info(StringHelper.getSqlQueryLogMessage("Select calculation object type filters", SELECT_OBJECT_FILTERS, contextId));
    try {
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(SELECT_OBJECT_FILTERS);
      stmt.setString(1, contextId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        String objectTypeCode = rs.getString("object_type_code");
        String className = rs.getString("impl_class_name");
        String classType = rs.getString("class_type");
        String sqlSyntax = rs.getString("sql_syntax");
        String dataType = rs.getString("data_type");
        String parameterFilter = rs.getString("parameter_filter");
        String predefinedFilter = rs.getString("calc_obj_attr_filter");
        if (log.isDebugEnabled()) {
          String recordDescription = "Object Type Filter:" +
              ", objectTypeCode=" + objectTypeCode +
              ", className=" + className +
              ", classType=" + classType +
              ", sqlSyntax=" + sqlSyntax +
              ", dataType=" + dataType +
              ", parameterFilter=" + parameterFilter +
              ", predefinedFilter=" + predefinedFilter;
          log.debug(recordDescription);
        }
        // A class name or column that fails isValidSqlObjectName aborts the whole read. CR and LF
        // are removed before the value is put into the message.
        if (!TextResourceHelper.isValidSqlObjectName(className)) {
          throw new DataAccessException("Invalid class name: " + TextResourceHelper.removeCRLF(className));
        }
        if (!TextResourceHelper.isValidSqlObjectName(sqlSyntax)) {
          throw new DataAccessException("Invalid sql syntax: " + TextResourceHelper.removeCRLF(sqlSyntax));
        }

        // A filter row for an object type that was not read aborts the read instead of being
        // skipped.
        final boolean validObject = objectTypeByObjectTypeCode.containsKey(objectTypeCode);
        if (!validObject) {
          throw new DataAccessException("Unknown object type code '" + objectTypeCode + "' encountered.");
        }

        objectTypeByObjectTypeCode.get(objectTypeCode).registerFilter(classType, className, sqlSyntax, dataType, parameterFilter, predefinedFilter);
      }

    }
    catch (SQLException e) {
      throw new DataAccessException("Failed  to read object type filters.", e);
    }
    catch (NamingException e) {
      throw new DataAccessException("Failed  to read object type filters.", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    stopMillis = System.currentTimeMillis();
    log.info(recordCount + " object type filters read in " + (stopMillis - startMillis) + "ms.");
  }


  /**
   * Must run last: MAIN rows spread only over classes already registered, and IMPLEMENTING rows
   * attach only to classes created by the mapping or filter reads.
   */
  private void readObjectTypeAttributes(String contextId) throws CalculationException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long startMillis = -1;
    long stopMillis = -1;
    int recordCount = 0;
    recordCount = 0;
    startMillis = System.currentTimeMillis();
    log.info(StringHelper.getSqlQueryLogMessage("Select calculation object type attributes", SELECT_OBJECT_ATTRIBUTES, contextId));
    try {
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(SELECT_OBJECT_ATTRIBUTES);
      stmt.setString(1, contextId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        String objectTypeCode = rs.getString("object_type_code");
        String name = rs.getString("name");
        String dataType = rs.getString("data_type");
        String valueObjectTypeCode = rs.getString("value_object_type_code");
        String shortestVersionPeriod = rs.getString("shortest_version_period");
        String versionSampleMethod = rs.getString("version_sample_method");
        String sqlSyntax = rs.getString("sql_syntax");
        String calcAttrLevelCode = rs.getString("calc_attr_level_code");
        String implClassName = rs.getString("impl_class_name");
        if (log.isDebugEnabled()) {
          String recordDescription = "Record: " +
              " objectTypeCode=" + objectTypeCode +
              ", name=" + name +
              ", valueObjectTypeCode=" + valueObjectTypeCode +
              ", calcAttrLevelCode=" + calcAttrLevelCode +
              ", implClassName=" + implClassName +
              ", sqlSyntax=" + sqlSyntax +
              ", dataType=" + dataType;
          log.debug(recordDescription);
        }
        // Both names are checked the same way as in the filter read before any row is registered.
        if (!TextResourceHelper.isValidSqlObjectName(implClassName)) {
          throw new DataAccessException("Invalid impl class name: " + TextResourceHelper.removeCRLF(implClassName));
        }
        if (!TextResourceHelper.isValidSqlObjectName(sqlSyntax)) {
          throw new DataAccessException("Invalid sql syntax: " + TextResourceHelper.removeCRLF(sqlSyntax));
        }

        boolean validObject = objectTypeByObjectTypeCode.containsKey(objectTypeCode);
        if (!validObject) {
          throw new DataAccessException("Unknown object type code '" + objectTypeCode + "' encountered.");
        }

        // Row order matters here, since the query's MAIN-first order lets IMPLEMENTING columns
        // override the MAIN column per class.
        objectTypeByObjectTypeCode.get(objectTypeCode).registerAttribute(name, dataType, valueObjectTypeCode, shortestVersionPeriod,
            versionSampleMethod, sqlSyntax, calcAttrLevelCode, implClassName);
      }

    }
    catch (SQLException e) {
      throw new DataAccessException("Failed  to read object type filters.", e);
    }
    catch (NamingException e) {
      throw new DataAccessException("Failed  to read object type filters.", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    stopMillis = System.currentTimeMillis();
    log.info(recordCount + " object meta records read in " + (stopMillis - startMillis) + "ms.");
  }

  /**
   * Order of the four reads: types create the ObjectType entries, mappings create the classes,
   * filters add columns to those classes, and attributes rely on all of them.
   */
  public void readMetaData(String contextId) throws CalculationException {
    if (isInitialised) {
      return;
    }
    long startMillis = System.currentTimeMillis();

    readObjectTypes(contextId);

    readObjectTypeDbMappings(contextId);

    readObjectTypeDbFilters(contextId);

    readObjectTypeAttributes(contextId);

    long stopMillis = System.currentTimeMillis();
    if (log.isDebugEnabled()) {
      log.debug("Total time to read object meta data for context '" + contextId + "': " + (stopMillis - startMillis) + " ms.");
    }
    // Set only after all four reads have returned without an exception.
    isInitialised = true;
  }


  /**
   * Builds a new set of the codes whose category equals the argument exactly.
   */
  public Set<String> getObjectTypeCodes(String objectTypeCategory) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    Set<String> objectTypeCodes = new HashSet<String>();
    Iterator<String> it = objectTypeByObjectTypeCode.keySet().iterator();
    while (it.hasNext()) {
      String objectTypeCode = it.next();

      if (objectTypeByObjectTypeCode.get(objectTypeCode).objectTypeCategory.equals(objectTypeCategory)) {
        objectTypeCodes.add(objectTypeCode);
      }
    }
    return objectTypeCodes;
  }


  /**
   * Returns null for an unknown code.
   */
  public ObjectType getObjectType(String objectTypeCode) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    return objectTypeByObjectTypeCode.get(objectTypeCode);
  }

  public boolean isValidObjectType(String objectTypeCode) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    return objectTypeByObjectTypeCode.containsKey(objectTypeCode);
  }

  public boolean isValidObjectTypeAttribute(String objectTypeCode, String attrName) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    if (!objectTypeByObjectTypeCode.containsKey(objectTypeCode)) {
      return false;
    }
    return objectTypeByObjectTypeCode.get(objectTypeCode).isValidAttributeName(attrName);
  }


  /**
   * Unknown codes give STRING; a known code gives its stored type, which the Key attribute may
   * have replaced.
   */
  public String getDataType(String objectTypeCode) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    String dataType = "STRING";
    if (isValidObjectType(objectTypeCode)) {
      dataType = objectTypeByObjectTypeCode.get(objectTypeCode).dataType;
    }
    return dataType;
  }

  /**
   * Creates a Map consisting of element_type, data_type <p/> for example E_SUPPORTED_COMMODITY, NUMBER <p/>
   *
   * @return directory to object type data type
   */
  public Map<String, String> getDataTypeByObjectType() {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    // A new map, so changes to it do not reach the stored metadata.
    Map<String, String> dataTypeByObjectType = new HashMap<String, String>();
    Set<String> objectTypeCodes = objectTypeByObjectTypeCode.keySet();
    Iterator<String> it = objectTypeCodes.iterator();
    while (it.hasNext()) {
      String key = it.next();
      String value = objectTypeByObjectTypeCode.get(key).dataType;
      dataTypeByObjectType.put(key, value);
    }
    return dataTypeByObjectType;
  }

  public Set<String> getObjectTypeCodes() {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    // Returns the map's own key set, not a copy; removing an element from it removes that object
    // type.
    return objectTypeByObjectTypeCode.keySet();
  }

  public Set<String> getAttributesForObjectTypeCode(String objectTypeCode) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    if (objectTypeByObjectTypeCode.containsKey(objectTypeCode)) {
      // Also returns the internal key set of the attribute map; an unknown type gets a new empty
      // set instead.
      return objectTypeByObjectTypeCode.get(objectTypeCode).dataTypeByAttributeName.keySet();
    }
    else {
      return new HashSet<String>();
    }
  }

  /**
   * Returns null for an unknown type or an unknown attribute.
   */
  public String getAttributeDataType(String objectTypeCode, String attributeName) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    if (!objectTypeByObjectTypeCode.containsKey(objectTypeCode)) {
      return null;
    }
    else if (!objectTypeByObjectTypeCode.get(objectTypeCode).dataTypeByAttributeName.containsKey(attributeName)) {
      return null;
    }
    else {
      return objectTypeByObjectTypeCode.get(objectTypeCode).getAttributeDataType(attributeName);
    }
  }

  public Set<String> getObjectTypeCodesForClassName(String className) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    // A parent class with no mapping of its own gets the union over its implementing classes. For
    // example, parent P with class A serving T1 and class B serving T1 and T2 gives {T1, T2}.
    // Otherwise the stored set is returned as is, or null for a name that is neither.
    if (objectTypeCodesByClassName.get(className) == null && classNameByParentClassName.get(className) != null) {
      Set<String> objectTypeCodes = new HashSet<String>();
      for (String implementClass : classNameByParentClassName.get(className)) {
        objectTypeCodes.addAll(objectTypeCodesByClassName.get(implementClass));
      }
      return objectTypeCodes;
    }
    else {
      return objectTypeCodesByClassName.get(className);
    }


  }

  /**
   * Falls back to the code itself when the type is unknown, so the result can be shown directly.
   */
  public String getObjectTypeName(String objectTypeCode) {
    if (!isInitialised) {
      throw new IllegalStateException("Method invoked on uninitialised object.");
    }
    if (!objectTypeByObjectTypeCode.containsKey(objectTypeCode)) {
      return objectTypeCode;
    }
    else {
      return objectTypeByObjectTypeCode.get(objectTypeCode).name;
    }
  }

}
