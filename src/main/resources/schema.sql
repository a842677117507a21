-- Tables and views of the calculation engine's database, as its SQL reads and writes them.
-- Keys follow the lookups and updates of the code. Object classes are a main table (id, code,
-- life span) plus a _version table (rows valid from DAYTIME until END_DATE); the ov_/dv_ views
-- join them for reading, and the screens write the base tables. Plain Oracle DDL; statements end
-- with a semicolon at the end of a line.

-- Class metadata
CREATE TABLE class (
  class_name VARCHAR2(32) PRIMARY KEY,
  class_type VARCHAR2(32),  -- OBJECT, INTERFACE, DATA, TABLE
  owner_class_name VARCHAR2(32),
  label VARCHAR2(240));
CREATE TABLE class_dependency (
  parent_class VARCHAR2(32),
  child_class VARCHAR2(32),
  dependency_type VARCHAR2(32),
  PRIMARY KEY (parent_class, child_class, dependency_type));
CREATE TABLE class_attribute (
  class_name VARCHAR2(32),
  attribute_name VARCHAR2(100),
  data_type VARCHAR2(32),
  is_key VARCHAR2(1),
  disabled_ind VARCHAR2(1),
  description VARCHAR2(2000),
  PRIMARY KEY (class_name, attribute_name));
CREATE TABLE class_relation (
  from_class_name VARCHAR2(32),
  to_class_name VARCHAR2(32),
  role_name VARCHAR2(32),
  is_key VARCHAR2(1),
  disabled_ind VARCHAR2(1),
  PRIMARY KEY (from_class_name, to_class_name, role_name));
CREATE TABLE class_attr_db_mapping (
  class_name VARCHAR2(32),
  attribute_name VARCHAR2(100),
  db_sql_syntax VARCHAR2(100),
  db_mapping_type VARCHAR2(32),  -- COLUMN (main table) or ATTRIBUTE (version table)
  sort_order NUMBER(10),
  PRIMARY KEY (class_name, attribute_name));
CREATE TABLE class_rel_db_mapping (
  from_class_name VARCHAR2(32),
  to_class_name VARCHAR2(32),
  role_name VARCHAR2(32),
  db_sql_syntax VARCHAR2(100),
  db_mapping_type VARCHAR2(32),
  sort_order NUMBER(10),
  PRIMARY KEY (from_class_name, to_class_name, role_name));
CREATE TABLE class_attr_presentation (
  class_name VARCHAR2(32),
  attribute_name VARCHAR2(100),
  sort_order NUMBER(10),
  PRIMARY KEY (class_name, attribute_name));
CREATE TABLE class_db_mapping (
  class_name VARCHAR2(32) PRIMARY KEY,
  db_object_name VARCHAR2(32));
CREATE VIEW tv_class_db_mapping AS SELECT class_name, db_object_name FROM class_db_mapping;
-- CalcLogEJB's log-class column mapping (native SQL) names these three by their entity names
CREATE VIEW ClassAttributeEntity AS SELECT * FROM class_attribute;
CREATE VIEW ClassAttrDbMappingEntity AS SELECT * FROM class_attr_db_mapping;
CREATE VIEW ClassDbMappingEntity AS SELECT * FROM class_db_mapping;
CREATE TABLE prosty_codes (
  code VARCHAR2(32),
  code_type VARCHAR2(32),
  alt_code VARCHAR2(240),
  PRIMARY KEY (code, code_type));
CREATE TABLE unit_conversion (
  from_unit VARCHAR2(32),
  to_unit VARCHAR2(32),
  factor NUMBER(30,15),
  offset_value NUMBER(30,15),  -- to = from * factor + offset_value
  PRIMARY KEY (from_unit, to_unit));
CREATE TABLE system_key (
  key_name VARCHAR2(32) PRIMARY KEY,
  last_no NUMBER(15) NOT NULL);

-- Calculation contexts
CREATE TABLE calc_context (
  object_id VARCHAR2(32) PRIMARY KEY,
  object_code VARCHAR2(100) NOT NULL,
  object_start_date DATE,
  object_end_date DATE);
CREATE TABLE calc_context_version (
  object_id VARCHAR2(32),
  daytime DATE,
  end_date DATE,
  name VARCHAR2(240),
  PRIMARY KEY (object_id, daytime));
