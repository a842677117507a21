/*
 * Loads a calculation definition from the database and turns it into an executable ICalculation
 * object graph. readCalculation first checks a per-instance cache and a set of ids in progress.
 * readCalculationTree then runs a series of SQL queries that share one version date and walk the
 * process-element hierarchy below the requested calculation, collecting rows into nested DTO
 * classes. buildCalculation converts those DTOs in three passes: calculations (compiled MathML
 * equations, workbooks, processes and imported libraries), then process elements attached to their
 * parent processes, then transitions between elements. LIBRARY rows recurse back into
 * readCalculation, so the cache and the in-progress set are shared across the whole recursive
 * read; both are plain, unsynchronized HashMap and HashSet fields.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.process.DecisionElement;
import com.ec.frmw.bs.calc.engine.calculation.process.EntryElement;
import com.ec.frmw.bs.calc.engine.calculation.process.Equations;
import com.ec.frmw.bs.calc.engine.calculation.process.ExitElement;
import com.ec.frmw.bs.calc.engine.calculation.process.ICalculation;
import com.ec.frmw.bs.calc.engine.calculation.process.IProcessElement;
import com.ec.frmw.bs.calc.engine.calculation.process.ProcessElement;
import com.ec.frmw.bs.calc.engine.calculation.process.ProcessElementIteration;
import com.ec.frmw.bs.calc.engine.calculation.process.Spreadsheet;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;
import com.ec.frmw.bs.calc.mathml.MathmlInterpreter;
import com.ec.frmw.scheduler.Logger;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * An instance keeps every calculation it has built, so reusing one reader across calls returns the
 * same objects for an id already read, while a new reader starts with an empty cache.
 */
public class CalculationReader {

    /**
     * Selects the version of the requested calculation that is valid for the whole period; the
     * three parameters are object id, period start and period end, as text in the format given to
     * to_date. A version qualifies when it starts on or before the period start and either has no
     * end date or ends on or after the period end, so a period crossing a version boundary matches
     * no row. Dates are returned as text in the same format so they can be bound unchanged into
     * later queries.
     */
    private static final String SELECT_MAIN_CALCULATION =
            "\n" +
            "select ecdp_calculation.getCalculationPath(c.object_id, c.daytime) as path, c.object_id, to_char(c.daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') as daytime, " +
            "to_char(c.end_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') as end_date, c.code, c.name, c.calc_type, c.calc_period, " +
            "c.calc_scope, ec_calculation_version.xls_template(c.object_id,c.daytime) as xls_template, c.calc_context_id, " +
            "c.calc_context_code, c.impl_calculation_id, c.class_name, c.approval_state, c.rec_id\n" +
            "from   ov_calculation c\n" +
            "where  object_id=? \n" +
            "and    daytime<=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') \n" +
            "and    (end_date is null or end_date>=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
    
    /**
     * Returns the calculations implemented by process elements anywhere below the given
     * calculation version. The inline hierarchical query starts at elements whose calculation_id
     * and daytime match the two parameters and follows each element's implementing_calc_id down to
     * that calculation's own elements, keeping the same daytime at every level, so only
     * sub-calculation versions sharing the top version's exact daytime are reached.
     */
    private static final String SELECT_SUB_CALCULATIONS =
            "\n" +
            "select ecdp_calculation.getCalculationPath(c.object_id, c.daytime) as path, c.object_id, to_char(c.daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') as daytime, " +
            "to_char(c.end_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') as end_date, c.code, c.name, c.calc_type, c.calc_period, " +
            "c.calc_scope,  ec_calculation_version.xls_template(c.object_id,c.daytime) as xls_template, c.calc_context_id, " +
            "c.calc_context_code, c.impl_calculation_id, c.class_name, c.approval_state, c.rec_id\n" +
            "from   ov_calculation c\n" +
            ",(select implementing_calc_id,daytime\n" +
            "  from   ov_calc_process_element\n" +
            "  start with calculation_id=? and daytime=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')\n" +
            "  connect by calculation_id=prior implementing_calc_id and daytime=prior daytime\n" +
            ") cpe\n" +
            "where  cpe.implementing_calc_id=c.object_id\n" +
            "and    cpe.daytime=c.daytime";

    /**
     * Same hierarchical walk as the sub-calculation query, but returns the process element rows
     * themselves, for the top calculation and for every process reached through
     * implementing_calc_id at the same daytime.
     */
    private static final String SELECT_CALC_PROCESS_ELEMENT =
            "\n" +
            "select object_id, code, name, to_char(daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') as daytime, " +
            "to_char(end_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') as end_date, implementing_calc_type, calc_proc_elm_type, " +
            "iteration_count, calculation_id, implementing_calc_id, class_name, approval_state, rec_id\n" +
            "from   ov_calc_process_element\n" +
            "start with calculation_id=? and daytime=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')\n" +
            "connect by calculation_id=prior implementing_calc_id and daytime=prior daytime";
    
    /**
     * Iteration rows for every process element found by the same hierarchical walk, joined on
     * element id and daytime and sorted by seq_no; the two parameters are calculation id and
     * version date.
     */
    private static final String SELECT_CALC_PROC_ELM_ITERATION =
            "\n" +
            "select i.object_id, to_char(i.daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') as daytime, i.seq_no, i.iterator_name, i.calc_set_name, i.iteration_type, i.calculation_id, i.class_name, i.approval_state, i.rec_id\n" +
            "from   dv_calc_proc_elm_iteration i\n" +
            ", (\n" +
            "  select object_id, daytime\n" +
            "  from   ov_calc_process_element\n" +
            "  start with calculation_id=? and daytime=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')\n" +
            "  connect by calculation_id=prior implementing_calc_id and daytime=prior daytime\n" +
            ") cpe\n" +
            "where cpe.object_id=i.object_id\n" +
            "and   cpe.daytime=i.daytime\n" +
            "order by i.seq_no asc";

