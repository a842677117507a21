/*
 * Loads calculation set metadata from the database for each top-level calculation of an execution
 * context and keeps it in memory, keyed by owning calculation id and then by set name. init drives
 * the whole flow. For each top-level calculation it reads the parent/child calculation tree, then
 * the set rows, then the conditions, combinations and equations that hang off those sets. It then
 * adds four predefined sets, checks that the base and operand set names exist, and compiles
 * equation sets through the context's MathML interpreter. The condition, combination and equation
 * reads attach rows to sets that readCalcSets has already registered, so they must run after it.
 * The public lookups throw IllegalStateException until init has completed.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.process.ICalculation;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SetMeta {

    /**
     * Walks the process-element tree down from the given calculation at the given daytime,
     * following implementing calculations at that same daytime, and returns one parent/child pair
     * per edge; rows with no implementing calculation are dropped. Binds the calculation id and
     * then the daytime, the latter as text in the pattern yyyy-mm-dd"T"hh24:mi:ss.
     */
    protected static final String CALC_REL_SELECT = "select parent_id, child_id from (\n" +
        "        select calculation_id as parent_id, implementing_calc_id as child_id\n" +
        "        from   ov_calc_process_element\n" +
        "        start with calculation_id=? and daytime=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')\n" +
        "        connect by calculation_id=prior implementing_calc_id and daytime=prior daytime\n" +
        ") t\n" +
        "where t.child_id is not null";

    /**
     * Returns the set rows of the given calculation plus those of every calculation reachable
     * through STEP and DECISION process elements at the same daytime; calculation_id tells which
     * calculation owns each row. A null sort order is returned as 'ANY', and path comes from a
     * database function. Binds four parameters in order: calculation id, daytime, calculation id,
     * daytime.
     */
    protected static final String CALC_SET_SELECT = "select s.calc_object_type_code,s.calc_set_name,s.calc_set_type," +
        "s.unversioned,Nvl(s.sort_order,'ANY') as order_type,s.sort_by_sql_syntax,s.set_operator,s.base_calc_set_name, t.object_id as calculation_id," +
        "ecdp_calculation.getCalculationPath(s.object_id, s.daytime) as path \n" +
        "from   dv_calc_set s, (\n" +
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
        "where  s.object_id=t.object_id \n" +
        "and    s.daytime=t.daytime\n" +
        "and    s.calc_set_type<>'LIBRARY_INHERITED'"; //Do not load inherited library sets.

    /**
     * Same calculation scope as CALC_SET_SELECT, joined to the condition rows of each set and
     * ordered by seq_no, so conditions are appended to their set in that order. The data type is
     * derived from the condition's first operand as an attribute of the set's object type and
     * falls back to 'STRING'. Unlike the set query, it has no calc_set_type filter.
     */
    protected static final String CALC_SET_CONDITION_SELECT =
        "select s.calc_object_type_code, c.calc_set_name, c.seq_no, c.op1_sql_syntax, Nvl(EcDp_Calc_Meta.getCalcDataType(ec_class_attribute.data_type(s.calc_object_type_code, c.op1_sql_syntax)), 'STRING') as data_type, c.operator, c.op2_set_cond_type, c.op2_set_cond_value, t.object_id as calculation_id, c.description \n" +
        "from   dv_calc_set s, dv_calc_set_condition c, (\n" +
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
        "where  s.object_id=t.object_id \n" +
        "and    s.daytime=t.daytime \n" +
        "and    s.object_id=c.object_id \n" +
        "and    s.daytime=c.daytime \n" +
        "and    s.calc_set_name=c.calc_set_name \n" +
        "order by c.seq_no asc";

    /**
     * Same calculation scope, joined to combination rows; each row names one operand set of a
     * combined set, and the rows come in seq_no order.
     */
    protected static final String CALC_SET_COMBINATION_SELECT =
        "select s.calc_object_type_code, c.calc_set_name, c.seq_no, c.op_calc_set_name, t.object_id as calculation_id \n" +
        "from   dv_calc_set s, dv_calc_set_combination c, (\n" +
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
        "where  s.object_id=t.object_id \n" +
        "and    s.daytime=t.daytime \n" +
        "and    s.object_id=c.object_id \n" +
        "and    s.daytime=c.daytime \n" +
        "and    s.calc_set_name=c.calc_set_name \n" +
        "order by c.seq_no asc";

    /**
     * Same calculation scope, joined to equation rows; only rows whose disabled_ind is null or 'N'
     * are returned. The seq_no order only decides arrival order, since readCalcSetEquations
     * re-sorts each set's equations by exec_order.
     */
    protected static final String CALC_SET_EQUATION_SELECT =
        "select s.calc_object_type_code, e.calc_set_name, e.seq_no, e.exec_order, e.iterations, e.condition, e.equation, t.object_id as calculation_id \n" +
        "from   dv_calc_set s, calc_set_equation e, ( \n" +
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
        "where  s.object_id=t.object_id \n" +
        "and    s.daytime=t.daytime \n" +
        "and    s.object_id=e.object_id \n" +
        "and    s.daytime=e.daytime \n" +
        "and    s.calc_set_name=e.calc_set_name \n" +
        "and    (e.disabled_ind is null or e.disabled_ind = 'N') \n" +
        "order by e.seq_no asc";

    /**
     * Values of calc_set_type as stored in the database, plus the types given to predefined sets.
     * init checks base sets only for FILTERED_SET and COMBINED_SET, and compiles equations only
     * for EQUATIONS.
     */
    public class SetType {
        public static final String DATABASE = "DB_OBJECT_TYPE";
        public static final String SUBSET = "FILTERED_SET";
        public static final String COMBINED = "COMBINED_SET";
        public static final String EQUATIONS = "EQUATIONS";
        public static final String GLOBAL = "GLOBAL";
        public static final String SYSTEM = "SYSTEM";
        public static final String EMPTY = "EMPTY";
        public static final String OBJECTS = "OBJECTS";
    }

    /**
     * Set names under which init registers the predefined sets for the main calculation; each is
     * paired with the SetType constant of the same name.
     */
    class PredefinedSets {
        public static final String GLOBAL = "global";
        public static final String SYSTEM = "system";
        public static final String EMPTY = "empty";
        public static final String OBJECTS = "objects";
    }

    /**
     * Wraps load and lookup failures as a CalculationException, keeping the underlying SQL,
     * naming, parse or IO cause when there is one.
     */
    private class SetMetaException extends CalculationException {

        private static final long serialVersionUID = 1L;

        public SetMetaException(String message) {
            super(message);
        }

        public SetMetaException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Represents a calc_set record.
     */
    public class SetDefinition { // these are a bit sloppy: these are not declared private as they should be.

        /**
         * Owning calculation id, from the query's calculation_id column; register uses it as the
         * outer map key.
         */
        public String calculationId;
        /**
         * Used only as the prefix in asString; it is null on predefined sets and then prints as an
         * empty string.
         */
        private String path;
        public String objectTypeCode;
        public String setName;
        public String setType;
        /**
         * 'ANY' when the database column is null; null on predefined sets.
         */
        public String orderType;
        public String orderBy;
        public String setOperator;
        /**
         * For FILTERED_SET and COMBINED_SET types, init requires this name to be registered under
         * some loaded calculation, not necessarily the same one.
         */
        public String baseSetName;
        /**
         * Assigned only on predefined sets, where it is 'STRING'; readCalcSets leaves it null.
         */
        public String dataType;
        public boolean unversioned;

        public String timeScopeCodeSet;
        public String timeScopeCodeElements;
        public int productionDayOffset;

        /**
         * Child rows attached by the condition, combination and equation loaders; setEquations is
         * re-sorted with compareTo after each insert.
         */
        public List<SetCondition> setConditions = new ArrayList<SetCondition>();
        public List<SetOperand> setOperands = new ArrayList<SetOperand>();
        public List<SetEquation> setEquations = new ArrayList<SetEquation>();

        /**
         * Builds a one-line log form prefixed by path, a slash and the set name, e.g. a set
         * 'wells' with a null path starts with '/wells:   calculationId='.
         */
        public String asString() {
            StringBuilder s = new StringBuilder();
            s.append(path == null ? "" : path).append("/").append(setName).append(": ");
            s.append("  calculationId=").append(calculationId);
            s.append(", objectTypeCode=").append(objectTypeCode);
            s.append(", setName=").append(setName);
            s.append(", setType=").append(setType);
            s.append(", orderType=").append(orderType);
            s.append(", orderBy=").append(orderBy);
            s.append(", setOperator=").append(setOperator);
            s.append(", baseSetName=").append(baseSetName);

            s.append(", timeScopeCodeSet=").append(timeScopeCodeSet);
            s.append(", timeScopeCodeElements=").append(timeScopeCodeElements);
            s.append(", productionDayOffset=").append(productionDayOffset);

            s.append(", unversioned=").append(unversioned);
            return s.toString();
        }
    }

    /**
     * Represents a calc_set_condition record.
     */
    public class SetCondition {
        public String calculationId;
        public String objectTypeCode;
        public String setName;
        /**
         * Filled with ResultSet.getInt, so a SQL NULL arrives as 0 rather than null.
         */
        public Integer seqNo;
        /**
         * SQL syntax of the first operand; when non-null it must be a valid attribute of
         * objectTypeCode, or loading fails.
         */
        public String attrName;
        public String setCondOperator;
        public String setCondOperandType;
        public String setCondOperandValue;
        /**
         * Already defaulted to 'STRING' by the query when no data type can be derived.
         */
        public String attrDataType;
        public String description;

        public String asString() {
            return "Calc_Set_Condition: " +
            		" calculationId=" + calculationId +
            		", objectTypeCode=" + objectTypeCode +
            		", setName=" + setName +
            		", seqNo=" + seqNo +
            		", attrName=" + attrName +
            		", attrDataType=" + attrDataType +
            		", setCondOperator=" + setCondOperator +
            		", setCondOperandType=" + setCondOperandType +
            		", setCondOperandValue=" + setCondOperandValue +
            		", description=" + description;
        }
    }

    /**
     * Represents a calc_set_combination record.
     */
    public class SetOperand {
        public String calculationId;
        public String objectTypeCode;
        public String setName;
        public Integer seqNo;
        /**
         * init requires a non-null name here to be registered under some loaded calculation; a
         * null name is not checked.
         */
        public String operandSetName;

        public String asString() {
            return "Calc_Set_Combination: " +
                        " calculationId=" + calculationId +
                        ", objectTypeCode=" + objectTypeCode +
                        ", setName=" + setName +
                        ", seqNo=" + seqNo +
                        ", opSetName=" + operandSetName;
        }
    }

    /**
     * Represents a calc_set_equation record.
     */
    public class SetEquation implements Comparable<SetEquation> {
        public String calculationId;
        public String objectTypeCode;
        public String setName;
        public Integer seqNo;
        /**
         * Filled with getInt, so it is never null and compareTo can unbox it; a SQL NULL becomes
         * 0.
         */
        public Integer execOrder;
        /**
         * The three documents are parsed from CLOB columns and are null when the column is null or
         * empty.
         */
        public Document iterationsDoc;
        public Document conditionDoc;
        public Document assignmentDoc;
        /**
         * Set by init when the three documents compile; it stays null on failure, and
         * compileException then holds the cause.
         */
        public CompiledMathml setEquationMathml;
        public Exception compileException;

        public String asString() {
            return "Calc_Set_Equation:  calculationId=" + calculationId +
                ", objectTypeCode=" + objectTypeCode +
                ", setName=" + setName +
                ", seqNo=" + seqNo +
                ", execOrder=" + execOrder +
                ", iterationsDoc=" + iterationsDoc +
                ", conditionDoc=" + conditionDoc +
                ", equationDoc=" + assignmentDoc;
        }

        /**
         * Orders by set name, then by execOrder; e.g. ('A',2), ('B',1), ('A',1) sort to ('A',1),
         * ('A',2), ('B',1). Within one set's list all names match, so only execOrder decides.
         */
        public int compareTo(SetEquation that) {
            int cmp = setName.compareTo(that.setName);
            if (cmp == 0) {
                cmp = execOrder.compareTo(that.execOrder);
            }
            return cmp;
        }
    }

    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Outer key is the owning calculation id, inner key the set name. register creates the inner
     * map on first use, and a later set with the same name replaces the earlier one.
     */
    protected Map<String, Map<String, SetDefinition>> setDefinitionBySetNameByCalculationId = new HashMap<String, Map<String, SetDefinition>>();

    /**
     * Maps each implementing calculation id to the calculation whose process element refers to it.
     * Each top calculation maps to null, which stops the upward walk in getSetDefinitionInternal.
     * When a child appears under more than one parent, the last row read wins.
     */
    protected Map<String, String> parentIdByChildId = new HashMap<String, String>();

    /**
     * Becomes true only as init's last step. If init throws, it stays false, and a later call runs
     * the loading again on top of the maps already filled.
     */
    public boolean isInitialised = false;

    /**
     * Looks only under the given calculation without walking up to parents, and throws
     * SetMetaException instead of returning null when the calculation or set name is unknown.
     */
    public SetDefinition getSetDefinition(String calculationId, String setName) throws CalculationException {
        if (!isInitialised) {
            throw new IllegalStateException("Method invoked on uninitialised object.");
        }
        Map<String, SetDefinition> setDefinitionBySetName = setDefinitionBySetNameByCalculationId.get(calculationId);
        if (setDefinitionBySetName == null) {
            throw new SetMetaException("Cannot get set definition; unknown calculationId='"+calculationId+"'.");
        }
        SetDefinition setDef = setDefinitionBySetName.get(setName);
        if (setDef == null) {
            throw new SetMetaException("Set '"+setName+"' is undefined for calculationId='"+calculationId+"'.");
        }
        return setDef;
    }

    public void init(ExecutionContext ctx) throws CalculationException {
        if (isInitialised) {
            // Repeated calls do nothing, so after a successful init the database is not read
            // again.
            return;
        }
        ObjectMeta objectMeta = ctx.getObjectMeta();
        // Each top-level calculation is read with its own daytime. readCalcSets must precede the
        // three later reads, because those attach rows to sets registered under the same
        // calculation and fail when the set is missing.
        for (ICalculation calc: ctx.getTopLevelCalculations()) {
            String calculationId = calc.getObjectId();
            String daytime = calc.getDaytime();
            readCalculationRelationships(calculationId, daytime);
            readCalcSets(calculationId, daytime, objectMeta);
            readCalcSetConditions(calculationId, daytime, objectMeta);
            readCalcSetCombinations(calculationId, daytime, objectMeta);
            readCalcSetEquations(calculationId, daytime, objectMeta);
        }
        // Predefined sets are registered only under the context's calculation id and after the
        // loaded sets, so a loaded set of one of these names for that calculation is replaced.
        String mainCalculationId = ctx.getCalculationId();
        registerPredefinedSet(mainCalculationId, PredefinedSets.GLOBAL, SetType.GLOBAL);
        registerPredefinedSet(mainCalculationId, PredefinedSets.SYSTEM, SetType.SYSTEM);
        registerPredefinedSet(mainCalculationId, PredefinedSets.EMPTY, SetType.EMPTY);
        registerPredefinedSet(mainCalculationId, PredefinedSets.OBJECTS, SetType.OBJECTS);
        // now verify that all the definitions are valid;
        // in particular, each set defined is referred to by the base set name must exist.
        HashSet<String> loadedSetNames = new HashSet<String>();
        // Names are pooled across all calculations, so a referenced set only has to exist
        // somewhere in the loaded tree, not under the referring calculation.
        for (Map<String, SetDefinition> setDefsByName: setDefinitionBySetNameByCalculationId.values()) {
            loadedSetNames.addAll(setDefsByName.keySet());
        }
        for (Map<String, SetDefinition> setDefsByName: setDefinitionBySetNameByCalculationId.values()) {
            for (SetDefinition setDefinition: setDefsByName.values()) {
                // Only filtered and combined sets are checked for a base set; the first missing
                // name aborts init with SetMetaException.
                if (SetType.SUBSET.equals(setDefinition.setType) || SetType.COMBINED.equals(setDefinition.setType)) {
                    if (!loadedSetNames.contains(setDefinition.baseSetName)) {
                        throw new SetMetaException("Base set '" + setDefinition.baseSetName + "' for set '" + setDefinition.setName + "' is not defined in scope.");
                    }
                }
                // Operands with a null set name pass this check.
                if (setDefinition.setOperands != null) {
                    for (SetOperand setOperand: setDefinition.setOperands) {
                        if (setOperand.operandSetName != null && !loadedSetNames.contains(setOperand.operandSetName)) {
                            throw new SetMetaException("Operand set '" + setOperand.operandSetName + "' for set '" + setDefinition.setName + "' is not defined in scope.");
                        }
                    }
                }
            }
        }
        // Compile the set equations
        for (String calculationId: setDefinitionBySetNameByCalculationId.keySet()) {
            // Compiles each equation of every EQUATIONS set under every calculation, after
            // validation has passed.
            Map<String, SetDefinition> setDefinitionBySetName = setDefinitionBySetNameByCalculationId.get(calculationId);
            for (String setName: setDefinitionBySetName.keySet()) {
                SetDefinition setDef = setDefinitionBySetName.get(setName);
                if (SetType.EQUATIONS.equals(setDef.setType)) {
                    for (SetEquation setEquation: setDef.setEquations) {
                        if (log.isDebugEnabled()) {
                            log.debug("Compile calc_set_equation: " + setEquation.asString() + ":\n" +
                                "Iterations:\n" +
                                (setEquation.iterationsDoc == null ? "" : setEquation.iterationsDoc.asXML()) + "\n" +
                                "Condition:\n" +
                                (setEquation.conditionDoc == null ? "" : setEquation.conditionDoc.asXML()) + "\n" +
                                "Equation:\n" +
                                (setEquation.assignmentDoc == null ? "" : setEquation.assignmentDoc.asXML()));
                        }
                        // Label passed to the compiler, e.g. set 'wells' with execOrder 3 gives
                        // 'wells - Eq[3]'.
                        String setId = setEquation.setName + " - Eq[" + setEquation.execOrder+"]";
                        try {
                            // Only CalculationException is caught, so an equation that fails to
                            // compile leaves setEquationMathml null, keeps the error on the
                            // equation and still lets init finish.
                            setEquation.setEquationMathml = ctx.getMathmlInterpreter().compileSingleSetEquation(setId, setEquation.iterationsDoc, setEquation.conditionDoc, setEquation.assignmentDoc);
                        }
                        catch (CalculationException e) {
                            // The compile exception is kept on the equation, so that it does not stop
                            // the compilation of the other set equations.
                            setEquation.compileException = e;
                        }
                    }
                }
            }
        }
        isInitialised = true;
    }

    /**
     * Gathers variable names from every compiled set equation under all calculations, skipping
     * equations whose compilation failed. It does not check isInitialised, so before init it sees
     * only what has been loaded so far.
     */
    public Set<String> getReferencedVariableNames() {
        Set<String> names = new HashSet<String>();
        for (String calculationId: setDefinitionBySetNameByCalculationId.keySet()) {
            Map<String, SetDefinition> setDefinitionBySetName = setDefinitionBySetNameByCalculationId.get(calculationId);
            for (String setName: setDefinitionBySetName.keySet()) {
                SetDefinition setDef = setDefinitionBySetName.get(setName);
                if (SetType.EQUATIONS.equals(setDef.setType)) {
                    for (SetEquation setEquation: setDef.setEquations) {
                        if (setEquation.setEquationMathml != null) {
                            names.addAll(setEquation.setEquationMathml.getReferencedVariableNames());
                        }
                    }
                }
            }
        }
        return names;
    }
    
    /**
     * Builds a set owned by the main calculation with no object type, ordering, operator or base
     * set, and with data type 'STRING'.
     */
    private void registerPredefinedSet(String mainCalculationId, String setName, String setType) {
        SetDefinition setDef = new SetDefinition();
        setDef.calculationId = mainCalculationId;
        setDef.setName = setName;
        setDef.setType = setType;
        setDef.dataType = "STRING";
        setDef.orderType = null;
        setDef.orderBy = null;
        setDef.setOperator = null;
        setDef.baseSetName = null;
        setDef.objectTypeCode = null;
        register(setDef);
    }


    /**
     * Creates the inner map for a new calculation id; a second definition with the same name under
     * one calculation overwrites the first.
     */
    private void register(SetDefinition def) {
        if (!setDefinitionBySetNameByCalculationId.containsKey(def.calculationId)) {
            setDefinitionBySetNameByCalculationId.put(def.calculationId, new HashMap<String, SetDefinition>());
        }
        setDefinitionBySetNameByCalculationId.get(def.calculationId).put(def.setName, def);
    }

    /**
     * Looks in the calculation's own sets first. With recursive true it then follows
     * parentIdByChildId upward until the name is found or a calculation whose parent is null or
     * absent is reached; e.g. a name missing in child C but defined in its parent P is returned
     * from P. Returns null instead of throwing.
     */
    private SetDefinition getSetDefinitionInternal(String calculationId, String setName, boolean recursive) throws CalculationException {
        Map<String, SetDefinition> setDefinitionBySetName = setDefinitionBySetNameByCalculationId.get(calculationId);
        if (setDefinitionBySetName != null && setDefinitionBySetName.containsKey(setName)) {
            return setDefinitionBySetName.get(setName);
        }
        if (recursive) {
            String parentId = parentIdByChildId.get(calculationId);
            if (parentId != null) {
                return getSetDefinitionInternal(parentId, setName, true);
            }
        }
        return null;
    }

    /**
     * Fills parentIdByChildId with one entry per tree edge below the calculation, then marks the
     * calculation itself as a top node.
     */
    private void readCalculationRelationships(String calculationId, String daytime) throws CalculationException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int recordCount = 0;
        long startMillis = System.currentTimeMillis();
        log.info(StringHelper.getSqlQueryLogMessage("Select calculation relationships", CALC_REL_SELECT, calculationId, daytime));
        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(CALC_REL_SELECT);
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            rs = stmt.executeQuery();
            while (rs.next()) {
                recordCount++;
                String parentId = rs.getString("parent_id");
                String childId = rs.getString("child_id");
                // A child reached from more than one parent keeps the last parent read.
                parentIdByChildId.put(childId, parentId);
            }
        }
        catch (SQLException e) {
            // JDBC and JNDI lookup failures are wrapped the same way; the finally block releases
            // the connection, statement and result set in every case.
            throw new SetMetaException("Failed to read calculation relationships", e);
        }
        catch (NamingException e) {
            throw new SetMetaException("Failed to read calculation relationships", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        // Add an entry for the top calculation.
        parentIdByChildId.put(calculationId, null);
        long stopMillis = System.currentTimeMillis();
        log.info(recordCount + " calculation relationship records read in " + (stopMillis-startMillis) + "ms.");
    }

    /**
     * Creates and registers one SetDefinition per set row, first checking its object type and
     * order-by attribute against ObjectMeta; the first invalid row aborts the load with
     * SetMetaException.
     */
    private void readCalcSets(String calculationId, String daytime, ObjectMeta objectMeta) throws CalculationException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int recordCount = 0;
        long startMillis = System.currentTimeMillis();
        log.info(StringHelper.getSqlQueryLogMessage("Select calculation sets", CALC_SET_SELECT, calculationId, daytime, calculationId, daytime));
        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(CALC_SET_SELECT);
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            stmt.setString(3, calculationId);
            stmt.setString(4, daytime);
            rs = stmt.executeQuery();
            while (rs.next()) {
                recordCount++;
                SetDefinition setDefinition = new SetDefinition();
                setDefinition.calculationId = rs.getString("calculation_id");
                setDefinition.objectTypeCode = rs.getString("calc_object_type_code");
                setDefinition.setName = rs.getString("calc_set_name");
                setDefinition.setType = rs.getString("calc_set_type");
                setDefinition.orderType = rs.getString("order_type");
                setDefinition.orderBy = rs.getString("sort_by_sql_syntax");
                setDefinition.setOperator = rs.getString("set_operator");
                setDefinition.baseSetName = rs.getString("base_calc_set_name");
                setDefinition.path = rs.getString("path");
                // Only 'Y', in either case, counts as true; null or any other value gives false.
                setDefinition.unversioned = "Y".equalsIgnoreCase(rs.getString("unversioned"));
                if (log.isDebugEnabled()) {
                    log.debug("Loaded Calc_Set: " + setDefinition.asString());
                }
                if (!objectMeta.isValidObjectType(setDefinition.objectTypeCode)) {
                    throw new SetMetaException("Unknown object type '" + setDefinition.objectTypeCode + "' encountered in " + setDefinition.asString());
                }
                // The order-by syntax is validated only when present.
                if (setDefinition.orderBy != null && !objectMeta.isValidObjectTypeAttribute(setDefinition.objectTypeCode, setDefinition.orderBy)) {
                    throw new SetMetaException("Unknown attribute '" + setDefinition.orderBy + "' object type '" + setDefinition.objectTypeCode + "' encountered in " + setDefinition.asString());
                }
                register(setDefinition);
            }
        }
        catch (SQLException e) {
            throw new SetMetaException("Failed  to read set definitions", e);
        }
        catch (NamingException e) {
            throw new SetMetaException("Failed  to read set definitions", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        long stopMillis = System.currentTimeMillis();
        log.info(recordCount + " set definition records read in " + (stopMillis-startMillis) + "ms.");
    }

    /**
     * Attaches each condition row to its set after checking the object type and, when present, the
     * attribute against ObjectMeta.
     */
    private void readCalcSetConditions(String calculationId, String daytime, ObjectMeta objectMeta) throws CalculationException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int recordCount = 0;
        long startMillis = System.currentTimeMillis();
        log.info(StringHelper.getSqlQueryLogMessage("Select calculation set conditions", CALC_SET_CONDITION_SELECT, calculationId, daytime, calculationId, daytime));
        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(CALC_SET_CONDITION_SELECT);
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            stmt.setString(3, calculationId);
            stmt.setString(4, daytime);
            rs = stmt.executeQuery();
            while (rs.next()) {
                recordCount++;
                SetCondition setCondition = new SetCondition();
                setCondition.calculationId = rs.getString("calculation_id");
                setCondition.objectTypeCode = rs.getString("calc_object_type_code");
                setCondition.setName = rs.getString("calc_set_name");
                setCondition.seqNo = rs.getInt("seq_no");
                setCondition.attrName = rs.getString("op1_sql_syntax");
                setCondition.attrDataType = rs.getString("data_type");
                setCondition.setCondOperator = rs.getString("operator");
                setCondition.setCondOperandType = rs.getString("op2_set_cond_type");
                setCondition.setCondOperandValue = rs.getString("op2_set_cond_value");
                setCondition.description = rs.getString("description");
                if (log.isDebugEnabled()) {
                    log.debug(setCondition.asString());
                }
                if (!objectMeta.isValidObjectType(setCondition.objectTypeCode)) {
                    throw new SetMetaException("Unknown object type '" + setCondition.objectTypeCode + "' encountered in " + setCondition.asString());
                }
                if (setCondition.attrName != null && !objectMeta.isValidObjectTypeAttribute(setCondition.objectTypeCode, setCondition.attrName)) {
                    throw new SetMetaException("Unknown attribute '" + setCondition.attrName + "' object type '" + setCondition.objectTypeCode + "' encountered in " + setCondition.asString());
                }
                // Non-recursive lookup, so the condition must belong to a set that readCalcSets
                // registered for exactly this calculation id; otherwise the load fails.
                SetDefinition def = getSetDefinitionInternal(setCondition.calculationId, setCondition.setName, false);
                if (def == null) {
                    throw new SetMetaException("Invalid setName for " + setCondition.asString());
                }
                // Appended in query order, i.e. ascending seq_no.
                def.setConditions.add(setCondition);
            }
        }
        catch (SQLException e) {
            throw new SetMetaException("Failed  to read set conditions", e);
        }
        catch (NamingException e) {
            throw new SetMetaException("Failed  to read set conditions", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        long stopMillis = System.currentTimeMillis();
        log.info(recordCount + " set condition records read in " + (stopMillis-startMillis) + "ms.");
    }

    /**
     * Attaches each combination row to its combined set after checking the object type; operand
     * names are checked later in init.
     */
    private void readCalcSetCombinations(String calculationId, String daytime, ObjectMeta objectMeta) throws CalculationException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int recordCount = 0;
        long startMillis = System.currentTimeMillis();
        log.info(StringHelper.getSqlQueryLogMessage("Select calculation set combinations", CALC_SET_COMBINATION_SELECT, calculationId, daytime, calculationId, daytime));
        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(CALC_SET_COMBINATION_SELECT);
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            stmt.setString(3, calculationId);
            stmt.setString(4, daytime);
            rs = stmt.executeQuery();
            while (rs.next()) {
                recordCount++;
                SetOperand setOperand = new SetOperand();
                setOperand.calculationId = rs.getString("calculation_id");
                setOperand.objectTypeCode = rs.getString("calc_object_type_code");
                setOperand.setName = rs.getString("calc_set_name");
                setOperand.seqNo = rs.getInt("seq_no");
                setOperand.operandSetName = rs.getString("op_calc_set_name");
                if (log.isDebugEnabled()) {
                    log.debug(setOperand.asString());
                }
                if (!objectMeta.isValidObjectType(setOperand.objectTypeCode)) {
                    throw new SetMetaException("Unknown object type '" + setOperand.objectTypeCode + "' encountered in " + setOperand.asString());
                }
                // Non-recursive, as with conditions: the owning set must be registered under the
                // row's own calculation id.
                SetDefinition def = getSetDefinitionInternal(setOperand.calculationId, setOperand.setName, false);
                if (def == null) {
                    throw new SetMetaException("Invalid setName for " + setOperand.asString());
                }
                def.setOperands.add(setOperand);
            }
        }
        catch (SQLException e) {
            throw new SetMetaException("Failed  to read set operands", e);
        }
        catch (NamingException e) {
            throw new SetMetaException("Failed  to read set operands", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        long stopMillis = System.currentTimeMillis();
        log.info(recordCount + " set operands records read in " + (stopMillis-startMillis) + "ms.");
    }

    /**
     * Parses each equation row's three CLOB documents and attaches the equation to its set; parse
     * and stream errors abort the load like SQL errors.
     */
    private void readCalcSetEquations(String calculationId, String daytime, ObjectMeta objectMeta) throws CalculationException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int recordCount = 0;
        long startMillis = System.currentTimeMillis();
        log.info(StringHelper.getSqlQueryLogMessage("Select calculation set equations", CALC_SET_EQUATION_SELECT, calculationId, daytime, calculationId, daytime));
        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(CALC_SET_EQUATION_SELECT);
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            stmt.setString(3, calculationId);
            stmt.setString(4, daytime);
            rs = stmt.executeQuery();
            while (rs.next()) {
                recordCount++;
                SetEquation setEquation = new SetEquation();
                setEquation.calculationId = rs.getString("calculation_id");
                setEquation.objectTypeCode = rs.getString("calc_object_type_code");
                setEquation.setName = rs.getString("calc_set_name");
                setEquation.seqNo = rs.getInt("seq_no");
                setEquation.execOrder = rs.getInt("exec_order");
                // Each CLOB becomes a dom4j Document, or null when the column is null or empty.
                setEquation.iterationsDoc = readClobDocument(rs.getClob("iterations"));
                setEquation.conditionDoc = readClobDocument(rs.getClob("condition"));
                setEquation.assignmentDoc = readClobDocument(rs.getClob("equation"));
                if (log.isDebugEnabled()) {
                    log.debug(setEquation.asString());
                }
                if (!objectMeta.isValidObjectType(setEquation.objectTypeCode)) {
                    throw new SetMetaException("Unknown object type '" + setEquation.objectTypeCode + "' encountered in " + setEquation.asString());
                }
                // Non-recursive, as with conditions: the owning set must be registered under the
                // row's own calculation id.
                SetDefinition def = getSetDefinitionInternal(setEquation.calculationId, setEquation.setName, false);
                if (def == null) {
                    throw new SetMetaException("Invalid setName for " + setEquation.asString());
                }
                def.setEquations.add(setEquation);
                // Sort the set equations for set in ascending order.
                Collections.sort(def.setEquations);
            }
        }
        catch (SQLException e) {
            throw new SetMetaException("Failed to read set equations.", e);
        }
        catch (NamingException e) {
            throw new SetMetaException("Failed to read set equations.", e);
        }
        catch (DocumentException e) {
            throw new SetMetaException("Failed to read set equations.", e);
        }
        catch (IOException e) {
            throw new SetMetaException("Failed to read set equations.", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        long stopMillis = System.currentTimeMillis();
        log.info(recordCount + " set equation records read in " + (stopMillis-startMillis) + "ms.");
    }

    /**
     * Returns null for a null or zero-length CLOB; otherwise it parses the CLOB's character stream
     * with SAXReader.
     */
    private static Document readClobDocument(Clob clob) throws SQLException, DocumentException, IOException {
        if (clob == null || clob.length() == 0) {
            return null;
        }
        else {
            Reader reader = null;
            Document doc = null;
            try {
                reader = clob.getCharacterStream();
                SAXReader saxr = new SAXReader();
                try {
                    // Turns off resolution of external general and parameter entities on the
                    // parser.
                    saxr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (SAXException e) {
                    // Parser does not support these features; keep its defaults.
                }
                // Closing and nulling the reader after a successful parse means the finally block
                // closes it only when parsing threw.
                doc = saxr.read(reader);
                reader.close();
                reader = null;
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return doc;
        }
    }

    /**
     * Returns a new empty set for an unknown calculation. For a known one it returns the internal
     * map's live key-set view, so removals through it also remove registered sets.
     */
    public Set<String> getSetNames(String calculationId) throws CalculationException {
        if (!isInitialised) {
            throw new IllegalStateException("Method invoked on uninitialised object.");
        }
        if (!setDefinitionBySetNameByCalculationId.containsKey(calculationId)) {
            return new HashSet<String>();
        }
        return setDefinitionBySetNameByCalculationId.get(calculationId).keySet();
    }
}