CREATE TABLE calc_context_attribute (
  object_id VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  attribute_name VARCHAR2(100),
  PRIMARY KEY (object_id, sql_syntax));
CREATE VIEW dv_calc_context_sysref_attr AS SELECT object_id, sql_syntax, attribute_name FROM calc_context_attribute;
CREATE TABLE v_calc_context_parameter (
  object_id VARCHAR2(32),
  name VARCHAR2(100),
  PRIMARY KEY (object_id, name));
CREATE TABLE calc_object_type (
  object_id VARCHAR2(32),
  object_type_code VARCHAR2(32),
  name VARCHAR2(240),
  calc_obj_type_category VARCHAR2(32),  -- PREDEFINED, SIMPLE, DB
  data_type VARCHAR2(32),
  excl_impl_class_list VARCHAR2(2000),
  label_override VARCHAR2(240),
  PRIMARY KEY (object_id, object_type_code));
CREATE TABLE calc_object_filter (
  object_id VARCHAR2(32),
  object_type_code VARCHAR2(32),
  impl_class_name VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  parameter_filter VARCHAR2(100),
  calc_obj_attr_filter VARCHAR2(32),
  PRIMARY KEY (object_id, object_type_code, impl_class_name, sql_syntax));
CREATE TABLE calc_object_attribute (
  object_id VARCHAR2(32),
  object_type_code VARCHAR2(32),
  name VARCHAR2(100),
  value_object_type_code VARCHAR2(32),
  calc_attr_level_code VARCHAR2(32),
  shortest_version_period VARCHAR2(32),
  version_sample_method VARCHAR2(32),
  PRIMARY KEY (object_id, object_type_code, name));
CREATE TABLE calc_obj_attr_db_mapping (
  object_id VARCHAR2(32),
  object_type_code VARCHAR2(32),
  name VARCHAR2(100),
  impl_class_name VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  PRIMARY KEY (object_id, object_type_code, name, impl_class_name));
CREATE TABLE calc_variable (
  object_id VARCHAR2(32),
  calc_var_signature VARCHAR2(240),
  calc_var_data_type VARCHAR2(32),
  calc_object_type_code VARCHAR2(32),
  default_precision NUMBER(3),
  dim1_object_type_code VARCHAR2(32),
  dim2_object_type_code VARCHAR2(32),
  dim3_object_type_code VARCHAR2(32),
  dim4_object_type_code VARCHAR2(32),
  dim5_object_type_code VARCHAR2(32),
  alias_ind VARCHAR2(1),
  alias_class_name VARCHAR2(32),
  alias_sql_syntax VARCHAR2(100),
  active_ind VARCHAR2(1),
  PRIMARY KEY (object_id, calc_var_signature));
CREATE TABLE calc_var_read_mapping (
  object_id VARCHAR2(32),
  calc_var_signature VARCHAR2(240),
  calc_dataset VARCHAR2(32),
  cls_name VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  calc_date_handling VARCHAR2(32),
  valid_from_attr_name VARCHAR2(100),
  valid_to_attr_name VARCHAR2(100),
  sub_daily_ind VARCHAR2(1),
  prod_day_attr_name VARCHAR2(100),
  summer_time_attr_name VARCHAR2(100),
  to_prod_day_attr_name VARCHAR2(100),
  to_summer_time_attr_name VARCHAR2(100),
  PRIMARY KEY (object_id, calc_var_signature, calc_dataset, cls_name));
CREATE TABLE calc_var_write_mapping (
  object_id VARCHAR2(32),
  calc_var_signature VARCHAR2(240),
  calc_dataset VARCHAR2(32),
  cls_name VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  always_insert_ind VARCHAR2(1),
  dim3_trigger_ind VARCHAR2(1),
  dim4_trigger_ind VARCHAR2(1),
  dim5_trigger_ind VARCHAR2(1),
  sub_daily_ind VARCHAR2(1),
  prod_day_attr_name VARCHAR2(100),
  summer_time_attr_name VARCHAR2(100),
  PRIMARY KEY (object_id, calc_var_signature, calc_dataset, cls_name));
CREATE TABLE calc_var_key_read_mapping (
  object_id VARCHAR2(32),
  calc_var_signature VARCHAR2(240),
  calc_dataset VARCHAR2(32),
  cls_name VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  calc_dim_mapping_code VARCHAR2(32),
  dim_no NUMBER(2),
  mapping_detail VARCHAR2(240),
  PRIMARY KEY (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax));
