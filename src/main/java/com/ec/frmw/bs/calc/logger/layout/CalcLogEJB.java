/*
 * Creates and tracks one calculation log row in alloc_job_log, as a stateful session bean. init
 * looks up the job number for a job code and start date and builds an insert from fixed columns
 * plus columns mapped for the log class. It then reads back the generated run_no and keys the bean
 * by (caller pool, run number). Status, log level and elapsed time are kept in fields; the setters
 * mark them modified, and ejbStore writes them through the helper bean, while ejbLoad refreshes
 * them from the row. The detail log is stored as a gzipped XML blob and read back as bytes, a
 * dom4j Document, an error summary or a list of alarm nodes, with the summary and alarm list
 * cached in fields. All database methods use id, so init or activateEJB has to run first.
 */
package com.ec.frmw.bs.calc.logger.layout;

import com.ec.eccore.util.io.ZIPBlockInputStream;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.logger.layout.entities.AllocJobLogEntity;
import com.ec.frmw.bs.calc.logger.layout.entities.TvAllocJobDefinitionEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.CreateException;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Init;
import javax.ejb.LocalHome;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * REQUIRES_NEW makes each business method run in its own new container transaction, so the insert
 * and updates done here commit independently of any transaction the caller has open.
 */
@Stateful
@LocalHome(CalcLogHome.class)
@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@DeclareRoles( "WEB" )
@RolesAllowed( "WEB" )
public class CalcLogEJB
    implements CalcLogLocal {

    /** The constant JNDI_GLOBAL_NAME. */
    public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-calc/" + CalcLogEJB.class.getSimpleName();
    /** The constant JNDI_APP_NAME. */
    public static final String JNDI_APP_NAME = "java:app/frmw-calc/" + CalcLogEJB.class.getSimpleName() + "!"
            + CalcLogLocal.class.getName();
    /** The constant JNDI_MODULE_NAME. */
    public static final String JNDI_MODULE_NAME = "java:module/" + CalcLogEJB.class.getSimpleName();

    private Logger log = Logger.getLogger( getClass() );

    /**
     * Primary key of the log row, set by init or activateEJB; every blob and row access uses its
     * run number, so it is null until one of those runs.
     */
    private CalcLogEntityPK id;

    /**
     * Cached copies of the row's status, log level and elapsed time, filled by ejbLoad or the
     * setters; an elapsedTime of -1 means neither has set it.
     */
    private String status = null;
    private String logLevel = null;
    private long elapsedTime = -1;

    /**
     * Cached summary text. getLogSummary() returns it without touching the database only when it
     * is non-null and non-empty.
     */
    private String summary = null;
    /**
     * Cached alarm nodes; only a non-empty list counts as cached, so an empty result is recomputed
     * on the next call.
     */
    private List alarmObjects = null;

    /**
     * Set by each setter and cleared by ejbLoad; ejbStore writes to the database only while it is
     * true.
     */
    private boolean isModified;
    /**
     * activate and store both become true in init and activateEJB; until then ejbLoad and ejbStore
     * only log a debug line.
     */
    private boolean activate;
    private boolean store;

    @Resource
    private SessionContext ctx;

    /**
     * Hint key set to true on lookup queries so Hibernate may serve their results from its query
     * cache.
     */
    private static String hintName = "org.hibernate.cacheable";

    /**
     * Used for the native insert, the mapping query, the run number read-back and the blob update.
     */
    @PersistenceContext( unitName = "frmw-core" )
    EntityManager entityManager;

    /**
     * Helper bean that looks up job definitions, loads the log entity and writes the status
     * columns.
     */
    @EJB
    CalcLogHelperEJB calcLogHelperEJB;

    /**
     * Absolute path from the calc_period root down to user-msg elements nested under each
     * equation; getLogAlarmObjects uses it.
     */
    private static final XPath userMessages = DocumentHelper
            .createXPath( "/calc_period/pass/increment/calc-object/equation-block/equation/user-msg" );
    /**
     * Selects task-detail-msg elements under each task; getLogAlarmObjects appends their matches
     * after the user messages.
     */
    private static final XPath taskMessages = DocumentHelper.createXPath( "/calc_period/task/task-detail-msg" );

    /**
     * Activate EJB with a valid primary key. The primary key is normally cached,
     * but it can be injected using this method.
     *
     * @param primaryKey
     *            Primary key component belonging to this bean
     */
    @Override
    public void activateEJB( CalcLogEntityPK primaryKey ) {
        // Marks the bean as active without running init, so ejbLoad reads the row for this key and
        // ejbStore writes the values set after this call.
        id = primaryKey;
        activate = true;
        store = true;
    }

    /**
     * <code>init</code> creates a new log record and the primary key for
     * this bean using the data in the map.
     *
     * @param params
     *            Map of data elements to get primary key and update database
     * @exception CreateException
     *                When a creation error occurs in the bean
     * @exception EJBException
     *                When a system error occurs in the bean
     * @exception LayoutException
     *                When a data error occurs in the bean
     */
    @Init
    public void init( Map<String, String> params )
            throws CreateException, EJBException, LayoutException {
        activate = true;
        store = true;
        // Keys absent from params give null here, and those nulls go on into the lookup and the
        // insert values.
        String period = params.get( "period" );
        String logClassName = params.get( "logclass" );
        String timestamp = params.get( "timestamp" );
        String jobCode = params.get( "jobcode" );
        String startParamName = null;
        String endParamName = null;

        // The transaction dates are used only when both keys are present; with just
        // transaction-startdate present, startdate and enddate are read instead.
        if ( params.containsKey( "transaction-startdate" ) && params.containsKey( "transaction-enddate" ) ) {
            startParamName = "transaction-startdate";
            endParamName = "transaction-enddate";
        }
        else {
            startParamName = "startdate";
            endParamName = "enddate";
        }
        // Only the first element of the split result is kept; it is the value used for the job
        // lookup and for the daytime column.
        String daytime = CalculationValueHelper
                .splitDateAndDst( params.get( startParamName ) )[ 0 ];
        String endDate = CalculationValueHelper
                .splitDateAndDst( params.get( endParamName ) )[ 0 ];
        // Stays -1 when the read-back after the insert finds no row, and the primary key then
        // carries -1.
        int runNo = -1;

        // Clears cached values left over from any earlier use of this stateful instance, so the
        // new record starts unloaded and unmodified.
        alarmObjects = null;
        summary = null;
        logLevel = null;
        elapsedTime = -1;
        status = null;

        Principal principal;
        // The system name derived from the caller principal becomes the pool part of the primary
        // key built at the end.
        String pool = ECSessionContext.getSystemName( ctx.getCallerPrincipal() );

        if ( log.isDebugEnabled() ) {
            log.debug( "Trying to create a new log record with values " + "daytime: " + daytime + ", timestamp: "
                    + timestamp + ", " + "endDate: " + endDate + ", jobcode: " + params.get( "jobcode" ) );
        }

        String jobNo = null;
        int jobNoCount = 0;
        try {
            // Picks the job definition for the code whose daytime is the latest one at or before
            // the start date, so each code should resolve to one row.
            String sql = "Select tv from TvAllocJobDefinitionEntity tv" + " where tv.code = :code and tv.daytime = "
                    + "(Select max(daytime) from TvAllocJobDefinitionEntity " + "where code = :code2"
                    + " and daytime <= to_date(:date, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
            List<TvAllocJobDefinitionEntity> tvAllocJobDefinitionList = calcLogHelperEJB
                    .initialiseTvAllocJobDefinitionEntity( sql, jobCode, daytime );
            // Two or more rows raise an error. An empty list makes get(0) throw, and the catch
            // below turns that into a LayoutException; a null list leaves jobNo null.
            if ( tvAllocJobDefinitionList != null ) {
                jobNoCount = tvAllocJobDefinitionList.size();
                if ( jobNoCount > 1 ) {
                    throw new LayoutException( "More than one job number were retrieved from the database." + " "
                            + "First job no: " + tvAllocJobDefinitionList.get( 0 ).getJob_no() + " " + "Second job no: "
                            + tvAllocJobDefinitionList.get( 1 ).getJob_no() );
                }
                else {
                    jobNo = tvAllocJobDefinitionList.get( 0 ).getJob_no();
                }
            }
        }
        catch ( Exception e ) {
            // Also wraps the more-than-one-row LayoutException thrown above, so callers always see
            // the job code in the message.
            throw new LayoutException( "Failed to read allocation job definition for job code " + jobCode, e );
        }

        String user = null;
        // Becomes created_by; without a caller principal the column is bound as null.
        principal = ctx.getCallerPrincipal();
        if ( principal != null ) {
            user = ECSessionContext.getUserId( principal.getName() );
        }
        String insertSql = null;
        // The three lists run in parallel: index i of insertCols, insertTypes and insertValues
        // together describe one column. Both appends and the SQL build below rely on this.
        List<String> insertCols = new ArrayList<String>(
                Arrays.asList( "daytime", "timestamp", "end_date", "job_no", "detail_binary_log", "time_span",
                        "created_by", "accept_status", "class_name" ) );
        List<String> insertTypes = new ArrayList<String>(
                Arrays.asList( "DATE", "DATE", "DATE", "NUMBER", "BLOB", "STRING", "STRING", "STRING", "STRING" ) );
        // period goes into time_span and accept_status starts as "P"; the BLOB entry's value is
        // never bound, because its placeholder is written literally below.
        List<String> insertValues = new ArrayList<String>(
                Arrays.asList( daytime, timestamp, endDate, jobNo, "EMPTY_BLOB()", period, user, "P", logClassName ) );
        // Filled only for columns that get a bind placeholder, so these two lists can be shorter
        // than insertCols.
        List<String> insertParamNames = new ArrayList<String>();
        List<Object> insertParamValues = new ArrayList<Object>();
        try {
            // Native query over the class attribute mapping tables. Each row gives a lower-cased
            // ALLOC_JOB_LOG column name, its data type and the lower-cased attribute name used as
            // the key into params.
            String sql = new StringBuilder().append("SELECT LOWER(ClassAttrDbMappingEntity.db_sql_syntax) , ")
                    .append("     ClassAttributeEntity.data_type ,")
                    .append("\t\tLower(ClassAttributeEntity.attribute_name) as engine_param ")
                    .append("FROM   ClassAttributeEntity , ")
                    .append("     ClassAttrDbMappingEntity , ")
                    .append("     ClassDbMappingEntity ").append("WHERE  ClassAttributeEntity.class_name=:className ")
                    .append("AND    ClassAttributeEntity.class_name=ClassAttrDbMappingEntity.class_name ")
                    .append("AND    ClassAttributeEntity.class_name=ClassDbMappingEntity.class_name  ")
                    .append("AND    ClassAttributeEntity.attribute_name=ClassAttrDbMappingEntity.attribute_name ")
                    .append("AND    ClassDbMappingEntity.db_object_name='ALLOC_JOB_LOG' ")
                    .append("AND    ClassAttrDbMappingEntity.db_mapping_type='COLUMN' ").toString();
            Query query = entityManager.createNativeQuery( sql );
            query.setParameter( "className", logClassName );
            query.setHint( hintName, true );

            List<Object> results = query.getResultList();

            if ( results != null ) {
                for ( int i = 0; i < results.size(); i++ ) {
                    Object[] result = (Object[]) results.get( i );
                    String columnName = (String) result[ 0 ];
                    String columnType = (String) result[ 1 ];
                    String columnParam = (String) result[ 2 ];
                    // The lower-cased attribute name is the params key, so callers must pass these
                    // keys in lower case to fill the extra columns.
                    Object paramValue = params.get( columnParam );

                    // A mapped column is added only if it is not one of the fixed columns and a
                    // value was passed; a mapping for "daytime", say, is skipped, so the fixed
                    // values cannot be overridden.
                    if ( !insertCols.contains( columnName ) && paramValue != null ) {
                        insertCols.add( columnName );
                        insertTypes.add( columnType );
                        insertValues.add( params.get( columnParam ) );
                    }
                }
            }
            String cols = "";
            String vals = "";
            // Values are passed as bound parameters of the insert statement
            for ( int i = 0; i < insertCols.size(); i++ ) {
                // Placeholder names use the column index, so gaps appear where no bind is made.
                // With the fixed columns, index 4 (detail_binary_log) becomes EMPTY_BLOB() and
                // there is no p4, while p3 and p5 exist.
                cols = cols + (i > 0 ? "," : "") + insertCols.get( i );
                String paramName = "p" + i;
                if ( insertTypes.get( i ).equals( "BLOB" ) ) {
                    vals = vals + (i > 0 ? "," : "") + "EMPTY_BLOB()";
                }
                else if ( insertTypes.get( i ).equals( "DATE" ) ) {
                    // DATE values are bound as text and converted in SQL with the ISO-style
                    // pattern, so inputs must look like YYYY-MM-DDTHH24:MI:SS, without the DST
                    // part removed by splitDateAndDst.
                    vals = vals + (i > 0 ? "," : "") + "to_date(:" + paramName
                            + ", 'YYYY-MM-DD\"T\"HH24:MI:SS')";
                    insertParamNames.add( paramName );
                    insertParamValues.add( String.valueOf( insertValues.get( i ) ) );
                }
                else if ( insertTypes.get( i ).equals( "STRING" ) ) {
                    vals = vals + (i > 0 ? "," : "") + ":" + paramName;
                    insertParamNames.add( paramName );
                    insertParamValues.add( insertValues.get( i ) );
                }
                else if ( insertTypes.get( i ).equals( "NUMBER" ) ) {
                    // NUMBER values such as job_no are bound as the same strings that were
                    // collected, just like STRING columns.
                    vals = vals + (i > 0 ? "," : "") + ":" + paramName;
                    insertParamNames.add( paramName );
                    insertParamValues.add( insertValues.get( i ) );
                }
            }
            // With only the fixed columns this produces nine column names and VALUES
            // (to_date(:p0,..), to_date(:p1,..), to_date(:p2,..), :p3, EMPTY_BLOB(), :p5, :p6,
            // :p7, :p8).
            insertSql = "insert into alloc_job_log (" + cols + ") VALUES (" + vals + ")";
        }
        catch ( Exception e ) {
            log.error( "Error getting log class data mappings." + " jobCode: " + jobCode + ", daytime: " + daytime, e );
            throw new LayoutException(
                    "Error getting log class data mappings." + " jobCode: " + jobCode + ", daytime: " + daytime, e );
        }

        try {
            Query query = entityManager.createNativeQuery( insertSql );
            for ( int i = 0; i < insertParamNames.size(); i++ ) {
                query.setParameter( insertParamNames.get( i ), insertParamValues.get( i ) );
            }
            int ret = query.executeUpdate();
            // The insert supplies no run_no, so the new row's run number is read back by job
            // number, daytime and timestamp; only the first match is used.
            if ( ret > 0 ) {
                String sql = "select a.run_no from AllocJobLogEntity a " + "where a.job_no = :jobNo"
                        + " and a.daytime =  to_date(:dayTime, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
                        + " and timestamp = to_date(:timeStamp, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
                Query queryAlloc = entityManager.createQuery( sql );
                queryAlloc.setParameter( "jobNo", jobNo );
                queryAlloc.setParameter( "dayTime", daytime );
                queryAlloc.setParameter( "timeStamp", timestamp );
                queryAlloc.setHint( hintName, true );

                List<Long> results = queryAlloc.getResultList();
                if ( results != null && results.size() > 0 )
                    runNo = results.get( 0 ).intValue();
            }
            else
                throw new EJBException( "Not able to create a new log record. jobCode: " + jobCode + ", daytime: " + daytime );
        }
        catch ( Exception e ) {
            // Also catches the EJBException thrown when the insert affects no rows and rethrows it
            // as a LayoutException.
            log.error( "Error creating log record. jobCode: " + jobCode + ", daytime: " + daytime, e );
            throw new LayoutException( "Error creating log record. jobCode: " + jobCode + ", daytime: " + daytime, e );
        }

        // The key is set only after the insert and read-back succeed; if init fails, id keeps its
        // earlier value.
        id = new CalcLogEntityPK( pool, runNo );
    }

    /**
     * Load entity data into memory.
     *
     * @exception EJBException
     *                If an unexpected error occurs during load
     */
    @Override
    public void ejbLoad() throws EJBException {
        // Copies exit status, execution time and log level from the row; when the helper returns
        // no entity, the cached fields stay as they were.
        if ( activate ) {
            log.debug( "Loading calculation log" );
            try {
                AllocJobLogEntity allocJobLog = calcLogHelperEJB.loadAllocJobLog( id.getRunNo() );
                if ( allocJobLog != null ) {
                    status = allocJobLog.getExitStatus().toString();
                    elapsedTime = allocJobLog.getExecutionTime();
                    logLevel = allocJobLog.getLogLevel();
                }
            }
            catch ( Exception e ) {
                log.error( "Got an exception while loading entity bean: " + e.getMessage(), e );
                throw new EJBException( "Got an exception while loading entity bean: " + e.getMessage(), e );
            }
            // A fresh load counts as unmodified, so ejbStore writes nothing until one of the
            // setters runs.
            isModified = false;
            store = true;
        }
        else {
            log.debug( "EJB is being activated with method call activateEJB(pk)" );
        }
    }

    /**
     * Store entity data to persistent store.
     *
     * @exception EJBException
     *                If an unexpected error occur when storing
     */
    @Override
    public void ejbStore() throws EJBException {
        // Writes status, log level and elapsed time together with the current caller's user id,
        // and only for an activated bean that has a pending change.
        if ( activate && store ) {
            log.debug( "Storing calculation log: isModified: " + isModified );
            if ( isModified ) {
                String user = null;
                Principal principal = ctx.getCallerPrincipal();
                if ( principal != null ) {
                    user = ECSessionContext.getUserId( principal.getName() );
                }
                calcLogHelperEJB.updateAllocJobLoc( status, logLevel, elapsedTime, user, id );
            }
        }
        else {
            log.debug( "EJB is being activated with method call activateEJB(pk)" );
        }
    }

    /**
     * Called before the bean is destroyed; there is nothing to release.
     *
     * @exception EJBException
     *                If an unexpected error occurs
     */
    @Override
    @PreDestroy
    public void removeEJB() throws EJBException {
    }

    /**
     * <code>getId</code> returns the pk for this bean.
     *
     * @return Calclog Primary Key
     */
    @Override
    public CalcLogEntityPK getId() {
        return id;
    }

    /**
     * <code>setCalcLogDocument</code> writes the log document
     * in a GZip format.
     *
     * @param calcLogDoc
     *            Log to be saved
     * @exception EJBException
     *                When a database error occur
     * @exception LayoutException
     *                When the log cannot be build
     */
    @Override
    public void setCalcLogDocument( Document calcLogDoc )
            throws EJBException, LayoutException {
        log.debug( "Setting calculation document" );
        GZIPOutputStream gos = null;
        XMLWriter writer = null;
        // Computed first, so a document with an error element leaves a non-empty summary that
        // getLogSummary() returns without reading the blob back. A document without one leaves "",
        // which is not treated as cached.
        summary = getLogSummary( calcLogDoc );
        if ( log.isDebugEnabled() )
            log.debug( "Error message cached on EJB: " + summary );
        try {
            // The gzipped document replaces the row's detail_binary_log.
            ByteArrayOutputStream detailBinaryOutputStream = new ByteArrayOutputStream();
            // The document is written compactly as UTF-8 into an in-memory gzip stream, so the
            // whole compressed log is held in memory before the update.
            gos = new GZIPOutputStream( detailBinaryOutputStream );
            OutputFormat outputFormat = OutputFormat.createCompactFormat();
            outputFormat.setEncoding( "UTF-8" );
            writer = new XMLWriter( gos, outputFormat );
            writer.write( calcLogDoc );
            // Closing the writer flushes its buffer and ends the gzip stream.
            writer.close();
            // Replaces the blob for this run number; any stored block index is left untouched.
            Query queryAlloc = entityManager.createNativeQuery( "update alloc_job_log set detail_binary_log = :log where run_no = :runNo" );
            queryAlloc.setParameter( "log", detailBinaryOutputStream.toByteArray() );
            queryAlloc.setParameter( "runNo", id.getRunNo() );
            queryAlloc.executeUpdate();
        }
        catch ( Exception e ) {
            log.error( "Failed to store calculation log", e );
            throw new LayoutException( "Failed to store calculation log", e );
        }
        finally {
            // Runs on the failure paths as well; an IOException while closing is raised as an
            // EJBException instead of a LayoutException.
            if ( gos != null ) {
                try {
                    gos.close();
                }
                catch ( IOException e1 ) {
                    throw new EJBException( "Failed to store calculation log", e1 );
                }
            }
            if ( writer != null ) {
                try {
                    writer.close();
                }
                catch ( IOException e1 ) {
                    throw new EJBException( "Failed to store calculation log", e1 );
                }
            }
        }
    }

    /**
     * <code>getLogSummary</code> returns the error message thrown by the engine
     * from the logged information. The log must be an xml document.
     *
     * @param doc
     *            Log document from which the error message has to be extracted
     * @return String The error message
     * @exception LayoutException
     *                if the log cannot be extracted
     */
    private String getLogSummary( Document doc )
            throws LayoutException {
        // Returns "" when the document is null or the root has no error child.
        String text = "";
        try {
            if ( doc != null ) {
                Element root = doc.getRootElement();
                Element errorElement = (Element) root.selectSingleNode( "error" );
                if ( errorElement != null ) {
                    // Example: a root with <error><exception>Boom</exception></error> gives
                    // "\n\nERROR MESSAGE:\nBoom". An error element without an exception child
                    // throws inside the try and ends as a LayoutException.
                    text += "\n\nERROR MESSAGE:\n" + errorElement.selectSingleNode( "exception" ).getText();
                }
            }
        }
        catch ( Exception e ) {
            log.error( "Problem reading the xml document", e );
            throw new LayoutException( "Problem reading the xml document", e );
        }
        return text;
    }

    /**
     * <code>getCalcLogDocument</code> returns calculation log from the
     * database as an xml Document.
     *
     * @return Document document of the calculation log
     * @exception LayoutException
     *                If an error occurs when extracting the document
     * @exception DocumentException
     *                If the document could not be properly unzipped
     */
    @Override
    public Document getCalcLogDocument()
            throws LayoutException, DocumentException {
        Document doc = null;
        GZIPInputStream gzip = null;
        try {
            byte[] gzlog = getGZippedLog();
            // An empty or null blob gives a null Document, not an exception.
            if ( gzlog != null && gzlog.length > 0 ) {
                ByteArrayInputStream inStr = new ByteArrayInputStream( gzlog );
                gzip = new GZIPInputStream( inStr );
                SAXReader reader = new SAXReader();
                // A DocumentException from parsing is not caught here; getLogSummary() and
                // getLogAlarmObjects() use it to detect a blob that is not XML.
                doc = reader.read( gzip );
            }
            else {
                log.debug( "No gzipped document stored in db" );
            }
        }
        catch ( IOException e ) {
            log.error( "Error opening gzipped document", e );
            throw new LayoutException( "Error opening gzipped document", e );
        }
        finally {
            if ( gzip != null ) {
                try {
                    gzip.close();
                }
                catch ( IOException ex ) {
                    throw new LayoutException( "Error closing the input stream", ex );
                }
            }
        }
        return doc;

    }

    /**
     * Return the log from the database as gzipped bytes.
     *
     * @return byte array of the gzipped log
     * @throws LayoutException
     *             If an error occur when getting the file
     */
    @Override
    public byte[] getGZippedLog()
            throws LayoutException {
        byte[] gzippedLog = null;
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream os = baos;
        InputStream inStream = null;
        try {
            // A missing entity or blob throws inside the try and is reported as a LayoutException
            // with the run number.
            AllocJobLogEntity allocJobLogEntity = calcLogHelperEJB.loadAllocJobLog( id.getRunNo() );
            byte[] detailBinanry = allocJobLogEntity.getDetailBinaryLog();
            byte[] detailLog = allocJobLogEntity.getDetailLogBlockIndex();

            // Without a block index, or with an empty one, the stored blob bytes are copied
            // unchanged. With an index, ZIPBlockInputStream reads the blob through it from offset
            // 0 and the result is gzipped again, so the method returns gzip data in both cases.
            if ( detailLog == null ) {
                inStream = getByteArrayInputStream( detailBinanry );
            }
            else {
                if ( detailLog.length == 0 ) {
                    inStream = getByteArrayInputStream( detailBinanry );
                }
                else {
                    inStream = new ZIPBlockInputStream( getByteArrayInputStream( detailBinanry ),
                            getByteArrayInputStream( detailLog ), 0L );
                    os = new GZIPOutputStream( baos );
                }
            }

            is = inStream;

            byte[] buff = new byte[ 4096 ];
            int buffLen = 0;
            // Copies in 4096-byte reads until read returns -1.
            while ( (buffLen = is.read( buff )) >= 0 ) {
                os.write( buff, 0, buffLen );
            }
            os.flush();
        }
        catch ( Exception e ) {
            log.error( "Error reading blob." + "  run no: " + id.getRunNo(), e );
            throw new LayoutException( "Error reading blob." + "  run no: " + id.getRunNo(), e );
        }
        finally {
            if ( is != null ) {
                try {
                    is.close();
                }
                catch ( IOException e1 ) {
                    throw new LayoutException( "Error closing gzip" );
                }
            }
            // Closing a GZIPOutputStream writes the gzip trailer; that is why the bytes are taken
            // from baos only after this finally block.
            if ( os != null ) {
                try {
                    os.close();
                }
                catch ( IOException e2 ) {
                    throw new LayoutException( "Error closing gzip" );
                }
            }
        }
        gzippedLog = baos.toByteArray();
        return gzippedLog;
    }

    private InputStream getByteArrayInputStream( byte[] input ) {
        return new ByteArrayInputStream( input );
    }

    /**
     * This method is for extracting the log as instructed in
     * {@link #getLogSummary } for blobs that are NOT xml documents
     *
     * @return log summary
     * @throws LayoutException
     *             if the summary cannot be extracted
     */
    private String getLogText()
            throws LayoutException {
        GZIPInputStream gzip = null;
        InputStream is = null;
        try {
            byte[] gzlog = getGZippedLog();
            if ( gzlog != null && gzlog.length > 0 ) {
                // With these numbers 3 * 8192 = 24576 exceeds 5 * 1024 = 5120, so each read is cut
                // to 5120 / 3 = 1706 bytes and the buffer holds 5120 + 1706 = 6826 bytes.
                int bufLen = 8192;
                int maxKB = 5;
                // If max KB is less than 3 times the default buffer length then
                // divide by three
                if ( 3 * bufLen > maxKB * 1024 ) {
                    bufLen = (maxKB * 1024) / 3;
                }
                if ( log.isDebugEnabled() ) {
                    log.debug( "Read chunk is " + bufLen + " bytes." );
                    log.debug( "MaxKB is " + maxKB + " KB." );
                }
                ByteArrayInputStream inStr = new ByteArrayInputStream( gzlog );
                if ( inStr != null ) {
                    gzip = new GZIPInputStream( inStr );
                    is = new BufferedInputStream( gzip, bufLen );
                    int pos = 0;
                    byte[] buf = new byte[ (maxKB * 1024) + bufLen ]; // Add safety net
                    int bytesRead = 0;
                    // Each read is at most bufLen bytes at pos. With full 1706-byte reads, pos
                    // reaches 6824; the next check sees 6824 + 1706 > 6826, drops to 5118 and
                    // shifts the remaining bytes left, so the buffer keeps the tail of the text.
                    while ( (bytesRead = is.read( buf, pos, bufLen )) >= 0 ) {
                        pos += bytesRead;
                        if ( pos + bufLen > buf.length ) {
                            // Drop the oldest chunk and keep the latest text
                            pos -= bufLen;
                            System.arraycopy( buf, bufLen, buf, 0, pos );
                        }
                    }
                    // Decoded with the platform default charset and also stored in the summary
                    // field, so later calls of getLogSummary() return it from the cache.
                    summary = new String( buf, 0, pos );
                }
            }
            else
                log.debug( "No gzipped text document stored in db" );
        }
        catch ( IOException e ) {
            log.error( "Error reading text blob", e );
            throw new LayoutException( "Error reading text blob", e );
        }
        finally {
            if ( gzip != null ) {
                try {
                    gzip.close();
                }
                catch ( IOException ex ) {
                    throw new LayoutException( "Error closing the input stream", ex );
                }
            }
            if ( is != null )
                try {
                    is.close();
                }
                catch ( IOException ex ) {
                    throw new LayoutException( "Error closing the input stream", ex );
                }
        }
        // When no blob is stored, this returns whatever summary held before, possibly null.
        return summary;
    }

    /**
     * <code>getLogSummary</code> returns the error message thrown by the engine
     * from the logged information. If the blob is of a different type, it will
     * return the last 5 KB of text.
     *
     * @return String summary
     * @exception LayoutException
     *                If the log cannot be extracted
     */
    @Override
    public String getLogSummary()
            throws LayoutException {
        // An empty cached summary is not trusted, so an earlier result of "" makes each call read
        // and decompress the blob again.
        if ( summary != null && !summary.equals( "" ) ) {
            log.info( "Summary is cached" );
            return summary;
        }
        Document doc = null;
        boolean isDocument = true;
        try {
            // Parsing failure marks the blob as non-XML, and the summary then falls back to the
            // last few kilobytes of plain text.
            doc = getCalcLogDocument();
        }
        catch ( DocumentException e ) {
            log.info( "The blob is not a document: id " + id, e );
            isDocument = false;
        }
        if ( isDocument ) {
            summary = getLogSummary( doc );
        }
        else {
            summary = getLogText();
        }

        if ( log.isDebugEnabled() )
            log.debug( "The log summary: " + summary );

        // Normalised so callers never receive null.
        if ( summary == null )
            summary = "";

        return summary;
    }

    /**
     * Returns the list of alarm objects from the calclog
     *
     * @return List of alarm objects
     * @throws EJBException
     *             If extracting the log data goes wrong
     * @throws LayoutException
     *             See {@link #getCalcLogDocument()}
     */
    @Override
    public List getLogAlarmObjects()
            throws EJBException, LayoutException {
        // Only a non-empty list is served from the cache; an empty result is looked up again on
        // each call.
        if ( alarmObjects != null && alarmObjects.size() > 0 ) {
            log.info( "Alarm Objects is cached" );
            return alarmObjects;
        }
        Document doc = null;
        boolean isDocument = true;
        try {
            doc = getCalcLogDocument();
        }
        catch ( DocumentException e ) {
            log.info( "The blob is not a valid Document: id " + id, e );
            isDocument = false;
        }
        if ( isDocument ) {
            ArrayList nodes = new ArrayList();
            // User messages come first, then task messages, each in the order the XPath returns
            // them.
            nodes.addAll( userMessages.selectNodes( doc ) );
            nodes.addAll( taskMessages.selectNodes( doc ) );
            alarmObjects = nodes;
        }
        // When the blob is not XML, the previous value is returned unchanged: null if none was
        // computed before.
        return alarmObjects;
    }

    /**
     * Sets the elapsed time
     */
    @Override
    public void setElapsedTime( long elapsedTime ) {
        this.elapsedTime = elapsedTime;
        // ejbStore writes status, log level and elapsed time together, so a change to any one of
        // them rewrites all three from the cached fields.
        isModified = true;
    }

    /**
     * Sets the status
     */
    @Override
    public void setStatus( String status ) {
        this.status = status;
        // Marks the bean modified; the new status reaches the row only when ejbStore runs.
        isModified = true;
    }

    /**
     * Sets the log level
     */
    @Override
    public void setLogLevel( String logLevel ) {
        this.logLevel = logLevel;
        // Same as the other setters: the value is kept in memory until the container calls
        // ejbStore.
        isModified = true;
    }
}
