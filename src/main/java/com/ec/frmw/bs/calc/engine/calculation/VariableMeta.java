/*
 * Loads, for one calculation context and dataset, the meta data of calculation variables from the
 * database: global variables with their read, write and key mappings, plus local variables of each
 * top-level calculation and of the calculations it implements. init fixes the order of the reads,
 * because mapping rows are attached to variables found by signature and key rows are appended to
 * mapping objects found by class name. After loading, arrangeVariables indexes the read mappings
 * by class name and by read traits and the write mappings by class name; the engine then looks
 * these up through getReadMappingsForClass, getReadMappingsWithTraits and getVariable. The nested
 * mapping classes cache values derived from their key lists on first use, and their validate
 * methods both report configuration errors and clear attribute names that do not apply. init only
 * logs validation errors as warnings, while validateReadBehaviour and validateWriteBehaviour raise
 * them as VariableMetaException.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalculationVariable;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.process.ICalculation;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.scheduler.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * This class provides meta data of all variables in the current calculations and
 * utility methods to process this meta data.<p>
 *
 */
public class VariableMeta {

  /**
   * One row per global variable of the calculation context bound to the single parameter. Data
   * type codes are converted by a database function, and each of the five dimensions comes with
   * its object type and that type's data type, looked up for the same context. readCalcVariables
   * reads the dimension columns by the names dim1..dim5 built in a loop, so the aliases must keep
   * that pattern.
   */
  public static final String CALC_VARIABLE_SELECT =
    "select calc_var_signature,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(calc_var_data_type) as calc_var_data_type,\n" +
    "       calc_object_type_code,\n" +
    "       default_precision,\n" +
    "       dim1_object_type_code,\n" +
    "       dim2_object_type_code,\n" +
    "       dim3_object_type_code,\n" +
    "       dim4_object_type_code,\n" +
    "       dim5_object_type_code,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(object_id,dim1_object_type_code)) as dim1_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(object_id,dim2_object_type_code)) as dim2_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(object_id,dim3_object_type_code)) as dim3_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(object_id,dim4_object_type_code)) as dim4_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(object_id,dim5_object_type_code)) as dim5_data_type,\n" +
    "       alias_ind,\n" +
    "       alias_class_name,\n" +
    "       alias_sql_syntax\n" +
    "from   calc_variable\n" +
    "where  object_id=?";

  /**
   * Takes four parameters in order: calculation id, daytime, calculation id, daytime. The inner
   * union gives the main calculation plus, through a hierarchical start with / connect by query,
   * every calculation implementing a STEP or DECISION element, followed recursively at the same
   * daytime. Daytime goes in and comes out as text in the 'YYYY-MM-DD"T"HH24:MI:SS' format. Rows
   * whose library-inherited indicator is 'Y' are dropped; NVL makes a null indicator count as 'N',
   * so those rows are kept.
   */
  public static final String CALC_VARIABLE_LOCAL_SELECT =
    "select v.object_id, \n" +
    "       to_char(v.daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') as daytime, \n" +
    "       v.calc_var_signature, \n" +
    "       v.dim1_object_type_code, \n" +
    "       v.dim2_object_type_code, \n" +
    "       v.dim3_object_type_code, \n" +
    "       v.dim4_object_type_code, \n" +
    "       v.dim5_object_type_code, \n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(v.calc_context_id,v.dim1_object_type_code)) as dim1_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(v.calc_context_id,v.dim2_object_type_code)) as dim2_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(v.calc_context_id,v.dim3_object_type_code)) as dim3_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(v.calc_context_id,v.dim4_object_type_code)) as dim4_data_type,\n" +
    "       EcDp_Calc_Meta.getCalcDataType(ec_calc_object_type.data_type(v.calc_context_id,v.dim5_object_type_code)) as dim5_data_type,\n" +
    "       ecdp_calculation.getCalculationPath(v.object_id, v.daytime) as path\n" +
    "from   dv_calc_variable_local v, ( \n" +
    "    -- Main calculation \n" +
    "    select object_id, daytime \n" +
    "    from   ov_calculation \n" +
    "    where  object_id=? \n" +
    "    and    daytime=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') \n" +
    "    union \n" +
    "    -- Recursively select implementing calculations \n" +
    "    select implementing_calc_id as object_id, daytime \n" +
    "    from   ov_calc_process_element \n" +
    "    where  calc_proc_elm_type in ('STEP', 'DECISION') \n" +
    "    start with calculation_id=? \n" +
    "    and daytime=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') \n" +
    "    connect by calculation_id=prior implementing_calc_id and daytime=prior daytime \n" +
    ") t \n" +
    "where  v.object_id=t.object_id \n" +
    "and    v.daytime=t.daytime\n" +
    "and    NVL(v.LIBRARY_INHERITED_IND,'N') <> 'Y'";

  /**
   * Parameters are the context id and the dataset. Only variables whose active indicator is 'Y'
   * are joined; Nvl makes a null indicator count as inactive. The mapped attribute's data type
   * falls back to 'STRING' when the class attribute lookup yields null, and calc_date_handling
   * falls back to 'NONE', the value CalcVarReadMapping.validate treats as having no validity
   * period.
   */
  public static final String CALC_VAR_READ_MAPPING_SELECT =
    "select m.calc_var_signature \n" +
    ",      m.cls_name \n" +
    ",      ec_class.owner_class_name(m.cls_name) as owner_class_name \n" +
    ",      m.sql_syntax \n" +
    ",      Nvl(EcDp_Calc_Meta.getCalcDataType(Ec_Class_Attribute.Data_Type(m.cls_name, m.sql_syntax)),'STRING') as sql_syntax_data_type \n" +
    ",      EcDp_ClassMeta.getClassViewName(m.cls_name) as view_name \n" +
    ",      Nvl(m.calc_date_handling, 'NONE') as calc_date_handling \n" +
    ",      m.valid_from_attr_name \n" +
    ",      m.valid_to_attr_name \n" +
    ",      m.sub_daily_ind \n" +
    ",      m.prod_day_attr_name \n" +
    ",      m.summer_time_attr_name \n" +
    ",      m.to_prod_day_attr_name \n" +
    ",      m.to_summer_time_attr_name \n" +
    "from   calc_var_read_mapping m \n" +
    ",      calc_variable v \n" +
    "where  v.object_id=m.object_id \n" +
    "and    v.calc_var_signature=m.calc_var_signature \n" +
    "and    Nvl(v.active_ind,'N')='Y' \n" +
    "and    v.object_id=? \n" +
    "and    m.calc_dataset=? ";

  /**
   * Same parameters and active-variable filter as the read mapping select. The indicator columns
   * are returned raw; readCalcVarWriteMappings turns each of them into a boolean that is true only
   * for 'Y'.
   */
  public static final String CALC_VAR_WRITE_MAPPING_SELECT =
    "select m.calc_var_signature \n" +
    ",      m.cls_name \n" +
    ",      ec_class.owner_class_name(m.cls_name) as owner_class_name \n" +
    ",      m.sql_syntax \n" +
    ",      Nvl(EcDp_Calc_Meta.getCalcDataType(Ec_Class_Attribute.Data_Type(m.cls_name, m.sql_syntax)),'STRING') as sql_syntax_data_type \n" +
    ",      EcDp_ClassMeta.getClassViewName(m.cls_name) as view_name \n" +
    ",      m.always_insert_ind \n" +
    ",      m.dim3_trigger_ind \n" +
    ",      m.dim4_trigger_ind \n" +
    ",      m.dim5_trigger_ind \n" +
    ",      m.sub_daily_ind \n" +
    ",      m.prod_day_attr_name \n" +
    ",      m.summer_time_attr_name \n" +
    "from   calc_var_write_mapping m \n" +
    ",      calc_variable v \n" +
    "where  v.object_id=m.object_id \n" +
    "and    v.calc_var_signature=m.calc_var_signature \n" +
    "and    Nvl(v.active_ind,'N')='Y' \n" +
    "and    v.object_id=? \n" +
    "and    m.calc_dataset=?";