CREATE TABLE calc_var_key_write_mapping (
  object_id VARCHAR2(32),
  calc_var_signature VARCHAR2(240),
  calc_dataset VARCHAR2(32),
  cls_name VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  calc_dim_mapping_code VARCHAR2(32),
  dim_no NUMBER(2),
  mapping_detail VARCHAR2(240),
  PRIMARY KEY (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax));
CREATE TABLE calc_collection_element (
  object_id VARCHAR2(32),
  element_id VARCHAR2(32),
  daytime DATE,
  end_date DATE,
  PRIMARY KEY (object_id, element_id, daytime));
CREATE VIEW iv_calc_collection_element AS SELECT object_id, element_id, daytime, end_date FROM calc_collection_element;

-- Calculations
CREATE TABLE calculation (
  object_id VARCHAR2(32) PRIMARY KEY,
  object_code VARCHAR2(100) NOT NULL,
  object_start_date DATE,
  object_end_date DATE,
  calc_context_id VARCHAR2(32),
  calc_type VARCHAR2(32),  -- EQUATIONS, PROCESS, WORKBOOK, LIBRARY, PROXY
  calc_scope VARCHAR2(32));
CREATE TABLE calculation_version (
  object_id VARCHAR2(32),
  daytime DATE,
  end_date DATE,
  name VARCHAR2(240),
  calc_period VARCHAR2(32),
  calc_event_ind VARCHAR2(1),
  impl_calculation_id VARCHAR2(32),
  main_calculation_id VARCHAR2(32),
  version_back_compat VARCHAR2(1),
  xls_template BLOB DEFAULT EMPTY_BLOB(),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  last_updated_by VARCHAR2(30),
  rev_no NUMBER(10) DEFAULT 0,
  rev_text VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime));
CREATE TABLE calc_process_element (
  object_id VARCHAR2(32) PRIMARY KEY,
  object_code VARCHAR2(100) NOT NULL,
  calculation_id VARCHAR2(32),
  object_start_date DATE,
  object_end_date DATE);
CREATE TABLE calc_process_elm_version (
  object_id VARCHAR2(32),
  daytime DATE,
  end_date DATE,
  name VARCHAR2(240),
  calc_proc_elm_type VARCHAR2(32),  -- START, STOP, STEP, DECISION
  implementing_calc_id VARCHAR2(32),
  implementing_calc_type VARCHAR2(32),
  iteration_count NUMBER(10),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  PRIMARY KEY (object_id, daytime));
CREATE TABLE calc_process_transition (
  object_id VARCHAR2(32) PRIMARY KEY,
  object_code VARCHAR2(100) NOT NULL,
  calculation_id VARCHAR2(32),
  object_start_date DATE,
  object_end_date DATE);
CREATE TABLE calc_proc_tran_version (
  object_id VARCHAR2(32),
  daytime DATE,
  end_date DATE,
  name VARCHAR2(240),
  decision_value VARCHAR2(100),
  from_element_id VARCHAR2(32),
  to_element_id VARCHAR2(32),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  PRIMARY KEY (object_id, daytime));
CREATE TABLE calc_proc_elm_iteration (
  object_id VARCHAR2(32),
  daytime DATE,
  seq_no NUMBER(10),
  iterator_name VARCHAR2(100),
  calc_set_name VARCHAR2(100),
  iteration_type VARCHAR2(32),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  last_updated_by VARCHAR2(30),
  rev_no NUMBER(10) DEFAULT 0,
  rev_text VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime, seq_no));
CREATE TABLE calc_equation (
  object_id VARCHAR2(32),
  daytime DATE,
  seq_no NUMBER(10),
  exec_order NUMBER(10),
  disabled_ind VARCHAR2(1),
  iterations CLOB DEFAULT EMPTY_CLOB(),
  condition CLOB DEFAULT EMPTY_CLOB(),
  equation CLOB DEFAULT EMPTY_CLOB(),
  description CLOB DEFAULT EMPTY_CLOB(),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  last_updated_by VARCHAR2(30),
  rev_no NUMBER(10) DEFAULT 0,
  rev_text VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime, seq_no));
