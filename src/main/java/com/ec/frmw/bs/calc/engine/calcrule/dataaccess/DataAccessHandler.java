/*
 * Loads the calculation metadata for one context from database views into two meta models, then
 * uses them to read calculation objects and variable values for a period and to write results
 * back. The constructor captures the run parameters. initialize() runs four metadata queries,
 * builds the object meta model (object classes, their implementing classes and attributes, plus a
 * synthetic SYSTEM class), attaches each data class to its owner object class, and then builds the
 * data meta model from the variable rows. readObjects fills the key-to-class and class-to-timespan
 * maps that readData, readDataValues and writeData look up. So initialize must run before
 * validate, readObjects and initializeVariableCache, and readObjects must run before any value is
 * read or written for an object key.
 */
package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.CalculationVariable;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.VariableCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calcrule.DimensionResolver;
import com.ec.frmw.bs.calc.engine.calcrule.RecordCache;
import com.ec.frmw.bs.calc.engine.calcrule.VariableCollection;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class responsible for reading and writing data to and from the database.
 */
public class DataAccessHandler {

    /**
     * Inner class used to build up the meta model.
     */
    private class ClassMetaModel {

        /**
         * The root classes (ObjectClass or DataClass) indexed by object signature. 
         */
        public Map rootClassesByObjectTypeSignature = new HashMap();

        /**
         * The leaf classes (ObjectClass or DataClass) indexed by object signature.
         */
        public Map leafClassesByObjectTypeSignature = new HashMap();

        /**
         * The classes (ObjectClass or DataClass) indexed by class name.
         */
        public Map classesByClassName = new HashMap();

        /**
         * The leaf classes contained in this meta model.
         */
        public List leafClasses = new ArrayList();

        /**
         * Complete set of classes contained in this meta model.
         */
        public Set classSet = new HashSet();

        /**
         * Returns the ECClass (ObjectClass or DataClass) corresponding to the given class name. Returns null if not found.
         * @param className The name of the class.
         * @return The ECClass (ObjectClass or DataClass) corresponding to the given class name. Returns null if not found.
         */
        public ECClass getSingleClassByName(String className) {
            // Takes the first class the iterator yields from the set registered under the name and
            // stops there; because the set is a HashSet, when several classes share one name the
            // code does not fix which of them is returned.
            ECClass ecClass = null;
            Set classSet = (Set) classesByClassName.get(className);
            for (Iterator it = classSet.iterator(); ecClass == null && it.hasNext();) {
                ecClass = (ECClass) it.next();
            }
            return ecClass;
        }

        /**
         * Returns a StringBuffer containing the meta model.
         * @param header The header of the StringBuffer.
         * @return A StringBuffer containing the meta model.
         */
        public StringBuffer dump(String header) {
            // Lists each root class with its attributes and, for interfaces, each implementing
            // class with its own attributes; initialize builds this text only when debug logging
            // is enabled.
            StringBuffer buf = new StringBuffer();
            buf.append("\n" + header + "\n");
            for (Iterator rootListIt = rootClassesByObjectTypeSignature.values().iterator(); rootListIt.hasNext();) {
                List classList = (List) rootListIt.next();
                for (Iterator classIt = classList.iterator(); classIt.hasNext();) {
                    ECClass ecClass = (ECClass) classIt.next();
                    Collection attributes = ecClass.getAttributes();
                    buf.append("\n\tROOT CLASS: " + ecClass.getClassName());
                    for (Iterator attrIt = attributes.iterator(); attrIt.hasNext();) {
                        ECClassAttribute attr = (ECClassAttribute) attrIt.next();
                        buf.append("\n\t\tATTRIBUTE: className="
                                + attr.getClassName());
                        buf.append(", signature=" + attr.getSignature());
                        buf.append(", sqlSyntax=" + attr.getSqlSyntax());
                        buf.append(", name=" + attr.getName());
                    }
                    if (ecClass.isInterface()) {
                        for (Iterator implIt = ecClass
                                .getImplementingClasses().iterator(); implIt
                                .hasNext();) {
                            ECClass implClass = (ECClass) implIt.next();
                            Collection implAttributes = implClass
                                    .getAttributes();
                            buf.append("\n\t\tIMPLEMENTING CLASS: "
                                    + implClass.getClassName());
                            for (Iterator implAttrIt = implAttributes
                                    .iterator(); implAttrIt.hasNext();) {
                                ECClassAttribute attr = (ECClassAttribute) implAttrIt
                                        .next();
                                buf.append("\n\t\t\tATTRIBUTE: className="
                                        + attr.getClassName());
                                buf.append(", signature="
                                        + attr.getSignature());
                                buf.append(", sqlSyntax="
                                        + attr.getSqlSyntax());
                                buf.append(", name=" + attr.getName());
                            }
                        }
                    }
                }
            }
            return buf;
        }

        /**
         * Adds a DataClass to the meta model.
         * @param dataClass The DataClass to add.
         * @throws CalculationException Thrown if something goes wrong.
         */
        public void addDataClass(DataClass dataClass)
                throws CalculationException {
            // The owner name must already be a key of classesByClassName, so this only works once
            // the object meta model has been initialised; initialize calls it on metaModelObjects
            // once per variable row, so several rows of one data class pass the same DataClass
            // again.
            String ownerClassName = dataClass.getOwnerClassName();
            if (!classesByClassName.keySet().contains(
                    dataClass.getOwnerClassName())) {
                throw new InvalidConfigurationException(
                        "Unknown owner class name '" + ownerClassName
                                + "' for data class '"
                                + dataClass.getClassName() + "'.");
            }
            Set ownerClasses = (Set) classesByClassName.get(dataClass
                    .getOwnerClassName());
            // Every class registered under the owner name receives the data class, and each is
            // cast to ObjectClass, so the by-name sets of this model must hold object classes
            // only.
            for (Iterator it = ownerClasses.iterator(); it.hasNext();) {
                ObjectClass objectClass = (ObjectClass) it.next();
                objectClass.addDataClass(dataClass);
            }
        }

