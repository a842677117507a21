-- EQUATIONS calculation SUM_GROSS (CALC1) in context CTX_TEST: TotalQty = sum of GrossQty[WELL]
-- over the wells of set WELLS for the day, then an INFO and a WARNING message. Wells W1 (100) and
-- W2 (250) on 2024-01-01; the value of the next day must not count. TotalQty is written to
-- FIELD_DAY_RESULT. On 2024-01-03 the value of W2 is unofficial (approval state N).

-- Application classes: the well (object), its day data and the field result (data).
INSERT INTO class (class_name, class_type, owner_class_name, label) VALUES
  ('WELL', 'OBJECT', NULL, 'Well'),
  ('WELL_DAY_DATA', 'DATA', 'WELL', 'Well day data'),
  ('FIELD_DAY_RESULT', 'DATA', NULL, 'Field day result');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES
  ('WELL', 'OBJECT_ID', 'STRING'), ('WELL', 'CODE', 'STRING'), ('WELL', 'NAME', 'STRING'),
  ('WELL_DAY_DATA', 'GROSS_QTY', 'NUMBER'), ('FIELD_DAY_RESULT', 'TOTAL_QTY', 'NUMBER');
INSERT INTO domain_object (object_id, class_name, code, name, object_start_date) VALUES
  ('W1', 'WELL', 'W-1', 'Well one', DATE '2020-01-01'),
  ('W2', 'WELL', 'W-2', 'Well two', DATE '2020-01-01');
CREATE VIEW ov_well AS
  SELECT object_id, code, name, object_start_date AS daytime, object_end_date AS end_date, object_start_date, object_end_date,
         'WELL' AS class_name, 'P' AS approval_state, object_id AS rec_id
  FROM domain_object WHERE class_name = 'WELL';
CREATE TABLE dv_well_day_data (object_id VARCHAR2(32), daytime DATE, gross_qty NUMBER(15,3),
  class_name VARCHAR2(32) DEFAULT 'WELL_DAY_DATA', approval_state VARCHAR2(1), rec_id VARCHAR2(32));
INSERT INTO dv_well_day_data (object_id, daytime, gross_qty, rec_id) VALUES
  ('W1', DATE '2024-01-01', 100, 'D1'), ('W2', DATE '2024-01-01', 250, 'D2'), ('W1', DATE '2024-01-02', 999, 'D3');
INSERT INTO dv_well_day_data (object_id, daytime, gross_qty, approval_state, rec_id) VALUES
  ('W2', DATE '2024-01-03', 40, 'N', 'D4');
CREATE TABLE dv_field_day_result (daytime DATE, total_qty NUMBER(15,3), class_name VARCHAR2(32) DEFAULT 'FIELD_DAY_RESULT',
  approval_state VARCHAR2(1), rec_id VARCHAR2(32), rev_no NUMBER(10) DEFAULT 0, created_by VARCHAR2(30), last_updated_by VARCHAR2(30));

-- Calculation context: object type WELL with its key, code and name.
INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX1', 'CTX_TEST', DATE '2020-01-01');
INSERT INTO calc_context_version (object_id, daytime, name) VALUES ('CTX1', DATE '2020-01-01', 'Test context');
INSERT INTO calc_object_type (object_id, object_type_code, name, calc_obj_type_category, data_type) VALUES
  ('CTX1', 'WELL', 'Well', 'DB', 'STRING');
INSERT INTO calc_object_attribute (object_id, object_type_code, name, value_object_type_code, calc_attr_level_code) VALUES
  ('CTX1', 'WELL', 'Key', 'WELL', 'MAIN'), ('CTX1', 'WELL', 'Code', NULL, 'MAIN'), ('CTX1', 'WELL', 'Name', NULL, 'MAIN');
INSERT INTO calc_obj_attr_db_mapping (object_id, object_type_code, name, impl_class_name, sql_syntax) VALUES
  ('CTX1', 'WELL', 'Key', 'WELL', 'OBJECT_ID'), ('CTX1', 'WELL', 'Code', 'WELL', 'CODE'), ('CTX1', 'WELL', 'Name', 'WELL', 'NAME');

-- Variables and their mappings.
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, default_precision, dim1_object_type_code, active_ind) VALUES
  ('CTX1', 'GrossQty[WELL]', 'NUMBER', NULL, 'WELL', 'Y'),
  ('CTX1', 'TotalQty', 'NUMBER', 2, NULL, 'Y');
