package com.ec.frmw.bs.calc.logger.layout.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A version of an allocation job definition: a row of the view TV_ALLOC_JOB_DEFINITION, valid
 * from its daytime. Read only. The job code and daytime together identify a row.
 */
@Entity
@Table(name = "TV_ALLOC_JOB_DEFINITION")
public class TvAllocJobDefinitionEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String code;

	@Id
	@Temporal(TemporalType.TIMESTAMP)
	private Date daytime;

	private String job_no;

	/**
	 * The job number as text.
	 */
	public String getJob_no() {
		return job_no;
	}
}