  /**
   * Unions read ('R') and write ('W') key mappings, tagged by access_mode so that
   * readCalcVarKeyMappings can append each row to the right mapping object. Rows coded IGNORE are
   * left out, while a null code passes because Nvl turns it into 'NULL'. Sorting by dim_no means
   * every mapping's key list is filled in dimension order, which is the order in which
   * getOwnerDimensionNo and getLastDateScreenParameter let a later match override an earlier one.
   */
  public static final String CALC_VAR_KEY_MAPPING_SELECT =
    "select * from ( \n" +
    "  select 'R' as access_mode \n" +
    "  ,      m.calc_var_signature \n" +
    "  ,      m.cls_name \n" +
    "  ,      m.sql_syntax \n" +
    "  ,      Nvl(EcDp_Calc_Meta.getCalcDataType(Ec_Class_Attribute.Data_Type(m.cls_name, m.sql_syntax)),'STRING') as sql_syntax_data_type \n" +
    "  ,      m.calc_dim_mapping_code \n" +
    "  ,      m.object_id \n" +
    "  ,      m.calc_dataset \n" +
    "  ,      m.dim_no \n" +
    "  ,      m.mapping_detail \n" +
    "  from   calc_var_key_read_mapping m \n" +
    "  ,      calc_variable v \n" +
    "  where  v.object_id=m.object_id \n" +
    "  and    v.calc_var_signature=m.calc_var_signature \n" +
    "  and    Nvl(v.active_ind,'N')='Y' \n" +
    "  and    Nvl(m.calc_dim_mapping_code,'NULL')<>'IGNORE' \n" +
    "  union all \n" +
    "  select 'W' as access_mode \n" +
    "  ,      m.calc_var_signature \n" +
    "  ,      m.cls_name \n" +
    "  ,      m.sql_syntax \n" +
    "  ,      Nvl(EcDp_Calc_Meta.getCalcDataType(Ec_Class_Attribute.Data_Type(m.cls_name, m.sql_syntax)),'STRING') as sql_syntax_data_type \n" +
    "  ,      m.calc_dim_mapping_code \n" +
    "  ,      m.object_id \n" +
    "  ,      m.calc_dataset \n" +
    "  ,      m.dim_no \n" +
    "  ,      m.mapping_detail \n" +
    "  from   calc_var_key_write_mapping m \n" +
    "  ,      calc_variable v \n" +
    "  where  v.object_id=m.object_id \n" +
    "  and    v.calc_var_signature=m.calc_var_signature \n" +
    "  and    Nvl(v.active_ind,'N')='Y' \n" +
    "  and    Nvl(m.calc_dim_mapping_code,'NULL')<>'IGNORE' \n" +
    ") t \n" +
    "where  t.object_id=?  \n" +
    "and    t.calc_dataset=? \n" +
    "order by t.dim_no asc";

  /**
   * Holder for the cached name of the last date-valued screen parameter.
   */
  private static class ScreenParameter {
    /**
     * The holder lets the cache tell apart "not computed yet" (no holder) from "computed, no date
     * parameter" (holder whose name is null).
     */
    public String parameterName;
  }

  /**
   * Base class for global mapping meta data of a calculation variable.
   */
  public abstract static class CalcVarMappingBase {

    /**
     * These base fields are assigned directly by readCalcVarReadMappings and
     * readCalcVarWriteMappings, one database row per mapping object.
     */
    private String signature;
    private String className;
    private String ownerClassName;
    private String sqlSyntax;
    private String sqlSyntaxDataType;
    private String viewName;
    /**
     * readCalcVarKeyMappings appends to this list after the mapping has been created. The lazy
     * caches below are computed from the list as it stands on their first call, so they should
     * only be queried once init has loaded every key row.
     */
    private List<CalcVarKeyMapping> keyMappings = new ArrayList<CalcVarKeyMapping>();
    // Cached informatino for getLastDateScreenParameter()
    private ScreenParameter lastDateParameter = null;
    // Cached information for hasDateDimension()
    private Boolean hasDateDimension = null;
    // Cached information for hasOwnerDimension() and getOwnerDimensionNo()
    private Integer ownerDimensionNo = null;
    // Cached information for hasDateHandlingKeys()
    private List<CalcVarKeyMapping> dateHandlingKeyMappings = null;

    /**
     * Indicates whether there is at least one dimension that is bound directly to
     * an object_id.
     *
     * @return
     */
    public boolean hasOwnerDimension() {
      // True only when an OBJECT_ID key is bound to a variable dimension and the owner class name
      // is known, because getOwnerDimensionNo returns -1 in every other case.
      return getOwnerDimensionNo()>=0;
    }

    /**
     * Returns the parameter name of the last Screen Parameter of class DATE in
     * the variable mapping.
     *
     * @return name of last date parameter, or null if this mapping does not depend
     *              on any date-valued screen parameters
     */
    public String getLastDateScreenParameter() {
      // Computed once: every key is scanned, and each DATE-typed key bound to a screen parameter
      // overwrites the name, so the last one in dim_no order wins. For example, keys DAYTIME
      // (DATE, parameter FROM) followed by END_DATE (DATE, parameter TO) give TO; with no such key
      // the holder keeps a null name.
      if (lastDateParameter==null) {
        lastDateParameter = new ScreenParameter();
        for (int p=0; p<keyMappings.size(); p++) {
          CalcVarKeyMapping keyMapping = keyMappings.get(p);
          if ("DATE".equals(keyMapping.getSqlSyntaxDataType()) && keyMapping.isBoundToScreenParameter()) {
            lastDateParameter.parameterName = keyMapping.getParameterName();
          }
        }
      }
      return lastDateParameter==null?null:lastDateParameter.parameterName;
    }

    /**
     * Returns the dimension number of the object_id-bound dimension. If there are
     * multiple object_id-bound dimensions, then only the last one is returned.
     * Dimension numbers are zero-based, so the first dimension has dimension
     * number 0.  If the result is -1 then no dimension is bound to the owner
     * attribute.
     *
     * @return dimension number of object_id-bound dimension, or -1
     */
    public int getOwnerDimensionNo() {
      // Starts at -1 and keeps the dimension number of the last OBJECT_ID key that is bound to a
      // dimension. For example, a key with mapping detail "2" has dimension number 1, so the
      // result is 1; an OBJECT_ID key bound to a constant or screen parameter leaves -1.
      if (ownerDimensionNo==null) {
        ownerDimensionNo = new Integer(-1);
        // Without an owner class name no key is examined, so the result stays -1 even when an
        // OBJECT_ID key exists.
        if (ownerClassName != null) for (CalcVarKeyMapping keyMapping : keyMappings) {
          if ("OBJECT_ID".equals(keyMapping.sqlSyntax) && keyMapping.isBoundToVariableDimension()) {
            ownerDimensionNo = keyMapping.getDimensionNo();
          }
        }
      }
      return ownerDimensionNo;
    }

    /**
     * Returns the CalcVarKeyMapping for the object_id attribute of the owner class
     * of the variable.
     *
     * @return CalcVarKeyMapping or null if no owner mapping exists
     */
    public CalcVarKeyMapping getOwnerKeyMapping() {
      // Unlike getOwnerDimensionNo, this returns the first OBJECT_ID key whatever it is bound to,
      // and it is not cached; it still requires a known owner class name.
      if (ownerClassName != null) for (CalcVarKeyMapping keyMapping : keyMappings) {
        if ("OBJECT_ID".equals(keyMapping.sqlSyntax)) return keyMapping;
      }
      return null;
    }

    /**
     * Cached as a Boolean that becomes true when any DATE-typed key is bound to a variable
     * dimension. The OR only ever turns false into true, so later keys cannot reset it; DATE keys
     * bound to screen parameters or constants are ignored.
     */
    public Boolean hasDateDimension() {
      if (hasDateDimension==null) {
        hasDateDimension = new Boolean(false);
        for (CalcVarKeyMapping keyMapping : keyMappings) {
          if ("DATE".equals(keyMapping.sqlSyntaxDataType)) {
            hasDateDimension = hasDateDimension | keyMapping.isBoundToVariableDimension();
          }
        }
      }
      return hasDateDimension;
    }

    /**
     * Returns the live list, which is the one readCalcVarKeyMappings appends to, so changes made
     * by callers change the mapping.
     */
    public List<CalcVarKeyMapping> getKeyMappings() {
      return keyMappings;
    }

    /**
     * Get the key mapping for the given attribute 'sqlSyntax', which is supposed
     * to be the name of a database view column.
     * @param sqlSyntax
     * @return mapping or null if no mapping exists for 'sqlSyntax'
     */
    public CalcVarKeyMapping getKeyMapping(String sqlSyntax) {
      // Returns the first key in dim_no order whose sqlSyntax equals the argument exactly,
      // including case.
      for (Iterator<CalcVarKeyMapping> it=keyMappings.iterator(); it.hasNext();) {
        CalcVarKeyMapping km = it.next();
        if (km.sqlSyntax.equals(sqlSyntax)) return km;
      }
      return null;
    }

    public String getSqlSyntax() {
      return sqlSyntax;
    }

    public String getSqlSyntaxDataType() {
      return sqlSyntaxDataType;
    }