CREATE TABLE calc_set (
  object_id VARCHAR2(32),
  daytime DATE,
  calc_set_name VARCHAR2(100),
  calc_object_type_code VARCHAR2(32),
  calc_set_type VARCHAR2(32),
  unversioned VARCHAR2(1),
  sort_order VARCHAR2(32),
  sort_by_sql_syntax VARCHAR2(100),
  set_operator VARCHAR2(32),
  base_calc_set_name VARCHAR2(100),
  last_updated_by VARCHAR2(30),
  rev_no NUMBER(10) DEFAULT 0,
  rev_text VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime, calc_set_name));
CREATE TABLE calc_set_condition (
  object_id VARCHAR2(32),
  daytime DATE,
  calc_set_name VARCHAR2(100),
  seq_no NUMBER(10),
  op1_sql_syntax VARCHAR2(100),
  operator VARCHAR2(32),
  op2_set_cond_type VARCHAR2(32),
  op2_set_cond_value VARCHAR2(240),
  description VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime, calc_set_name, seq_no));
CREATE TABLE calc_set_combination (
  object_id VARCHAR2(32),
  daytime DATE,
  calc_set_name VARCHAR2(100),
  seq_no NUMBER(10),
  op_calc_set_name VARCHAR2(100),
  last_updated_by VARCHAR2(30),
  rev_no NUMBER(10) DEFAULT 0,
  rev_text VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime, calc_set_name, seq_no));
CREATE TABLE calc_set_equation (
  object_id VARCHAR2(32),
  daytime DATE,
  calc_set_name VARCHAR2(100),
  seq_no NUMBER(10),
  exec_order NUMBER(10),
  disabled_ind VARCHAR2(1),
  iterations CLOB DEFAULT EMPTY_CLOB(),
  condition CLOB DEFAULT EMPTY_CLOB(),
  equation CLOB DEFAULT EMPTY_CLOB(),
  description CLOB DEFAULT EMPTY_CLOB(),
  last_updated_by VARCHAR2(30),
  rev_no NUMBER(10) DEFAULT 0,
  rev_text VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime, calc_set_name, seq_no));
CREATE TABLE calc_variable_local (
  object_id VARCHAR2(32),
  daytime DATE,
  calc_var_signature VARCHAR2(240),
  calc_context_id VARCHAR2(32),
  dim1_object_type_code VARCHAR2(32),
  dim2_object_type_code VARCHAR2(32),
  dim3_object_type_code VARCHAR2(32),
  dim4_object_type_code VARCHAR2(32),
  dim5_object_type_code VARCHAR2(32),
  library_inherited_ind VARCHAR2(1),
  PRIMARY KEY (object_id, daytime, calc_var_signature));
CREATE TABLE calc_parameter (
  object_id VARCHAR2(32),
  parameter_code VARCHAR2(100),
  parameter_value VARCHAR2(2000),
  PRIMARY KEY (object_id, parameter_code));
CREATE TABLE calc_log_profile_param (
  profile_code VARCHAR2(32),
  param_code VARCHAR2(32),
  param_value VARCHAR2(32),
  PRIMARY KEY (profile_code, param_code));
CREATE TABLE calc_log_profile_ovrd (
  object_id VARCHAR2(32),
  daytime DATE,
  profile_code VARCHAR2(32),
  base_profile_code VARCHAR2(32),
  PRIMARY KEY (object_id, daytime, profile_code));
CREATE TABLE calc_log_prfl_param_ovrd (
  object_id VARCHAR2(32),
  profile_code VARCHAR2(32),
  param_code VARCHAR2(32),
  param_value VARCHAR2(32),
  PRIMARY KEY (object_id, profile_code, param_code));

-- Legacy calc rules
CREATE TABLE calc_rule (
  object_id VARCHAR2(32) PRIMARY KEY,
  object_code VARCHAR2(100) NOT NULL,
  object_start_date DATE,
  object_end_date DATE,
  is_system_code VARCHAR2(1));
CREATE TABLE calc_rule_version (
  object_id VARCHAR2(32),
  daytime DATE,
  end_date DATE,
  object_code VARCHAR2(100),  -- the rule's code again: the rule reader and the export look versions up by it
  name VARCHAR2(240),
  calc_context_id VARCHAR2(32),
  calc_rule_definition CLOB DEFAULT EMPTY_CLOB(),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  last_updated_by VARCHAR2(30),
  rev_no NUMBER(10) DEFAULT 0,
  rev_text VARCHAR2(2000),
  PRIMARY KEY (object_id, daytime));