INSERT INTO calc_var_read_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, calc_date_handling, valid_from_attr_name, sub_daily_ind) VALUES
  ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'GROSS_QTY', 'FIXED_INTERVALS', 'DAYTIME', 'N');
INSERT INTO calc_var_key_read_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, calc_dim_mapping_code, dim_no, mapping_detail) VALUES
  ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'OBJECT_ID', 'DIMENSION', 1, '1'),
  ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'DAYTIME', 'SCREEN_PARAMETER', 2, 'startdate');
INSERT INTO calc_var_write_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, always_insert_ind, dim3_trigger_ind, dim4_trigger_ind, dim5_trigger_ind, sub_daily_ind) VALUES
  ('CTX1', 'TotalQty', 'DEFAULT', 'FIELD_DAY_RESULT', 'TOTAL_QTY', 'N', 'N', 'N', 'N', 'N');
INSERT INTO calc_var_key_write_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, calc_dim_mapping_code, dim_no, mapping_detail) VALUES
  ('CTX1', 'TotalQty', 'DEFAULT', 'FIELD_DAY_RESULT', 'DAYTIME', 'SCREEN_PARAMETER', 1, 'startdate');

-- The calculation, its set and its equations.
INSERT INTO calculation (object_id, object_code, object_start_date, calc_context_id, calc_type, calc_scope) VALUES
  ('CALC1', 'SUM_GROSS', DATE '2020-01-01', 'CTX1', 'EQUATIONS', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat, approval_state, rec_id) VALUES
  ('CALC1', DATE '2024-01-01', 'Sum gross', 'DAY', 'N', 'N', 'P', 'RCALC1');
INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_object_type_code, calc_set_type) VALUES
  ('CALC1', DATE '2024-01-01', 'WELLS', 'WELL', 'DB_OBJECT_TYPE');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation) VALUES
  ('CALC1', DATE '2024-01-01', 1, 1, '<math><apply><eq/><ci type="variable">TotalQty</ci><apply><sum/><condition><apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition><apply><selector/><ci type="variable">GrossQty[WELL]</ci><ci type="iterator">w</ci></apply></apply></apply></math>'),
  ('CALC1', DATE '2024-01-01', 2, 2, '<math><apply><eq/><ci type="logstmt">INFO</ci><apply><plus/><ci type="constant">Total gross = </ci><ci type="variable">TotalQty</ci></apply></apply></math>'),
  ('CALC1', DATE '2024-01-01', 3, 3, '<math><apply><eq/><ci type="logstmt">WARNING</ci><ci type="constant">Check W2</ci></apply></math>');

-- Log profile FULL: everything logged.
INSERT INTO prosty_codes (code, code_type, alt_code) VALUES
  ('EQN_VAR_VALUES', 'CALC_LOG_PROFILE_PARAM', 'YES_NO'), ('EQN_USER_MSGS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO'),
  ('OBJECTS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO'), ('VAR_DEFS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO'),
  ('CALC_VAR_VALUES', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH'), ('CALC_USER_MSGS', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH'),
  ('CALC_SETS', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH'), ('ALL', 'CALC_LOG_PROFILE_DEPTH', '99');
INSERT INTO calc_log_profile_param (profile_code, param_code, param_value) VALUES
  ('FULL', 'EQN_VAR_VALUES', 'Y'), ('FULL', 'EQN_USER_MSGS', 'Y'), ('FULL', 'OBJECTS', 'Y'), ('FULL', 'VAR_DEFS', 'Y'),
  ('FULL', 'CALC_VAR_VALUES', 'ALL'), ('FULL', 'CALC_USER_MSGS', 'ALL'), ('FULL', 'CALC_SETS', 'ALL');

-- EQUATIONS calculation FAIL_CALC (CALC2): its ERROR statement stops the run.
INSERT INTO calculation (object_id, object_code, object_start_date, calc_context_id, calc_type, calc_scope) VALUES
  ('CALC2', 'FAIL_CALC', DATE '2020-01-01', 'CTX1', 'EQUATIONS', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat, approval_state, rec_id) VALUES
  ('CALC2', DATE '2024-01-01', 'Failing', 'DAY', 'N', 'N', 'P', 'RCALC2');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation) VALUES
  ('CALC2', DATE '2024-01-01', 1, 1, '<math><apply><eq/><ci type="logstmt">ERROR</ci><ci type="constant">Stop here</ci></apply></math>');