    /**
     * Returns the expression that selects the mapped attribute from the database
     * view or table in the SQL select clause.
     * @param alias
     * @return
     */
    public String getColumnSyntax(String alias) {
      // With alias "v", sqlSyntax DAYTIME and type DATE the result is
      // to_char(v.DAYTIME,'yyyy-mm-dd"T"hh24:mi:ss') as DAYTIME. The column alias keeps the result
      // column named after the attribute, so readers can still fetch it by sqlSyntax. Other types
      // give just v.DAYTIME, or DAYTIME when alias is null.
      String col = alias==null?sqlSyntax:alias+"."+sqlSyntax;
      if ("DATE".equals(sqlSyntaxDataType))
        return "to_char("+col+",'yyyy-mm-dd\"T\"hh24:mi:ss') as "+sqlSyntax;
      else
        return col;
    }

    /**
     * Returns a list of Strings. Each String is the sql-syntax reference for one
     * of the keys in the variable mapping.
     *
     * @return
     */
    public List<String> getSqlSyntaxesForKeys() {
      // The list follows key order, which is dim_no order from the key select.
      List<String> list = new ArrayList<String>();
      for (Iterator<CalcVarKeyMapping> it=keyMappings.iterator(); it.hasNext();) {
        CalcVarKeyMapping mapping = it.next();
        list.add(mapping.sqlSyntax);
      }
      return list;
    }

    public String getClassName() {
      return className;
    }

    public String getSignature() {
      return signature;
    }

    public String getOwnerClassName() {
      return ownerClassName;
    }

    public String getViewName() {
      return viewName;
    }

    public boolean hasDateHandlingKeys() {
      // Collected once: every DATE-typed key counts, whatever it is bound to, which makes this
      // broader than hasDateDimension.
      if (dateHandlingKeyMappings==null) {
        dateHandlingKeyMappings = new ArrayList<CalcVarKeyMapping>();
        for (CalcVarKeyMapping keyMapping : keyMappings) {
          if ("DATE".equals(keyMapping.getSqlSyntaxDataType()))
            dateHandlingKeyMappings.add(keyMapping);
        }
      }
      return dateHandlingKeyMappings.size()>0;
    }

    /**
     * Label put in front of each validation message so that errors from several mappings can be
     * told apart in one log entry.
     */
    protected abstract String mapping();

    /**
     * This method returns a list of validation errors.  It is not checked
     * whether the class is active.
     *
     * @return
     */
    protected List<String> validate() {
      // Collects every problem instead of stopping at the first one. Blank means null or only
      // whitespace. Key mapping errors are appended last.
      List<String> errors = new ArrayList<String>();
      String mapping = mapping();
      if (viewName==null || viewName.trim().length()==0) {
        errors.add(mapping+": Missing view_name.");
      }
      if (sqlSyntax==null || sqlSyntax.trim().length()==0) {
        errors.add(mapping+": Missing sql_syntax value.");
      }
      if (sqlSyntaxDataType==null || sqlSyntaxDataType.trim().length()==0) {
        errors.add(mapping+": Missing sql_syntax_data_type.");
      }
      for (CalcVarKeyMapping keyMapping : keyMappings) {
        errors.addAll(keyMapping.validate());
      }
      return errors;
    }
  }

  /**
   * Allowed values of calc_date_handling; the read mapping select turns a null value into NONE.
   */
  public static class CalcDateHandling {

    public static final String FIXED_INTERVALS = "FIXED_INTERVALS";
    public static final String VALID_UNTIL_NEXT = "VALID_UNTIL_NEXT";
    public static final String VARIABLE_PERIOD = "VARIABLE_PERIOD";
    public static final String NONE = "NONE";
    /**
     * CalcVarReadMapping.validate uses this list to reject any other value before checking the
     * attribute names.
     */
    public static final List<String> CALC_DATE_HANDLING_VALUES = Arrays.asList(FIXED_INTERVALS, VALID_UNTIL_NEXT, VARIABLE_PERIOD, NONE);

  }

  /**
   * Stores global mapping meta data of a calculation variable read from
   * CalcVarReadMapping table.
   */
  public static class CalcVarReadMapping extends CalcVarMappingBase {

    /**
     * Holds one of the CalcDateHandling values unless validate reports it as invalid; it is never
     * null when loaded, because the select applies Nvl.
     */
    protected String calcDateHandling;
    protected String validFromAttrName;
    protected String validToAttrName;
    protected boolean isSubDaily; // Is sub-daily with production day and summer time?
    protected String prodDayAttrName;
    protected String summerTimeAttrName;
    protected String toProdDayAttrName;
    protected String toSummerTimeAttrName;
    /**
     * Cached result of readTraits; it is built on the first call and never rebuilt.
     */
    private String readTraits = null;

    /**
     * This method returns a string that is unique for read attributes on the
     * mapping.  It can be used to group mappings with identical read
     * attributes like class, validity period and key mappings together.
     *
     * @return string containing traits
     */
    public String readTraits() {
      // Joins, with "|", the class name, date handling, validity attributes, the sub-daily flag,
      // day and summer-time attributes, then each key's "code|detail" traits in dim_no order. Two
      // variables read from the same class with the same keys and validity settings get equal
      // strings, and arrangeVariables groups them under that string. init calls arrangeVariables
      // before validate, so the cached value reflects attribute names as read from the database,
      // before validate clears those that do not apply.
      if (readTraits==null) {
        List<String> traits = new ArrayList<String>();
        traits.add(getClassName());
        traits.add(calcDateHandling);
        traits.add(validFromAttrName);
        traits.add(validToAttrName);
        traits.add(isSubDaily?"true":"false");
        traits.add(prodDayAttrName);
        traits.add(summerTimeAttrName);
        traits.add(toProdDayAttrName);
        traits.add(toSummerTimeAttrName);
        for (CalcVarKeyMapping keyMapping : getKeyMappings()) {
          traits.add(keyMapping.getTraits());
        }
        readTraits = StringHelper.concat("|", (Collection) traits);
      }
      return readTraits;
    }

    /**
     * Returns the expression that selects the valid-at/from date attribute
     * from the database view or table in the SQL select clause.
     * @param alias
     * @return
     */
    public String getValidFromColumnSyntax(String alias) {
      // The attribute is always treated as a date, so it is formatted regardless of type: alias
      // "t" and attribute VALID_FROM give to_char(t.VALID_FROM,'yyyy-mm-dd"T"hh24:mi:ss') as
      // VALID_FROM.
      String col = alias==null?validFromAttrName:alias+"."+validFromAttrName;
      return "to_char("+col+",'yyyy-mm-dd\"T\"hh24:mi:ss') as "+validFromAttrName;
    }

    /**
     * Returns the expression that selects the valid-to date attribute
     * from the database view or table in the SQL select clause.
     * @param alias
     * @return
     */
    public String getValidToColumnSyntax(String alias) {
      // validate clears validToAttrName unless the handling is VARIABLE_PERIOD, so after
      // validation this expression only names a real attribute for variable periods.
      String col = alias==null?validToAttrName:alias+"."+validToAttrName;
      return "to_char("+col+",'yyyy-mm-dd\"T\"hh24:mi:ss') as "+validToAttrName;
    }

