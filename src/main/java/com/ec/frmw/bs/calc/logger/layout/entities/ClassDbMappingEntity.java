package com.ec.frmw.bs.calc.logger.layout.entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The table or view a class is stored in: a row of CLASS_DB_MAPPING. Read only.
 */
@Entity
@Table(name = "CLASS_DB_MAPPING")
public class ClassDbMappingEntity {

	@Id
	private String class_name;

	private String db_object_name;
}
