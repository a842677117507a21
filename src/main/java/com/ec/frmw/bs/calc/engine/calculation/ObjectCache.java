/*
 * Loads the calculation objects of database-backed object types on demand, using SQL built from
 * ObjectMeta class descriptions, and turns each row into a versioned CalculationObject. Those
 * objects are indexed in a per-instance VersionCache that serves attribute reads, auto-casts and
 * index lookups. init must run first: it takes parameters, metadata, statistics and the record
 * cache from the ExecutionContext and registers the built-in global and system objects.
 * readObjects queries each object type at most once, because it sets a per-type flag after a read.
 * getObjectAttribute maps a plain, single-version or multi-version key, optionally with a
 * reference date, to the versions that apply, and requires all of them to agree on the value. A
 * backwards-compatibility switch in CalcParameters changes how data periods are bounded, how
 * versioned references are typed and how versions are chosen.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.PeriodHelper;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.MultiVersionKeyValue;
import com.ec.frmw.bs.calc.common.calcvalue.PlainObjectKey;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValueBase;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.calcvalue.VersionKeyValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;
import com.ec.frmw.bs.calc.engine.common.CalculationObjectImpl;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;
import com.ec.frmw.bs.calc.mathml.exception.ValueNotFoundException;
import com.ec.frmw.scheduler.Logger;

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
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

public class ObjectCache implements com.ec.frmw.bs.calc.common.ObjectCache {
    /**
     * Private CalculationException subtype for cache-level failures such as an unknown object type
     * code or a row that yields no Key attribute.
     */
    private static class ObjectCacheException extends CalculationException {
        private static final long serialVersionUID = 1L;

        public ObjectCacheException(String message) {
            super(message);
        }

        public ObjectCacheException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * One database row, held as a map from column name to string value. keyName is the column
     * mapped to the Key attribute, so getKey returns this row's object id. Sorting groups rows by
     * key and orders each group by DAYTIME, and both static helpers depend on that to find
     * consecutive versions of one object. recordKey holds the record-cache key of the row.
     */
    private static class VersionRecord extends TreeMap<String, String> implements Comparable<VersionRecord> {
        private static final long serialVersionUID = 1L;
        private String keyName = null;
        /**
         * Filled by readObjectsInternal after the row is registered with the record cache, and
         * copied onto every scalar attribute value built from this row.
         */
        private String recordKey = null;

        public VersionRecord(String keyName) {
            super();
            this.keyName = keyName;
        }

        public String getKey() {
            return get(keyName);
        }

        @Override
        public int compareTo(VersionRecord that) {
            // The key string is the primary order, so after sorting all rows of one object sit
            // next to each other.
            int c = getKey().compareTo(that.getKey());
            if (c != 0)
                return c;
            String thisDaytime = get("DAYTIME");
            String thatDaytime = that.get("DAYTIME");
            // Within one key, a row without DAYTIME sorts before any row that has one, and two
            // rows without DAYTIME compare equal.
            if (thisDaytime == null && thatDaytime == null)
                return 0;
            else if (thisDaytime == null)
                return -1;
            else if (thatDaytime == null)
                return 1;
            else
                return thisDaytime.compareTo(thatDaytime);
        }

        /**
         * Sorts the list in place, then compares each row with its predecessor. When two
         * neighbours share a key, both go into that key's list, and the earlier row is added only
         * when the list is first created. Keys with a single row do not appear in the result. For
         * example, rows keyed A, A, A, B give {A: [A1, A2, A3]}. Only the debug logging in
         * readObjectsInternal uses it.
         */
        public static Map<String, List<VersionRecord>> getMultiVersionRecords(List<VersionRecord> versionRecords) {
            Map<String, List<VersionRecord>> multiVersions = new HashMap<String, List<VersionRecord>>();
            Collections.sort(versionRecords);

            VersionRecord prevVer = null;
            for (VersionRecord currVer : versionRecords) {
                if (prevVer != null && prevVer.getKey().equals(currVer.getKey())) {
                    String key = prevVer.getKey();
                    if (!multiVersions.containsKey(key)) {
                        multiVersions.put(key, new ArrayList<VersionRecord>());
                        multiVersions.get(key).add(prevVer);
                    }
                    multiVersions.get(key).add(currVer);
                }
                prevVer = currVer;
            }
            return multiVersions;
        }

        /**
         * Sorts the rows, fills DATA_PERIOD_START and DATA_PERIOD_END on each, and builds one
         * CalculationObject per row in sorted order. Inner versions keep DAYTIME..END_DATE as
         * their data period. The first version of each key instead starts at the object's start
         * date, and the last version ends at the object's end date; both become null in
         * backwards-compatibility mode. Example with keys A, A, B: A1 starts at A's
         * OBJECT_START_DATE, A2 ends at A's OBJECT_END_DATE, and B takes both bounds from its own
         * object dates.
         */
        public static List<CalculationObject> createObjectVersions(List<VersionRecord> versionRecords,
                ObjectMeta.ObjectType dbObjectType, ObjectMeta.DBClass dbClass, ObjectMeta objectMeta)
                throws CalculationException {
            // An empty input returns a new empty list before any sorting or parameter lookup.
            if (versionRecords.size() == 0)
                return new ArrayList<CalculationObject>();

            // The run-edge logic below requires each key's versions to be adjacent and in DAYTIME
            // order, which this sort provides.
            Collections.sort(versionRecords);
            for (VersionRecord versionRecord : versionRecords) {
                // By default the data period equals the version's own validity; the next loop
                // changes only the first and last edge of each key's run.
                versionRecord.put(VersionRecord.DATA_PERIOD_START,
                        versionRecord.get("DAYTIME"));
                versionRecord.put(VersionRecord.DATA_PERIOD_END,
                        versionRecord.get("END_DATE"));
            }

            boolean backComp = CalcParameters.isVersioningBackwardsCompatibilityEnabled();

            // prevVer is the last row seen, so a change of key can close the previous run and open
            // the next one.
            VersionRecord prevVer = null;
            for (VersionRecord currVer : versionRecords) {
                // The very first row opens the first key's run.
                if (prevVer == null) {
                    currVer.put(VersionRecord.DATA_PERIOD_START,
                            backComp ? null : currVer.get(VersionRecord.OBJECT_START_DATE));
                    prevVer = currVer;
                } else if (prevVer.getKey().equals(currVer.getKey())) {
                    prevVer = currVer;
                } else {
                    // Key changed: the previous run is closed at its object end date and the new
                    // run is opened at its object start date.
                    prevVer.put(VersionRecord.DATA_PERIOD_END,
                            backComp ? null : prevVer.get(VersionRecord.OBJECT_END_DATE));
                    currVer.put(VersionRecord.DATA_PERIOD_START,
                            backComp ? null : currVer.get(VersionRecord.OBJECT_START_DATE));
                    prevVer = currVer;
                }
            }
            /* The last version is special, it might be cut off at the end of the query period */
            if (prevVer != null) {
                prevVer.put(VersionRecord.DATA_PERIOD_END,
                        backComp ? null : prevVer.get(VersionRecord.OBJECT_END_DATE));
            }

            // Objects keep the sorted order, and checkVersionAttributes relies on that order when
            // it compares neighbouring versions of one object.
            List<CalculationObject> objects = new ArrayList<CalculationObject>();
            for (VersionRecord currVer : versionRecords) {
                objects.add(currVer.buildCalculationObject(dbObjectType, dbClass, objectMeta));
            }
            return objects;
        }

        /**
         * Keys under which the computed data period and the queried object lifetime are stored in
         * the record. For versioned types, readObjectsInternal also selects OBJECT_START_DATE and
         * OBJECT_END_DATE as columns.
         */
        public static final String DATA_PERIOD_START = "DATA_PERIOD_START";
        public static final String DATA_PERIOD_END = "DATA_PERIOD_END";
        public static final String OBJECT_START_DATE = "OBJECT_START_DATE";
        public static final String OBJECT_END_DATE = "OBJECT_END_DATE";

        /**
         * Converts this row into a CalculationObjectImpl through the class's attribute-to-column
         * mapping. Versioned types get the row's DAYTIME..END_DATE as timespan and the computed
         * data period as data timespan; unversioned types are valid forever. Each attribute is
         * typed by its column data type and, for references, by whether the referenced object type
         * is versioned.
         */
        private CalculationObject buildCalculationObject(ObjectMeta.ObjectType dbObjectType, ObjectMeta.DBClass dbClass, ObjectMeta objectMeta)
                throws CalculationException {
            // The record itself is the column-to-value map; the local name only states the role it
            // plays here.
            Map<String, String> valueBySqlSyntax = this;
            Timespan ts, dataTs;
            if (dbObjectType.isVersioned()) {
                // Validity comes straight from the row, but the data period only exists after
                // createObjectVersions has filled it in, so rows must pass through that method
                // first.
                ts = new Timespan(valueBySqlSyntax.get("DAYTIME"), valueBySqlSyntax.get("END_DATE"));
                dataTs = new Timespan(valueBySqlSyntax.get(VersionRecord.DATA_PERIOD_START),
                        valueBySqlSyntax.get(VersionRecord.DATA_PERIOD_END));
            } else {
                ts = Timespan.FOREVER;
                dataTs = ts;
            }

            CalculationObjectImpl obj = new CalculationObjectImpl(dbClass.className, dbObjectType.objectTypeCode, ts, dataTs);

            for (Iterator<String> it = dbClass.sqlSyntaxByAttrName.keySet().iterator(); it.hasNext();) {
                String attrName = it.next();
                String sqlSyntax = dbClass.sqlSyntaxByAttrName.get(attrName);
                String dataType = dbClass.dataTypeBySqlSyntax.get(sqlSyntax);
                String valueObjectType = dbClass.objectTypeByAttrName.get(attrName);
                String value = valueBySqlSyntax.get(sqlSyntax);
                // A null STRING column becomes an empty string, so string attributes never end up
                // as MissingValue. Null columns of any other type become MissingValue further
                // down.
                if (value == null && "STRING".equals(dataType))
                    value = "";
                boolean attrValueIsVersionedObject = false;
                // The Key attribute is versioned exactly when the object type itself is versioned.
                // Any other attribute follows the object type it references, and only when
                // ObjectMeta knows that type.
                if ("Key".equals(attrName))
                    attrValueIsVersionedObject = dbObjectType.isVersioned();
                else if (valueObjectType != null && valueObjectType.length() > 0) {
                    ObjectMeta.ObjectType objectType = objectMeta.getObjectType(valueObjectType);
                    if (objectType != null)
                        attrValueIsVersionedObject = objectType.isVersioned();
                }

                CalculationValue attrValue = null;
                if (value != null) {
                    // The object's own key is a VersionKeyValue carrying this row's validity for
                    // versioned types, and a plain object key otherwise.
                    if ("Key".equals(attrName)) {
                        if (attrValueIsVersionedObject)
                            attrValue = new VersionKeyValue(value, valueObjectType, valueBySqlSyntax.get("DAYTIME"),
                                    valueBySqlSyntax.get("END_DATE"));
                        else
                            attrValue = CalculationValueHelper.createPlainObjectKey(value, dataType, valueObjectType);
                    } else if (attrValueIsVersionedObject) {
                        // A reference to a versioned object. In backwards-compatibility mode it
                        // becomes a VersionKeyValue bound to this row's DAYTIME and END_DATE.
                        // Otherwise it is an empty MultiVersionKeyValue, whose versions
                        // getObjectAttribute adds and locks the first time the value is read.
                        if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
                            attrValue = new VersionKeyValue(value, valueObjectType, valueBySqlSyntax.get("DAYTIME"),
                                    valueBySqlSyntax.get("END_DATE"), true);
                        } else {
                            attrValue = new MultiVersionKeyValue(value, valueObjectType);
                        }
                    } else {
                        // A plain value. Scalar results are tagged with this row's record key.
                        attrValue = CalculationValueHelper.getCalculationValue(value, dataType, valueObjectType);
                        if (attrValue != null && attrValue instanceof ScalarValueBase) {
                            ((ScalarValueBase)attrValue).setRecordKey(recordKey);
                        }
                    }
                } else
                    attrValue = MissingValue.MISSING;
                obj.setAttribute(attrName, attrValue);
            }

            if (!obj.getAttributes().containsKey("Class")) {
                // Class falls back to the DB class name when no column maps to it.
                obj.setAttribute("Class", CalculationValueHelper.getCalculationValue(dbClass.className, "STRING", null));
            }
            // Key is mandatory because VersionCache.register indexes every object by its key.
            if (!obj.getAttributes().containsKey("Key")) {
                throw new ObjectCacheException("Mandatory calc object attribute 'Key' not found for calc object type '"
                        + dbObjectType.objectTypeCode + "'.");
            }
            return obj;
        }
    }

    /**
     * In-memory index of registered calculation objects, keyed by their scalar key. It also groups
     * keys by object type code and by plain object key, the identity shared by all versions of one
     * object. It records one class name per plain key and one display label per key string.
     * VersionCache itself only ever adds entries.
     */
    private static class VersionCache {
        private Set<CalculationObject> calcObjects = new HashSet<CalculationObject>();
        /**
         * TreeSets keep the keys ordered, so iterating over one object's versions follows
         * ScalarValue ordering.
         */
        private Map<String, Set<ScalarValue>> keysByObjectTypeCode = new HashMap<String, Set<ScalarValue>>();
        private Map<PlainObjectKey, Set<ScalarValue>> keysByPlainKey = new HashMap<PlainObjectKey, Set<ScalarValue>>();
        /**
         * When one plain key is registered under several classes, the last registration wins.
         */
        private Map<PlainObjectKey, String> classNameByPlainKey = new HashMap<PlainObjectKey, String>();
        private Map<ScalarValue, CalculationObject> calcObjectsByKey = new HashMap<ScalarValue, CalculationObject>();
        private Map<String, String> labelByKey = new HashMap<String, String>();

        public VersionCache() {
        }

        /**
         * Adds one object to every index. Multi-version keys are rejected because each cached
         * entry must be one concrete version or a plain key. Registering an equal key twice
         * replaces the object in calcObjectsByKey, while the key sets ignore the duplicate.
         */
        public void register(String objectTypeCode, String className, CalculationObject calcObject)
                throws CalculationException {
            ScalarValue key = calcObject.getKey().toScalarValue();
            if (key instanceof MultiVersionKeyValue)
                throw new ObjectCacheException("Object keys should not be MultiVersionKeyValues.");
            PlainObjectKey objectKey = CalculationValueHelper.getPlainObjectKey(key);
            if (!keysByObjectTypeCode.containsKey(objectTypeCode))
                keysByObjectTypeCode.put(objectTypeCode, new TreeSet<ScalarValue>());
            keysByObjectTypeCode.get(objectTypeCode).add(key);
            if (!keysByPlainKey.containsKey(objectKey))
                keysByPlainKey.put(objectKey, new TreeSet<ScalarValue>());
            keysByPlainKey.get(objectKey).add(key);
            classNameByPlainKey.put(objectKey, className);
            calcObjectsByKey.put(key, calcObject);

            // Labels are keyed by the string form of the plain key, so all versions of an object
            // share one label entry and the label of the last registered version wins.
            String keyString = CalculationValueHelper.toString(objectKey);
            String label = getObjectLabel(calcObject);
            labelByKey.put(keyString, label);
            calcObjects.add(calcObject);
        }

        /**
         * Null until some object with this plain key has been registered; ObjectCache.getClassName
         * uses that null to decide whether to trigger a read.
         */
        public String getClassNameFromKey(ScalarValue key) throws EvaluationException {
            return classNameByPlainKey.get(CalculationValueHelper.getPlainObjectKey(key));
        }

        /**
         * Builds a fresh set on every call; an unknown type code yields an empty set.
         */
        public Set<CalculationObject> getObjectsFromObjectType(String objectTypeCode) {
            Set<CalculationObject> versions = new HashSet<CalculationObject>();
            if (keysByObjectTypeCode.containsKey(objectTypeCode)) {
                for (CalculationValue versionKey : keysByObjectTypeCode.get(objectTypeCode)) {
                    versions.add(calcObjectsByKey.get(versionKey));
                }
            }
            return versions;
        }

        /**
         * Returns the internal set itself when the key is present, so callers share it; an unknown
         * key gets a new empty set.
         */
        public Set<ScalarValue> getKeysFromPlainKey(PlainObjectKey key) {
            if (keysByPlainKey.containsKey(key))
                return keysByPlainKey.get(key);
            else
                return new HashSet<ScalarValue>();
        }

        /**
         * Picks the version whose timespan starts earliest among all cached versions of the plain
         * key, or null when none is cached. A later candidate replaces the current pick only if
         * its timespan startsBefore the current one.
         */
        public ScalarValue getFirstKeyFromPlainKey(PlainObjectKey key) {
            ScalarValue firstKey = null;
            Timespan firstKeyTimespan = null;

            for (ScalarValue k : getKeysFromPlainKey(key)) {
                CalculationObject obj = getCalcObject(k);
                if (firstKey == null || obj.getTimespan().startsBefore(firstKeyTimespan)) {
                    firstKey = k;
                    firstKeyTimespan = obj.getTimespan();
                }
            }
            return firstKey;
        }

        /**
         * Same selection as above, but only versions whose timespan overlaps period are
         * considered, so a period that falls between versions gives null.
         */
        public ScalarValue getFirstKeyFromPlainKey(PlainObjectKey key, Timespan period)
                throws CalculationException {
            ScalarValue firstKey = null;
            Timespan firstKeyTimespan = null;
            for (ScalarValue k : getKeysFromPlainKey(key)) {
                CalculationObject obj = getCalcObject(k);
                if (obj.getTimespan().overlaps(period) &&
                        (firstKey == null || obj.getTimespan().startsBefore(firstKeyTimespan))) {
                    firstKey = k;
                    firstKeyTimespan = obj.getTimespan();
                }
            }
            return firstKey;
        }

        public boolean existsInCache(ScalarValue key) {
            return calcObjectsByKey.containsKey(key);
        }

        /**
         * Unknown keys fall back to the key's string form. A registered key can still map to null
         * when its object had no usable label.
         */
        public String getLabelFromKey(CalculationValue key) throws CalculationException {
            return getLabelFromKey(CalculationValueHelper.toString(key));
        }

        public String getLabelFromKey(String key) {
            if (labelByKey.containsKey(key))
                return labelByKey.get(key);
            else
                return key;
        }

        /**
         * Returns the internal map itself, not a copy.
         */
        public Map<String, String> getLabelByKeyMap() {
            return labelByKey;
        }

        /**
         * Tries Name, then Code, then Key. Only a null attribute falls through to the next one, so
         * a Name holding MissingValue is still chosen. Returns null when none is set or the string
         * conversion throws.
         */
        private String getObjectLabel(CalculationObject object) {
            CalculationValue label = null;
            if (object != null) {
                label = object.getAttribute("Name");
                if (label == null)
                    label = object.getAttribute("Code");
                if (label == null)
                    label = object.getAttribute("Key");
            }
            if (label != null) {
                try {
                    return CalculationValueHelper.toString(label);
                } catch (Exception e) {
                    return null;
                }
            } else
                return null;
        }

        /**
         * Picks the object an attribute is read from when backwards compatibility is on. An exact
         * key hit returns that version. Otherwise every cached object of the key's object type
         * with the same underlying id is collected. Those overlapping the key's lifetime must
         * agree on the attribute, with two MissingValues counting as equal, and the first
         * overlapping one is returned. Both the key and the cached keys are cast to
         * VersionKeyValue.
         */
        public CalculationObject getCalcObjectOfAttributeAccessForBackwardCompatibility(ScalarValue key, String attributeName)
                throws CalculationException {
            /*
             * Backwards-compatibility behaviour for handling multiple versions.
             */
            try {
                if(calcObjectsByKey.containsKey(key)) {
                    return calcObjectsByKey.get(key);
                }

                Set<CalculationObject> calcObjSameObjectIdSet = new HashSet<>();
                for (CalculationObject object : getObjectsFromObjectType(key.getObjectType())) {
                    if (((VersionKeyValue)key).getUnderlyingValue().equals(
                            ((VersionKeyValue)object.getKey()).getUnderlyingValue())) {
                        calcObjSameObjectIdSet.add(object);
                    }
                }

                // No sibling versions were found, so this returns the exact lookup, which is null
                // because the first check already missed.
                if (calcObjSameObjectIdSet.isEmpty()) {
                    return calcObjectsByKey.get(key);
                }

                /*
                 * All versions overlapping the key's lifetime must have the same attribute value;
                 * two missing values count as equal.
                 */
                CalculationValue attributeCheck = null;
                boolean sameAttributeValue = true;
                CalculationObject anyValidCalcObj = null;
                for (CalculationObject object : calcObjSameObjectIdSet) {
                    if (object.getTimespan().overlaps(((VersionKeyValue)key).getLifetime())) {
                        // The first overlapping version sets the reference value and is the object
                        // that gets returned.
                        if (attributeCheck == null) {
                            attributeCheck = object.getAttribute(attributeName);
                            anyValidCalcObj = object;
                        }
                        else if ((attributeCheck instanceof MissingValue)
                                && (object.getAttribute(attributeName) instanceof MissingValue)) {
                        } else if (!(attributeCheck.equals(object.getAttribute(attributeName)))) {
                            sameAttributeValue = false;
                            break;
                        }
                    }
                }

                if (!sameAttributeValue) {
                    throw new EvaluationException("Failed to resolve attribute: "
                            + "Attribute '" + attributeName +"' has more than one version with different value for the "
                            + "object access period.");
                }
                
                // When no sibling overlaps the key's lifetime, anyValidCalcObj is still null and
                // null is returned.
                return anyValidCalcObj;
            } catch (CalculationException e) {
                // Wraps any CalculationException, including the conflict above, so callers see one
                // resolution failure with the cause attached.
                throw new EvaluationException("Failed to resolve attribute in backward compatibility mode.", e);
            }
        }

        public CalculationObject getCalcObject(ScalarValue key) {
            return calcObjectsByKey.get(key);
        }
    }

    /**
     * Fixed values of the two built-in objects: each StringValue holds an underlying value and an
     * object type code. The Code and ObjectType values carry no object type.
     */
    private static final StringValue GLOBAL_KEY = new StringValue("global", "GLOBAL");
    private static final StringValue GLOBAL_CODE = new StringValue("global", null);
    private static final StringValue GLOBAL_OBJECT_TYPE = new StringValue(GLOBAL_KEY.getObjectType(), null);

    private static final StringValue SYSTEM_KEY = new StringValue("system", "SYSTEM");
    private static final StringValue SYSTEM_CODE = new StringValue("system", null);
    private static final StringValue SYSTEM_OBJECT_TYPE = new StringValue(SYSTEM_KEY.getObjectType(), null);
    /**
     * Class value of both built-in objects, which belong to no DB class.
     */
    private static final StringValue EMPTY_STRING = new StringValue("", null);
    /**
     * Version sample method under which getObjectAttribute may fall back to the earliest version
     * instead of failing.
     */
    private static final String VERSION_SAMPLE_METHOD_FIRST = "FIRST";

    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Per instance, so every ObjectCache starts empty apart from the global and system objects
     * that init registers.
     */
    protected VersionCache versionCache = new VersionCache();
    /**
     * True once an object type has been read; a missing entry means the type has not been read
     * yet.
     */
    protected Map<String, Boolean> readFlagByObjectTypeCode = new HashMap<String, Boolean>();
    protected CalculationObjectImpl global = null;
    protected CalculationObjectImpl system = null;
    protected EngineParameters parameters = null;
    /**
     * Null in single-period transaction mode; otherwise the period parameter, compared against
     * DAY, MTH and YR by the PERIOD filter.
     */
    protected String calcPeriod = null;
    protected boolean isSinglePeriodTransaction = false;
    /**
     * ISO start and end of the transaction window, bound into every date filter of the read
     * queries.
     */
    protected String startDate = null;
    protected String endDate = null;
    protected boolean isInitialised = false;
    /**
     * When true, attributes are treated as unable to change within the calculation or reference
     * period.
     */
    protected boolean isSingleDayCalculation = false;

    protected ObjectMeta objectMeta = null;
    protected ExecutionStatistics statistics;

    /**
     * Gets one registration per row read and one touch for every attribute value that
     * getObjectAttribute uses.
     */
    private RecordCache recordCache;

    public ObjectCache() {
        isInitialised = false;
    }

    public boolean isInitialised() {
        return isInitialised;
    }

    public CalculationObject getGlobal() {
        return global;
    }

    public CalculationObject getSystem() {
        return system;
    }

    public ObjectMeta getObjectMeta() {
        return objectMeta;
    }

    @Override
    public boolean isSimpleObjectType(String objectTypeCode) {
        // Unknown type codes count as neither simple nor versioned.
        ObjectMeta.ObjectType objectType = objectMeta.getObjectType(objectTypeCode);
        if (objectType == null)
            return false;
        return objectType.isSimpleType();
    }

    @Override
    public boolean isVersionedObjectType(String objectTypeCode) {
        ObjectMeta.ObjectType objectType = objectMeta.getObjectType(objectTypeCode);
        if (objectType == null)
            return false;
        return objectType.isVersioned();
    }

    /**
     * Runs only once: later calls return at once and keep the first context. It must run before
     * any lookup, because objectMeta, parameters and recordCache are null until then. Both
     * built-in objects are registered with an empty class name so they can be found by key like DB
     * objects.
     */
    public void init(ExecutionContext ctx) throws CalculationException {
        if (isInitialised)
            return;
        this.parameters = ctx.getParameters();
        this.objectMeta = ctx.getObjectMeta();
        this.statistics = ctx.getStatistics();

        startDate = parameters.getValue("transaction-iso-startdate");
        endDate = parameters.getValue("transaction-iso-enddate");
        isSinglePeriodTransaction = "SINGLE"
                .equalsIgnoreCase(parameters.getValue("transactionmode"));
        // Single-period mode leaves calcPeriod null. The PERIOD filter then falls through to its
        // sub-day list, and the global Period attribute holds null.
        calcPeriod = isSinglePeriodTransaction ? null : parameters.getValue("period");

        global = createGlobal(calcPeriod);
        // createSystem registers the system row with the context's record cache before that cache
        // is stored on the field below.
        system = createSystem(ctx.getRecordCache());
        versionCache.register(global.getObjectType(), "", global);
        versionCache.register(system.getObjectType(), "", system);

        this.recordCache = ctx.getRecordCache();

        this.isSingleDayCalculation = ctx.isSingleDayCalculation();

        isInitialised = true;
    }

    /**
     * Requires init, because global is null before it runs.
     */
    public void setGlobalAttribute(String attrName, CalculationValue value) {
        global.setAttribute(attrName, value);
    }

    /**
     * Reads the type first if needed, then returns a fresh set of its cached objects. readObjects
     * throws for an unknown type code.
     */
    public Set<CalculationObject> getObjectsByObjectType(String objectTypeCode) throws CalculationException {
        readObjects(objectTypeCode);
        return getCachedObjectsByObjectType(objectTypeCode);
    }

    /**
     * Triggers no read, so the result holds only what is already cached.
     */
    public Set<CalculationObject> getCachedObjectsByObjectType(String objectTypeCode) {
        return versionCache.getObjectsFromObjectType(objectTypeCode);
    }

    @Override
    public Set<ScalarValue> getCachedKeysByPlainKey(PlainObjectKey key) {
        return versionCache.getKeysFromPlainKey(key);
    }

    /**
     * Data timespan of the cached version, which may differ from its validity at the first and
     * last version of an object. Unknown keys, and objects that are not CalculationObjectImpl, get
     * FOREVER.
     */
    public Timespan getDataTimespan(ScalarValue key) {
        CalculationObject obj = versionCache.getCalcObject(key);
        if (obj instanceof CalculationObjectImpl) {
            return ((CalculationObjectImpl) obj).getDataTimespan();
        } else
            return Timespan.FOREVER;
    }

    @Override
    public SetValue getObjectsSet() throws CalculationException {
        Set<CalculationObject> objects = new HashSet<CalculationObject>();
        for (Iterator<String> it = objectMeta.getObjectTypeCodes("DB").iterator(); it.hasNext();) {
            String objectTypeCode = it.next();
            objects.addAll(getObjectsByObjectType(objectTypeCode));
        }
        objects.add(global);
        objects.add(system);
        List<CalculationValue> objectKeys = new ArrayList<CalculationValue>();
        for (Iterator<CalculationObject> it = objects.iterator(); it.hasNext();) {
            CalculationValue key = it.next().getKey();
            if (!objectKeys.contains(key))
                objectKeys.add(key);
        }
        return new SetValueImpl(objectKeys);
    }

    /**
     * Converts a scalar to the target object type. Unknown type codes on either side fail first.
     * The cases are then checked in order: no types or equal types return the value unchanged; no
     * target drops the type by re-parsing the string form with the source's data type; a simple
     * target re-parses with its own data type; a predefined target accepts only the system or
     * global key string or a date conversion. Any other target needs the source to resolve to a
     * cached object whose class also maps to the target type.
     */
    public ScalarValue autoCastScalar(ScalarValue sourceValue, String targetObjectTypeCode,
            CalculationDaytimeHelper daytimeHelper)
            throws CalculationException {
        String sourceObjectTypeCode = sourceValue.getObjectType();
        ObjectMeta.ObjectType targetObjectType = targetObjectTypeCode != null ? objectMeta.getObjectType(targetObjectTypeCode) : null;
        ObjectMeta.ObjectType sourceObjectType = sourceObjectTypeCode != null ? objectMeta.getObjectType(sourceObjectTypeCode) : null;

        if (targetObjectTypeCode != null && targetObjectType == null) {
            throw new ValueCastException("Cannot auto-cast " + sourceValue + " to "
                    + "unknown object type '" + targetObjectTypeCode + "'.");
        }
        if (sourceObjectTypeCode != null && sourceObjectType == null) {
            throw new ValueCastException("Cannot auto-cast " + sourceValue + " with "
                    + "unknown object type '" + sourceObjectTypeCode + "'.");
        }

        if (sourceObjectType == null && targetObjectType == null) {
            return sourceValue;
        } else if (sourceObjectType != null && targetObjectType != null
                && sourceObjectType.objectTypeCode.equals(targetObjectType.objectTypeCode)) {
            return sourceValue;
        } else if (targetObjectType == null) {
            // Dropping the object type: the string form is rebuilt as a plain value of the source
            // type's data type.
            String value = CalculationValueHelper.toString(sourceValue);
            String dataType = sourceObjectType.dataType;
            return CalculationValueHelper.getCalculationValue(value, dataType, null).toScalarValue();
        } else if (targetObjectType.isSimpleType()) {
            try {
                String value = CalculationValueHelper.toString(sourceValue);
                String dataType = targetObjectType.dataType;
                return CalculationValueHelper.getCalculationValue(value, dataType, null).toScalarValue();
            } catch (Exception e) {
                throw new ValueCastException("Cannot auto-cast " + sourceValue + " to "
                        + "object type '" + targetObjectTypeCode + "'. ", e);
            }
        } else if (targetObjectType.isPredefinedType()) {
            // Only the built-in key's exact underlying value matches; any other value falls
            // through to the failure below.
            if (SYSTEM_KEY.getObjectType().equals(targetObjectTypeCode)) {
                if (SYSTEM_KEY.getUnderlyingValue().equals(CalculationValueHelper.toString(sourceValue)))
                    return SYSTEM_KEY;
            } else if (GLOBAL_KEY.getObjectType().equals(targetObjectTypeCode)) {
                if (GLOBAL_KEY.getUnderlyingValue().equals(CalculationValueHelper.toString(sourceValue)))
                    return GLOBAL_KEY;
            } else if (CalculationValueHelper.isDateObjectType(targetObjectTypeCode)) {
                try {
                    // SUB_DAY needs the daytime helper; other date types convert from the type
                    // code alone.
                    if ("SUB_DAY".equals(targetObjectTypeCode)) {
                        return CalculationValueHelper.toSubDate(sourceValue, daytimeHelper).toScalarValue();
                    } else {
                        return CalculationValueHelper.toDate(sourceValue, targetObjectTypeCode).toScalarValue();
                    }
                } catch (Exception e) {
                    throw new ValueCastException("Cannot auto-cast " + sourceValue + " to "
                            + "object type '" + targetObjectTypeCode + "'. ", e);
                }
            }
            throw new ValueCastException("Cannot auto-cast " + sourceValue + " to "
                    + "object type '" + targetObjectTypeCode + "'.");
        } else {
            if (sourceObjectType == null) {
                // An untyped source is first resolved through the Key index, and the first element
                // of the resulting set value is used.
                SetValue sourceSet = lookupIndex("Key", sourceValue);
                if (sourceSet.getNumberOfValues() > 0)
                    sourceValue = sourceSet.getValue(0).toScalarValue();
                else
                    throw new ValueCastException("Cannot auto-cast " + sourceValue + " to "
                            + "object type '" + targetObjectTypeCode + "'.");
            }

            // The cast succeeds only when the source's class maps to the target type. The result
            // keeps the same string but takes the target's data type and type code. The class
            // lookup triggers no read, so the source's objects must already be cached.
            String className = versionCache.getClassNameFromKey(sourceValue);
            if (className != null
                    && objectMeta.getObjectTypeCodesForClassName(className).contains(targetObjectTypeCode)) {
                String sourceString = CalculationValueHelper.toString(sourceValue);
                String dataType = targetObjectType.dataType;
                return CalculationValueHelper.getCalculationValue(sourceString, dataType, targetObjectTypeCode)
                        .toScalarValue();
            } else {
                throw new ValueCastException("Cannot auto-cast " + sourceValue + " to "
                        + "object type '" + targetObjectTypeCode + "'.");
            }
        }
    }

    @Override
    public CalculationValue getObjectAttribute(CalculationValue key, String attributeName)
            throws CalculationException {
        return getObjectAttribute(key, attributeName, null);
    }

    /**
     * Reads one attribute for an object key. The key is turned into a scalar; a date argument must
     * be a DateValue and is allowed only with a MultiVersionKeyValue. The object type is read from
     * the DB if needed, and the applicable versions are chosen by key kind, period and sample
     * method; their values must all be equal. A multi-version reference found as the value gets
     * its versions loaded and locked first, and every value used is touched in the record cache.
     */
    @Override
    public CalculationValue getObjectAttribute(CalculationValue objectKey, String attributeName, CalculationValue date)
            throws CalculationException {
        ScalarValue key;
        try {
            key = objectKey.toScalarValue();
        } catch (Exception e) {
            throw new EvaluationException("Cannot get attribute '" + attributeName + "'; "
                    + "object key is not a scalar value.", e);
        }

        DateValue refDate = null;
        if (date != null) {
            try {
                date = date.toScalarValue();
            } catch (Exception e) {
                throw new EvaluationException("Cannot get attribute '" + attributeName + "'; "
                        + "reference date is not a scalar value.", e);
            }

            if (!(date instanceof DateValue))
                throw new EvaluationException("Cannot get attribute '" + attributeName + "'; "
                        + "second parameter is not a valid datevalue.");
            refDate = (DateValue) date;

            // A version key already fixes one version; only a multi-version key can be narrowed by
            // a date.
            if (key instanceof VersionKeyValue)
                throw new EvaluationException(
                        "You cannot access an attribute using a version key and a date; this syntax should only be used with object keys.");
            if (!(key instanceof MultiVersionKeyValue))
                throw new EvaluationException(
                        "You cannot access an attribute using a reference date with this key type; this syntax should only be used with object keys.");
        }

        String objectTypeCode = key.getObjectType();
        if (objectTypeCode == null) {
            throw new EvaluationException(
                    "Cannot get attribute '" + attributeName + "'; object key has no object type.");
        }
        ObjectMeta.ObjectType objectType = objectMeta.getObjectType(objectTypeCode);
        // Unknown type codes skip the read here and fail later if no versions are found.
        if (objectType != null && objectType.isDBObjectType())
            readObjects(objectTypeCode);

        // In backwards-compatibility mode an undated multi-version key is reduced to its plain
        // key, so every cached version of the object is used.
        if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()
                && key instanceof MultiVersionKeyValue && date == null)
            key = ((MultiVersionKeyValue) key).getPlainObjectKey();

        List<ScalarValue> versionsToUse = new ArrayList<ScalarValue>();
        if (key instanceof PlainObjectKey) {
            // Plain key: every cached version is used, and all of them must then agree on the
            // value.
            versionsToUse.addAll(versionCache.getKeysFromPlainKey((PlainObjectKey) key));
        } else if (key instanceof VersionKeyValue) {
            versionsToUse.add(key);
        } else if (key instanceof MultiVersionKeyValue && refDate == null) {
            // The attribute can change within the calculation when the run spans more than one day
            // and the attribute's shortest version period is shorter than calcPeriod. For example,
            // with calcPeriod MTH and a shortest period of DAY, versions may differ, so the sample
            // method decides. With a shortest period of MTH, all of the key's versions are used
            // and must agree.
            boolean attributeCanChangeDuringCalcPeriod =
                        !isSingleDayCalculation &&
                        !PeriodHelper.isLongerOrEqual(
                            objectMeta.getObjectType(objectTypeCode).getShortestVersionPeriod(attributeName),
                            calcPeriod);
            if (!attributeCanChangeDuringCalcPeriod)
                versionsToUse.addAll(((MultiVersionKeyValue) key).getVersions());
            else {
                // FIRST sampling uses the earliest cached version of the object, whatever its
                // overlap with the calculation period.
                if (VERSION_SAMPLE_METHOD_FIRST.equals(objectType.getVersionSampleMethod(attributeName))) {
                    ScalarValue firstVersion = versionCache.getFirstKeyFromPlainKey(
                            ((MultiVersionKeyValue) key).getPlainObjectKey());
                    if (firstVersion != null)
                        versionsToUse.add(firstVersion);
                } else {
                    throw new EvaluationException("Can't access attribute '" + attributeName + "' "
                            + "for object with key " + key + " since the calculation period is longer than the "
                            + "shortest allowed version period, and version sampling is not allowed. "
                            + "Please supply an additional date parameter, change the allowed "
                            + "attribute version period or set the attribute version sample method to 'First version'.");
                }
            }
        } else if (key instanceof MultiVersionKeyValue && refDate != null) {
            String refPeriodType = refDate.getObjectType();

            // A DAY reference date picks the single version valid on that date. When there is
            // none, MissingValue is returned instead of an error.
            if ("DAY".equals(refPeriodType)) {
                VersionKeyValue versionKey = ((MultiVersionKeyValue) key).getVersionKeyValue(refDate);

                if (versionKey == null)
                    return MissingValue.MISSING;
                versionsToUse.add(versionKey);
            } else {
                // Longer reference periods apply the same rule against the reference period: the
                // versions valid in it, or, under FIRST sampling, the earliest version overlapping
                // it.
                Timespan refPeriod = PeriodHelper.getPeriod(refDate, refPeriodType);
                boolean attributeCanChangeDuringRefPeriod =
                        !isSingleDayCalculation &&
                            !PeriodHelper.isLongerOrEqual(
                                objectMeta.getObjectType(objectTypeCode).getShortestVersionPeriod(attributeName),
                                refPeriodType);
                if (!attributeCanChangeDuringRefPeriod) {
                    for (VersionKeyValue vkv : ((MultiVersionKeyValue) key).getVersions()) {
                        if (vkv.isValidIn(refPeriod))
                            versionsToUse.add(vkv);
                    }
                } else {
                    if (VERSION_SAMPLE_METHOD_FIRST.equals(objectType.getVersionSampleMethod(attributeName))) {
                        ScalarValue firstVersion = versionCache.getFirstKeyFromPlainKey(
                                ((MultiVersionKeyValue) key).getPlainObjectKey(), refPeriod);
                        if (firstVersion != null)
                            versionsToUse.add(firstVersion);
                    } else {
                        throw new EvaluationException("Can't access attribute '" + attributeName + "' "
                                + "for object with key " + key + " since the reference date period is "
                                + "longer than the shortest allowed version period, and version sampling "
                                + "is not allowed. Please supply a shorter period date parameter, change "
                                + "the allowed attribute version period or set the attribute version sample "
                                + "method to 'First version'.");
                    }
                }
            }
        } else {
            throw new EvaluationException("Attribute access using unsupported key type " + key + ".");
        }

        // Reached when a plain key has no cached versions or when the version filtering left none.
        if (versionsToUse.size() == 0) {
            throw new IdentifierNotFoundException("Can't find object with key " + key + ".");
        }

        // All versions in use must yield the same attribute value, otherwise an exception is thrown.
        CalculationValue value = null;
        for (ScalarValue version : versionsToUse) {
            CalculationObject calcObj;
            // Backwards-compatibility mode also accepts version keys that match no cached version
            // exactly, by falling back to sibling versions of the same object id.
            if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
                calcObj = versionCache.getCalcObjectOfAttributeAccessForBackwardCompatibility(version, attributeName);
            } else {
                calcObj = versionCache.getCalcObject(version);
            }
            // An attribute absent from the object is not the same as a MissingValue: it means no
            // column was mapped. The message says whether ObjectMeta marks the attribute as having
            // no DB mapping.
            if (!calcObj.getAttributes().containsKey(attributeName)) {
                if (objectType != null && objectType.isAttributeWithoutDBMapping(attributeName)) {
                    throw new ValueNotFoundException("Attribute '" + attributeName + "'"
                            + " for object type '" + objectType.name + "'"
                            + " has no DB mapping. ");
                } else {
                    throw new ValueNotFoundException("Can't find attribute '" + attributeName + "' "
                            + "for object with key " + key + ".");
                }
            }
            CalculationValue val = calcObj.getAttribute(attributeName);

            // A reference to a versioned object. On first access the referenced type is read, all
            // its cached versions are added and the set is locked, so later reads reuse it. With
            // no versions cached, the plain object key is returned instead and the value stays
            // unlocked.
            if (val instanceof MultiVersionKeyValue) {
                MultiVersionKeyValue mvkValue = (MultiVersionKeyValue) val;

                if (!mvkValue.isVersionsLocked()) {
                    readObjects(mvkValue.getObjectType());

                    Set<ScalarValue> versionKeys = versionCache.getKeysFromPlainKey(mvkValue.getPlainObjectKey());
                    if (versionKeys == null || versionKeys.size() == 0) {
                        val = mvkValue.getPlainObjectKey();
                    } else {
                        for (ScalarValue versionKey : versionKeys)
                            mvkValue.addVersion((VersionKeyValue) versionKey);
                        mvkValue.lockVersions();
                    }
                }
            }

            // Every value used is touched, including one that is then rejected as conflicting.
            recordCache.touch(val, RecordCache.ATTRIBUTE);

            // The first version's value sets the reference. For example, versions yielding 5 and 5
            // return 5, while 5 and 6 throw.
            if (value == null) {
                value = val;
            } else {
                if (!value.equals(val))
                    throw new EvaluationException("Can't access attribute '" + attributeName + "' "
                            + "for object with key " + key + " since there are multiple different values "
                            + "in the requested period.");
            }
        }
        return value;
    }

    /**
     * Reads the key's object type only when the class is unknown and a read is allowed. If
     * readObjects returns false, the type was already read or is not a DB type, so the second
     * lookup is skipped.
     */
    public String getClassName(ScalarValue key, boolean triggerReadIfNeeded)
            throws CalculationException {
        String className = versionCache.getClassNameFromKey(key);
        if (triggerReadIfNeeded && className == null && readObjects(key.getObjectType()))
            className = versionCache.getClassNameFromKey(key);
        return className;
    }

    /**
     * Exact key match. A miss triggers at most one read of the key's object type and a retry;
     * readObjects throws for an unknown type code.
     */
    public boolean existsInCache(ScalarValue key) throws CalculationException {
        boolean res = versionCache.existsInCache(key);
        if (!res && readObjects(key.getObjectType()))
            res = versionCache.existsInCache(key);
        return res;
    }

    /**
     * Reads every object type mapped to the class, then keeps only objects whose class name
     * matches, because one type can span several classes.
     */
    public Set<CalculationValue> lookupKeysByClassName(String className) throws CalculationException {
        Set<CalculationValue> keys = new HashSet<CalculationValue>();
        Set<String> objectTypeCodes = objectMeta.getObjectTypeCodesForClassName(className);
        for (Iterator<String> it = objectTypeCodes.iterator(); it.hasNext();) {
            String objectTypeCode = it.next();
            Set<CalculationObject> objects = getObjectsByObjectType(objectTypeCode);
            for (Iterator<CalculationObject> objIter = objects.iterator(); objIter.hasNext();) {
                CalculationObject object = objIter.next();
                if (className.equals(object.getClassName()))
                    keys.add(object.getKey());
            }
        }
        return keys;
    }

    @Override
    public SetValue lookupIndex(String name, CalculationValue value) throws CalculationException {
        ScalarValue scalar;
        String stringValue = null;
        try {
            scalar = value.toScalarValue();
        } catch (Exception e) {
            throw new EvaluationException(
                    "Object cache lookup failed; non-scalar index value " + value + ".", e);
        }
        try {
            stringValue = CalculationValueHelper.toString(scalar);
        } catch (Exception e) {
            throw new EvaluationException("Object cache lookup failed; failed to convert index value "
                    + scalar + " to a string.", e);
        }

        if ("Key".equals(name)) {
            // A string of the form id|type builds the plain key directly; for example, 'X|Y' gives
            // id X with object type Y. A '|' at index 0, or no '|' at all, falls back to deriving
            // the plain key from the scalar. Key lookups never read from the DB.
            int splitIndex = stringValue.indexOf("|");
            PlainObjectKey keyValue;

            if (splitIndex > 0) {
                String objectId = stringValue.substring(0, splitIndex);
                String objectType = stringValue.substring(splitIndex + 1, stringValue.length());
                keyValue = new StringValue(objectId, objectType);
            } else {
                keyValue = CalculationValueHelper.getPlainObjectKey(scalar);
            }

            // Copies the set into a list, so the result does not share the cache's internal set.
            return new SetValueImpl(new ArrayList(versionCache.getKeysFromPlainKey(keyValue)));
        } else if ("ObjectType".equals(name)) {
            String objectTypeCode = stringValue;
            Set<CalculationObject> objects = getObjectsByObjectType(objectTypeCode);
            SetValueImpl keys = new SetValueImpl();
            for (Iterator<CalculationObject> it = objects.iterator(); it.hasNext();)
                keys.addValue(it.next().getKey());
            return keys;
        } else if ("Class".equals(name)) {
            Set<CalculationValue> keys = lookupKeysByClassName(stringValue);
            SetValueImpl set = new SetValueImpl();
            for (Iterator<CalculationValue> it = keys.iterator(); it.hasNext();) {
                CalculationValue key = it.next();
                set.addValue(key);
            }

            return set;
        }

        throw new EvaluationException("Unknown lookup index '" + name + "'.");
    }

    public String getLabelForCachedObject(CalculationValue key) throws CalculationException {
        return versionCache.getLabelFromKey(key);
    }

    public Map<String, String> getObjectLabelByKey() {
        return versionCache.getLabelByKeyMap();
    }

    /**
     * Returns false for keys that cannot become scalars, that carry no object type, or whose type
     * is unknown. No read is triggered.
     */
    public boolean isDbObjectKey(CalculationValue key) {
        String objectTypeCode = null;
        try {
            objectTypeCode = key.toScalarValue().getObjectType();
        } catch (Exception e) {
            log.warn("Failed to cast " + key + " to a scalar value.", e);
            return false;
        }
        if (objectTypeCode == null)
            return false;
        ObjectMeta.ObjectType objectType = objectMeta.getObjectType(objectTypeCode);
        if (objectType == null)
            return false;
        return objectType.isDBObjectType();
    }

    /**
     * Returns true only when this call queried the DB; it returns false when the type was already
     * read or is not a DB type. Non-DB types are never flagged, so they go through these checks
     * again on each call.
     */
    public boolean readObjects(String objectTypeCode) throws CalculationException {
        ObjectMeta.ObjectType objectType = objectMeta.getObjectType(objectTypeCode);
        if (objectType == null)
            throw new ObjectCacheException("Unknown object type '" + objectTypeCode + "'.");

        if (readFlagByObjectTypeCode.containsKey(objectTypeCode)
                && readFlagByObjectTypeCode.get(objectTypeCode).booleanValue())
            return false;

        /* Only DB object types are read from the DB */
        if (!objectType.isDBObjectType())
            return false;

        if (log.isDebugEnabled()) {
            log.debug("Reading objects of type '" + objectTypeCode + "' from DB.");
        }
        readObjectsInternal(objectType);
        readFlagByObjectTypeCode.put(objectTypeCode, true);
        return true;
    }

    /**
     * Runs one SELECT per DB class of the type. For each class it builds the column list and WHERE
     * clause from the class metadata and engine parameters, binds every value as a string, turns
     * rows into VersionRecords registered with the record cache, then builds, checks and registers
     * the object versions. queryParameters must stay in the same order as the '?' placeholders in
     * the final query text.
     */
    private void readObjectsInternal(ObjectMeta.ObjectType dbObjectType) throws CalculationException {
        Collection<ObjectMeta.DBClass> dbClasses = dbObjectType.dbClassByClassName.values();

        for (Iterator<ObjectMeta.DBClass> iter = dbClasses.iterator(); iter.hasNext();) {
            ObjectMeta.DBClass dbClass = iter.next();
            // Timing.
            final long startMillis = System.currentTimeMillis();
            int recordCount = 0;
            // Every column reference uses this alias; the network subquery uses t.
            String alias = "o";

            List<String> queryParameters = new ArrayList<String>();
            // Sets drop duplicate columns. Their iteration order does not matter, because row
            // values are later read by column name.
            Set<String> selectFields = new HashSet<String>();
            Set<String> selectColumns = new HashSet<String>();
            for (Iterator<String> sqlSyntaxIter = dbClass.sqlSyntaxses.iterator(); sqlSyntaxIter.hasNext();) {
                String sqlSyntax = sqlSyntaxIter.next();
                String dataType = dbClass.dataTypeBySqlSyntax.get(sqlSyntax);
                selectColumns.add(StringHelper.sqlSyntaxSelectColumn(dataType, sqlSyntax, alias));
                selectFields.add(sqlSyntax);
            }
            // Versioned types also fetch version validity and object lifetime, which
            // createObjectVersions uses.
            if (dbObjectType.isVersioned()) {
                selectFields.add("DAYTIME");
                selectFields.add("END_DATE");
                selectFields.add(VersionRecord.OBJECT_START_DATE);
                selectFields.add(VersionRecord.OBJECT_END_DATE);

                selectColumns.add(StringHelper.sqlSyntaxSelectColumn("DATE", "DAYTIME", alias));
                selectColumns.add(StringHelper.sqlSyntaxSelectColumn("DATE", "END_DATE", alias));
                selectColumns.add(StringHelper.sqlSyntaxSelectColumn("DATE", VersionRecord.OBJECT_START_DATE, alias));
                selectColumns.add(StringHelper.sqlSyntaxSelectColumn("DATE", VersionRecord.OBJECT_END_DATE, alias));
            }

            String dateClause = null;
            // Keeps versions that overlap the transaction window: they start before its end, and
            // they either end after its start or have no end. endDate and startDate are bound in
            // the order of the two placeholders.
            if (dbObjectType.isVersioned()) {
                dateClause = alias + "." + "DAYTIME"
                            + "<to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') "
                        + "AND (" + alias + "." + "END_DATE" + " IS NULL "
                            + "OR " + alias + "." + "END_DATE"
                            + ">to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss'))";
                queryParameters.add(endDate);
                queryParameters.add(startDate);
            }

            List<String> andFilterConditions = new ArrayList<String>();
            List<String> networkFilterAttrs = new ArrayList<String>();
            for (Iterator<String> sqlSyntaxIter = dbClass.sqlSyntaxses.iterator(); sqlSyntaxIter.hasNext();) {
                String sqlSyntax = sqlSyntaxIter.next();
                String sqlSyntaxDataType = dbClass.dataTypeBySqlSyntax.get(sqlSyntax);
                // Per-column filter codes: YES and NO test a Y/N flag, PERIOD limits rows by calc
                // period, USER_EXIT calls a database function with six bound values, and
                // NETWORK_GROUP joins the collection subquery. Unknown codes are only logged.
                if (dbClass.advancedFilterBySqlSyntax.containsKey(sqlSyntax)) {
                    String advancedFilter = dbClass.advancedFilterBySqlSyntax.get(sqlSyntax);
                    if ("YES".equals(advancedFilter)) {
                        andFilterConditions.add(alias + "." + sqlSyntax + "='Y'");
                    } else if ("NO".equals(advancedFilter)) {
                        andFilterConditions.add(alias + "." + sqlSyntax + "='N'");
                    } else if ("PERIOD".equals(advancedFilter)) {
                        // Allowed PERIOD codes depend on the calc period; MTH, for example, admits
                        // DAY_MONTH, DAY_MONTH_YEAR, MONTH, MONTH_YEAR and SUB_DAY_DAY_MONTH. Any
                        // other calcPeriod, including null, gets the sub-day list.
                        if ("DAY".equals(calcPeriod)) {
                            andFilterConditions.add(alias + "." + sqlSyntax
                                    + " IN ('DAY','DAY_MONTH','DAY_MONTH_YEAR','SUB_DAY_DAY','SUB_DAY_DAY_MONTH')");
                        } else if ("MTH".equals(calcPeriod)) {
                            andFilterConditions.add(alias + "." + sqlSyntax
                                    + " IN ('DAY_MONTH','DAY_MONTH_YEAR','MONTH','MONTH_YEAR','SUB_DAY_DAY_MONTH')");
                        } else if ("YR".equals(calcPeriod)) {
                            andFilterConditions.add(alias + "." + sqlSyntax
                                    + " IN ('DAY_MONTH_YEAR','MONTH_YEAR','YEAR')");
                        } else {
                            andFilterConditions.add(alias + "." + sqlSyntax
                                    + " IN ('SUB_DAY','SUB_DAY_DAY','SUB_DAY_DAY_MONTH')");
                        }
                    } else if ("USER_EXIT".equals(advancedFilter)) {
                        // Six placeholders, filled below in this order: start date, end date,
                        // class name, column name, then all raw engine parameter names and all raw
                        // engine parameter values, each joined with ';'.
                        String dp = "to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
                        String userExit = "EcDp_Calculation.calcObjAttrFilter(" + dp + "," + dp + ",?,?," + alias + "." + sqlSyntax + ",?,?) = 'Y'";
                        andFilterConditions.add(userExit);
                        queryParameters.add(startDate);
                        queryParameters.add(endDate);
                        queryParameters.add(dbClass.className);
                        queryParameters.add(sqlSyntax);
                        // Names and values come from the same raw map, whose keySet and values
                        // views iterate in matching order, so position i pairs a name with its
                        // value.
                        String paramNames = StringHelper.concat(";",parameters.getParametersRaw().keySet());
                        String paramValues = StringHelper.concat(";",parameters.getParametersRaw().values());
                        queryParameters.add(paramNames);
                        queryParameters.add(paramValues);

                        if (log.isDebugEnabled()) {
                            log.debug("Adding userExitObjectAttributeFilter : " + userExit);
                            log.debug("Parameters :");
                            log.debug("startDate \t\t\t: " + startDate);
                            log.debug("endDate \t\t\t\t: " + endDate);
                            log.debug("objectType \t\t\t: " + dbClass.className);
                            log.debug("attribute_name \t\t: " + sqlSyntax);
                            log.debug("Engine parameters\t: " + paramNames);
                            log.debug("Engine param values\t: " + paramValues);
                        }
                    } else if ("NETWORK_GROUP".equals(advancedFilter)) {
                        networkFilterAttrs.add(sqlSyntax);
                    } else {
                        log.warn("Unknown CALC_OBJ_ATTR_FILTER code encountered '" + advancedFilter + "'.");
                    }
                }
                // A parameter filter binds the named engine parameter's value; a blank or missing
                // parameter adds no condition. NUMBER and DATE columns convert the bound string in
                // SQL.
                if (dbClass.parameterFilterBySqlSyntax.containsKey(sqlSyntax)) {
                    String paramName = dbClass.parameterFilterBySqlSyntax.get(sqlSyntax);
                    String paramValue = parameters.getValue(paramName);
                    if (paramValue != null && paramValue.trim().length() > 0) {
                        String sqlSyntaxCondition = null;
                        if ("NUMBER".equals(sqlSyntaxDataType)) {
                            sqlSyntaxCondition = alias + "." + sqlSyntax + "=to_number(?)";
                        } else if ("DATE".equals(sqlSyntaxDataType)) {
                            sqlSyntaxCondition = alias + "." + sqlSyntax + "=to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
                        } else {
                            sqlSyntaxCondition = alias + "." + sqlSyntax + "=?";
                        }
                        andFilterConditions.add(sqlSyntaxCondition);

                        queryParameters.add(parameters.getValue(paramName));
                    }
                }
            }
            String viewNames = dbClass.viewName + " " + alias;
            // Joins a subquery of collection elements valid in the transaction window. Its seven
            // placeholders appear first, in the FROM clause, so their values are inserted at the
            // front of the list, ahead of every WHERE value.
            if (networkFilterAttrs.size() > 0) { // Add network join to the query
                String calcCollectionId = parameters.getValue("calc_collection_id");
                // Required as soon as any column uses NETWORK_GROUP.
                if (calcCollectionId == null || calcCollectionId.trim().length() == 0) {
                    throw new DataAccessException("Missing value for parameter 'calc_collection_id'.");
                }
                StringBuilder networkGroupView = new StringBuilder();
                networkGroupView.append("(");
                networkGroupView.append("SELECT e.element_id ");
                networkGroupView.append("FROM   calc_collection_element e ");
                networkGroupView.append("WHERE  e.object_id = ? ");
                networkGroupView.append("AND    e.daytime < to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ");
                networkGroupView.append("AND    Nvl(e.end_date, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1) > to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ");
                networkGroupView.append("AND    Ecdp_Objects.GetObjStartDate(e.element_id) < to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ");
                networkGroupView.append("AND    Nvl(Ecdp_Objects.GetObjEndDate(e.element_id), to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1) > to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')");
                networkGroupView.append(") t");
                viewNames = viewNames + ", " + networkGroupView.toString();
                queryParameters.add(0, calcCollectionId);
                queryParameters.add(1, endDate);
                queryParameters.add(2, startDate);
                queryParameters.add(3, startDate);
                queryParameters.add(4, endDate);
                queryParameters.add(5, startDate);
                queryParameters.add(6, startDate);
            }
            String keyClause = null;
            // Joins the AND conditions; keyClause stays null when there are none.
            for (int i = 0; i < andFilterConditions.size(); i++) {
                if (i == 0)
                    keyClause = andFilterConditions.get(i);
                else
                    keyClause += " AND " + andFilterConditions.get(i);
            }
            {
                // Network columns are ORed together, so a row passes when any one of them matches
                // a collection element.
                String networkConditions = null;
                for (int i = 0; i < networkFilterAttrs.size(); i++) {
                    if (i == 0)
                        networkConditions = alias + "." + networkFilterAttrs.get(i) + "=t.element_id"; // t == network group view alias
                    else
                        networkConditions += " OR " + alias + "." + networkFilterAttrs.get(i) + "=t.element_id";
                }
                if (networkConditions != null) {
                    if (keyClause == null)
                        keyClause = "(" + networkConditions + ")";
                    else
                        keyClause += " AND (" + networkConditions + ")";
                }
            }

            // DISTINCT collapses identical rows. APPROVAL_STATE and REC_ID are read separately for
            // the record cache.
            String query = "SELECT DISTINCT " + StringHelper.concat(", ", selectColumns);
            query += ", APPROVAL_STATE, REC_ID";

            query += " FROM " + viewNames;
            // The date clause comes first because its two values were added to queryParameters
            // before any filter value.
            if (keyClause != null && dateClause != null)
                query += " WHERE " + dateClause + " AND " + keyClause;
            else if (keyClause != null)
                query += " WHERE " + keyClause;
            else if (dateClause != null)
                query += " WHERE " + dateClause;

            // Logs the final SQL text with its bound values at info level on every read.
            log.info(StringHelper.getSqlQueryLogMessage("Select statement for class '" + dbClass.className + "'", query,
                    queryParameters));

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;

            List<VersionRecord> versionRecords = new ArrayList<VersionRecord>();
            try {
                conn = ConnectionFactory.getConnection();
                stmt = conn.prepareStatement(query);
                // JDBC parameters are 1-based; every value is bound as a string and converted
                // inside the SQL where needed.
                for (int i = 0; i < queryParameters.size(); i++) {
                    stmt.setString(i + 1, queryParameters.get(i));
                }

                rs = stmt.executeQuery();
                while (rs.next()) {
                    recordCount++;
                    // Records are keyed by the column mapped to the Key attribute.
                    VersionRecord record = new VersionRecord(dbClass.sqlSyntaxByAttrName.get("Key"));

                    String approvalState = rs.getString("APPROVAL_STATE");
                    String recId = rs.getString("REC_ID");
                    // Each record keeps the key of its own row, which its object's scalar
                    // values carry.
                    String recKey = recordCache.register(dbClass.className, dbClass.viewName,
                            approvalState, recId);
                    record.recordKey = recKey;

                    if (log.isDebugEnabled())
                        log.debug("Object-recordcache:  reckey: " +recKey);


                    // Only the selected field names are copied into the record.
                    for (Iterator<String> colIter = selectFields.iterator(); colIter.hasNext();) {
                        String colName = colIter.next();
                        String colValue = rs.getString(colName);
                        record.put(colName, colValue);
                    }
                    versionRecords.add(record);
                }
            } catch (SQLException e) {
                // SQL failures and naming lookup failures both surface as DataAccessException,
                // with the cause attached.
                throw new DataAccessException("Failed  to read object types", e);
            } catch (NamingException e) {
                throw new DataAccessException("Failed  to read object types", e);
            } finally {
                // Releases the connection, statement and result set on both success and failure.
                ConnectionFactory.cleanUp(conn, stmt, rs);
            }

            // Multi-version detection only feeds debug logging. It sorts versionRecords in place,
            // and createObjectVersions sorts them again anyway.
            if (log.isDebugEnabled()) {
                Map<String, List<VersionRecord>> multiVersionsByKey =
                        VersionRecord.getMultiVersionRecords(versionRecords);
                for (Iterator<String> keyIter = multiVersionsByKey.keySet().iterator(); keyIter.hasNext();) {
                    String key = keyIter.next();
                    List<VersionRecord> records = multiVersionsByKey.get(key);
                    log.debug("Multi-versions detected: " + records.size() + " " + dbObjectType.objectTypeCode
                            + " versions found with key '" + key + "'.");
                    for (VersionRecord record : records) {
                        log.debug(dbClass.className + ": "
                                + StringHelper.concatQuote(", ", "=", record));
                    }
                }
            }

            // Versions are checked before any is registered, so a conflict leaves none of this
            // class's objects in the cache. The type also stays unflagged, and a later readObjects
            // call runs the read again.
            List<CalculationObject> objectVersions = VersionRecord.createObjectVersions(versionRecords, dbObjectType,
                    dbClass, objectMeta);
            checkVersionAttributes(dbObjectType, objectVersions);
            for (CalculationObject objectVersion : objectVersions) {
                versionCache.register(dbObjectType.objectTypeCode, dbClass.className, objectVersion);
            }

            final long stopMillis = System.currentTimeMillis();
            log.info(recordCount + " objects of type '" + dbObjectType.objectTypeCode + "' read from class "
                    + "'" + dbClass.className + "' in " + (stopMillis - startMillis) + "ms.");
            // Read time of each class accumulates under the object-read timing statistic.
            statistics.addStatistics("Timing [ms]",
                    "Object read", stopMillis - startMillis);
        }
        readFlagByObjectTypeCode.put(dbObjectType.objectTypeCode, true);
    }

    /**
     * Rejects data in which an attribute whose shortest version period is longer than a day
     * changes between consecutive versions of one object within that period. The check is skipped
     * in backwards-compatibility mode, for unversioned types and for fewer than two versions.
     * Versions are grouped by underlying object id and compared in list order, which follows the
     * sorted order from createObjectVersions.
     */
    public void checkVersionAttributes(ObjectMeta.ObjectType objectType, List<CalculationObject> objectVersions)
            throws CalculationException {
        if (CalcParameters.isVersioningBackwardsCompatibilityEnabled() || !objectType.isVersioned())
            return;

        if (objectVersions.size() < 2)
            return; /* Does not contain any conflicting version data */

        Map<String, List<CalculationObject>> versionsByObjectId = new HashMap<String, List<CalculationObject>>();
        for (CalculationObject version : objectVersions) {
            VersionKeyValue key = (VersionKeyValue) version.getKey();
            String objectId = key.getUnderlyingValue();
            List<CalculationObject> versions = versionsByObjectId.get(objectId);
            if (versions == null) {
                versions = new ArrayList<CalculationObject>();
                versionsByObjectId.put(objectId, versions);
            }
            versions.add(version);
        }

        for (List<CalculationObject> versions : versionsByObjectId.values()) {
            if (versions.size() > 1) {
                CalculationObject prevVersion = null;
                for (CalculationObject version : versions) {
                    if (prevVersion != null) {
                        Map<String, CalculationValue> prevAttributes = prevVersion.getAttributes();
                        for (Map.Entry<String, CalculationValue> attribute : version.getAttributes().entrySet()) {
                            String attributeName = attribute.getKey();
                            String shortestVersionPeriod = objectType.getShortestVersionPeriod(attributeName);
                            // Attributes versioned by day may change at every version, so only
                            // longer periods are checked. With a shortest period of MTH, for
                            // example, a value change is rejected when the month containing the
                            // new version's start overlaps the previous version's timespan.
                            if (PeriodHelper.isLonger(shortestVersionPeriod, "DAY")) {
                                // Walks the newer version's attributes. prevAttributes.get returns
                                // null for an attribute the older version lacks, and that counts
                                // as a change.
                                if (!attribute.getValue().equals(prevAttributes.get(attributeName))) {
                                    if (PeriodHelper.getPeriod(version.getTimespan().getStart(), shortestVersionPeriod)
                                            .overlaps(prevVersion.getTimespan())) {
                                        throw new DataAccessException("Value of attribute '" + attributeName + "' "
                                                + "on object with key = " + version.getKey() + " changes within the "
                                                + "attribute's shortest version period.");
                                    }
                                }
                            }
                        }
                    }
                    prevVersion = version;
                }
            }
        }
    }

    /**
     * Builds the global object with fixed Class, Key, Code and ObjectType values and a Period
     * attribute holding the calculation period. It is valid forever and has no DB class.
     */
    private static CalculationObjectImpl createGlobal(String calcPeriod) throws CalculationException {
        Map<String, CalculationValue> attributes = new HashMap<String, CalculationValue>();
        attributes.put("Class", EMPTY_STRING);
        attributes.put("Key", GLOBAL_KEY);
        attributes.put("Code", GLOBAL_CODE);
        attributes.put("ObjectType", GLOBAL_OBJECT_TYPE);
        attributes.put("Period", new StringValue(calcPeriod, null));

        return new CalculationObjectImpl(null, GLOBAL_KEY.getObjectType(), Timespan.FOREVER, attributes);
    }

    /**
     * Like the global object, but it is also registered once in the record cache under SYSTEM and
     * gets APPROVAL_STATE, REC_ID and OBJECT_ID attributes.
     */
    private static CalculationObjectImpl createSystem(RecordCache recordCache) throws CalculationException {
        Map<String, CalculationValue> attributes = new HashMap<String, CalculationValue>();
        attributes.put("Class", EMPTY_STRING);
        attributes.put("Key", SYSTEM_KEY);
        attributes.put("Code", SYSTEM_CODE);
        attributes.put("ObjectType", SYSTEM_OBJECT_TYPE);
        recordCache.register("SYSTEM","","","system");
        attributes.put("APPROVAL_STATE",EMPTY_STRING);
        attributes.put("REC_ID",SYSTEM_CODE);
        attributes.put("OBJECT_ID",SYSTEM_CODE);

        return new CalculationObjectImpl(null, SYSTEM_KEY.getObjectType(), Timespan.FOREVER, attributes);
    }
}