    /**
     * Base checks run first. An unknown handling type stops all further checks, and NONE only
     * requires every validity and sub-daily attribute to be blank. For the other types, validate
     * also changes the mapping: to-attributes are cleared unless the type is VARIABLE_PERIOD, and
     * day and summer-time attributes are cleared unless the mapping is sub-daily. For example,
     * FIXED_INTERVALS, not sub-daily, with a day attribute set gives no error, and prodDayAttrName
     * becomes null.
     */
    protected List<String> validate() {
      List<String> errors = new ArrayList<String>();
      errors.addAll(super.validate());
      String mapping = mapping();
      // Returning here keeps the rules below from running on a handling type they do not cover.
      if (!CalcDateHandling.CALC_DATE_HANDLING_VALUES.contains(calcDateHandling)) {
        errors.add(mapping+": Invalid Validity Period Type '"+calcDateHandling+"'.");
        return errors;
      }
      // From here the value of calcDateHandling must be one of the CalcDateHandling values
      if ("NONE".equals(calcDateHandling)) {
        // Any one non-null name among the six is enough to raise the single error below.
        if (validFromAttrName!=null || prodDayAttrName!=null||summerTimeAttrName!=null
            || validToAttrName!=null || toProdDayAttrName!=null || toSummerTimeAttrName!=null) {
          errors.add(mapping+": All Data Validity Period and Sub Daily Data settings should be blank when Validity Period Type is blank.");
        }
        return errors;
      }
      // Here we are sure that the calculation is somehow date-based
      if (validFromAttrName==null) {
        errors.add(mapping+": Missing value for Valid At/From Attribute.");
      }
      if ("VARIABLE_PERIOD".equals(calcDateHandling) && validToAttrName==null) {
        errors.add(mapping+": Missing value for Valid To Attribute.");
      }
      if (!"VARIABLE_PERIOD".equals(calcDateHandling)) { // valid-to attributes only apply to variable periods
        validToAttrName=null;
        toProdDayAttrName=null;
        toSummerTimeAttrName=null;
      }
      if (!isSubDaily) { // production day handling is disabled
        prodDayAttrName = null;
        summerTimeAttrName = null;
        toProdDayAttrName = null;
        toSummerTimeAttrName = null;
      }
      else { // production day handling is enabled
        // Sub-daily mappings need both from-side names; variable periods also need both to-side
        // names, so up to four errors can be added here.
        if (prodDayAttrName==null) {
          errors.add(mapping+": Missing value for Valid At/From Day Attribute.");
        }
        if (summerTimeAttrName==null) {
          errors.add(mapping+": Missing value for Valid At/From Summer Time Attribute.");
        }
        if ("VARIABLE_PERIOD".equals(calcDateHandling)) {
          if (toProdDayAttrName==null) {
            errors.add(mapping+": Missing value for Valid To Day Attribute.");
          }
          if (toSummerTimeAttrName==null) {
            errors.add(mapping+": Missing value for Valid To Summer Time Attribute.");
          }
        }
      }
      return errors;
    }

    @Override
    protected String mapping() {
      // For signature S and class C the label is "Read Mapping - S->C".
      return "Read Mapping - "+getSignature()+"->"+getClassName();
    }

    /**
     * True only for a key with this sqlSyntax that is bound to a variable dimension; keys bound to
     * a screen parameter or a constant give false.
     */
    public boolean isDimensionKey(String sqlSyntax) {
      for (CalcVarKeyMapping mapping : getKeyMappings()) {
        if (mapping.isBoundToVariableDimension() && mapping.getSqlSyntax().equals(sqlSyntax)) return true;
      }
      return false;
    }

    public boolean isDateHandlingKey(String sqlSyntax) {
      // Compares against the six validity and day attribute names; names cleared by validate no
      // longer match, and a null argument matches nothing.
      if (sqlSyntax==null) return false;
      if (validFromAttrName!=null && sqlSyntax.equals(validFromAttrName)) return true;
      if (validToAttrName!=null && sqlSyntax.equals(validToAttrName)) return true;
      if (prodDayAttrName!=null && sqlSyntax.equals(prodDayAttrName)) return true;
      if (toProdDayAttrName!=null && sqlSyntax.equals(toProdDayAttrName)) return true;
      if (summerTimeAttrName!=null && sqlSyntax.equals(summerTimeAttrName)) return true;
      if (toSummerTimeAttrName!=null && sqlSyntax.equals(toSummerTimeAttrName)) return true;
      return false;
    }

  }

  /**
   * Stores global mapping meta data of a calculation variable read from
   * CalcVarWriteMapping table.
   */
  public static class CalcVarWriteMapping extends CalcVarMappingBase {

    protected boolean alwaysInsert;
    /**
     * The three trigger flags are true only when their indicator column is exactly 'Y';
     * isSetByTrigger reads them by zero-based dimension number.
     */
    protected boolean isDim3SetByTrigger;
    protected boolean isDim4SetByTrigger;
    protected boolean isDim5SetByTrigger;
    protected boolean isSubDaily;
    protected String prodDayAttrName;
    protected String summerTimeAttrName;

    public boolean isSubDaily() {
      return isSubDaily;
    }

    public String getProdDayAttrName() {
      return prodDayAttrName;
    }

    public String getSummerTimeAttrName() {
      return summerTimeAttrName;
    }

    public boolean isSetByTrigger(CalcVarKeyMapping keyMapping) {
      // Only dimension numbers 3, 4 and 5 can be reported as set by a trigger, each through its
      // own indicator. Every other number returns false. getDimensionNo is zero-based, so
      // dimension 3 is stored as 2.
      final int dimNo = keyMapping.getDimensionNo();
      if (dimNo==2 && isDim3SetByTrigger) {
        return true;
      }
      else if (dimNo==3 && isDim4SetByTrigger) {
        return true;
      }
      else if (dimNo==4 && isDim5SetByTrigger) {
        return true;
      }
      else return false;
    }

    /**
     * Base checks run first. A sub-daily mapping must name both its production day and summer time
     * attributes; otherwise both names are cleared, so getProdDayAttrName and
     * getSummerTimeAttrName return null for non-sub-daily mappings once validation has run.
     */
    protected List<String> validate() {
      List<String> errors = new ArrayList<String>();
      errors.addAll(super.validate());
      String mapping = mapping();
      if (isSubDaily) {
        if (prodDayAttrName==null) {
          errors.add(mapping+": Missing production day attribute name.");
        }
        if (summerTimeAttrName==null) {
          errors.add(mapping+": Missing summer time attribute name.");
        }
      }
      else { // production day handling is disabled
        prodDayAttrName = null;
        summerTimeAttrName = null;
      }
      return errors;
    }

    @Override
    protected String mapping() {
      // For signature S and class C the label is "calc_var_write_mapping - S->C".
      return "calc_var_write_mapping - "+getSignature()+"->"+getClassName();
    }

  }

  /**
   * Stores mapping meta data of a single mapping key value of a calculation
   * variable.
   */
  public static class CalcVarKeyMapping {

    private String signature;
    private String className;
    private String sqlSyntax;
    private String sqlSyntaxDataType;
    private String traits;
    /**
     * Stays -1 unless the key is bound to a dimension and has a mapping detail.
     */
    private int dimNo = -1;
    private String parameterName;
    private String constantValue;
    private boolean isBoundToVariableDimension;
    private boolean isBoundToScreenParameter;
    private boolean isBoundToConstantValue;

    /**
     * The meaning of mappingDetail depends on the code: a constant value, a screen parameter name,
     * or a one-based dimension number that is stored zero-based. For example, DIMENSION with
     * detail "3" gives dimNo 2. At most one flag can be true because the codes differ; an unknown
     * or null code leaves all three false and stores no detail. A non-numeric detail for DIMENSION
     * makes parseInt throw NumberFormatException.
     */
    private CalcVarKeyMapping(String signature, String className,
                              String sqlSyntax, String sqlSyntaxDataType,
                              String calcDimMappingCode, String mappingDetail) {
      this.signature = signature;
      this.className = className;
      this.sqlSyntax = sqlSyntax;
      this.sqlSyntaxDataType = sqlSyntaxDataType;
      isBoundToVariableDimension = CalcKeyMappingType.DIMENSION.equals(calcDimMappingCode);
      isBoundToScreenParameter = CalcKeyMappingType.SCREEN_PARAMETER.equals(calcDimMappingCode);
      isBoundToConstantValue = CalcKeyMappingType.CONSTANT.equals(calcDimMappingCode);
      if (isBoundToConstantValue) {
        constantValue = mappingDetail;
      }
      else if (isBoundToScreenParameter) {
        parameterName = mappingDetail;
      }
      else if (isBoundToVariableDimension) {
        dimNo = mappingDetail==null?-1:Integer.parseInt(mappingDetail)-1;
      }
      // Built from the raw code and detail, for example "DIMENSION|2"; Java string concatenation
      // writes a null detail as "null".
      traits = calcDimMappingCode + "|" + mappingDetail;
    }

    public String getTraits() {
      return traits;
    }

    public String getSignature() {
      return signature;
    }

    public String getSqlSyntax() {
      return sqlSyntax;
    }

    public String getSqlSyntaxDataType() {
      return sqlSyntaxDataType;
    }

    public int getDimensionNo() {
      return dimNo;
    }

    public String getParameterName() {
      return parameterName;
    }

    /**
     * Returns the expression that selects this attribute from the database
     * view or table in the SQL select clause.
     * @param alias
     * @return
     */
    public String getColumnSyntax(String alias) {
      // Same formatting rule as CalcVarMappingBase.getColumnSyntax, applied to the key attribute.
      String col = alias==null?sqlSyntax:alias+"."+sqlSyntax;
      if ("DATE".equals(sqlSyntaxDataType))
        return "to_char("+col+",'yyyy-mm-dd\"T\"hh24:mi:ss') as "+sqlSyntax;
      else
        return col;
    }

    protected List<String> validate() {
      // Returns a new empty list, so keys add nothing to their mapping's validation errors.
      return new ArrayList<String>();
    }