CREATE VIEW ov_calc_rule AS
  SELECT r.object_id, r.object_code AS code, r.object_start_date, r.object_end_date, r.is_system_code
  FROM calc_rule r;
CREATE TABLE tv_calc_object_meta (
  calc_context_id VARCHAR2(32),
  class_name VARCHAR2(32),
  class_type VARCHAR2(32),
  data_type VARCHAR2(32),
  object_type VARCHAR2(32),
  date_handling_props VARCHAR2(240),
  time_scope_code VARCHAR2(32),
  source_name VARCHAR2(32),
  PRIMARY KEY (calc_context_id, class_name));
CREATE TABLE tv_calc_attribute_meta (
  calc_context_id VARCHAR2(32),
  class_name VARCHAR2(32),
  class_object_type VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  data_type VARCHAR2(32),
  object_type VARCHAR2(32),
  name VARCHAR2(100),
  is_key VARCHAR2(1),
  is_calc_type VARCHAR2(1),
  is_seq_no VARCHAR2(1),
  filter VARCHAR2(100),
  PRIMARY KEY (calc_context_id, class_name, name));
CREATE TABLE tv_calc_variable_meta (
  class_name VARCHAR2(32),
  class_type VARCHAR2(32),
  time_scope_code VARCHAR2(32),
  sql_syntax VARCHAR2(100),
  owner_class_name VARCHAR2(32),
  object_type VARCHAR2(32),
  data_type VARCHAR2(32),
  name VARCHAR2(100),
  precision NUMBER(3),
  access_mode VARCHAR2(32),
  date_handling_props VARCHAR2(240),
  dim0_object_type VARCHAR2(32),
  dim1_object_type VARCHAR2(32),
  dim2_object_type VARCHAR2(32),
  dim3_object_type VARCHAR2(32),
  dim4_object_type VARCHAR2(32),
  dim0_attribute_name VARCHAR2(100),
  dim1_attribute_name VARCHAR2(100),
  dim2_attribute_name VARCHAR2(100),
  dim3_attribute_name VARCHAR2(100),
  dim4_attribute_name VARCHAR2(100),
  dim0_data_type VARCHAR2(32),
  dim1_data_type VARCHAR2(32),
  dim2_data_type VARCHAR2(32),
  dim3_data_type VARCHAR2(32),
  dim4_data_type VARCHAR2(32),
  is_sample VARCHAR2(1),
  datasets VARCHAR2(2000) NOT NULL,
  dim2_set_by_trigger VARCHAR2(1),
  dim3_set_by_trigger VARCHAR2(1),
  dim4_set_by_trigger VARCHAR2(1),
  always_insert VARCHAR2(1),
  qualifier_attribute_name VARCHAR2(100),
  qualifier_data_type VARCHAR2(32),
  qualifier_param_name VARCHAR2(100),
  source_name VARCHAR2(32),
  PRIMARY KEY (class_name, name));
CREATE TABLE tv_system_ref_value (
  daytime DATE PRIMARY KEY);  -- plus one column per calc_context_attribute.sql_syntax
CREATE TABLE tv_alloc_job_definition (
  code VARCHAR2(100),
  daytime DATE,
  job_no NUMBER(15),
  period VARCHAR2(32),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  PRIMARY KEY (code, daytime));
CREATE TABLE tv_alloc_job_pass (
  job_no NUMBER(15),
  exec_order NUMBER(10),
  exec_freq VARCHAR2(32),
  calc_seq_ordering VARCHAR2(32),
  method VARCHAR2(100),
  approval_state VARCHAR2(1),
  rec_id VARCHAR2(32),
  PRIMARY KEY (job_no, exec_order));

-- Runs, events and logs
CREATE TABLE alloc_job_log (
  run_no NUMBER(15) GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  job_no NUMBER(15),
  daytime DATE,
  timestamp DATE,
  end_date DATE,
  time_span VARCHAR2(32),
  accept_status VARCHAR2(1),
  class_name VARCHAR2(32),
  exit_status VARCHAR2(32),
  execution_time NUMBER(15),
  log_level VARCHAR2(32),
  log_summary BLOB,
  detail_binary_log BLOB,
  detail_log_block_index BLOB,
  created_by VARCHAR2(30),
  last_updated_by VARCHAR2(30));
CREATE TABLE dv_calculation_event (
  event_no NUMBER(15) PRIMARY KEY,
  description VARCHAR2(2000));