    /**
     * Two branches joined with UNION ALL, so the four parameters are id, version date, id, version
     * date in that order. The first branch returns the equations of the top calculation when it is
     * itself of type EQUATIONS; the second returns equations of EQUATIONS calculations reached
     * through the process-element walk. The iteration, condition and equation bodies are fetched
     * through database functions and read as CLOBs, and disabled_ind is reported as 'N' when
     * stored as null.
     */
    private static final String SELECT_CALC_EQUATION =
            "\n" +
            "select e.object_id,to_char(e.daytime,'yyyy-mm-dd\"T\"hh24:mi:ss') as daytime,e.exec_order,Nvl(e.disabled_ind,'N') as disabled_ind," +
            "ec_calc_equation.iterations(e.object_id,e.daytime,e.seq_no) as iterations,ec_calc_equation.condition(e.object_id,e.daytime,e.seq_no) as condition," +
            "ec_calc_equation.equation(e.object_id,e.daytime,e.seq_no) as equation, e.class_name, e.approval_state, e.rec_id\n" +
            "from   ov_calculation c\n" +
            ",      dv_calc_equation e\n" +
            "where  c.object_id = ?\n" +
            "and    c.daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')\n" +
            "and    c.calc_type='EQUATIONS'\n" +
            "and    e.object_id=c.object_id\n" +
            "and    e.daytime=c.daytime\n" +
            "UNION ALL\n" +
            "select e.object_id,to_char(e.daytime,'yyyy-mm-dd\"T\"hh24:mi:ss') as daytime,e.exec_order,Nvl(e.disabled_ind,'N') as disabled_ind," +
            "ec_calc_equation.iterations(e.object_id,e.daytime,e.seq_no) as iterations,ec_calc_equation.condition(e.object_id,e.daytime,e.seq_no) as condition," +
            "ec_calc_equation.equation(e.object_id,e.daytime,e.seq_no) as equation, e.class_name, e.approval_state, e.rec_id\n" +
            "from   ov_calculation c\n" +
            ",      dv_calc_equation e\n" +
            ",(select implementing_calc_id,daytime\n" +
            "  from   ov_calc_process_element\n" +
            "  start with calculation_id=? and daytime=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')\n" +
            "  connect by calculation_id=prior implementing_calc_id and daytime=prior daytime\n" +
            ") cpe\n" +
            "where  c.object_id=cpe.implementing_calc_id\n" +
            "and    c.daytime=cpe.daytime\n" +
            "and    c.object_id=e.object_id\n" +
            "and    c.daytime=e.daytime\n" +
            "and    c.calc_type='EQUATIONS'";

    /**
     * Transitions whose from or to element belongs to the walked element set at the same daytime.
     * A transition with both ends inside the set joins twice, once per end, which is why the
     * select uses distinct.
     */
    private static final String SELECT_CALC_PROCESS_TRANSITION =
            "\n" +
            "select distinct cpt.object_id, cpt.code, cpt.name, to_char(cpt.daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') as daytime, " +
            "to_char(cpt.end_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') as end_date, cpt.decision_value, cpt.calculation_id, " +
            "cpt.from_element_id, cpt.to_element_id, cpt.class_name, cpt.approval_state, cpt.rec_id\n" +
            "from (\n" +
            "  select *\n" +
            "  from   ov_calc_process_element\n" +
            "  start with calculation_id=? and daytime=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')\n" +
            "  connect by calculation_id=prior implementing_calc_id and daytime=prior daytime\n" +
            ") cpe\n" +
            ", ov_calc_process_transition cpt\n" +
            "where cpe.daytime=cpt.daytime\n" +
            "and  (cpe.object_id = cpt.from_element_id or cpe.object_id = cpt.to_element_id)";
    
    /**
     * Three parameters: the calculation id twice and the profile code. The inner union lists the
     * top calculation id plus every implementing calculation reached by a walk that, unlike the
     * other queries, does not filter on daytime; null ids are dropped. readCalcLogProfileOverrides
     * uses param_code_type to decide whether the raw param_value or param_alt_code is kept for
     * each row.
     */
    private static final String SELECT_CALC_LOG_PRFL_OVRD =
            "\n" +
            "select o.object_id\n" +
            ",      o.param_code\n" +
            ",      o.param_value\n" +
            ",      ec_prosty_codes.alt_code(o.param_code, 'CALC_LOG_PROFILE_PARAM') param_code_type\n" +
            ",      ec_prosty_codes.alt_code(o.param_value, ec_prosty_codes.alt_code(o.param_code, 'CALC_LOG_PROFILE_PARAM')) param_alt_code\n" +
            "from (\n" +
            "   select object_id from (\n" +
            "       select to_char(?) as object_id from dual\n" +
            "       union\n" +
            "       select distinct implementing_calc_id as object_id\n" +
            "       from ov_calc_process_element\n" +
            "       start with calculation_id=?\n" +
            "       connect by calculation_id=prior implementing_calc_id\n" +
            "   ) t\n" +
            "   where t.object_id is not null\n" +
            ") c, calc_log_prfl_param_ovrd o\n" +
            "where o.object_id=c.object_id and o.profile_code=?";
    
    /**
     * Values of calc_type that buildCalculation compares with equals; any other value, including
     * null or a different letter case, is rejected there as a configuration error.
     */
    public static class CalcType{
        public static final String PROCESS="PROCESS";
        public static final String EQUATIONS="EQUATIONS";
        public static final String WORKBOOK="WORKBOOK";
        public static final String LIBRARY="LIBRARY";
    }
    
    /**
     * Values of calc_proc_elm_type that buildCalculation maps to entry, exit, step and decision
     * elements; any other value raises a configuration error while building the process.
     */
    public static class CalcProcElmType{
        public static final String START="START";
        public static final String STOP="STOP";
        public static final String STEP="STEP";
        public static final String DECISION="DECISION";
    }
    
    
    /**
     * Private subclass of CalculationException used for read and configuration failures in this
     * reader, so callers see it through the CalculationException declared by readCalculation.
     */
    private static class ConfigurationException extends CalculationException{

        private static final long serialVersionUID = 1L;

        public ConfigurationException(String message){
            super(message);
        }
        
        public ConfigurationException(String message, Throwable cause){
            super(message, cause);
        }
    }

    /**
     * One ov_calculation row. equationDTOs and logPrflParamValueByCode start empty and are filled
     * later by readCalculationTree, so buildCalculation can iterate and pass them without null
     * checks.
     */
    private static class CalculationDTO {
        protected String path;
        protected String objectId;
        protected String daytime;
        protected String endDate;
        protected String code;
        protected String name;
        protected String calcType;
        protected String calcPeriod;
        protected String calcScope;
        protected String calcContextId;
        protected String calcContextCode;
        protected String implCalculationId;
        protected String className;
        protected String approvalState;
        protected String recId;
        /**
         * Bytes of the workbook template; stays null when the BLOB is null or empty, and is then
         * handed as null to the Spreadsheet constructor.
         */
        protected byte[] xlsTemplateByteArray;
        protected List<CalcEquationDTO> equationDTOs = new ArrayList<CalcEquationDTO>();
        /**
         * Log profile overrides for this calculation keyed by parameter code; the same map object
         * is handed to the Equations, Spreadsheet or Process constructor.
         */
        protected Map<String, String> logPrflParamValueByCode = new HashMap<String, String>();
        