    public String getConstantValue() {
      return constantValue;
    }

    public boolean isBoundToVariableDimension() {
      return isBoundToVariableDimension;
    }

    public boolean isBoundToScreenParameter() {
       return isBoundToScreenParameter;
    }

    public boolean isBoundToConstant() {
      return isBoundToConstantValue;
    }

  }

  private Logger log = Logger.getLogger(getClass());
  /**
   * Set by init and bound into every query, together with dataset for the mapping selects.
   */
  private String contextId = null;
  private String dataset = null;
  /**
   * Calculation id, then signature, then local variable; filled by readLocalCalcVariables, with
   * the calculation id taken from each row's object_id.
   */
  private Map<String, Map<String,CalcVariable>> localVariableBySignatureByCalculationId = new HashMap<String, Map<String,CalcVariable>>();
  /**
   * Global variables by signature. The mapping readers attach read and write mappings to these
   * objects, and arrangeVariables indexes them from here.
   */
  private Map<String, CalcVariable> variableBySignature = new HashMap<String, CalcVariable>();
  /**
   * Indexes built by arrangeVariables. Lists are filled in the iteration order of the signature
   * HashMap, so their order is unspecified.
   */
  private Map<String, List<CalcVarReadMapping>> readMappingsByClassName = new HashMap<String, List<CalcVarReadMapping>>();
  private Map<String, List<CalcVarReadMapping>> readMappingsByReadTraits = new HashMap<String, List<CalcVarReadMapping>>();
  private Map<String, List<CalcVarWriteMapping>> writeMappingsByClassName = new HashMap<String, List<CalcVarWriteMapping>>();

  /**
   * The order of calls matters. Global variables must exist before the mapping readers look them
   * up by signature, and read and write mappings must exist before key rows are appended to them.
   * arrangeVariables runs after the key mappings so that each cached readTraits string includes
   * the key traits. The maps are never cleared, so a second init adds to what the first one
   * loaded. Only the database reads can make init fail; validation errors are logged.
   */
  public void init(ExecutionContext ctx) throws CalculationException {
    this.contextId = ctx.getCalcContextId();
    this.dataset = ctx.getParameters().getValue("dataset");
    readCalcVariables();
    readCalcVarReadMappings();
    readCalcVarWriteMappings();
    readCalcVarKeyMappings();
    // Locals are read once per top-level calculation; each query also brings in the calculations
    // that it implements.
    for (ICalculation calc : ctx.getTopLevelCalculations()) {
      readLocalCalcVariables(calc.getObjectId(), calc.getDaytime());
    }
    arrangeVariables();
    // Validate variable meta data and write errors only as warnings to the log
    List<String> errors = validate();
    // All messages are joined with newlines into a single warning entry.
    if (!errors.isEmpty()) {
      String msg = StringHelper.concat("\n", (Collection) errors);
      log.warn("Invalid variable meta data:\n"+msg);
    }
  }

  /**
   * Returns all global read mappings for a class.
   *
   * @param className
   * @return list of CalcVarReadMappings or empty list if class is not mapped
   */
  public List<CalcVarReadMapping> getReadMappingsForClass(String className) {
    // When the class is mapped, the stored index list itself is returned, so changes by the caller
    // alter the index; otherwise a new empty list is returned.
    List<CalcVarReadMapping> mappings = new ArrayList<CalcVarReadMapping>();
    if (readMappingsByClassName.containsKey(className)) {
      mappings = readMappingsByClassName.get(className);
    }
    return mappings;
  }

  /**
   * Returns all global read mappings with the same read traits.
   *
   * @param readTraits traits of read mappings
   * @return list of CalcVarReadMappings or empty list if no mapping has these traits
   */
  public List<CalcVarReadMapping> getReadMappingsWithTraits(String readTraits) {
    // Same rule as getReadMappingsForClass: the stored list is returned when found, a new empty
    // list otherwise.
    List<CalcVarReadMapping> mappings = new ArrayList<CalcVarReadMapping>();
    if (readMappingsByReadTraits.containsKey(readTraits)) {
      mappings = readMappingsByReadTraits.get(readTraits);
    }
    return mappings;
  }

  /**
   * Looks up a calculation variable by signature, both local and global
   * variables. Local variables take precedence, i.e. if one were found, then
   * not the global variables will be consulted.
   *
   * @param calculationId
   * @param signature
   * @return variable or null if no variable of the given signature exists
   */
  public CalcVariable getVariable(String calculationId, String signature) {
    // A local variable shadows a global one with the same signature; the global map is consulted
    // only when the calculation has no local of that signature.
    CalcVariable variable = getLocalVariable(calculationId, signature);
    if (variable==null) {
      variable = variableBySignature.get(signature);
    }
    return variable;
  }

  /**
   * Returns all global calculation variables.
   *
   * @return map of variables keyed by variable signature
   */
  public Map<String, CalcVariable> getGlobalVariables() {
    // Returns the live map, not a copy.
    return variableBySignature;
  }

  /**
   * Returns all local calculation variables of the given calculation.
   *
   * @param calculationId
   * @return map of variables keyed by variable signature
   */
  public Map<String, CalcVariable> getLocalVariables(String calculationId) {
    // Returns a copy, so callers may change it freely; a calculation without locals gives an empty
    // map.
    Map<String, CalcVariable> variables = new HashMap<String, CalcVariable>();
    Map<String, CalcVariable> locals = localVariableBySignatureByCalculationId.get(calculationId);
    if (locals!=null) variables.putAll(locals);
    return variables;
  }

  private CalcVariable getLocalVariable(String calculationId, String signature) {
    // The containsKey check lets calculations without locals return null instead of dereferencing
    // a missing inner map.
    if (!localVariableBySignatureByCalculationId.containsKey(calculationId)) {
      return null;
    }
    return localVariableBySignatureByCalculationId.get(calculationId).get(signature);
  }

  /**
   * Puts the mappings of global variables into separate maps: read mappings by
   * class name and by read traits, write mappings by class name.
   */
  private void arrangeVariables() {
    // Only global variables carry mappings, because readLocalCalcVariables never attaches any, so
    // locals are not indexed. For example, variables A and B that both read from class X with
    // equal traits end up together in readMappingsByClassName under X and in one
    // readMappingsByReadTraits list.
    for (Iterator<String> signatureIter=variableBySignature.keySet().iterator(); signatureIter.hasNext();) {
      String signature = signatureIter.next();
      CalcVariable variable = variableBySignature.get(signature);
      for (Iterator<String> mappingIter=variable.readMappingByClassName.keySet().iterator(); mappingIter.hasNext();) {
        String className = mappingIter.next();
        CalcVarReadMapping mapping = variable.readMappingByClassName.get(className);
        if (!readMappingsByClassName.containsKey(className)) {
          readMappingsByClassName.put(className, new ArrayList<CalcVarReadMapping>());
        }
        readMappingsByClassName.get(className).add(mapping);
        // The first call to readTraits computes and caches the string, so here it is fixed from
        // the state after the key mappings were loaded.
        String readTraits = mapping.readTraits();
        if (!readMappingsByReadTraits.containsKey(readTraits)) {
          readMappingsByReadTraits.put(readTraits, new ArrayList<CalcVarReadMapping>());
        }
        readMappingsByReadTraits.get(readTraits).add(mapping);
      }
      for (Iterator<String> mappingIter=variable.writeMappingByClassName.keySet().iterator(); mappingIter.hasNext();) {
        String className = mappingIter.next();
        CalcVarWriteMapping mapping = variable.writeMappingByClassName.get(className);
        if (!writeMappingsByClassName.containsKey(className)) {
          writeMappingsByClassName.put(className, new ArrayList<CalcVarWriteMapping>());
        }
        writeMappingsByClassName.get(className).add(mapping);
      }
    }
  }