CREATE TABLE evt_tran_data_con (
  event_no NUMBER(15),
  ref_rec_id VARCHAR2(32),
  ref_rev_no NUMBER(10),
  ref_source_name VARCHAR2(32));

-- Spreadsheet report queries
CREATE TABLE qbl_export_columns (
  object_id VARCHAR2(32),
  qbl_export_query_no VARCHAR2(32),
  column_name VARCHAR2(32),
  include_in_result VARCHAR2(1),
  trunc_date_to VARCHAR2(8),
  from_unit VARCHAR2(32),
  to_unit VARCHAR2(32),
  aggregation VARCHAR2(32),
  column_header VARCHAR2(240),
  PRIMARY KEY (object_id, qbl_export_query_no, column_name));
CREATE TABLE qbl_export_where_cond (
  object_id VARCHAR2(32),
  qbl_export_query_no VARCHAR2(32),
  sort_order NUMBER(10),
  condition_column VARCHAR2(32),
  condition_operator VARCHAR2(16),
  condition_value VARCHAR2(240),
  condition_and_or VARCHAR2(3),
  condition_compare_with VARCHAR2(16),
  PRIMARY KEY (object_id, qbl_export_query_no, sort_order));
CREATE TABLE qbl_export_order_by (
  object_id VARCHAR2(32),
  qbl_export_query_no VARCHAR2(32),
  sort_order NUMBER(10),
  column_name VARCHAR2(32),
  descending VARCHAR2(1),
  PRIMARY KEY (object_id, qbl_export_query_no, sort_order));

-- Objects of the application's own classes (wells, networks, ...), which have no table here.
CREATE TABLE domain_object (
  object_id VARCHAR2(32) PRIMARY KEY,
  class_name VARCHAR2(32) NOT NULL,
  code VARCHAR2(100) NOT NULL,
  name VARCHAR2(240),
  object_start_date DATE,
  object_end_date DATE);

-- Views read by the engine, the screens and the export
CREATE VIEW objects AS
  SELECT object_id, 'CALCULATION' AS class_name, object_code AS code, object_start_date, object_end_date FROM calculation
  UNION ALL SELECT object_id, 'CALC_CONTEXT', object_code, object_start_date, object_end_date FROM calc_context
  UNION ALL SELECT object_id, 'CALC_PROCESS_ELEMENT', object_code, object_start_date, object_end_date FROM calc_process_element
  UNION ALL SELECT object_id, 'CALC_PROCESS_TRANSITION', object_code, object_start_date, object_end_date FROM calc_process_transition
  UNION ALL SELECT object_id, 'CALC_RULE', object_code, object_start_date, object_end_date FROM calc_rule
  UNION ALL SELECT object_id, class_name, code, object_start_date, object_end_date FROM domain_object;
CREATE VIEW objects_version AS
  SELECT object_id, daytime, end_date, name FROM calculation_version
  UNION ALL SELECT object_id, daytime, end_date, name FROM calc_context_version
  UNION ALL SELECT object_id, daytime, end_date, name FROM calc_process_elm_version
  UNION ALL SELECT object_id, daytime, end_date, name FROM calc_proc_tran_version
  UNION ALL SELECT object_id, daytime, end_date, name FROM calc_rule_version
  UNION ALL SELECT object_id, object_start_date, object_end_date, name FROM domain_object;
CREATE VIEW ov_calculation AS
  SELECT c.object_id, c.object_code AS code, v.name, v.daytime, v.end_date, c.object_start_date, c.object_end_date,
         c.calc_context_id, x.object_code AS calc_context_code, c.calc_type, c.calc_scope, v.calc_period,
         v.calc_event_ind, v.impl_calculation_id, i.object_code AS impl_calculation_code,
         v.main_calculation_id, m.object_code AS main_calculation_code, v.version_back_compat,
         'CALCULATION' AS class_name, v.approval_state, v.rec_id, v.last_updated_by, v.rev_no, v.rev_text
  FROM calculation c
  JOIN calculation_version v ON v.object_id = c.object_id
  LEFT JOIN calc_context x ON x.object_id = c.calc_context_id
  LEFT JOIN calculation i ON i.object_id = v.impl_calculation_id
  LEFT JOIN calculation m ON m.object_id = v.main_calculation_id;
