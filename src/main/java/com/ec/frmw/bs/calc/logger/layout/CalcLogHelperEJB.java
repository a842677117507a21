/*
 * Reads and updates alloc_job_log data through the frmw-core persistence unit, each call in its
 * own container transaction so its work commits or rolls back apart from the caller's. The update
 * method changes fields on the managed log entity, and the container writes them when that
 * transaction commits.
 */
package com.ec.frmw.bs.calc.logger.layout;

import com.ec.eccore.enums.ExitStatus;
import com.ec.frmw.bs.calc.logger.layout.entities.AllocJobLogEntity;
import com.ec.frmw.bs.calc.logger.layout.entities.TvAllocJobDefinitionEntity;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Stateless helper bean which runs its queries and updates in a separate
 * transaction (REQUIRES_NEW), e.g. to initialise the TvAllocJobDefinitionEntity
 * and to update the alloc_job_log entry.
 */
@Stateless
@LocalBean
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
@RolesAllowed("WEB")
public class CalcLogHelperEJB {

    public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-calc/" + CalcLogHelperEJB.class.getSimpleName();
    public static final String JNDI_APP_NAME = "java:app/frmw-calc/" + CalcLogHelperEJB.class.getSimpleName();
    public static final String JNDI_MODULE_NAME = "java:module/" + CalcLogHelperEJB.class.getSimpleName();

    Logger cat = Logger.getLogger(this.getClass());

    private static String hintName = "org.hibernate.cacheable";

    @PersistenceContext(unitName = "frmw-core")
    EntityManager entityManager;


    @SuppressWarnings("unchecked")
    public List<TvAllocJobDefinitionEntity> initialiseTvAllocJobDefinitionEntity(String sql, String jobCode,
                                                                                 String daytime) throws EJBException {

        // The query string must declare the named parameters code, code2 and date, because JPA
        // rejects setParameter for a name the query lacks; both code parameters get the same job
        // code, and the date is bound as the given string.
        Query query = entityManager.createQuery(sql, TvAllocJobDefinitionEntity.class);
        query.setParameter("code", jobCode);
        query.setParameter("code2", jobCode);
        query.setParameter("date", daytime);

        // Marks the query as cacheable for Hibernate, so repeated calls with the same parameters
        // may be answered from its query cache when that cache is enabled.
        query.setHint(hintName, true);
        List<TvAllocJobDefinitionEntity> result = query.getResultList();

        return result;

    }


    @SuppressWarnings("unchecked")
    public AllocJobLogEntity loadAllocJobLog(long runNo) throws EJBException {

        // Returns null when no row has this run number.
        return entityManager.find(AllocJobLogEntity.class, runNo);

    }


    public void updateAllocJobLoc(String status, String logLevel, long elapsedTime, String user, CalcLogEntityPK id) {

        try {

            // No save call follows: the entity is managed, so the setters below are written when
            // this method's new transaction commits.
            AllocJobLogEntity allocJobLogEntity = entityManager.find(AllocJobLogEntity.class, id.getRunNo());

            if (status == null) {
                allocJobLogEntity.setExitStatus(null);
            } else {
                // The status must be the exact name of an ExitStatus constant; any other text
                // throws IllegalArgumentException, which is caught below.
                ExitStatus exitStatus = ExitStatus.valueOf(status);
                allocJobLogEntity.setExitStatus(exitStatus);
            }

            // Execution time is kept only together with a status; for example status null with
            // elapsedTime 500, or any status with -1, stores null.
            if (status != null && elapsedTime >= 0) {
                allocJobLogEntity.setExecutionTime(elapsedTime);
            } else {
                allocJobLogEntity.setExecutionTime(null);
            }

            if (logLevel == null) {
                allocJobLogEntity.setLogLevel(null);
            } else {
                allocJobLogEntity.setLogLevel(logLevel);

            }

        } catch (Exception e) {
            // Any failure, including an unknown run number that leaves the entity null, is logged
            // and rethrown as EJBException, which rolls back this transaction.
            cat.error("Failed to store calculation log. id = " + id, e);
            throw new EJBException("Failed to store calculation log. id = " + id, e);

        }

    }

}