  /**
   * Each row becomes a CalcVarKeyMapping appended to the read or write mapping of its variable and
   * class. The variable and mapping are used without null checks, so this must run after
   * readCalcVariables, readCalcVarReadMappings and readCalcVarWriteMappings, and every key row
   * must match a mapping loaded by them.
   */
  private void readCalcVarKeyMappings() throws CalculationException {
    long startMillis = System.currentTimeMillis();
    int recordCount = 0;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Logs the query text with its bound parameter values at info level before executing.
      log.info(StringHelper.getSqlQueryLogMessage(
          "Select calc_var_key_xxx_mappings",
          CALC_VAR_KEY_MAPPING_SELECT,
          this.contextId,this.dataset));
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(CALC_VAR_KEY_MAPPING_SELECT);
      stmt.setString(1,this.contextId);
      stmt.setString(2,this.dataset);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        String accessMode = rs.getString("access_mode");
        String signature = rs.getString("calc_var_signature");
        String calcDimMappingCode = rs.getString("calc_dim_mapping_code");
        String mappingDetail = rs.getString("mapping_detail");
        String className = rs.getString("cls_name");
        String sqlSyntax = rs.getString("sql_syntax");
        String sqlSyntaxDataType = rs.getString("sql_syntax_data_type");
        CalcVarKeyMapping mapping = new CalcVarKeyMapping(signature, className,
                                                          sqlSyntax, sqlSyntaxDataType,
                                                          calcDimMappingCode, mappingDetail);
        CalcVariable variable = variableBySignature.get(signature);
        // Any access mode other than "R" is handled as a write; the select only produces "R" or
        // "W".
        if ("R".equals(accessMode)) {
          CalcVarReadMapping readMapping = variable.readMappingByClassName.get(mapping.className);
          readMapping.getKeyMappings().add(mapping);
        }
        else {
          CalcVarWriteMapping writeMapping = variable.writeMappingByClassName.get(mapping.className);
          writeMapping.getKeyMappings().add(mapping);
        }
      }
    }
    catch (SQLException e) {
      // SQL failures and naming failures while obtaining the connection are both wrapped as
      // VariableMetaException, which init lets propagate.
      throw new VariableMetaException("Error ocurred during calc_var_key_xxx_mapping read.", e);
    }
    catch (NamingException e) {
      throw new VariableMetaException("Error ocurred during calc_var_key_xxx_mapping read.", e);
    }
    finally {
      // Runs whether the read succeeds or fails, so the connection, statement and result set are
      // handed back to ConnectionFactory.cleanUp in every case.
      ConnectionFactory.cleanUp(conn, stmt, rs); rs=null; stmt=null; conn=null;
    }
    long stopMillis = System.currentTimeMillis();
    // Elapsed time is measured around the whole read and written only when debug logging is on.
    if (log.isDebugEnabled()) log.debug(recordCount+" calc_var_key_xxx_mapping records read in "+(stopMillis-startMillis)+" ms.");
  }

  /**
   * Reads mapping data for all variables from CalcVarWriteMapping table.
   *
   * @throws CalculationException
   */
  private void readCalcVarWriteMappings() throws CalculationException {
    // One CalcVarWriteMapping per row, stored in its variable under the class name; a second row
    // for the same variable and class replaces the first.
    long startMillis = System.currentTimeMillis();
    int recordCount = 0;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      log.info(StringHelper.getSqlQueryLogMessage(
          "Select calc_var_write_mappings",
          CALC_VAR_WRITE_MAPPING_SELECT,
          this.contextId,this.dataset));
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(CALC_VAR_WRITE_MAPPING_SELECT);
      stmt.setString(1,this.contextId);
      stmt.setString(2,this.dataset);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        String signature = rs.getString("calc_var_signature");
        CalcVariable variable = variableBySignature.get(signature);
        CalcVarWriteMapping mapping = new CalcVarWriteMapping();
        // Private base class fields are only reachable through the base type
        CalcVarMappingBase mappingBase = mapping;
        mappingBase.signature = signature;
        mappingBase.ownerClassName = rs.getString("owner_class_name");
        mappingBase.className = rs.getString("cls_name");
        mappingBase.sqlSyntax = rs.getString("sql_syntax");
        mappingBase.sqlSyntaxDataType = rs.getString("sql_syntax_data_type");
        mappingBase.viewName = rs.getString("view_name");
        // Each indicator becomes true only for exactly 'Y'; null or any other value gives false.
        mapping.alwaysInsert = "Y".equals(rs.getString("always_insert_ind"));
        mapping.isDim3SetByTrigger = "Y".equals(rs.getString("dim3_trigger_ind"));
        mapping.isDim4SetByTrigger = "Y".equals(rs.getString("dim4_trigger_ind"));
        mapping.isDim5SetByTrigger = "Y".equals(rs.getString("dim5_trigger_ind"));
        mapping.isSubDaily = "Y".equals(rs.getString("sub_daily_ind"));
        mapping.prodDayAttrName = rs.getString("prod_day_attr_name");
        mapping.summerTimeAttrName = rs.getString("summer_time_attr_name");
        variable.writeMappingByClassName.put(mappingBase.className, mapping);
      }
    }
    catch (SQLException e) {
      throw new VariableMetaException("Error ocurred during calc_var_write_mapping read.", e);
    }
    catch (NamingException e) {
      throw new VariableMetaException("Error ocurred during calc_var_write_mapping read.", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs); rs=null; stmt=null; conn=null;
    }
    long stopMillis = System.currentTimeMillis();
    if (log.isDebugEnabled()) log.debug(recordCount+" calc_var_write_mapping records read in "+(stopMillis-startMillis)+" ms.");
  }

  /**
   * Reads mapping data for all variables from CalcVarReadMapping table.
   *
   * @throws CalculationException
   */
  private void readCalcVarReadMappings() throws CalculationException {
    // One CalcVarReadMapping per row, stored in its variable under the class name; a second row
    // for the same variable and class replaces the first.
    long startMillis = System.currentTimeMillis();
    int recordCount = 0;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      log.info(StringHelper.getSqlQueryLogMessage(
          "Select calc_var_read_mappings",
          CALC_VAR_READ_MAPPING_SELECT,
          this.contextId,this.dataset));
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(CALC_VAR_READ_MAPPING_SELECT);
      stmt.setString(1,this.contextId);
      stmt.setString(2,this.dataset);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        String signature = rs.getString("calc_var_signature");
        CalcVariable variable = variableBySignature.get(signature);
        CalcVarReadMapping mapping = new CalcVarReadMapping();
        // Private base class fields are only reachable through the base type
        CalcVarMappingBase mappingBase = mapping;
        mappingBase.signature = signature;
        // Never null here because the select replaces a missing value with 'NONE'.
        mapping.calcDateHandling = rs.getString("calc_date_handling");
        mappingBase.ownerClassName = rs.getString("owner_class_name");
        mappingBase.className = rs.getString("cls_name");
        mappingBase.sqlSyntax = rs.getString("sql_syntax");
        mappingBase.sqlSyntaxDataType = rs.getString("sql_syntax_data_type");
        mappingBase.viewName = rs.getString("view_name");
        mapping.validFromAttrName = rs.getString("valid_from_attr_name");
        mapping.validToAttrName = rs.getString("valid_to_attr_name");
        mapping.validToAttrName = rs.getString("valid_to_attr_name");
        // Sub-daily is true only for exactly 'Y'; validate later clears the day and summer-time
        // names when it is false.
        mapping.isSubDaily = "Y".equals(rs.getString("sub_daily_ind"));
        mapping.prodDayAttrName = rs.getString("prod_day_attr_name");
        mapping.summerTimeAttrName = rs.getString("summer_time_attr_name");
        mapping.toProdDayAttrName = rs.getString("to_prod_day_attr_name");
        mapping.toSummerTimeAttrName = rs.getString("to_summer_time_attr_name");
        variable.readMappingByClassName.put(mappingBase.className, mapping);
      }
    }
    catch (SQLException e) {
      throw new VariableMetaException("Error ocurred during calc_var_read_mapping read.", e);
    }
    catch (NamingException e) {
      throw new VariableMetaException("Error ocurred during calc_var_read_mapping read.", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs); rs=null; stmt=null; conn=null;
    }
    long stopMillis = System.currentTimeMillis();
    if (log.isDebugEnabled()) log.debug(recordCount+" calc_var_read_mapping records read in "+(stopMillis-startMillis)+" ms.");
  }

  /**
   * Reads global calculation variable definitions into a map.
   *
   * @throws CalculationException
   */
  private void readCalcVariables() throws CalculationException {
    // Each row becomes a global variable keyed by signature; a repeated signature replaces the
    // earlier entry.
    long startMillis = System.currentTimeMillis();
    int recordCount = 0;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      log.info(StringHelper.getSqlQueryLogMessage(
          "Select calc_variables",
          CALC_VARIABLE_SELECT,
          this.contextId));
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(CALC_VARIABLE_SELECT);
      stmt.setString(1,this.contextId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        List<String> dimObjectTypes = new ArrayList<String>();
        List<String> dimDataTypes = new ArrayList<String>();
        // Dimensions are read as a contiguous prefix: with dim1 and dim2 set and dim3 null, the
        // variable gets two dimensions even if dim4 is set.
        for (int i=1; i<=5; i++) {
          String dimObjectType = rs.getString("dim"+i+"_object_type_code");
          String dimDataType = rs.getString("dim"+i+"_data_type");
          if (dimObjectType==null) break; // This code assumes that 'dim(x)_object_type_code' is NULL for all dimX that are NULL
          dimObjectTypes.add(dimObjectType);
          dimDataTypes.add(dimDataType);
        }
        // A null precision stays null; otherwise the text is parsed as an int, and text that is
        // not an integer makes parseInt throw NumberFormatException.
        String precision = rs.getString("default_precision");
        CalcVariable variable = CalcVariable.createGlobalVariable(
            rs.getString("calc_var_signature"),
            rs.getString("calc_var_data_type"),
            rs.getString("calc_object_type_code"),
            dimObjectTypes.toArray(new String[]{}),
            dimDataTypes.toArray(new String[]{}),
            precision==null?null:Integer.valueOf(Integer.parseInt(precision)));
        variableBySignature.put(variable.getSignature(), variable);
        if (log.isDebugEnabled()) {
          log.debug("Loaded global variable definition: "+variable.asString());
        }
      }
    }
    catch (SQLException e) {
      throw new VariableMetaException("Error ocurred during calc_variable read.", e);
    }
    catch (NamingException e) {
      throw new VariableMetaException("Error ocurred during calc_variable read.", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs); rs=null; stmt=null; conn=null;
    }
    long stopMillis = System.currentTimeMillis();
    if (log.isDebugEnabled()) log.debug(recordCount+" calc_variable records read in "+(stopMillis-startMillis)+" ms.");
  }

  /**
   * Reads local calculation variable definitions into a map.
   *
   * @throws CalculationException
   */
  private void readLocalCalcVariables(String calculationId, String daytime) throws CalculationException {
    // Local variables get no data type, object type, precision or mappings; only their dimensions,
    // their calculation path and the calculation they belong to are read.
    long startMillis = System.currentTimeMillis();
    int recordCount = 0;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      log.info(StringHelper.getSqlQueryLogMessage(
          "Select calc_variable_locals",
          CALC_VARIABLE_LOCAL_SELECT,
          calculationId, daytime, calculationId, daytime)); // See query -> main calculation: has object_id and daytime as input parameters, implementing calculations: start from calculation_id and daytime
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(CALC_VARIABLE_LOCAL_SELECT);
      // The same two values are bound twice, once for the main calculation branch and once as the
      // start of the recursive branch.
      stmt.setString(1,calculationId);
      stmt.setString(2,daytime);
      stmt.setString(3,calculationId);
      stmt.setString(4,daytime);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        List<String> dimObjectTypes = new ArrayList<String>();
        List<String> dimDataTypes = new ArrayList<String>();

        for (int i=1; i<=5; i++) {
          String dimObjectType = rs.getString("dim"+i+"_object_type_code");
          String dimDataType = rs.getString("dim"+i+"_data_type");
          if (dimObjectType==null) break; // This code assumes that 'dim(x)_object_type_code' is NULL for all dimX that are NULL
          dimObjectTypes.add(dimObjectType);
          dimDataTypes.add(dimDataType);
        }
        
        // This is the id of the calculation that owns the row, which may be an implementing
        // calculation rather than the top-level one, so locals are stored under their own
        // calculation's id.
        String objectId = rs.getString("object_id");        
        String path = rs.getString("path");        
        String signature = rs.getString("calc_var_signature");
        
        CalcVariable variable = CalcVariable.createLocalVariable(
            objectId,
            path,
            signature,
            dimObjectTypes.toArray(new String[]{}),
            dimDataTypes.toArray(new String[]{}));
        // Variables are stored by calculationId -> signature
        if (!localVariableBySignatureByCalculationId.containsKey(variable.calculationId))
          localVariableBySignatureByCalculationId.put(variable.calculationId, new HashMap<String,CalcVariable>());
        // A second row with the same signature for the same calculation replaces the first.
        localVariableBySignatureByCalculationId.get(variable.calculationId).put(variable.signature, variable);
        if (log.isDebugEnabled()) {
          log.debug("Loaded local variable definition: "+variable.asString());
        }
      }
    }
    catch (SQLException e) {
      throw new VariableMetaException("Error ocurred during calc_variable_local read.", e);
    }
    catch (NamingException e) {
      throw new VariableMetaException("Error ocurred during calc_variable_local read.", e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs); rs=null; stmt=null; conn=null;
    }
    long stopMillis = System.currentTimeMillis();
    if (log.isDebugEnabled()) log.debug(recordCount+" calc_variable_local records read in "+(stopMillis-startMillis)+" ms.");
  }
  
  /**
   * Only global variables are validated. Each call also runs the mappings' validate methods, which
   * clear attribute names that do not apply.
   */
  private List<String> validate() {
    List<String> errors = new ArrayList<String>();
    for (Iterator<String> signatureIter = variableBySignature.keySet().iterator(); signatureIter.hasNext();) {
      String signature = signatureIter.next();
      CalcVariable calcVariable = variableBySignature.get(signature);
      errors.addAll(calcVariable.validate());
    }
    return errors;
  }

  /**
   * Represents meta data of a single calculation variable. This meta data
   * includes mapping of reading (see CalcVarReadMapping) and writing
   * (see CalcVarWriteMapping) to database attributes.
   *
   */
  public static class CalcVariable implements CalculationVariable {

    /**
     * Global variables keep null in both path and calculationId; asString starts with an empty
     * path for them.
     */
    private String path; // Path of calculation the variable belongs to, null means global scope
    private String calculationId; // ID of calculation the variable belongs to, null means global scope
    private String signature;
    private String dataType;
    private String objectType;
    private Integer precision;
    private String[] dimObjectType;
    private String[] dimDataType;
    /**
     * At most one read mapping and one write mapping per class name, filled by the mapping readers
     * through these private fields.
     */
    private Map<String, CalcVarReadMapping> readMappingByClassName = new HashMap<String, CalcVarReadMapping>();
    private Map<String, CalcVarWriteMapping> writeMappingByClassName = new HashMap<String, CalcVarWriteMapping>();

    private CalcVariable() {
    }

    /**
     * Factory method to create a calculation variable.
     *
     * @param signature
     * @param dataType
     * @param objectType
     * @param dimObjectType
     * @param dimDataType
     * @return variable
     */
    private static CalcVariable createGlobalVariable(
        String signature, String dataType, String objectType,
        String[] dimObjectType, String[] dimDataType, Integer precision) {

      // A null calculationId and path mark the variable as global.
      CalcVariable variable = new CalcVariable();
      variable.calculationId = null;
      variable.path = null;
      variable.signature = signature;
      variable.dataType = dataType;
      variable.objectType = objectType;
      variable.dimObjectType = dimObjectType;
      variable.dimDataType = dimDataType;
      variable.precision = precision;
      return variable;
    }

    /**
     * Factory method to create a calculation variable.
     *
     * @param calculationId
     * @param path
     * @param signature
     * @param dimObjectType
     * @param dimDataType
     * @return variable
     */
    private static CalcVariable createLocalVariable(
        String calculationId, String path, String signature,
        String[] dimObjectType, String[] dimDataType) {

      // dataType, objectType and precision stay null, so getDefaultNumberOfDecimals cannot be used
      // on a local variable.
      CalcVariable variable = new CalcVariable();
      variable.calculationId = calculationId;
      variable.path = path;
      variable.signature = signature;
      variable.dataType = null;
      variable.objectType = null;
      variable.dimObjectType = dimObjectType;
      variable.dimDataType = dimDataType;
      variable.precision = null;
      return variable;
    }

    /**
     * Starts with empty dimension arrays, so dimCount is 0 and asString works, and with no
     * precision.
     */
    public CalcVariable(
        String calculationId, String path, String signature, String dataType, String objectType) {
      this.calculationId = calculationId;
      this.signature = signature;
      this.dataType = dataType;
      this.objectType = objectType;
      this.path = path;
      this.dimObjectType = new String[]{};
      this.dimDataType = new String[]{};
      this.precision = null;
    }

    public int dimCount() {
      // The readers build both dimension arrays from the same loop, so dimObjectType and
      // dimDataType have equal length.
      return dimObjectType.length;
    }

    public String getDimObjectType(int d) {
      // Takes a zero-based index; an index at or beyond dimCount throws
      // ArrayIndexOutOfBoundsException.
      return dimObjectType[d];
    }

    public String getDimDataType(int d) {
      return dimDataType[d];
    }

    public Integer getPrecision() {
      return precision;
    }

    /**
     * The prefix is the path followed by "/" and the signature, so a global variable SIG begins
     * with "/SIG: ". Each dimension adds its one-based number with its object type and data type
     * in single quotes, and precision ends the text.
     */
    public String asString() {
      String dimensions = "";
      for (int i=0; i<dimObjectType.length; i++) {
        dimensions += (i==0?"":", ")+
                      "dim"+(i+1)+"ObjectType="+"'"+dimObjectType[i]+"'"+
                      ", DataType="+"'"+dimDataType[i]+"'";
      }
      String result = (path==null?"":path)+"/"+signature+": "+
        "signature="+StringHelper.quote(signature)+", "+
        "dataType="+StringHelper.quote(dataType)+", "+
        "objectType="+StringHelper.quote(objectType)+", "+
        dimensions+", "+
        "precision="+precision;
      return result;
    }

    public String getSignature() {
      return signature;
    }

    public List<CalcVarReadMapping> getReadMappings() {
      // The order follows the HashMap of class names and is unspecified.
      List<CalcVarReadMapping> mappings = new ArrayList<CalcVarReadMapping>();
      for (Iterator<String> it=readMappingByClassName.keySet().iterator(); it.hasNext();) {
        String className = it.next();
        mappings.add(readMappingByClassName.get(className));
      }
      return mappings;
    }

    public List<CalcVarWriteMapping> getWriteMappings() {
      List<CalcVarWriteMapping> mappings = new ArrayList<CalcVarWriteMapping>();
      for (Iterator<String> it=writeMappingByClassName.keySet().iterator(); it.hasNext();) {
        String className = it.next();
        mappings.add(writeMappingByClassName.get(className));
      }
      return mappings;
    }

    public String getDataType() {
      return dataType;
    }

    public CalculationValue getDefaultNumberOfDecimals() {
      // Requires a non-null precision: unboxing a null precision, as for local variables or a
      // missing default_precision, throws NullPointerException.
      return new RealValue(precision.intValue());
    }

    public String[] getDimensionObjectTypes() {
      return dimObjectType;
    }

    public String[] getDimensionDataTypes() {
      return dimDataType;
    }

    public String getName() {
      return signature;
    }

    public int getNumberOfDimensions() {
      return dimObjectType.length;
    }

    public String getObjectType() {
      return objectType;
    }

    public boolean isReadable() {
      // Readable when at least one read mapping is attached; writeable is defined the same way for
      // write mappings.
      return !readMappingByClassName.isEmpty();
    }

    public boolean isWriteable() {
      return !writeMappingByClassName.isEmpty();
    }

    /**
     * @not_implemented
     */
    public Object getUnsampledValues() {
      throw new UnsupportedOperationException("Unsupported operation for new calculation engine.");
    }

    /**
     * @not_implemented
     */
    public Object getSampledValues() {
      throw new UnsupportedOperationException("Unsupported operation for new calculation engine.");
    }

    /**
     * Validates the read behaviour of the variable and throws a VariableMetaException
     * if it is invalid
     *
     * @throws VariableMetaException - if validation fails
     */
    public void validateReadBehaviour() throws VariableMetaException {
      // All read errors are joined with newlines into a single exception message that names the
      // variable signature.
      List<String> errors = validateReadBehaviourInternal();
      if (!errors.isEmpty()) {
        String msg = StringHelper.concat("\n", (Collection) errors);
        throw new VariableMetaException("Variable "+signature+" has invalid read configuration:\n"+msg);
      }
    }

    /**
     * Validates the write behaviour of the variable and throws a VariableMetaException
     * if it is invalid
     *
     * @throws VariableMetaException - if validation fails
     */
    public void validateWriteBehaviour() throws VariableMetaException {
      // All write errors are joined with newlines into a single exception message that names the
      // variable signature.
      List<String> errors = validateWriteBehaviourInternal();
      if (!errors.isEmpty()) {
        String msg = StringHelper.concat("\n", (Collection) errors);
        throw new VariableMetaException("Variable "+signature+" has invalid write configuration:\n"+msg);
      }
    }

    /**
     * Each mapping's own errors come first. The sets then collect the distinct handling types and
     * sub-daily flags, and more than one distinct value means the mappings are mixed. For example,
     * one mapping with FIXED_INTERVALS and another with NONE give a set of size 2, which adds the
     * first mixing error.
     */
    private List<String> validateReadBehaviourInternal() {
      List<String> errors = new ArrayList<String>();
      for (Iterator<String> it=readMappingByClassName.keySet().iterator(); it.hasNext();) {
        String className = it.next();
        CalcVarReadMapping mapping = readMappingByClassName.get(className);
        errors.addAll(mapping.validate());
      }
      Set<String> dateHandlingTypes = new HashSet<String>();
      Set<Boolean> subDailyTypes = new HashSet<Boolean>();
      for (CalcVarReadMapping rm : readMappingByClassName.values()) {
        dateHandlingTypes.add(rm.calcDateHandling);
        subDailyTypes.add(rm.isSubDaily);
      }
      if (dateHandlingTypes.size() > 1) errors.add("It is not allowed to mix read mappings with different Validity Period Types.");
      if (subDailyTypes.size() > 1) errors.add("It is not allowed to mix read mappings with Sub-Daily and non-Sub-Daily data.");
      return errors;
    }

    /**
     * Checks write mappings against each other and against the read mappings. Any write mapping
     * combined with a read mapping whose handling is not FIXED_INTERVALS, NONE included, is
     * rejected. For example, a NONE read mapping together with one write mapping adds the last
     * error. With no read mappings none of the cross checks can fail.
     */
    private List<String> validateWriteBehaviourInternal() {
      List<String> errors = new ArrayList<String>();
      for (Iterator<String> it=writeMappingByClassName.keySet().iterator(); it.hasNext();) {
        String className = it.next();
        CalcVarWriteMapping mapping = writeMappingByClassName.get(className);
        errors.addAll(mapping.validate());
      }
      boolean hasSubDailyWriteMapping = false;
      boolean hasNonSubDailyWriteMapping = false;
      for (CalcVarWriteMapping wm : writeMappingByClassName.values()) {
        if (wm.isSubDaily) hasSubDailyWriteMapping = true;
        else hasNonSubDailyWriteMapping = true;
      }
      if (hasSubDailyWriteMapping && hasNonSubDailyWriteMapping)
        errors.add("It is not allowed to mix write mappings with Sub-Daily and non-Sub-Daily data.");
      boolean hasSubDailyReadMapping = false;
      boolean hasNonSubDailyReadMapping = false;
      boolean hasNonFixedPeriodReadMapping = false;

      for (CalcVarReadMapping rm : readMappingByClassName.values()) {
        if (!CalcDateHandling.FIXED_INTERVALS.equals(rm.calcDateHandling)) hasNonFixedPeriodReadMapping = true;
        if (rm.isSubDaily) hasSubDailyReadMapping = true;
        else hasNonSubDailyReadMapping = true;
      }
      if (hasSubDailyWriteMapping && hasNonSubDailyReadMapping) {
        errors.add("It is not allowed to have write mappings with Sub-Daily data when you have read mappings with non-Sub-Daily data.");
      }
      if (hasNonSubDailyWriteMapping && hasSubDailyReadMapping) {
        errors.add("It is not allowed to have write mappings with non-Sub-Daily data when you have read mappings with Sub-Daily data.");
      }
      if (hasNonFixedPeriodReadMapping && !writeMappingByClassName.isEmpty()) {
        errors.add("It is not allowed to have write mappings when you have read mappings with data validity period handling other than Fixed Intervals.");
      }
      return errors;
    }

    /**
     * Read checks run before write checks, and each runs its own per-mapping validation, so a
     * variable's messages list read problems first.
     */
    private List<String> validate() {
      List<String> errors = new ArrayList<String>();
      errors.addAll(validateReadBehaviourInternal());
      errors.addAll(validateWriteBehaviourInternal());
      return errors;
    }

  }

  /**
   * Thrown for failed database reads in this class and for invalid variable configuration; it is a
   * CalculationException, so callers can handle both the same way.
   */
  public static class VariableMetaException extends CalculationException {

    private static final long serialVersionUID = 1L;

    public VariableMetaException(String message) {
      super(message);
    }

    public VariableMetaException(String message, Throwable cause) {
      super(message, cause);
    }

  }
  
  /**
   * Binding codes for key mappings. The key select drops IGNORE rows, so the CalcVarKeyMapping
   * constructor only compares against the other three.
   */
  public static class CalcKeyMappingType {

    public static final String DIMENSION = "DIMENSION";
    public static final String SCREEN_PARAMETER = "SCREEN_PARAMETER";
    public static final String CONSTANT = "CONSTANT";
    public static final String IGNORE = "IGNORE";

  }

}