CREATE VIEW ov_calc_process_element AS
  SELECT e.object_id, e.object_code AS code, v.name, v.daytime, v.end_date, e.object_start_date, e.object_end_date,
         e.calculation_id, c.object_code AS calculation_code, v.calc_proc_elm_type, v.implementing_calc_id,
         i.object_code AS implementing_calc_code, v.implementing_calc_type, v.iteration_count,
         'CALC_PROCESS_ELEMENT' AS class_name, v.approval_state, v.rec_id
  FROM calc_process_element e
  JOIN calc_process_elm_version v ON v.object_id = e.object_id
  LEFT JOIN calculation c ON c.object_id = e.calculation_id
  LEFT JOIN calculation i ON i.object_id = v.implementing_calc_id;
CREATE VIEW ov_calc_process_transition AS
  SELECT t.object_id, t.object_code AS code, v.name, v.daytime, v.end_date, t.object_start_date, t.object_end_date,
         t.calculation_id, c.object_code AS calculation_code, v.decision_value,
         v.from_element_id, f.object_code AS from_element_code, v.to_element_id, o.object_code AS to_element_code,
         'CALC_PROCESS_TRANSITION' AS class_name, v.approval_state, v.rec_id
  FROM calc_process_transition t
  JOIN calc_proc_tran_version v ON v.object_id = t.object_id
  LEFT JOIN calculation c ON c.object_id = t.calculation_id
  LEFT JOIN calc_process_element f ON f.object_id = v.from_element_id
  LEFT JOIN calc_process_element o ON o.object_id = v.to_element_id;
CREATE VIEW dv_calc_proc_elm_iteration AS
  SELECT i.*, e.object_code, e.calculation_id, 'CALC_PROC_ELM_ITERATION' AS class_name
  FROM calc_proc_elm_iteration i JOIN calc_process_element e ON e.object_id = i.object_id;
CREATE VIEW dv_calc_equation AS
  SELECT q.*, c.object_code, 'CALC_EQUATION' AS class_name
  FROM calc_equation q JOIN calculation c ON c.object_id = q.object_id;
CREATE VIEW dv_calc_set AS
  SELECT s.*, c.object_code FROM calc_set s JOIN calculation c ON c.object_id = s.object_id;
CREATE VIEW dv_calc_set_condition AS
  SELECT s.*, c.object_code FROM calc_set_condition s JOIN calculation c ON c.object_id = s.object_id;
CREATE VIEW dv_calc_set_combination AS
  SELECT s.*, c.object_code FROM calc_set_combination s JOIN calculation c ON c.object_id = s.object_id;
CREATE VIEW dv_calc_set_equation AS
  SELECT s.*, c.object_code FROM calc_set_equation s JOIN calculation c ON c.object_id = s.object_id;
CREATE VIEW dv_calc_variable_local AS
  SELECT l.*, c.object_code FROM calc_variable_local l JOIN calculation c ON c.object_id = l.object_id;
CREATE VIEW dv_calc_object_type AS
  SELECT t.*, x.object_code FROM calc_object_type t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_predef_object_type AS SELECT * FROM dv_calc_object_type WHERE calc_obj_type_category = 'PREDEFINED';
CREATE VIEW dv_calc_simple_object_type AS SELECT * FROM dv_calc_object_type WHERE calc_obj_type_category = 'SIMPLE';
CREATE VIEW dv_calc_db_object_type AS SELECT * FROM dv_calc_object_type WHERE calc_obj_type_category = 'DB';
CREATE VIEW dv_calc_object_filter AS
  SELECT t.*, x.object_code FROM calc_object_filter t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_object_attribute AS
  SELECT t.*, x.object_code FROM calc_object_attribute t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_obj_attr_db_mapping AS
  SELECT t.*, x.object_code FROM calc_obj_attr_db_mapping t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_variable AS
  SELECT t.*, x.object_code FROM calc_variable t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_var_read_mapping AS
  SELECT t.*, x.object_code FROM calc_var_read_mapping t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_var_write_mapping AS
  SELECT t.*, x.object_code FROM calc_var_write_mapping t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_var_key_rd_mapping AS
  SELECT t.*, x.object_code FROM calc_var_key_read_mapping t JOIN calc_context x ON x.object_id = t.object_id;
CREATE VIEW dv_calc_var_key_wr_mapping AS
  SELECT t.*, x.object_code FROM calc_var_key_write_mapping t JOIN calc_context x ON x.object_id = t.object_id;