        /**
         * Initialize this meta model.
         * @param classes The classes.
         * @param classAttributes The class attributes.
         * @throws CalculationException Thrown if something goes wrong.
         */
        public void initialise(Collection classes, Collection classAttributes)
                throws CalculationException {
            // The first pass registers each class in classSet, in its by-name set and in the root
            // list for its object type signature. It then picks the leaves: an interface
            // contributes its implementing classes, and any other class is its own leaf.
            // Implementing classes are added to the by-name map and to leafClasses, but not to
            // classSet.
            for (Iterator classIt = classes.iterator(); classIt.hasNext();) {
                ECClass ecClass = (ECClass) classIt.next();
                classSet.add(ecClass);
                // A name maps to a set rather than one class, because a root class and an
                // implementing class, or several implementing classes of different interfaces, can
                // be registered under the same name.
                if (!classesByClassName.containsKey(ecClass.getClassName())) {
                    classesByClassName.put(ecClass.getClassName(),
                            new HashSet());
                }
                // The root and leaf lists are keyed by the same signature, so both are created
                // together the first time a signature is seen.
                if (!rootClassesByObjectTypeSignature
                        .containsKey(ecClass.getObjectTypeSignature())) {
                    rootClassesByObjectTypeSignature.put(ecClass
                            .getObjectTypeSignature(), new ArrayList());
                }
                if (!leafClassesByObjectTypeSignature
                        .containsKey(ecClass.getObjectTypeSignature())) {
                    leafClassesByObjectTypeSignature.put(ecClass
                            .getObjectTypeSignature(), new ArrayList());
                }
                ((List) rootClassesByObjectTypeSignature.get(ecClass
                        .getObjectTypeSignature())).add(ecClass);
                ((Set) classesByClassName.get(ecClass.getClassName())).add(ecClass);
                // For an interface only its implementing classes become leaves, so readObjects
                // reads objects from those classes and never from the interface itself.
                if (ecClass.isInterface()) {
                    for (Iterator it = ecClass.getImplementingClasses()
                            .iterator(); it.hasNext();) {
                        ECClass implClass = (ECClass) it.next();
                        ((List) leafClassesByObjectTypeSignature.get(ecClass
                                .getObjectTypeSignature()))
                                .add(implClass);
                        leafClasses.add(implClass);
                        
                        if (!classesByClassName.containsKey(implClass
                                .getClassName())) {
                            classesByClassName.put(implClass.getClassName(),
                                    new HashSet());
                        }
                        ((Set) classesByClassName.get(implClass
                                .getClassName())).add(implClass);
                    }
                } else {
                    ((List) leafClassesByObjectTypeSignature.get(ecClass
                            .getObjectTypeSignature())).add(ecClass);                    
                    leafClasses.add(ecClass);
                }                
            }
            // Groups attributes by class name. A name unknown to classesByClassName aborts
            // initialisation, and because implementing class names were registered above,
            // attributes may target them as well as root classes.
            Map attributesByClassName = new HashMap();
            for (Iterator attributeIt = classAttributes.iterator(); attributeIt.hasNext();) {
                ECClassAttribute attribute = (ECClassAttribute) attributeIt.next();
                if (!classesByClassName.containsKey(attribute.getClassName()))
                    throw new InvalidConfigurationException(
                            "Unknown object class name '"
                                    + attribute.getClassName()
                                    + "' for attribute '"
                                    + attribute.getSqlSyntax() + "'.");
                if (!attributesByClassName.containsKey(attribute.getClassName()))
                    attributesByClassName.put(attribute.getClassName(),
                            new ArrayList());
                ((List) attributesByClassName.get(attribute.getClassName()))
                        .add(attribute);
            }
            // Attributes are attached to root classes purely by class name; a root class with no
            // attribute rows is simply left without attributes.
            for (Iterator rootListIt = rootClassesByObjectTypeSignature
                    .values().iterator(); rootListIt.hasNext();) {
                List classList = (List) rootListIt.next();
                for (Iterator classIt = classList.iterator(); classIt.hasNext();) {
                    ECClass ecClass = (ECClass) classIt.next();
                    List attributeList = (List) attributesByClassName
                            .get(ecClass.getClassName());
                    if (attributeList != null) {
                        for (Iterator attrIt = attributeList.iterator(); attrIt
                                .hasNext();) {
                            ECClassAttribute attr = (ECClassAttribute) attrIt
                                    .next();
                            ecClass.addAttribute(attr);
                        }
                    }
                }
            }
            // A second pass gives each implementing class the attributes listed under its own
            // name, except any named ObjectType. This runs after the root pass, so an implementing
            // class that shares its interface's name gets that name's attributes on both objects,
            // with ObjectType left on the root only.
            for (Iterator rootListIt = rootClassesByObjectTypeSignature
                    .values().iterator(); rootListIt.hasNext();) {
                List classList = (List) rootListIt.next();
                for (Iterator classIt = classList.iterator(); classIt.hasNext();) {
                    ECClass ecClass = (ECClass) classIt.next();
                    if (ecClass.isInterface()) {
                        for (Iterator implIt = ecClass
                                .getImplementingClasses().iterator(); implIt
                                .hasNext();) {
                            ECClass implClass = (ECClass) implIt.next();
                            if (attributesByClassName.containsKey(implClass
                                    .getClassName())) {
                                List attributeList = (List) attributesByClassName
                                        .get(implClass.getClassName());
                                for (Iterator attrIt = attributeList.iterator(); attrIt
                                        .hasNext();) {
                                    ECClassAttribute attr = (ECClassAttribute) attrIt
                                            .next();
                                    // A null attribute name is turned into an empty string so the
                                    // ObjectType comparison below cannot fail on null; such an
                                    // attribute is still added.
                                    String name = attr.getName();
                                    if (name == null)
                                        name = "";
                                    if (!name.equals("ObjectType"))
                                        implClass.addAttribute(attr);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Logger log = Logger.getLogger(this.getClass());

    /**
     * The calculation context code; it is the bind value of the metadata queries and is passed
     * along with each reference value lookup.
     */
    private String context;

    /**
     * The calculation period string, handed on to every ObjectClass.read and DataClass.read call.
     */
    private String period;

    /**
     * True if this calculation is a sub-daily calculation.
     */
    private boolean isSubDailyCalculation;

    /**
     * Null whenever the CalcCollectionId parameter is absent or empty; passed to object reads and
     * checked by validate.
     */
    private String calcCollectionId;

    /**
     * Every additional run parameter by name. It is shared with each ObjectClass built in
     * initialize and resolves the qualifier value of data classes.
     */
    private HashMap paramValueByName;

    /**
     * Maps object key to the ObjectClass instance corresponding to the class of the object.
     */
    private HashMap objectClassByObjectKey = new HashMap();

    /**
     * Data targets by owner class name, then variable name.
     */
    private HashMap targets = new HashMap();

    /**
     * Pairs a data class with one of its attributes so validate can group every definition of the
     * same variable name across data classes.
     */
    private class VariableDefinition {
        public DataClass dataClass;

        public DataClassAttribute dataClassAttr;
    }

    /**
     * Timespans by object class name, then object key.
     */
    private HashMap objectKeyByObjectClassName;

    /**
     * Taken from the DataSet parameter; initialize replaces null or empty with DEFAULT before
     * filtering variable rows on it.
     */
    private String dataSet;

    /**
     * The object-side model: configured object classes, their implementing classes, the synthetic
     * SYSTEM class, and the data classes attached to their owners.
     */
    ClassMetaModel metaModelObjects = new ClassMetaModel();

    /**
     * The data-side model, built from the variable metadata; getTarget, readData, validate and
     * initializeVariableCache all search it.
     */
    ClassMetaModel metaModelData = new ClassMetaModel();

    private SystemReferenceValueDAO refValueDAO;
    
    /**
     * Handed to every ObjectClass and DataClass built here and to the VariableCollection created
     * by initializeVariableCache.
     */
    private RecordCache recordCache = null;
    /**
     * Creates a new DataAccessHandler where the context is determined from the given CalcParameters.
     * @param params The parameters used for the current calculation run.
     * @param recordCache The record cache.
     * @param isSubDailyCalculation True if this is a sub-daily calculation.
     */
    public DataAccessHandler(CalcParameters params, RecordCache recordCache, boolean isSubDailyCalculation) {
        // An empty CalcCollectionId is treated the same as a missing one, so for example "" ends
        // up as null in calcCollectionId below.
        String collectionId = params.getAdditionalParamValue("CalcCollectionId");
        this.context = params.getContext();
        this.period = params.getPeriod();
        this.isSubDailyCalculation = isSubDailyCalculation;
        this.objectKeyByObjectClassName = new HashMap();
        this.objectClassByObjectKey = new HashMap();
        this.calcCollectionId = collectionId != null
                && collectionId.length() > 0 ? collectionId : null;

        this.dataSet = params.getAdditionalParamValue("DataSet");

        // Copies every additional parameter into a map; if a name occurs twice, the later value
        // replaces the earlier one.
        this.paramValueByName = new HashMap();
        CalcParameters.Param [] xparams = params.getAdditionalParams();
        for (int i = 0; i < xparams.length; i++) {
            String name = xparams[i].getName();
            String value = xparams[i].getValue();
            this.paramValueByName.put(name, value);
        }
        // The reference value DAO is fixed at construction; getSystemReferenceValues only
        // delegates to it.
        this.refValueDAO = new ECSystemReferencevalueDAO();        
        this.recordCache = recordCache;
    }

    /**
     * Initializes this DataAccessHandler.
     * @throws CalculationException Thrown if something goes wrong.
     */
    public void initialize() throws CalculationException {

        // Start time for the total metadata load duration logged at the end.
        long t0 = System.currentTimeMillis();

        List objectClasses = new ArrayList();
        List objectClassAttributes = new ArrayList();
        // Keyed by data class name so that the many variable rows of one class share a single
        // DataClass instance.
        Map dataClassMap = new HashMap();
        List dataClassAttributes = new ArrayList();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // pick up the data for the top level object classes
        try {
            // Each metadata query uses its own connection, released in its finally block; any
            // failure in the block, including the configuration error thrown inside, leaves as a
            // DataAccessException.
            conn = ConnectionFactory.getConnection();
            String sql = "SELECT CLASS_NAME, CLASS_TYPE, DATA_TYPE, OBJECT_TYPE, "
                    + "DATE_HANDLING_PROPS, TIME_SCOPE_CODE, CALC_CONTEXT_ID, SOURCE_NAME "
                    + "FROM TV_CALC_OBJECT_META com "
                    + ", CALC_CONTEXT cc "
                    + "WHERE com.CALC_CONTEXT_ID = cc.OBJECT_ID "
                    + "and cc.OBJECT_CODE = ?";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, context);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String className = rs.getString(1);
                String classType = rs.getString(2);
                String dataType = rs.getString(3);
                String objectType = rs.getString(4);
                String dateHandlingProps = rs.getString(5);
                String timeScopeCode = rs.getString(6);
                // The context id column is read but not used.
                rs.getString(7);
                String sourceName = rs.getString(8);
                // A null result marks unparseable date handling properties; the check follows
                // construction of the ObjectClass, so the class is built and then discarded when
                // the properties are invalid.
                String[] dateColumn = StringHelper.parseDateHandlingProps(
                        dateHandlingProps, isSubDailyCalculation());

                ObjectClass objectClass = new ObjectClass(className, classType,
                        sourceName, dateColumn, dataType, objectType,
                        timeScopeCode, paramValueByName, recordCache);

                if (dateColumn == null) {
                    // Thrown inside the try, so the catch below wraps it as the cause of a
                    // DataAccessException.
                    throw new InvalidConfigurationException(
                                            "Invalid date handling properties '"
                                                    + dateHandlingProps
                                                    + "' for object class '"
                                                    + className + "'.");
                }

                objectClasses.add(objectClass);
            }
        }
        catch (Exception e) {
            throw new DataAccessException("Failed to read object metadata. ", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        
        // Adds a built-in SYSTEM object class with empty date handling properties and no source
        // name. It serves as the owner of every variable whose owner class is null, which the
        // variable query maps to SYSTEM, and it receives the two synthetic attributes defined
        // after the attribute query.
        ObjectClass systemObjectClass=  new ObjectClass("SYSTEM", "TABLE", null, StringHelper.parseDateHandlingProps("", isSubDailyCalculation()), "STRING", "SYSTEM",  
                            "VERSIONED", paramValueByName, recordCache);
        objectClasses.add(systemObjectClass);

        // pick up implementing classes for interfaces
        conn = null;
        stmt = null;
        rs = null;
        // For one context and one object type code, returns each implementing class with its view
        // name and class type. Through the outer joins and Nvl, a type with no child class yields
        // itself as the implementation. Classes named in the exclusion list are dropped; both the
        // list and the name are wrapped in commas, so a name only matches a whole entry, for
        // example list A,B becomes ,A,B, and name A is searched as ,A,.
        String implQuery = "select t.object_type_code,t.impl_class_name,t.view_name, tc.class_type"
                    + " from ( select o.object_type_code "
                    + "      ,      Nvl(d.child_class,c.class_name) as impl_class_name "
                    + "      ,      ecdp_classmeta.getClassViewName(Nvl(d.child_class,c.class_name)) as view_name "
                    + "      ,      excl_impl_class_list, c.class_type "
                    + "  from   calc_object_type o "
                    + "       , class c "
                    + "       , class_dependency d "
                    + "       , calc_context cc "
                    + " where  o.object_id= cc.object_id "
                    + "   and    cc.object_code= ? "
                    + "   and    o.object_type_code= ? "
                    + "   and    o.calc_obj_type_category='DB' "
                    + "   and    o.object_type_code = c.class_name (+) "
                    + "   and    o.object_type_code = d.parent_class (+) "
                    + " ) t, class tc "
                    + " where  instr(','||excl_impl_class_list||',',','||t.impl_class_name||',')=0 and t.impl_class_name = tc.class_name ";
        try {
            // The statement is prepared on the first pass and then reused with new bind values for
            // each interface; objectClasses always holds at least SYSTEM, so the loop body runs at
            // least once.
            boolean first = true;
            conn = ConnectionFactory.getConnection();
            for (Iterator it = objectClasses.iterator(); it.hasNext();) {
                if (first) {
                    stmt = conn.prepareStatement(implQuery);
                    first = false;
                }
                ObjectClass objectClass = (ObjectClass) it.next();
                // Only interfaces are queried. Each implementing class inherits its interface's
                // date columns, data type, object type and time scope, and takes its own name,
                // type and source from the row.
                if (objectClass.isInterface()) {
                    stmt.setString(1, context);
                    stmt.setString(2, objectClass.getClassName());
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        String className = rs.getString(2);
                        String parentClassName = rs.getString(1);
                        String classType = rs.getString(4);
                        String sourceName = rs.getString(3);

                        ObjectClass implClass = new ObjectClass(className,
                                classType, sourceName, objectClass
                                        .getDateColumns(), objectClass
                                        .getDataType(), objectClass
                                        .getObjectType(), objectClass
                                        .getTimeScopeCode(), paramValueByName, recordCache);
                        implClass.setParentClassName(parentClassName);
                        objectClass.getImplementingClasses().add(implClass);
                    }
                    // The result set is closed before the statement runs again for the next
                    // interface and nulled so cleanUp in the finally block does not get a closed
                    // set.
                    rs.close();
                    rs = null;
                }
            }
        }
        catch (Exception e) {
            throw new DataAccessException(
                    "Failed to traverse object class hierarchy. ", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }

        // get the attribute-data in a fairly unprocessed format
        conn = null;
        stmt = null;
        rs = null;

        // Reads attribute rows for the context without interpreting them; initialise later matches
        // them to classes by the last column, the class name.
        try {
            conn = ConnectionFactory.getConnection();
            String sql = "SELECT CLASS_OBJECT_TYPE, SQL_SYNTAX, DATA_TYPE, OBJECT_TYPE, "
                    + "NAME, IS_KEY, IS_CALC_TYPE, IS_SEQ_NO, FILTER, CALC_CONTEXT_ID, CLASS_NAME "
                    + "FROM TV_CALC_ATTRIBUTE_META cam "
                    + ", CALC_CONTEXT cc "
                    + "WHERE cam.CALC_CONTEXT_ID = cc.OBJECT_ID "
                    + "and cc.OBJECT_CODE = ?";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, context);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String clsObjectType = rs.getString(1);
                String sqlSyntax = rs.getString(2);
                String dataType = rs.getString(3);
                String objectType = rs.getString(4);
                String name = rs.getString(5);
                String isKey = rs.getString(6);
                String isCalcType = rs.getString(7);
                String isSeqNo = rs.getString(8);
                String filter = rs.getString(9);
                // The context id column is read but not used.
                rs.getString(10);
                String className = rs.getString(11);

                ObjectClassAttribute attr = new ObjectClassAttribute(
                        className, clsObjectType, sqlSyntax, dataType,
                        objectType, name, isKey, isCalcType, isSeqNo, filter);

                objectClassAttributes.add(attr);
            }
        }
        catch (Exception e) {
            throw new DataAccessException("Failed to read attribute metadata. ", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        
//      add 'ObjectType' attribute for 'SYSTEM' class
        ObjectClassAttribute sysObjClassAttrObjectType = 
            new ObjectClassAttribute("SYSTEM", "SYSTEM", "'SYSTEM'", 
                            "STRING", "", "ObjectType", "N", "N", "N", "");
        // The SQL syntax is the quoted literal 'SYSTEM', so when selected the ObjectType attribute
        // of the SYSTEM class yields that constant rather than a column value.
        objectClassAttributes.add(sysObjClassAttrObjectType);
        
        //      add 'Key' attribute for 'SYSTEM' class
        ObjectClassAttribute sysObjClassAttrKey = 
            new ObjectClassAttribute("SYSTEM", "SYSTEM", "OBJECT_ID", 
                            "STRING", "SYSTEM", "Key", "Y", "N", "N", "");
        // The key attribute of SYSTEM maps to the OBJECT_ID column and is the only synthetic
        // attribute flagged as key.
        objectClassAttributes.add(sysObjClassAttrKey);        
        

        // process

        metaModelObjects.initialise(objectClasses, objectClassAttributes);

        // Building the dump walks the whole model, so it is guarded by the debug check.
        if (log.isDebugEnabled()) {
            log.debug(metaModelObjects.dump("META-DATA OBJECT CLASSES"));
        }

        // pick up the data for the various data classes
        conn = null;
        stmt = null;
        rs = null;

        try {
            conn = ConnectionFactory.getConnection();
            // Selects variable rows with no owner class or with an owner known to the object
            // model; null owners are mapped to SYSTEM by Nvl, so they attach to the synthetic
            // class. Column 28 holds the data sets used for filtering below.
            String sql = "SELECT CLASS_NAME, CLASS_TYPE, TIME_SCOPE_CODE, "
                    + "SQL_SYNTAX, Nvl(OWNER_CLASS_NAME, 'SYSTEM'), OBJECT_TYPE, DATA_TYPE, "
                    + "NAME, PRECISION, ACCESS_MODE, DATE_HANDLING_PROPS, "
                    + "DIM0_OBJECT_TYPE, DIM1_OBJECT_TYPE, DIM2_OBJECT_TYPE, DIM3_OBJECT_TYPE, DIM4_OBJECT_TYPE, "
                    + "DIM0_ATTRIBUTE_NAME, DIM1_ATTRIBUTE_NAME, DIM2_ATTRIBUTE_NAME, DIM3_ATTRIBUTE_NAME, DIM4_ATTRIBUTE_NAME, "
                    + "DIM0_DATA_TYPE, DIM1_DATA_TYPE, DIM2_DATA_TYPE, DIM3_DATA_TYPE, DIM4_DATA_TYPE, "
                    + "IS_SAMPLE, DATASETS, "
                    + "DIM2_SET_BY_TRIGGER, " + "DIM3_SET_BY_TRIGGER, "
                    + "DIM4_SET_BY_TRIGGER, " + "ALWAYS_INSERT, "
                    + "QUALIFIER_ATTRIBUTE_NAME, QUALIFIER_DATA_TYPE, "
                    + "QUALIFIER_PARAM_NAME "
                    + ", SOURCE_NAME "
                    + "FROM TV_CALC_VARIABLE_META " + "WHERE OWNER_CLASS_NAME IS NULL " +
                    "OR OWNER_CLASS_NAME IN ";

            // one bind parameter per known owner class name
            String inList = "";

            // The IN list gets one placeholder per registered class name, implementing classes
            // included; for three names it becomes (?,?,?). SYSTEM is always registered, so the
            // list is never empty.
            List ownerClassNames = new ArrayList(metaModelObjects.classesByClassName.keySet());
            for ( int i=0; i < ownerClassNames.size(); i++ )
            {
                inList = inList + (i==0 ? "?" : ",?");
            }
            sql = sql + "(" + inList + ")";

            if (dataSet == null || dataSet.length() == 0)
                dataSet = "DEFAULT";

            stmt = conn.prepareStatement(sql);
            for (int i=0; i < ownerClassNames.size(); i++ )
                stmt.setString(i+1, (String) ownerClassNames.get(i));
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                // The filter is a substring test on the DATASETS text, not a match per entry: with
                // dataSet DEFAULT, a value of DEFAULT,PLAN is kept and a value of PLAN is skipped.
                String dataSets = rs.getString(28);

                // filter by Data set
                if (dataSets.indexOf(dataSet) < 0)
                    continue;

                String className = rs.getString(1);
                String classType = rs.getString(2);
                String timeScopeCode = rs.getString(3);
                String attributeName = rs.getString(4);
                String ownerClassName = rs.getString(5);
                String objectType = rs.getString(6);
                String dataType = rs.getString(7);
                String name = rs.getString(8);
                String precision = rs.getString(9);
                String accessMode = rs.getString(10);
                String dateHandlingProps = rs.getString(11);
                String dim0ObjectType = rs.getString(12);
                String dim1ObjectType = rs.getString(13);
                String dim2ObjectType = rs.getString(14);
                String dim3ObjectType = rs.getString(15);
                String dim4ObjectType = rs.getString(16);
                String dim0AttrName = rs.getString(17);
                String dim1AttrName = rs.getString(18);
                String dim2AttrName = rs.getString(19);
                String dim3AttrName = rs.getString(20);
                String dim4AttrName = rs.getString(21);
                String dim0DataType = rs.getString(22);
                String dim1DataType = rs.getString(23);
                String dim2DataType = rs.getString(24);
                String dim3DataType = rs.getString(25);
                String dim4DataType = rs.getString(26);
                String isSample = rs.getString(27);
                String dim2Trigger = rs.getString(29);
                String dim3Trigger = rs.getString(30);
                String dim4Trigger = rs.getString(31);
                String alwaysInsert = rs.getString(32);
                String qualifierAttributeName = rs.getString(33);
                String qualifierDataType = rs.getString(34);
                String qualifierParamName = rs.getString(35);
                String sourceName = rs.getString(36);

                // Each flag is true for any non-null value other than N in any case, so Y or X
                // gives true, while n or null gives false.
                boolean dim2SetByTrigger = dim2Trigger != null
                        && !"N".equalsIgnoreCase(dim2Trigger);
                boolean dim3SetByTrigger = dim3Trigger != null
                        && !"N".equalsIgnoreCase(dim3Trigger);
                boolean dim4SetByTrigger = dim4Trigger != null
                        && !"N".equalsIgnoreCase(dim4Trigger);
                boolean onlyInsert = alwaysInsert != null
                        && !"N".equalsIgnoreCase(alwaysInsert);
                boolean sampleClass = isSample != null
                        && !"N".equalsIgnoreCase(isSample);
                // The qualifier value comes from the run parameter named in the row; it stays null
                // when no name is given or no such parameter was passed.
                String qualifierValue = null;
                if (qualifierParamName != null) {
                    qualifierValue = (String) paramValueByName
                            .get(qualifierParamName);
                }

                DataClass dataClass = null;

                // Parsed for every row, but only the first row of a class feeds the DataClass
                // constructor; later rows only have their value checked for null below.
                String[] dateColumn = StringHelper.parseDateHandlingProps(
                        dateHandlingProps, isSubDailyCalculation());

                // The first row seen for a class name fixes all class-level settings (type, time
                // scope, owner, dimensions, flags, qualifier); later rows for that name reuse the
                // same instance and only add an attribute.
                if (!dataClassMap.containsKey(className)) {
                    dataClass = new DataClass(className, classType, sourceName, dateColumn, timeScopeCode,
                            ownerClassName, dim0ObjectType, dim1ObjectType,
                            dim2ObjectType, dim3ObjectType, dim4ObjectType,
                            dim0AttrName, dim1AttrName, dim2AttrName,
                            dim3AttrName, dim4AttrName, dim0DataType,
                            dim1DataType, dim2DataType, dim3DataType,
                            dim4DataType, sampleClass, dim2SetByTrigger,
                            dim3SetByTrigger, dim4SetByTrigger, onlyInsert,
                            qualifierAttributeName, qualifierDataType,
                            qualifierValue, recordCache);
                    dataClassMap.put(className, dataClass);
                }
                else {
                    dataClass = (DataClass) dataClassMap.get(className);
                }

                // Attaches the data class to each object class registered under its owner name; an
                // owner not in the object model fails the whole load.
                metaModelObjects.addDataClass(dataClass);

                // The date check comes after the class has been created and attached, so an
                // invalid row still aborts the load, with this error wrapped by the catch below.
                if (dateColumn == null) {
                    throw new InvalidConfigurationException(
                                            "Invalid date handling properties '"
                                                    + dateHandlingProps
                                                    + "' for data class '"
                                                    + className + "'.");
                }
                // Every surviving row becomes one attribute, that is one variable, of its data
                // class.
                DataClassAttribute dataClassAttr = new DataClassAttribute(
                        dataClass, attributeName, dataType, objectType, name,
                        precision, accessMode);

                dataClassAttributes.add(dataClassAttr);
            }
        }
        catch (Exception e) {
            throw new DataAccessException("Failed to read variable metadata. ", e);
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }

        //process
        metaModelData.initialise(dataClassMap.values(), dataClassAttributes);

        // Like the object model dump, only built when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug(metaModelData.dump("META-DATA DATA CLASSES"));
        }

        long t1 = System.currentTimeMillis();

        log.info("Total time to read metadata was " + (t1 - t0) + "ms.");
    }

    /**
     * Reads the data values for a given variable at a set of points given by the list of indices.
     * @param variableName    The name of variable.
     * @param indices         The index values.
     * @param cache           The VariableCollection instance used to store the result.
     * @throws CalculationException    If anything goes wrong.
     */
    public void readDataValues(String variableName, CalculationValue[] indices,
            VariableCollection cache) throws CalculationException {
        // The first index is always treated as the owner object key; its class must have been
        // recorded by readObjects for this key.
        CalculationValue ownerObjectKey = indices[0];
        ObjectClass objectClass = (ObjectClass) objectClassByObjectKey
                .get(ownerObjectKey);
        objectClass.readValues(variableName, indices, isSubDailyCalculation(),
                cache);
    }

    /**
     * @return True if this is a sub-daily calculation.
     * @throws CalculationException Thrown if something goes wrong.
     */
    public boolean isSubDailyCalculation() throws CalculationException {
        return isSubDailyCalculation;
    }

    /**
     * Given a certain period and a collection ID, find all the objects that intersect this period and
     * this collection.
     * @param daytime The daytime/start date of the period to search for objects for.
     * @param endDate The end date of the period to search for objects for.
     * @return A List of the CalculationObjects intersecting the period and the collection.
     * @throws CalculationException                 Thrown if something goes wrong.
     */
    public List readObjects(String daytime, String endDate)
            throws CalculationException {
        // Reads objects from every leaf class: the implementing classes of interfaces and every
        // non-interface class, SYSTEM included.
        long t0 = System.currentTimeMillis();
        ArrayList objects = new ArrayList();
        try {
            for (Iterator it = metaModelObjects.leafClasses.iterator(); it
                    .hasNext();) {
                long t00 = System.currentTimeMillis();
                ObjectClass oc = (ObjectClass) it.next();

                // The per-class key map is created even when the class returns no objects, so
                // getObjectKeys later knows the class and returns an empty list instead of
                // failing.
                if (!objectKeyByObjectClassName.containsKey(oc.getClassName()))
                    objectKeyByObjectClassName
                            .put(oc.getClassName(), new HashMap());

                List classObjects = oc.read(daytime, endDate, period,
                        calcCollectionId);

                for (Iterator objectIt = classObjects.iterator(); objectIt
                        .hasNext();) {
                    CalculationObject calcObject = (CalculationObject) objectIt.next();
                    CalculationValue key = calcObject.getKey();
                    HashMap keyMap = (HashMap) objectKeyByObjectClassName
                            .get(oc.getClassName());
                    // A key met more than once in one class keeps one timespan: the union of all
                    // spans read for it, so a key returned twice with adjacent spans ends up
                    // covering both.
                    if (!keyMap.containsKey(key))
                        keyMap.put(key, calcObject.getTimespan());
                    else
                        keyMap.put(key, ((Timespan) keyMap.get(key))
                                .union(calcObject.getTimespan()));
                    // If the same key is read from two classes, the class read later replaces the
                    // earlier one here, while each class keeps its own timespan entry.
                    objectClassByObjectKey.put(key, oc);
                    objects.add(calcObject);
                }

                long t11 = System.currentTimeMillis();

                if (log.isDebugEnabled()) {
                    log.debug(classObjects.size()
                            + " objects read from class '" + oc.getClassName()
                            + "' in " + (t11 - t00) + "ms.");
                }
            }
        }
        catch (CalculationException e) {
            // Only CalculationException is wrapped here; other exceptions from the reads propagate
            // unchanged.
            throw new DataAccessException("Failed to read objects for period [" + daytime + ", " + endDate + ">", e);
        }

        long t1 = System.currentTimeMillis();

        log.info("Total time to read " + objects.size() + " objects was " + (t1 - t0) + "ms.");

        return objects;
    }

    /**
     * Returns all object keys for objects of the given class name which overlaps with the given Timespan. 
     * @param objectClassName The name of the object class to get the object keys for.
     * @param timespan The Timespan to search for objects within.
     * @return A List containing the object keys for all objects which overlaps with the given Timespan.
     * @throws CalculationException Thrown if something goes wrong.
     */
    private List getObjectKeys(String objectClassName, Timespan timespan)
            throws CalculationException {
        // A class missing from this map was never processed by readObjects, which is reported as
        // an error rather than an empty result.
        Map keyMap = (Map) objectKeyByObjectClassName.get(objectClassName);
        if (keyMap == null)
            throw new DataAccessException(
                    "Tried to get keys for unknown object class '"
                            + objectClassName + "'");
        List keys = new ArrayList();
        // A key qualifies when the union of its object timespans overlaps the requested span at
        // all; the key itself is returned, not the overlapping part.
        for (Iterator it = keyMap.keySet().iterator(); it.hasNext();) {
            CalculationValue key = (CalculationValue) it.next();
            if (!timespan.intersect((Timespan) keyMap.get(key)).isEmpty())
                keys.add(key);
        }
        return keys;
    }

    /**
     * read data from database.
     * @param cache                    The VariableCollection instance used to store the data that was read.
     * @param daytime                  The start date of the period to read data for.
     * @param endDate                  The end date of the period to read data for.
     * @param variableName             The name of the variable to read data for.
     * @throws CalculationException            Thrown if something goes wrong.
     */
    public void readData(VariableCollection cache, String daytime,
            String endDate, String variableName) throws CalculationException {

        long t0 = System.currentTimeMillis();

        // Slot 0 counts records and slot 1 counts variable values, as in the summary log line.
        int[] counts = new int[] { 0, 0 };

        // We get the list of classes from which we must get the values. Iterate through this list. For each class,
        // get the list of variables that must be read from this class. For each class, read the data for the defined period.
        // Remember the names of the classes from which we have read
        // the variables that are needed.
        // the sets readVariables contains the variables which are already read
        // the variables are added to readVariables in the end of the loop that reads the variables for every class.
        // so that we read every variable only once
        HashSet readVariables = new HashSet();
        // Converted once and used to select owner keys for every class in the loop.
        Timespan timespan = new Timespan(daytime, endDate);
        String classNames = "";

        try {
            // The cache decides which data classes feed the variable; each is processed in the
            // order of this list.
            List dataClassNames = cache.getDependencyClassNames(variableName);
            for (Iterator classNameIt = dataClassNames.iterator(); classNameIt
                    .hasNext();) {
                long classt0 = System.currentTimeMillis();
                int[] tmpClassCount = new int[] { 0, 0 };
                String className = (String) classNameIt.next();
                // Builds the comma-separated class list used only for the final log line.
                if ("".equals(classNames))
                    classNames = className;
                else
                    classNames = classNames + ", " + className;
                // Looked up by name in the data model; with duplicate names the set order decides
                // which class is used.
                DataClass dataClass = (DataClass) metaModelData
                        .getSingleClassByName(className);
                /*
                 * method cache.getUnReadVariables returns the variables for which data must be read
                 */
                List variableNames = cache.getUnReadVariables(dataClass);

                // dataClass could have a null list of variables to read
                if (variableNames != null) {
                    // Owner keys come from the object class that owns this data class, restricted
                    // to objects whose timespans overlap the period.
                    List ownerKeys = getObjectKeys(dataClass
                            .getOwnerClassName(), timespan);

                    // When no owner objects overlap or the class is not readable, nothing is read
                    // and these variables are not marked read, so a later call can still ask for
                    // them.
                    if (ownerKeys.size() > 0 && dataClass.isReadable()) {
                        int[] classCounts = dataClass.read(daytime, endDate,
                                period, ownerKeys, cache, variableNames,
                                isSubDailyCalculation());
                        // fill up variables to be marked as read
                        readVariables.addAll(variableNames);
                        counts[0] += classCounts[0];
                        tmpClassCount[0] += classCounts[0];
                        counts[1] += classCounts[1];
                        tmpClassCount[1] += classCounts[1];
                    }
                }
                long classt1 = System.currentTimeMillis();
                log.info("Read " + tmpClassCount[1]
                                         + " variable values from " + tmpClassCount[0]
                                         + " records in class " + className
                                         + ". Time used was: "
                                         + (classt1 - classt0) + "ms.");
            }
            // Marking happens only after every class has been processed: if it were done inside
            // the loop, a variable stored in two data classes would be reported read after the
            // first class and skipped in the second.
            Iterator iter = readVariables.iterator();

            while (iter.hasNext()) {
                String varName = (String) iter.next();
                cache.setVariableRead(varName);
            }

        }
        catch (Exception e) {
            // Any failure, including an unknown owner class in getObjectKeys, is reported as one
            // error for the whole period.
            throw new DataAccessException("Failed to read data for period [" + daytime + ", " + endDate + ">", e);
        }

        long t1 = System.currentTimeMillis();

        log.info("Total time to read " + counts[1] + " variable values from "
                + counts[0] + " records was " + (t1 - t0) + "ms.");
        log.info("Variables was read from the following class/classes: "
                + classNames);
    }

    /**
     * One value to write: the target column mapping, the index path (the owner key first) and the
     * value as a scalar. The ordering sorts by index values in turn and then by mapping, so values
     * of different variables at the same index end up next to each other.
     */
    class VariableValue implements Comparable {
        String dbMapping;

        CalculationValue[] indexValues;

        ScalarValue value;

        /**
         * Compares the index values in order, then the database mapping.
         * Returns 100 if two index values can't be compared.
         */
        public int compareTo(Object o) {
            VariableValue other = (VariableValue) o;
            for (int i = 0; i < indexValues.length; i++) {
                // Starts at 100 so that when a comparison throws, the catch returns that value.
                int cmp = 100;
                try {
                    cmp = CalculationValueHelper.compare(indexValues[i],
                            other.indexValues[i]);
                }
                catch (CalculationException e) {
                    return cmp;
                }
                if (cmp != 0)
                    return cmp;
            }
            // Ties on every index are broken by the mapping string, so two variables at the same
            // point still have a defined order.
            return dbMapping.compareTo(other.dbMapping);
        }

        /**
         * Returns true if and only if this VariableValue has the same indices as the given VariableValue.
         * @param other The VariableValue to compare with.
         * @return True if and only if this VariableValue has the same indices as the given VariableValue.
         */
        public boolean hasIdenticalIndexValues(VariableValue other) {
            // Index values are compared with equals from the last position back to the first;
            // arrays of different length never match.
            if (indexValues.length != other.indexValues.length)
                return false;
            for (int i = indexValues.length - 1; i >= 0; i--)
                if (!indexValues[i].equals(other.indexValues[i]))
                    return false;
            return true;
        }
    }

    /**
     * Write data to database.
     *
     * @param cache      The VariableCache instance containing the results.
     * @param daytime    Start date of calculation period.
     * @param endDate    End date of calculation period.
     * @throws CalculationException            Thrown if something goes wrong.
     */
    public void writeData(VariableCache cache, String daytime, String endDate)
            throws CalculationException {
        log.info("Starting data write.");

        // The same period pair is passed to every target's write.
        String[] calcPeriod = new String[] { daytime, endDate };

        long timing = System.currentTimeMillis();
        try {
            // Collects the values of every variable by target, so each target writes once with all
            // its values.
            HashMap valuesByTarget = new HashMap();

            Collection variables = cache.getVariables();

            for (Iterator variableIt = variables.iterator(); variableIt
                    .hasNext();) {
                CalculationVariable variable = (CalculationVariable) variableIt
                        .next();

                String varName = variable.getName();

                // Non-writeable variables are logged and skipped rather than treated as errors.
                if (variable.isWriteable()) {

                    // A variable without values is skipped; a value that is not a map has no
                    // dimensions and cannot be placed, so it is an error.
                    Object vals = variable.getUnsampledValues();

                    if (vals == null) {
                        log.debug("Skipping variable " + varName
                                + " since it has no values.");
                        continue;
                    }

                    if (!(vals instanceof Map))
                        throw new DataAccessException(
                                "Can't write to variable '"
                                        + variable.getName()
                                        + "' with no dimensions.");

                    // One slot per dimension; the recursion fills this shared array while walking
                    // the nested maps.
                    CalculationValue[] indexValues = new CalculationValue[variable
                            .getNumberOfDimensions()];

                    try {
                        createVariableValueRecursive(vals, indexValues, 0,
                                valuesByTarget, varName, daytime, endDate);
                    }
                    catch (Exception ex) {
                        throw new DataAccessException(
                                "Failed to build data structure for variable '"
                                        + varName + "'.", ex);
                    }
                }
                else
                    log.debug("Skipping variable " + varName
                            + " since it is not writeable.");
            }

            // Targets write one after another in HashMap order, and the first failing write stops
            // the rest.
            for (Iterator it = valuesByTarget.entrySet().iterator(); it
                    .hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                DataTarget target = (DataTarget) e.getKey();
                ArrayList variableValues = (ArrayList) e.getValue();
                target.writeData(variableValues, calcPeriod,
                        isSubDailyCalculation());
            }
            
        }
        catch (Exception ex) {
            // Everything, including the more specific errors built above, is wrapped once more
            // with the period in the message.
            throw new DataAccessException("Data write failed where daytime is "
                    + daytime + " and end date is " + endDate, ex);
        }
        timing = System.currentTimeMillis() - timing;
        log.info("Data write completed in " + timing + "ms.");
    }

    /**
     * Populates the List of VariableValue with all of the data values.
     * @param vals The data values of a variable.
     * @param indexValues       an array of the index values that lead to the data values.
     * @param indexNo           the current index.
     * @param destMap           the lists of VariableValue by DataTarget.
     * @param varName           the variable name.
     * @throws CalculationException
     *                  when anything goes wrong.
     */
    void createVariableValueRecursive( Object vals, CalculationValue[] indexValues,
            int indexNo, Map destMap, String varName, String startDate, 
            String endDate)
            throws CalculationException {
        // Each map level is one dimension and its keys fill slot indexNo; for {K1: {D1: 5}} the
        // walk sets slot 0 to K1 and slot 1 to D1 and reaches the leaf 5 with indexNo 2.
        if (vals instanceof Map) {
            for (Iterator it = ((Map) vals).entrySet().iterator(); it
                    .hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                indexValues[indexNo] = (CalculationValue) e.getKey();
                createVariableValueRecursive(e.getValue(), indexValues,
                        indexNo + 1, destMap, varName, startDate,endDate);
            }
        }
        else {
            // Null leaves and MissingValue leaves are skipped, so missing results are never
            // written.
            if (vals != null) {
                if (!(vals instanceof MissingValue)) {
                    try {                    
                        // The first index is the owner object key, which picks the data class that
                        // receives the value.
                        CalculationValue ownerKey = indexValues[0];
                        DataTarget target = getTarget(varName, ownerKey);
                        // A null target means no data class of the owner's class has a writable
                        // attribute of this name, and the value is dropped without error.
                        if (target != null) { // write only in calculated period

                            // A value whose date index falls outside the calculation period is
                            // dropped as well.
                            boolean outOfPeriodWrite = outOfPeriodWrite( indexValues, 
                                    startDate, endDate, target);
                            if (!outOfPeriodWrite) {                                
                                // The list for a target is created the first time a value for it
                                // arrives, with room for 1000 values.
                                ArrayList values = (ArrayList) destMap.get(target);
                                if (values == null) {
                                    values = new ArrayList( 1000);
                                    destMap.put(target, values);
                                }
                                
                                VariableValue v = new VariableValue();
                                v.dbMapping = getDBMapping(varName, target);
                                v.value = ((CalculationValue) vals).toScalarValue();
                                // Only the first indexNo slots are copied, and they must be copied
                                // because the shared array is overwritten as the walk moves on to
                                // the next map entries.
                                v.indexValues = new CalculationValue[indexNo];
                                
                                for (int i = 0; i < indexNo; i++)
                                    v.indexValues[i] = indexValues[i];
                                
                                values.add(v);
                            }
                        }
                    }
                    catch (Exception ex) {
                        // The message lists the index path of the failing value, for example
                        // Var[K1, D1].
                        String msg = "Couldn't build value data for " + varName + "[";
                        for (int i = 0; i < indexNo; i++)
                            msg = msg + (i > 0 ? ", " : "") + indexValues[i];
                        msg = msg + "].";
                        throw new DataAccessException(msg, ex);
                    }
                }
            }
        }
    }
    
    
    /**
     * function to obtain if variable value is out of period or not
     * @param indexValues
     * @param startDate
     * @param endDate
     * @param target
     * @return boolean, true when outOfPeriodWrite , else false
     * @throws CalculationException
     */
    private boolean outOfPeriodWrite( CalculationValue[] indexValues,
            String startDate, String endDate, DataTarget target)
            throws CalculationException {

        // Without a date dimension the value counts as inside the period.
        boolean outOfPeriod = false;
        boolean isSubDayClass = false;
        
        Timespan timespan = new Timespan(startDate, endDate);
        if(target.subDailyClass()) {
            isSubDayClass = true;
        }
        // The resolver chooses which index slot holds the date, based on whether the target class
        // is sub-daily and whether the calculation is; null means no slot applies.
        Integer activeDateDimension = DimensionResolver.getDatedimension( indexValues, 
                isSubDayClass, isSubDailyCalculation());

        try {
            if(activeDateDimension != null) {
                CalculationValue indexValue = indexValues[activeDateDimension.intValue()];
                String calcValue = CalculationValueHelper.toString( indexValue);
                // The date index is turned into its string form and tested against the period; any
                // value not inside it marks the write as out of period.
                if(!timespan.isInside( calcValue))
                    outOfPeriod = true;
            }
        } catch (Exception ex) {
            throw new DataAccessException( "Failed to determine out-of-period write. ", ex);
        }

        return outOfPeriod;
    }

    /**
     * Returns the DataTarget to write the given variable which belongs to the owner object with the given owner object key.
     * @param varName the variable name.
     * @param ownerKey The owner object key.
     * @return The DataTarget to write the variable. 
     * @throws CalculationException Thrown if something goes wrong.
     */
    private DataTarget getTarget(String varName, CalculationValue ownerKey) throws CalculationException {
        try {
            // The owner class is the one readObjects recorded for this key, so writing needs
            // readObjects to have covered the key first.
            ObjectClass ownerClass = (ObjectClass) objectClassByObjectKey.get(ownerKey);

            if (ownerClass == null)
                throw new DataAccessException("Unable to find object class for object key '" + ownerKey + "'.");

            String ownerClassName = ownerClass.getClassName();
            // Targets are cached per owner class name and then variable name, so the data model is
            // searched once per pair found.
            HashMap targetsForOwnerClass = (HashMap) targets.get(ownerClassName);
            if (targetsForOwnerClass == null) {
                targetsForOwnerClass = new HashMap();
                targets.put(ownerClass.getClassName(), targetsForOwnerClass);
            }

            DataTarget target = (DataTarget) targetsForOwnerClass.get(varName);
            if (target == null) {
                DataClass dataClass = null;
                // Takes the first data class, in HashSet order, that is owned by this object class
                // and has a writable attribute of the variable's name; when several qualify, which
                // one is chosen is not fixed.
                for (Iterator it = metaModelData.classSet.iterator(); it.hasNext();) {
                    DataClass cls = (DataClass) it.next();
                    if (!cls.getOwnerClassName().equals(ownerClassName))
                        continue;
                    DataClassAttribute dca = cls.getAttributeByName(varName);
                    if (dca != null && dca.isWritable()) {
                        dataClass = cls;
                        break;
                    }
                }

                // A DataClass is the DataTarget; the result stays null when no class matches.
                target = dataClass;
                targetsForOwnerClass.put(varName, target);
            }
            return target;
        }
        catch (Exception ex) {
            // The unknown-owner error thrown above is wrapped here as the cause of this more
            // general message.
            throw new DataAccessException("Unable to find target for variable '" + varName + "' and owner object key '" + ownerKey + "'.", ex);
        }
    }

    /**
     * Returns the database field mapping for the given variable and target.
     * @param varName  The name of the variable.
     * @param target  The target.
     * @return The database field mapping for the given variable and target.
     */
    private String getDBMapping(String varName, DataTarget target) {        
        // The cast holds because getTarget only ever returns DataClass instances or null.
        return ((DataClass) target).getDBMapping(varName);
    }    

    /**
     * Performs validation of all object classes (types) and data classes, and the
     * defined variables.
     * @throws CalculationException if any validation errors occur.
     */
    public void validate() throws CalculationException {
        // Checks that the context produced object types to read and variables to compute before
        // validating each class.
        if (metaModelObjects.leafClasses.size() == 0)
            throw new InvalidConfigurationException(
                    "No calculation object types found for context '"
                            + context + "'.");

        if (metaModelData.classSet.size() == 0)
            throw new InvalidConfigurationException(
                    "No calculation variables found.");

        // Maps each variable name to every definition of it across data classes, so one variable
        // stored in several classes can be checked for consistency.
        HashMap variableMap = new HashMap();

        for (Iterator it = metaModelObjects.leafClasses.iterator(); it.hasNext();) {
            ObjectClass objectClass = (ObjectClass) it.next();
            objectClass.validate();
            
            for (Iterator attrIt = objectClass.getAttributes().iterator(); attrIt.hasNext();) {
                ObjectClassAttribute attr = (ObjectClassAttribute) attrIt.next();
                // A CALC_COLLECTION filter without a collection id only logs a message; it does
                // not fail validation.
                if (attr.getFilters().contains("CALC_COLLECTION") && calcCollectionId==null) {
                    log.info("Attribute '" + attr.getName() + 
                            " of object class '" + objectClass.getClassName() + 
                            "' is configured with 'CALC_COLLECTION' filtering. " +
                            " No value found for calculation engine parameter 'calc_collection_id'.");
                }
            }                            
        }

        for (Iterator classSetIt = metaModelData.classSet.iterator(); classSetIt
                .hasNext();) {
            DataClass dataClass = (DataClass) classSetIt.next();
            dataClass.validate();

            for (Iterator dataAttrIt = dataClass.getAttributes().iterator(); dataAttrIt
                    .hasNext();) {
                DataClassAttribute dataClassAttr = (DataClassAttribute) dataAttrIt
                        .next();
                VariableDefinition v = new VariableDefinition();
                v.dataClass = dataClass;
                v.dataClassAttr = dataClassAttr;
                // The first definition of a name creates its list, so every list holds at least
                // one entry.
                if (variableMap.containsKey(dataClassAttr.getName())) {
                    ((List) variableMap.get(dataClassAttr.getName())).add(v);
                }
                else {
                    ArrayList list = new ArrayList();
                    list.add(v);
                    variableMap.put(dataClassAttr.getName(), list);
                }
            }
        }

        // Errors are collected over all variables and thrown together at the end, so one run
        // reports every inconsistency.
        ArrayList varDecimalErrors = new ArrayList();
        ArrayList varDimTypeErrors = new ArrayList();

        for (Iterator variableListIt = variableMap.values().iterator(); variableListIt
                .hasNext();) {
            List list = (List) variableListIt.next();
            Iterator defIt = list.iterator();
            // The first definition is the reference; every other definition of the name is
            // compared only with it, not with each other.
            VariableDefinition first = defIt.hasNext() ? (VariableDefinition) defIt
                    .next()
                    : null;
            String dimObjectTypesFirst = StringHelper.toString(first.dataClass
                    .getDimObjectTypes(), ",");
            String dimDataTypesFirst = StringHelper.toString(first.dataClass
                    .getDimDataTypes(), ",");

            while (defIt.hasNext()) {
                VariableDefinition curr = (VariableDefinition) defIt.next();

                // An undefined decimals setting compares as an empty string, so two undefined
                // settings agree while undefined against 2 is reported.
                String firstDecimals = first.dataClassAttr.getVarDecimals() == null ? ""
                        : first.dataClassAttr.getVarDecimals();
                String currDecimals = curr.dataClassAttr.getVarDecimals() == null ? ""
                        : curr.dataClassAttr.getVarDecimals();
                if (!firstDecimals.equals(currDecimals)) {
                    String error = "Inconsistent use of VarDecimals for variable '"
                            + first.dataClassAttr.getName()
                            + "'. "
                            + "VarDecimals for attribute '"
                            + first.dataClassAttr.getSqlSyntax()
                            + "' of data class '"
                            + first.dataClass.getClassName()
                            + "'"
                            + ((first.dataClassAttr.getVarDecimals() == null) ? " is undefined"
                                    : " is set to " + first.dataClassAttr.getVarDecimals())
                            + ". "
                            + "VarDecimals for attribute '"
                            + curr.dataClassAttr.getSqlSyntax()
                            + "' of data class '"
                            + curr.dataClass.getClassName()
                            + "'"
                            + ((curr.dataClassAttr.getVarDecimals() == null) ? " is undefined"
                                    : " is set to " + curr.dataClassAttr
                                            .getVarDecimals()) + ".";
                    varDecimalErrors.add(error);
                }

                String dimObjectTypesCurr = StringHelper.toString(
                        curr.dataClass.getDimObjectTypes(), ",");
                String dimDataTypesCurr = StringHelper.toString(
                        curr.dataClass.getDimDataTypes(), ",");

                // Dimensions are compared as comma-joined strings of object types and data types,
                // so A,B against A, or the same types in another order, counts as inconsistent.
                if (!dimObjectTypesFirst.equals(dimObjectTypesCurr)
                        || !dimDataTypesFirst.equals(dimDataTypesCurr)) {
                    String error = "Inconsistent dimensions for variable '"
                            + first.dataClassAttr.getName()
                            + "'. "
                            + "Attribute '"
                            + first.dataClassAttr.getSqlSyntax()
                            + "' of data class '"
                            + first.dataClass.getClassName()
                            + "' has dimensions {ObjectType='"
                            + dimObjectTypesFirst
                            + "', DataType='"
                            + dimDataTypesFirst
                            + "'}. "
                            + "Attribute '"
                            + curr.dataClassAttr.getSqlSyntax()
                            + "' of data class '"
                            + curr.dataClass.getClassName()
                            + "' has dimensions {ObjectType='"
                            + dimObjectTypesCurr
                            + "', DataType='"
                            + dimDataTypesCurr + "'}.";
                    varDimTypeErrors.add(error);
                }
            }
        }

        // Decimal errors come first, then dimension errors, joined into one message.
        if ((varDecimalErrors.size() > 0) || (varDimTypeErrors.size() > 0))
            throw new InvalidConfigurationException(
                    StringHelper.toString(varDecimalErrors, " ")
                            + StringHelper.toString(varDimTypeErrors, " "));
    }

    /**
     * This method initializes a VariableCollection instance.
     * @param startDate The start date for the calculation.
     * @param endDate The end date for the calculation.
     * @param variablesPrecompiled The variables which are precompiled.
     * @param period The calculation period.
     * @param daytimeHelper The daytime helper used to interact daytime related functionality.
     * @throws com.ec.frmw.bs.calc.engine.exception.DataAccessException if anything goes wrong.
     * @return A VariableCollection instance that was initialized.
     */
    public VariableCollection initializeVariableCache(String startDate,
            String endDate, HashSet variablesPrecompiled, String period,
            CalculationDaytimeHelper daytimeHelper) throws DataAccessException {

        // The collection receives this handler along with the period, record cache and daytime
        // helper.
        VariableCollection cache = new VariableCollection(this, startDate,
                endDate, period, recordCache, daytimeHelper);

        for (Iterator classSetIt = metaModelData.classSet.iterator(); classSetIt
                .hasNext();) {
            DataClass dataClass = (DataClass) classSetIt.next();
            boolean isSampleclass = dataClass.isSampleClass();

            for (Iterator dataAttrIt = dataClass.getAttributes().iterator(); dataAttrIt
                    .hasNext();) {
                DataClassAttribute dataClassAttr = (DataClassAttribute) dataAttrIt
                        .next();

                // A configured decimals value is converted to a NUMBER calculation value; it stays
                // null when unset.
                CalculationValue varDecimals = null;
                try {
                    if (dataClassAttr.getVarDecimals() != null)
                        varDecimals = CalculationValueHelper
                                .getCalculationValue(dataClassAttr.getVarDecimals(), 
                                        "NUMBER", null);

                    // Only variables in the precompiled set are registered; any other attribute is
                    // skipped. A name defined in several data classes is added once for each of
                    // them.
                    if (variablesPrecompiled.contains(dataClassAttr.getName()))
                    {
                        cache.addVariable(dataClassAttr.getName(),
                                dataClassAttr.getDataType(), 
                                dataClassAttr.getObjectType(),
                                dataClass.getDimObjectTypes(), 
                                dataClass.getDimDataTypes(), 
                                varDecimals,
                                dataClassAttr.isReadable(), 
                                dataClassAttr.isWritable(),
                                false, isSampleclass,
                                dataClass.getTimeScopeCode(),
                                dataClass.subDailyClass() );
                        // Records this data class as a source for the variable; readData later
                        // asks the cache for a variable's dependency class names.
                        cache.setReadDependendencyVariable(dataClass,
                                dataClassAttr.getName());
                    }
                }
                catch (CalculationException e) {
                    // The message names the class but the original exception is not attached as a
                    // cause.
                    throw new DataAccessException(
                            "Could not retrieve attribute information for data class "
                                    + dataClass.getClassName());
                }
            }
        }
        return cache;
    }

    /**
     * Returns all system reference values from the database with a start date equal to the given date.
     * @param fromDate The date used in the filter.
     * @return A map with the calculation value as key and the SystemReferenceValue as value
     * @throws DataAccessException Thrown if something goes wrong.
     */
    public Map getSystemReferenceValues(String fromDate) throws DataAccessException {
        // Lookups are always scoped to this handler's context.
        return this.refValueDAO.getSystemReferenceValues(fromDate, context);
    }
}
