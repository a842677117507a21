package com.ec.frmw.bs.calc.logger.layout.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Where an attribute of a class is stored: a row of CLASS_ATTR_DB_MAPPING (db_sql_syntax is the
 * column when db_mapping_type is COLUMN). Read only.
 */
@Entity
@Table(name = "CLASS_ATTR_DB_MAPPING")
public class ClassAttrDbMappingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String class_name;

	@Id
	private String attribute_name;

	private String db_sql_syntax;

	private String db_mapping_type;
}