        /**
         * Diagnostic text for debug logging and error messages; the workbook template is reported
         * by its length only, with 0 when absent.
         */
        public String asString(){
            return "className='" + className + "', path='" + path +
                    ", 'objectId='" + objectId + "', " +
                    "daytime='" + daytime + "', " +
                    "endDate='" + endDate + "', " +
                    "code='" + code + "', " +
                    "name='" + name + "', " +
                    "calcType='" + calcType + "', " +
                    "calcPeriod='" + calcPeriod + "', " +
                    "calcScope='" + calcScope + "', " +
                    "calcContextId='" + calcContextId + "', " +
                    "calcContextCode='" + calcContextCode + "', " +
                    "xlsTemplateByteArray.length=" + (xlsTemplateByteArray == null ? 0 : xlsTemplateByteArray.length) + ", " +
                    "approvalState='" + approvalState + "'," +
                    "recId='" + recId + "'";
        }
    }
    
    /**
     * One ov_calc_process_element row; iterationDTOs is filled by readCalculationTree from the
     * iteration query and consulted by buildCalculation for STEP elements.
     */
    private static class CalcProcessElementDTO {
        protected String objectId;
        protected String daytime;
        protected String endDate;
        protected String calculationId;
        protected String code;
        protected String name;
        protected String implCalcId;
        protected String implCalcType;
        protected String calcProcElmType;
        protected int iterationCount;
        protected String className;
        protected String approvalState;
        protected String recId;
        public List<CalcProcElemIterationDTO> iterationDTOs = new ArrayList<CalcProcElemIterationDTO>();
        
        public String asString(){
            return "className='" + className + "', " +
                    "objectId='" + objectId + "', " +
                    "daytime='" + daytime + "', " +
                    "endDate='" + endDate + "', " +
                    "calculationId='" + calculationId + "', " +
                    "code='" + code + "', " +
                    "name='" + name + "', " +
                    "implCalcId='" + implCalcId + "', " +
                    "implCalcType='" + implCalcType + "', " +
                    "calcProcElmType='" + calcProcElmType + "', " +
                    "iterationCount=" + iterationCount + ", " +
                    "approvalState='" + approvalState + "'," +
                    "recId='" + recId + "'";
        }
    }
    
    /**
     * One dv_calc_proc_elm_iteration row, belonging to the process element whose objectId and
     * daytime it carries; readCalculationTree groups it under that element by objectId.
     */
    private static class CalcProcElemIterationDTO implements Comparable<CalcProcElemIterationDTO>{
        protected String objectId;
        protected String daytime;
        protected Integer seqNo;
        protected String iteratorName;
        protected String calcSetName;
        protected String iterationType;
        protected String calculationId;
        protected String className;
        protected String approvalState;
        protected String recId;
        
        public String asString(){
            return "className='" + className + "', " +
                    "objectId='" + objectId + "', " +
                    "daytime='" + daytime + "', " +
                    "seqNo=" + seqNo + ", " +
                    "iteratorName='" + iteratorName + "', " +
                    "calcSetName='" + calcSetName + "', " +
                    "iterationType='" + iterationType + "', " +
                    "calculationId='" + calculationId + "'" +
                    ", " +
                    "approvalState='" + approvalState + "'," +
                    "recId='" + recId + "'";
        }

        // Orders by object id, then daytime, then seq_no
        @Override
        public int compareTo(CalcProcElemIterationDTO that){
            int cmp = this.objectId.compareTo(that.objectId);
            if(cmp==0){
                cmp = this.daytime.compareTo(that.daytime);
                if(cmp==0){
                    // seqNo comes from ResultSet.getInt, which yields 0 for a SQL NULL, so this
                    // comparison sees 0 rather than null for a missing sequence number.
                    cmp = this.seqNo.compareTo(that.seqNo);
                }
            }
            return cmp;
        }
        
        /**
         * Maps iteration_type to the group-versions flag given to ProcessElementIteration:
         * VERSIONS gives false, OBJECTS gives true, and null or empty falls back to the inverse of
         * the versioning backwards-compatibility setting, e.g. true when that setting is disabled.
         * Any other text, including a different letter case such as "objects", throws, which
         * aborts the whole build.
         */
        public boolean getGroupVersionsInd() throws ConfigurationException{
            if("VERSIONS".equals(this.iterationType)){
                return false;
            }else if("OBJECTS".equals(this.iterationType)){
                return true;
            }else if(this.iterationType == null || this.iterationType.length() == 0){
                // Set iteration type and group_versions_ind according to configuration file
                return !CalcParameters.isVersioningBackwardsCompatibilityEnabled();
            }else{
                throw new ConfigurationException("Invalid iteration type: " + this.iterationType);
            }
        }
    }
    
    /**
     * One equation row; the three Documents are null when the matching CLOB was null or empty.
     * buildCalculation sorts these through compareTo so the equations of one calculation version
     * are compiled in exec_order.
     */
    private static class CalcEquationDTO implements Comparable<CalcEquationDTO>{
        protected String objectId;
        protected String daytime;
        protected Integer execOrder;
        protected String disabledInd;
        protected Document iterationDoc;
        protected Document conditionDoc;
        protected Document equationsDoc;
        protected String className;
        protected String approvalState;
        protected String recId;
        
        public String asString(){
            return "className='" + className + "', " +
                    "objectId='" + objectId + "', " +
                    "daytime=" + daytime + ", " +
                    "execOrder=" + execOrder + ", " +
                    "disabledInd='" + disabledInd + "', " +
                    "iterationDoc='" + iterationDoc + "', " +
                    "conditionDoc='" + conditionDoc + "', " +
                    "equationsDoc='" + equationsDoc + "'" +
                    ", " +
                    "approvalState='" + approvalState + "'," +
                    "recId='" + recId + "'";
        }

        // Orders by object id, then daytime, then exec_order
        @Override
        public int compareTo(CalcEquationDTO that){
            int cmp = this.objectId.compareTo(that.objectId);
            if(cmp==0){
                cmp = this.daytime.compareTo(that.daytime);
                if(cmp==0){
                    // execOrder also comes from getInt, so a NULL exec_order sorts as 0; two
                    // equations with the same exec_order compare equal, and the stable
                    // Collections.sort keeps them in query order.
                    cmp = this.execOrder.compareTo(that.execOrder);
                }
            }
            return cmp;
        }
    }

    /**
     * One ov_calc_process_transition row; of its fields, calculationId selects the owning process
     * and fromElementId, toElementId and decisionValue are passed to addTransition.
     */
    private static class CalcProcessTransitionDTO {
        protected String objectId;
        protected String daytime;
        protected String endDate;
        protected String calculationId;
        protected String code;
        protected String name;
        protected String fromElementId;
        protected String toElementId;
        protected String decisionValue;
        protected String className;
        protected String approvalState;
        protected String recId;

