package com.ec.frmw.bs.calc.logger.layout.entities;

import com.ec.eccore.enums.ExitStatus;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One run of a calculation or calc rule job: a row of ALLOC_JOB_LOG.
 * <p>
 * The fields carry the column names, as the JPQL of CalcLogEJB names them. The row is inserted and
 * its log BLOBs are written over JDBC; through JPA it is found by run number and its exit status,
 * execution time and log level are updated. The job number is kept as text, as the callers bind
 * and read it.
 */
@Entity
@Table(name = "ALLOC_JOB_LOG")
public class AllocJobLogEntity {

	@Id
	private Long run_no;

	private String job_no;

	@Temporal(TemporalType.TIMESTAMP)
	private Date daytime;

	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	@Enumerated(EnumType.STRING)
	private ExitStatus exit_status;

	/** Seconds. */
	private Long execution_time;

	private String log_level;

	/** The log: gzip data, or blocks of gzip data when detail_log_block_index is not empty. */
	@Lob
	@Column(insertable = false, updatable = false)
	private byte[] detail_binary_log;

	@Lob
	@Column(insertable = false, updatable = false)
	private byte[] detail_log_block_index;

	public byte[] getDetailBinaryLog() {
		return detail_binary_log;
	}

	public byte[] getDetailLogBlockIndex() {
		return detail_log_block_index;
	}

	public ExitStatus getExitStatus() {
		return exit_status;
	}

	public void setExitStatus(ExitStatus exitStatus) {
		this.exit_status = exitStatus;
	}

	public Long getExecutionTime() {
		return execution_time;
	}

	public void setExecutionTime(Long executionTime) {
		this.execution_time = executionTime;
	}

	public String getLogLevel() {
		return log_level;
	}

	public void setLogLevel(String logLevel) {
		this.log_level = logLevel;
	}
}
