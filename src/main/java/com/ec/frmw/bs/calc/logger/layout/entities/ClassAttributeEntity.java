package com.ec.frmw.bs.calc.logger.layout.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An attribute of a class: a row of CLASS_ATTRIBUTE. Read only; CalcLogEJB queries it to find the
 * ALLOC_JOB_LOG columns of a log class.
 */
@Entity
@Table(name = "CLASS_ATTRIBUTE")
public class ClassAttributeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String class_name;

	@Id
	private String attribute_name;

	private String data_type;
}