        public String asString() {
            return "className='" + className + "', " +
                   "objectId='" + objectId + "', " +
                   "daytime='" + daytime + "', " +
                   "endDate='" + endDate + "', " +
                   "calculationId='" + calculationId + "', " +
                   "code='" + code + "', " +
                   "name='" + name + "', " +
                   "fromElementId='" + fromElementId + "', " +
                   "toElementId='" + toElementId + "', " +
                   "decisionValue='" + decisionValue + "'" +
                   ", " +
                   "approvalState='" + approvalState + "'," +
                   "recId='" + recId + "'";
        }
    }
    
    /**
     * Result of readCalculationTree. The first two collections are values views of local HashMaps,
     * so their iteration order is unspecified; the transitions list keeps query order.
     */
    private static class CalculationTreeDTO{
        Collection<CalculationDTO> calculationDTOs;
        Collection<CalcProcessElementDTO> calcProcessElementDTOs;
        Collection<CalcProcessTransitionDTO> calcProcessTransitionDTOs;
        
        public CalculationTreeDTO(Collection<CalculationDTO> calculationDTOs, Collection<CalcProcessElementDTO> calcProcessElementDTOs, Collection<CalcProcessTransitionDTO> calcProcessTransitionDTOs){
            this.calculationDTOs = calculationDTOs;
            this.calcProcessElementDTOs = calcProcessElementDTOs;
            this.calcProcessTransitionDTOs = calcProcessTransitionDTOs;
        }
    }
    
    
    
    private Logger log = Logger.getLogger(this.getClass().getName()); 
    
    /**
     * One interpreter per reader, reused for every equation compiled by buildCalculation,
     * including the equations of libraries read recursively through readCalculation.
     */
    private MathmlInterpreter mathMLInterpreter = MathmlInterpreter.createInterpreterForNewEngine();

    // Calculations already read, covering both top-level calculations and libraries
    private HashMap<String, ICalculation> readCalculationsByObjectId = new HashMap<String, ICalculation>();
    
    // Used to detect recursive calls
    private HashSet<String> calculationIdsBeingProcessed = new HashSet<String>();
    
    
    // Dates are in the form YYYY-MM-DDTHH24:MI:SS
    public ICalculation readCalculation(String calculationId, String periodStartDate, String periodEndDate, String calcLogProfileOvrdCode) throws CalculationException{
        // The cache is keyed by id alone, so a second call with a different period or override
        // code returns the calculation built by the first call.
        if(readCalculationsByObjectId.containsKey(calculationId)){
            return readCalculationsByObjectId.get(calculationId);
        }else{
            // Example: process A contains a LIBRARY calculation whose implCalculationId is A.
            // readCalculation(A) adds A to the set, buildCalculation reaches the library and calls
            // readCalculation(A) again; A is not yet cached but is in the set, so this throws
            // instead of recursing without end.
            if(calculationIdsBeingProcessed.contains(calculationId)){
                throw new ConfigurationException("Recursive library call detected, calculation with id '" + calculationId + "' called recursively.");
            }
            calculationIdsBeingProcessed.add(calculationId);
            try{
                CalculationTreeDTO calcTree = this.readCalculationTree(calculationId, periodStartDate, periodEndDate, calcLogProfileOvrdCode);
                ICalculation calc = this.buildCalculation(calculationId, calcTree, periodStartDate, periodEndDate);
                // The calculation is cached only after both the read and the build succeed, so a
                // failure at any step leaves no entry for this id.
                this.readCalculationsByObjectId.put(calculationId, calc);
                return calc;
            }finally{
                // Removing the id in finally clears the in-progress mark on failure too, so a
                // later call for the same id starts over instead of being reported as recursive.
                calculationIdsBeingProcessed.remove(calculationId);
            }
        }
    }

    /**
     * Returns the live values view of the cache, holding library targets as well as top-level
     * calculations; it grows as later reads add entries.
     */
    public Collection<ICalculation> getReadTopLevelCalculations(){
        return this.readCalculationsByObjectId.values();
    }

    // Note: calculationId is not necessarily id of top-level element of the tree. It could be a library
    private ICalculation buildCalculation(String calculationId, CalculationTreeDTO calcTree, String periodStartDate, String periodEndDate) throws CalculationException{
        
        // Maps object id to built calculation for this tree only. A LIBRARY is stored under the
        // library row's own id and also under the id returned by the imported calculation's
        // getObjectId, so process elements naming either id find the same object.
        Map<String, ICalculation> calculationByObjectId = new HashMap<String, ICalculation>();
        
        // First pass builds every calculation in the tree; it must finish before the element pass,
        // which looks up both parent processes and step or decision implementations in
        // calculationByObjectId.
        for(CalculationDTO calcDTO : calcTree.calculationDTOs){
            ICalculation calc = null;
            
            if(CalcType.EQUATIONS.equals(calcDTO.calcType)){
                Equations equations = new Equations(calcDTO.calcContextId, calcDTO.objectId,
                        calcDTO.daytime, calcDTO.code, calcDTO.name, calcDTO.calcScope, calcDTO.logPrflParamValueByCode);
                // Sorting by object id, daytime and exec_order puts this calculation's equations
                // in execution order; readCalculationTree groups equations by object id, so all
                // entries here share one id.
                Collections.sort(calcDTO.equationDTOs);
                int sz = calcDTO.equationDTOs.size();
                if(log.isDebugEnabled()) log.debug(sz + " equations to compile for calculation: " + calcDTO.asString());
                for(int i=0; i<sz; i++){
                    CalcEquationDTO eqnDto = calcDTO.equationDTOs.get(i);
                    // Anything other than exactly "Y" counts as enabled. Disabled equations are
                    // skipped but still counted in sz, so the "i+1 of sz" numbers in logs and
                    // errors are positions in the sorted list including disabled ones.
                    if(!"Y".equals(eqnDto.disabledInd)){
                        if(log.isDebugEnabled()) log.debug("Compile equation " + (i+1) + " of " + sz + ":\n"
                                + "Iterations:\n" + (eqnDto.iterationDoc == null ? "" : eqnDto.iterationDoc.asXML()) + "\n"
                                + "Condition:\n" + (eqnDto.conditionDoc == null ? "" : eqnDto.conditionDoc.asXML()) + "\n"
                                + "Equation:\n" + (eqnDto.equationsDoc == null ? "" : eqnDto.equationsDoc.asXML())
                        );
                        // Compile each equations in turn
                        try{
                            // Identifier passed to the compiler for this equation, e.g. path "P",
                            // code "C1" and exec_order 3 give "P (C1) - Eq[3]".
                            String id = calcDTO.path + " (" + calcDTO.code + ") - Eq[" + eqnDto.execOrder + "]"; 
                            CompiledMathml equation = mathMLInterpreter.compileSingleEquation(id, eqnDto.iterationDoc, eqnDto.conditionDoc, eqnDto.equationsDoc);
                            // Equations are added in sorted order together with their exec_order,
                            // so the built Equations object receives both the ordering key and the
                            // compiled form.
                            equations.addEquation(eqnDto.execOrder, equation);
                        }catch(CalculationException e){
                            // The message carries the 1-based position in the sorted list, the
                            // total count and the calculation's fields from asString.
                            throw new ConfigurationException("Failed to compile equation " + (i+1) + " (of " + sz + ") for calculation " + calcDTO.asString());
                        }
                    }
                }
                calc = equations;
                
            }else if(CalcType.WORKBOOK.equals(calcDTO.calcType)){
                // Build a spreadsheet calculation
                calc = new Spreadsheet(calcDTO.calcContextId, calcDTO.objectId, calcDTO.daytime,
                        calcDTO.code, calcDTO.name, calcDTO.calcScope, calcDTO.xlsTemplateByteArray, calcDTO.logPrflParamValueByCode);
                
            }else if(CalcType.PROCESS.equals(calcDTO.calcType)){
                // Build process
                calc = new com.ec.frmw.bs.calc.engine.calculation.process.Process(calcDTO.calcContextId, calcDTO.objectId, calcDTO.daytime,
                        calcDTO.code, calcDTO.name, calcDTO.calcScope, calcDTO.logPrflParamValueByCode);
                
            }else if(CalcType.LIBRARY.equals(calcDTO.calcType)){
                
                // Import the calculation referenced by a library
                calc = this.readCalculation(calcDTO.implCalculationId, periodStartDate, periodEndDate, null);
                // calc comes from the recursive readCalculation above, called with a null override
                // code, so the imported calculation receives no log profile overrides from this
                // call and, if already cached, is returned as built before. Storing it under the
                // library row's id lets a STEP or DECISION element whose implCalcId is that row
                // resolve to the imported calculation.
                calculationByObjectId.put(calcDTO.objectId, calc);
                
            }else{
                // This should never happen unless the database is not configured correctly
                throw new ConfigurationException("Found an unknown calculation type '" + calcDTO.calcType + "' for calculation " + calcDTO.asString());
            }
            // For PROCESS, EQUATIONS and WORKBOOK this registers the new calculation under its own
            // id; for a library it adds a second key, the id reported by the imported calculation.
            calculationByObjectId.put(calc.getObjectId(), calc);
        }

        // Second pass: each element is attached to the process named by its calculationId. Element
        // rows come from a HashMap values view, so they are added in unspecified order.
        for(CalcProcessElementDTO procElmDTO : calcTree.calcProcessElementDTOs){
            // assumes that calc_process_element refers to a calculation of type 'process'
            ICalculation calculation = calculationByObjectId.get(procElmDTO.calculationId);
            // Elements are accepted only on PROCESS calculations; any other type found under
            // calculationId is reported as InvalidConfigurationException rather than
            // ConfigurationException.
            if(calculation instanceof com.ec.frmw.bs.calc.engine.calculation.process.Process){
                
                // Adds the process element to the parent process
                com.ec.frmw.bs.calc.engine.calculation.process.Process process = (com.ec.frmw.bs.calc.engine.calculation.process.Process)calculation;
                
                IProcessElement element = null;
                
                if(CalcProcElmType.START.equals(procElmDTO.calcProcElmType)){
                    element = new EntryElement(procElmDTO.objectId, procElmDTO.code, procElmDTO.name);
                
                }else if(CalcProcElmType.STOP.equals(procElmDTO.calcProcElmType)){
                    element = new ExitElement(procElmDTO.objectId, procElmDTO.code, procElmDTO.name);
                
                }else if(CalcProcElmType.STEP.equals(procElmDTO.calcProcElmType)){
                    List<ProcessElementIteration> iterations = new ArrayList<ProcessElementIteration>();
                    
                    // there are as many iterations as there are dv_calc_proc_elm_iteration
                    // records in db for the process element in question. Accessed only if we are in STEP type
                    
                    Collections.sort(procElmDTO.iterationDTOs);
                    
                    for(int i=0; i<procElmDTO.iterationDTOs.size(); i++){
                        // read the iteration dtos
                        CalcProcElemIterationDTO iterationDTO = procElmDTO.iterationDTOs.get(i);
                        iterations.add(new ProcessElementIteration(iterationDTO.iteratorName, iterationDTO.calcSetName, iterationDTO.getGroupVersionsInd()));
                    }
                    IProcessElement  processElement = new ProcessElement(procElmDTO.objectId, procElmDTO.code, procElmDTO.name, iterations);
                    // implCalcId is resolved against calculations built in the first pass, which
                    // includes the library aliases stored there.
                    ICalculation implementation = calculationByObjectId.get(procElmDTO.implCalcId);
                    processElement.registerImplementation(implementation);
                    element = processElement;
                
                }else if(CalcProcElmType.DECISION.equals(procElmDTO.calcProcElmType)){
                    // A decision element has no iterations; like a step, it is bound to the
                    // calculation named by implCalcId.
                    DecisionElement decision = new DecisionElement(procElmDTO.objectId, procElmDTO.code, procElmDTO.name);
                    ICalculation implementation = calculationByObjectId.get(procElmDTO.implCalcId);
                    decision.registerImplementation(implementation);
                    element = decision;
                }else{
                    // This should never happen unless the database is not configured correctly
                    throw new ConfigurationException("Unknown calc_proc_elm_type encountered: " + procElmDTO.asString());
                }

                // All elements of every process are added in this pass before the third pass adds
                // transitions, which name elements by id.
                process.addElement(element);
            
            }else{
                throw new InvalidConfigurationException("Cannot add calc_process_element to a calculation of type '" + calculation.getType() + "' (calc_process_element: " + procElmDTO.asString() + ")");
            }
        }
        
        // Third pass: each transition is attached to the process named by its calculationId, using
        // the from and to element ids and decision value exactly as read.
        for(CalcProcessTransitionDTO procTransDTO : calcTree.calcProcessTransitionDTOs){
            ICalculation calculation = calculationByObjectId.get(procTransDTO.calculationId);
            if(calculation instanceof com.ec.frmw.bs.calc.engine.calculation.process.Process){
                com.ec.frmw.bs.calc.engine.calculation.process.Process process = (com.ec.frmw.bs.calc.engine.calculation.process.Process)calculation;
                // Set the transitions
                process.addTransition(procTransDTO.fromElementId, procTransDTO.toElementId, procTransDTO.decisionValue);
            }else{
                throw new InvalidConfigurationException("Cannot add calc_process_transition to a calculation of type '" + calculation.getType() + "' (calc_process_transition: " + procTransDTO.asString() + ")");
            }
        }
        
        // Returns the calculation for the requested id, whose DTO readCalculationTree has checked
        // for; when that row is a LIBRARY, the imported calculation is returned.
        return calculationByObjectId.get(calculationId);
    }
    
    
    /**
     * Runs the queries in a fixed order: the main version first, because its daytime becomes
     * versionDate for every later query; then sub-calculations, equations, process elements,
     * iterations and transitions; overrides last. Rows are keyed by object id so later rows can be
     * attached, equations to their calculation and iterations to their element.
     */
    private CalculationTreeDTO readCalculationTree(String calculationId, String periodStartDate, String periodEndDate, String calcLogProfileOvrdCode) throws CalculationException{
        Map<String, CalculationDTO> calculationDTOByObjectId = new HashMap<String, CalculationDTO>(); 
        Map<String, CalcProcessElementDTO> calcProcessElementDTOByObjectId = new HashMap<String, CalcProcessElementDTO>();

        // Select main calculation
        for(CalculationDTO dto : this.readCalculations(SELECT_MAIN_CALCULATION, calculationId, periodStartDate, periodEndDate)){
            // If the main query returns more than one row for the id, the last row read replaces
            // the earlier ones in this map.
            calculationDTOByObjectId.put(dto.objectId, dto);
        }

        // Thrown when no version covers the entire period, e.g. when the period starts before the
        // first version or runs past a version's end date.
        if(!calculationDTOByObjectId.containsKey(calculationId)){
            throw new ConfigurationException("No valid main calculation found for transaction period.");
        }
        // versionDate is the selected version's daytime, returned as text in the same format
        // to_date expects, so it can be bound unchanged into every later query.
        String versionDate = calculationDTOByObjectId.get(calculationId).daytime;
        
        for(CalculationDTO dto : this.readCalculations(SELECT_SUB_CALCULATIONS, calculationId, versionDate)){
            // A sub-calculation row whose id is already a key replaces the earlier DTO, including
            // any DTO stored for the main calculation.
            calculationDTOByObjectId.put(dto.objectId, dto);
        }
        // Get all calc equations
        for(CalcEquationDTO dto : this.readCalcEquations(calculationId, versionDate)){
            // Each equation is grouped under the calculation DTO with its object id; the equation
            // query draws from the main calculation and the same walk as the sub-calculation
            // query.
            calculationDTOByObjectId.get(dto.objectId).equationDTOs.add(dto);
        }
        
        // Get calc process elements
        for(CalcProcessElementDTO dto : this.readCalcProcessElements(calculationId, versionDate)){
            calcProcessElementDTOByObjectId.put(dto.objectId, dto);
        }
        // Get calc proc elm iterations
        for(CalcProcElemIterationDTO dto : this.readCalcProcElemIterations(calculationId, versionDate)){
            // Iterations are grouped under their element by object id; the iteration query walks
            // the same element set as the element query.
            calcProcessElementDTOByObjectId.get(dto.objectId).iterationDTOs.add(dto);
        }
        
        // Get calculation transitions
        List<CalcProcessTransitionDTO> calcProcessTransitionDTOs = this.readCalcProcessTransitions(calculationId, versionDate);
        
        // Overrides are read only when a profile code is given; buildCalculation passes null when
        // importing libraries.
        if(calcLogProfileOvrdCode!=null){
            Map<String, Map<String,String>> valueByCodeById = this.readCalcLogProfileOverrides(calculationId, versionDate, calcLogProfileOvrdCode);
            for(String objectId : valueByCodeById.keySet()){
                CalculationDTO dto = calculationDTOByObjectId.get(objectId);
                // The override walk does not filter on daytime, so it can return ids of
                // calculations outside this version's tree; those are logged and skipped.
                if(dto==null){
                    log.warn("Skipping calc_log_prfl_param_ovrd for unknown calculation '" + objectId + "'.");
                }else{
                    Map<String, String> valueByCode = valueByCodeById.get(objectId);
                    for (Map.Entry<String, String> entry : valueByCode.entrySet()) {
                        // Entries are copied into the DTO's existing map, replacing any earlier
                        // value with the same parameter code.
                        dto.logPrflParamValueByCode.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        
        return new CalculationTreeDTO(calculationDTOByObjectId.values(), calcProcessElementDTOByObjectId.values(), calcProcessTransitionDTOs);
    }

    /**
     * Binds each parameter as a string in order, so the caller must pass them in the placeholder
     * order of the query: three for the main query, two for the sub-calculation query. Returns the
     * rows in query order.
     */
    private List<CalculationDTO> readCalculations(String query, String... parameters) throws CalculationException{
        List<CalculationDTO> dtoList = new ArrayList<CalculationDTO>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The query text and parameters are logged at info level before the connection is
            // opened.
            log.info(StringHelper.getSqlQueryLogMessage("Select calculations", query, (Object[])parameters));
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(query);
            for (int i = 0; i < parameters.length; i++) {
                stmt.setString(i + 1, parameters[i]);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                CalculationDTO dto = new CalculationDTO();
                dto.path = rs.getString("path");
                dto.objectId = rs.getString("object_id");
                dto.daytime = rs.getString("daytime");
                dto.endDate = rs.getString("end_date");
                dto.code = rs.getString("code");
                dto.name = rs.getString("name");
                dto.calcType = rs.getString("calc_type");
                dto.calcPeriod = rs.getString("calc_period");
                dto.calcScope = rs.getString("calc_scope");
                dto.calcContextId = rs.getString("calc_context_id");
                dto.calcContextCode = rs.getString("calc_context_code");
                dto.implCalculationId = rs.getString("impl_calculation_id");
                dto.className = rs.getString("class_name");
                dto.approvalState = rs.getString("approval_state");
                dto.recId = rs.getString("rec_id");
                // xls_template comes from a database function; a null or zero-length BLOB leaves
                // the template null.
                Blob blob= rs.getBlob("xls_template");
                if(blob!=null && blob.length()>0){
                    // JDBC BLOB positions start at 1, so this reads the whole BLOB; the long
                    // length is narrowed to int for getBytes.
                    dto.xlsTemplateByteArray = blob.getBytes(1, (int)blob.length());
                }
                if(log.isDebugEnabled()) log.debug("Retrieved record: " + dto.asString());
                dtoList.add(dto);
            }
            if(log.isDebugEnabled()) log.debug("Number of calculation records retrieved=" + dtoList.size());
            
        } catch (SQLException e) {
            // SQL and JNDI lookup failures are both wrapped as ConfigurationException with the
            // original as cause.
            throw new ConfigurationException("Failed to read calculations. ", e);
        } catch (NamingException e) {
            throw new ConfigurationException("Failed to read calculations. ", e);
        } finally {
            // cleanUp runs whether the loop finished or threw, releasing the connection, statement
            // and result set acquired above.
            ConnectionFactory.cleanUp(conn, stmt, rs);
            rs = null;
            stmt = null;
            conn = null;
        }

        return dtoList;
    }
    
    /**
     * Returns equation rows for the top calculation and every EQUATIONS sub-calculation at the
     * version daytime, in query order; buildCalculation does the sorting.
     */
    private List<CalcEquationDTO> readCalcEquations(String calculationId, String daytime) throws CalculationException{
        List<CalcEquationDTO> dtoList = new ArrayList<CalcEquationDTO>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            log.info(StringHelper.getSqlQueryLogMessage("Select calc_equations", SELECT_CALC_EQUATION, calculationId, daytime, calculationId, daytime));
            
            int recordCount=0;
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(SELECT_CALC_EQUATION);
            // calculationId and daytime are bound twice, once for each UNION ALL branch.
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            stmt.setString(3, calculationId);
            stmt.setString(4, daytime);

            rs = stmt.executeQuery();
            while (rs.next()) {
                CalcEquationDTO dto = new CalcEquationDTO();
                dto.objectId = rs.getString("object_id");
                dto.daytime = rs.getString("daytime");
                // getInt returns 0 for SQL NULL, so a missing exec_order sorts as 0 and appears as
                // Eq[0] in the equation identifier.
                dto.execOrder = rs.getInt("exec_order");
                dto.disabledInd = rs.getString("disabled_ind");
                // Each CLOB is parsed into a dom4j Document, or null when empty; parse errors
                // surface as DocumentException or IOException and are wrapped below.
                dto.iterationDoc = this.readClobDocument(rs.getClob("iterations"));
                dto.conditionDoc = this.readClobDocument(rs.getClob("condition"));
                dto.equationsDoc = this.readClobDocument(rs.getClob("equation"));
                dto.className = rs.getString("class_name");
                dto.approvalState = rs.getString("approval_state");
                dto.recId = rs.getString("rec_id");
                dtoList.add(dto);
                if(log.isDebugEnabled()) log.debug("Retrieved record: " + dto.asString());
                recordCount++;
            }
            if(log.isDebugEnabled()) log.debug("Number of calc_equation records retrieved=" + recordCount + ".");
            
        } catch (SQLException e) {
            throw new ConfigurationException("Failed to read calc_equations. ", e);
        } catch (NamingException e) {
            throw new ConfigurationException("Failed to read calc_equations. ", e);
        } catch(DocumentException e) {
            throw new ConfigurationException("Failed to read calc_equations. ", e);
        } catch (IOException e) {
            throw new ConfigurationException("Failed to read calc_equations. ", e);
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
            rs = null;
            stmt = null;
            conn = null;
        }

        return dtoList;
    }
    
    /**
     * Returns every process element reached by the walk, including those of the top calculation,
     * at the version daytime.
     */
    private List<CalcProcessElementDTO> readCalcProcessElements(String calculationId, String daytime) throws CalculationException{
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<CalcProcessElementDTO> dtoList = new ArrayList<CalcProcessElementDTO>();

        try {
            log.info(StringHelper.getSqlQueryLogMessage("Select calc_process_elements",SELECT_CALC_PROCESS_ELEMENT, calculationId, daytime));
            
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(SELECT_CALC_PROCESS_ELEMENT);
            stmt.setString(1, calculationId); // calculation_id
            stmt.setString(2, daytime);       // daytime  
            rs = stmt.executeQuery();
            while (rs.next()) {
                CalcProcessElementDTO dto = new CalcProcessElementDTO();
                dto.objectId = rs.getString("object_id");
                dto.daytime = rs.getString("daytime");
                dto.endDate = rs.getString("end_date");
                dto.calculationId = rs.getString("calculation_id");
                dto.code = rs.getString("code");
                dto.name = rs.getString("name");
                dto.implCalcId = rs.getString("implementing_calc_id");
                dto.implCalcType = rs.getString("implementing_calc_type");
                dto.calcProcElmType = rs.getString("calc_proc_elm_type");
                dto.iterationCount = rs.getInt("iteration_count");
                dto.className = rs.getString("class_name");
                dto.approvalState = rs.getString("approval_state");
                dto.recId = rs.getString("rec_id");
                if(log.isDebugEnabled()) log.debug("Retrieved record: " + dto.asString());
                dtoList.add(dto);
            }
            if(log.isDebugEnabled()) log.debug("Number of calc_process_element records retrieved=" + dtoList.size());
            
        } catch (SQLException e) {
            throw new ConfigurationException("Failed to read calc_process_elements. ", e);
        } catch (NamingException e) {
            throw new ConfigurationException("Failed to read calc_process_elements. ", e);
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
            rs = null;
            stmt = null;
            conn = null;
        }
        
        return dtoList;
    }
    
    /**
     * Returns iteration rows for all walked elements; the query orders by seq_no, and
     * buildCalculation sorts them again per element.
     */
    private List<CalcProcElemIterationDTO> readCalcProcElemIterations(String calculationId, String daytime) throws CalculationException{
        List<CalcProcElemIterationDTO> dtoList = new ArrayList<CalcProcElemIterationDTO>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            log.info(StringHelper.getSqlQueryLogMessage("Select calc_proc_elm_iterations ",SELECT_CALC_PROC_ELM_ITERATION, calculationId, daytime));
            
            int recordCount=0;
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(SELECT_CALC_PROC_ELM_ITERATION);
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                CalcProcElemIterationDTO dto = new CalcProcElemIterationDTO();
                dto.objectId = rs.getString("object_id");
                dto.daytime = rs.getString("daytime");
                // getInt gives 0 for a NULL seq_no, which keeps compareTo free of null seqNo
                // values.
                dto.seqNo = rs.getInt("seq_no");
                dto.iteratorName = rs.getString("iterator_name");
                dto.calcSetName = rs.getString("calc_set_name");
                dto.iterationType = rs.getString("iteration_type");
                dto.calculationId = rs.getString("calculation_id");
                dto.className = rs.getString("class_name");
                dto.approvalState = rs.getString("approval_state");
                dto.recId = rs.getString("rec_id");
                if(log.isDebugEnabled()) log.debug("Retrieved record: " + dto.asString());
                dtoList.add(dto);
                recordCount++;
            }
            if(log.isDebugEnabled()) log.debug("Number of calc_proc_elm_iteration records retrieved=" + recordCount + ".");
            
        } catch (SQLException e) {
            throw new ConfigurationException("Failed to read calc_proc_elm_iterations. ", e);
        } catch (NamingException e) {
            throw new ConfigurationException("Failed to read calc_proc_elm_iterations. ", e);
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
            rs = null;
            stmt = null;
            conn = null;
        }

        return dtoList;
    }    
    
    /**
     * Returns transitions touching any walked element; distinct in the query keeps one row per
     * transition even when both ends are in the set.
     */
    private List<CalcProcessTransitionDTO> readCalcProcessTransitions(String calculationId, String daytime) throws CalculationException{
        List<CalcProcessTransitionDTO> dtoList = new ArrayList<CalcProcessTransitionDTO>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            log.info(StringHelper.getSqlQueryLogMessage("Select calc_proc_elm_iterations ",SELECT_CALC_PROCESS_TRANSITION, calculationId, daytime));
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(SELECT_CALC_PROCESS_TRANSITION);
            stmt.setString(1, calculationId);
            stmt.setString(2, daytime);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CalcProcessTransitionDTO dto = new CalcProcessTransitionDTO();
                dto.objectId = rs.getString("object_id");
                dto.daytime = rs.getString("daytime");
                dto.endDate = rs.getString("end_date");
                dto.calculationId = rs.getString("calculation_id");
                dto.code = rs.getString("code");
                dto.name = rs.getString("name");
                dto.fromElementId = rs.getString("from_element_id");
                dto.toElementId = rs.getString("to_element_id");
                dto.decisionValue = rs.getString("decision_value");
                dto.className = rs.getString("class_name");
                dto.approvalState = rs.getString("approval_state");
                dto.recId = rs.getString("rec_id");
                dtoList.add(dto);
                if(log.isDebugEnabled()) log.debug("Retrieved record: " + dto.asString());
            }
            if(log.isDebugEnabled()) log.debug("Number of calc_process_transition records retrieved=" + dtoList.size());
                
        } catch (SQLException e) {
            throw new ConfigurationException("Failed to read calc_process_transitions. ", e);
        } catch (NamingException e) {
            throw new ConfigurationException("Failed to read calc_process_transitions. ", e);
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
            rs = null;
            stmt = null;
            conn = null;
        }
        
        return dtoList;
    }
    
    
    /**
     * Builds object id to (parameter code to value) for the given profile code. With a null code
     * it returns an empty map without opening a connection.
     */
    private Map<String, Map<String,String>> readCalcLogProfileOverrides(String calculationId, String daytime, String calcLogProfileOvrdCode) throws CalculationException{
        Map<String, Map<String,String>> valueByCodeByCalculationId = new HashMap<String, Map<String,String>>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            int recordCount=0;
            
            if(calcLogProfileOvrdCode!=null){
                // Note: daytime is not used
                log.info(StringHelper.getSqlQueryLogMessage("Select calc_log_prfl_ovrds", SELECT_CALC_LOG_PRFL_OVRD, calculationId, calculationId, calcLogProfileOvrdCode));
                
                conn = ConnectionFactory.getConnection();
                stmt = conn.prepareStatement(SELECT_CALC_LOG_PRFL_OVRD);
                // The calculation id is bound both for the first branch of the union and as the
                // walk's starting calculation.
                stmt.setString(1, calculationId);
                stmt.setString(2, calculationId);
                stmt.setString(3, calcLogProfileOvrdCode);
    
                rs = stmt.executeQuery();
                while (rs.next()) {
                    recordCount++;
                    
                    String objectId = rs.getString("object_id");
                    String paramCode = rs.getString("param_code");
                    String paramValue = rs.getString("param_value");
                    String paramCodeType = rs.getString("param_code_type");
                    String paramAltCode = rs.getString("param_alt_code");
                    String record = "object_id='" + objectId + "', " +
                            "param_code='" + paramCode + "', " +
                            "param_value='" + paramValue + "', " +
                            "param_code_type='" + paramCodeType + "', " +
                            "param_alt_code='" + paramAltCode + "'";
                    
                    if(log.isDebugEnabled()) log.debug("Retrieved calc_log_prfl_ovrd record: " + record);
                    
                    // The inner map is created before the type check, so an id whose rows all have
                    // unknown types still appears, with an empty map.
                    if(!valueByCodeByCalculationId.containsKey(objectId)){
                        valueByCodeByCalculationId.put(objectId, new HashMap<String, String>());
                    }
                    
                    // A YES_NO parameter keeps the stored param_value; a CALC_LOG_PROFILE_DEPTH
                    // parameter keeps param_alt_code instead of the raw value. A later row with
                    // the same object id and parameter code replaces the earlier value.
                    if("YES_NO".equals(paramCodeType)){
                        valueByCodeByCalculationId.get(objectId).put(paramCode, paramValue);
                    }else if("CALC_LOG_PROFILE_DEPTH".equals(paramCodeType)){
                        valueByCodeByCalculationId.get(objectId).put(paramCode, paramAltCode);
                    }else{
                        log.warn("Unknown calculation log profile parameter type '" + paramCodeType + "' encountered. ");
                    }
                }
            }
            if(log.isDebugEnabled()) log.debug("Number of calc_log_prfl_ovrd records retrieved=" + recordCount);
            
        } catch (SQLException e) {
            throw new ConfigurationException("Failed to read calc_log_prfl_ovrd. ", e);
        } catch (NamingException e) {
            throw new ConfigurationException("Failed to read calc_log_prfl_ovrd. ", e);
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
            rs = null;
            stmt = null;
            conn = null;
        }
        
        return valueByCodeByCalculationId;
    }
    
    
    /**
     * Returns null for a null or empty CLOB, otherwise parses its character stream with a dom4j
     * SAXReader.
     */
    private Document readClobDocument(Clob clob) throws SQLException, DocumentException, IOException{
        Document doc = null;
        
        if(clob == null || clob.length() == 0){
            doc = null;
        }else{
            Reader reader = null;
            try{
                reader = clob.getCharacterStream();
                SAXReader saxr = new SAXReader();
                // Do not resolve external entities or load external DTDs
                try{
                    saxr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }catch(SAXException e){
                    // A parser that rejects one of these feature names throws SAXException;
                    // wrapping it as DocumentException lets readCalcEquations report it alongside
                    // its other parse failures.
                    throw new DocumentException(e.getMessage(), e);
                }
                doc = saxr.read(reader);
                // Closing here and clearing reader means the finally block closes it again only
                // when setFeature or read threw.
                reader.close();
                reader = null;
            }finally{
                if(reader != null){
                    reader.close();
                }
            }
        }
        // doc stays null for an empty CLOB, which buildCalculation logs as an empty string and
        // passes unchanged to the equation compiler.
        return doc;
    }
}
