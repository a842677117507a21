-- A small new-engine EQUATIONS calculation SUM_GROSS (CALC1) over two wells, run from process
-- automation and viewed in the run-log screens; CALC_FAIL (CALC2) stops with an ERROR message.
-- The domain classes' views are plain tables here.
CREATE TABLE ov_well (object_id VARCHAR2(32), code VARCHAR2(32), name VARCHAR2(240), daytime DATE, end_date DATE,
  object_start_date DATE, object_end_date DATE, approval_state VARCHAR2(1), rec_id VARCHAR2(32));
CREATE TABLE dv_well_day_data (object_id VARCHAR2(32), daytime DATE, gross_qty NUMBER(10), approval_state VARCHAR2(1), rec_id VARCHAR2(32));
CREATE TABLE tv_field_day_result (daytime DATE, total_qty NUMBER(20,2), created_by VARCHAR2(30), last_updated_by VARCHAR2(30),
  rec_id VARCHAR2(32), approval_state VARCHAR2(1), class_name VARCHAR2(32), rev_no NUMBER(10) DEFAULT 0);
INSERT INTO class (class_name, class_type) VALUES ('WELL', 'OBJECT');
INSERT INTO class (class_name, class_type, owner_class_name) VALUES ('WELL_DAY_DATA', 'DATA', 'WELL');
INSERT INTO class (class_name, class_type) VALUES ('FIELD_DAY_RESULT', 'TABLE');
INSERT INTO ov_well VALUES ('W1', 'W1', 'Well one', DATE '2020-01-01', NULL, DATE '2020-01-01', NULL, 'A', 'R-W1');
INSERT INTO ov_well VALUES ('W2', 'W2', 'Well two', DATE '2020-01-01', NULL, DATE '2020-01-01', NULL, 'A', 'R-W2');
INSERT INTO dv_well_day_data VALUES ('W1', DATE '2024-01-01', 100, 'A', 'R-D1');
INSERT INTO dv_well_day_data VALUES ('W2', DATE '2024-01-01', 250, 'A', 'R-D2');
INSERT INTO dv_well_day_data VALUES ('W1', DATE '2024-01-02', 999, 'A', 'R-D3');
INSERT INTO domain_object (object_id, class_name, code, name, object_start_date) VALUES ('NET1', 'ALLOC_NETWORK', 'NET_A', 'Network A', DATE '2020-01-01');

INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX1', 'CTX_TEST', DATE '2020-01-01');
INSERT INTO calc_context_version (object_id, daytime, name) VALUES ('CTX1', DATE '2020-01-01', 'Test context');
INSERT INTO calc_object_type (object_id, object_type_code, name, calc_obj_type_category, data_type) VALUES ('CTX1', 'WELL', 'Well', 'DB', 'STRING');
INSERT INTO calc_object_attribute (object_id, object_type_code, name, value_object_type_code, calc_attr_level_code) VALUES ('CTX1', 'WELL', 'Key', 'WELL', 'MAIN');
INSERT INTO calc_object_attribute (object_id, object_type_code, name, calc_attr_level_code) VALUES ('CTX1', 'WELL', 'Code', 'MAIN');
INSERT INTO calc_object_attribute (object_id, object_type_code, name, calc_attr_level_code) VALUES ('CTX1', 'WELL', 'Name', 'MAIN');
INSERT INTO calc_obj_attr_db_mapping VALUES ('CTX1', 'WELL', 'Key', 'WELL', 'OBJECT_ID');
INSERT INTO calc_obj_attr_db_mapping VALUES ('CTX1', 'WELL', 'Code', 'WELL', 'CODE');
INSERT INTO calc_obj_attr_db_mapping VALUES ('CTX1', 'WELL', 'Name', 'WELL', 'NAME');
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, dim1_object_type_code, active_ind) VALUES ('CTX1', 'GrossQty[WELL]', 'NUMBER', 'WELL', 'Y');
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, default_precision, active_ind) VALUES ('CTX1', 'TotalQty', 'NUMBER', 2, 'Y');
INSERT INTO calc_var_read_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, calc_date_handling, valid_from_attr_name, sub_daily_ind)
  VALUES ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'GROSS_QTY', 'FIXED_INTERVALS', 'DAYTIME', 'N');
INSERT INTO calc_var_key_read_mapping VALUES ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'OBJECT_ID', 'DIMENSION', 1, '1');
INSERT INTO calc_var_key_read_mapping VALUES ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'DAYTIME', 'SCREEN_PARAMETER', 2, 'startdate');
INSERT INTO calc_var_write_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, always_insert_ind, dim3_trigger_ind, dim4_trigger_ind, dim5_trigger_ind, sub_daily_ind)
  VALUES ('CTX1', 'TotalQty', 'DEFAULT', 'FIELD_DAY_RESULT', 'TOTAL_QTY', 'N', 'N', 'N', 'N', 'N');
INSERT INTO calc_var_key_write_mapping VALUES ('CTX1', 'TotalQty', 'DEFAULT', 'FIELD_DAY_RESULT', 'DAYTIME', 'SCREEN_PARAMETER', 1, 'startdate');

-- Log profile FULL: everything logged.
INSERT INTO prosty_codes VALUES ('EQN_VAR_VALUES', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO prosty_codes VALUES ('EQN_USER_MSGS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO prosty_codes VALUES ('VAR_DEFS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO prosty_codes VALUES ('XLS_WORKBOOKS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO prosty_codes VALUES ('XLS_DELETE_EC_SHEET', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO prosty_codes VALUES ('OBJECTS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO prosty_codes VALUES ('CALC_SETS', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH');
INSERT INTO prosty_codes VALUES ('CALC_VAR_VALUES', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH');
INSERT INTO prosty_codes VALUES ('CALC_USER_MSGS', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH');
INSERT INTO prosty_codes VALUES ('ALL', 'CALC_LOG_PROFILE_DEPTH', '99');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'EQN_VAR_VALUES', 'Y');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'EQN_USER_MSGS', 'Y');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'VAR_DEFS', 'Y');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'XLS_WORKBOOKS', 'Y');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'XLS_DELETE_EC_SHEET', 'N');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'OBJECTS', 'Y');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'CALC_SETS', 'ALL');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'CALC_VAR_VALUES', 'ALL');
INSERT INTO calc_log_profile_param VALUES ('FULL', 'CALC_USER_MSGS', 'ALL');

-- CALC1: TotalQty = sum of GrossQty over WELLS; an INFO message, and a WARNING per well.
INSERT INTO calculation VALUES ('CALC1', 'SUM_GROSS', DATE '2020-01-01', NULL, 'CTX1', 'EQUATIONS', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat, approval_state, rec_id)
  VALUES ('CALC1', DATE '2024-01-01', 'Sum gross', 'DAY', 'N', 'N', 'A', 'R-C1');
INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_object_type_code, calc_set_type) VALUES ('CALC1', DATE '2024-01-01', 'WELLS', 'WELL', 'DB_OBJECT_TYPE');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation, approval_state, rec_id) VALUES ('CALC1', DATE '2024-01-01', 1, 1,
  '<math><apply><eq/><ci type="variable">TotalQty</ci><apply><sum/><condition><apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition><apply><selector/><ci type="variable">GrossQty[WELL]</ci><ci type="iterator">w</ci></apply></apply></apply></math>', 'A', 'R-E1');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation, approval_state, rec_id) VALUES ('CALC1', DATE '2024-01-01', 2, 2,
  '<math><apply><eq/><ci type="logstmt">INFO</ci><apply><plus/><ci type="constant">Total gross = </ci><ci type="variable">TotalQty</ci></apply></apply></math>', 'A', 'R-E2');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, iterations, equation, approval_state, rec_id) VALUES ('CALC1', DATE '2024-01-01', 3, 3,
  '<math><apply><forall/><condition><and/><apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition></apply></math>',
  '<math><apply><eq/><apply><selector/><ci type="logstmt">WARNING</ci><ci type="iterator">w</ci></apply><ci type="constant">Check well</ci></apply></math>', 'A', 'R-E3');

-- CALC2: stops with an ERROR message.
INSERT INTO calculation VALUES ('CALC2', 'CALC_FAIL', DATE '2020-01-01', NULL, 'CTX1', 'EQUATIONS', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat, approval_state, rec_id)
  VALUES ('CALC2', DATE '2024-01-01', 'Fail', 'DAY', 'N', 'N', 'A', 'R-C2');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation, approval_state, rec_id) VALUES ('CALC2', DATE '2024-01-01', 1, 1,
  '<math><apply><eq/><ci type="logstmt">ERROR</ci><ci type="constant">No data for the field</ci></apply></math>', 'A', 'R-E4');

-- WB1: a workbook calculation reading TotalQty into its sheet Data (NewEngineWorkbook.xls).
INSERT INTO calculation VALUES ('WB1', 'SUM_BOOK', DATE '2020-01-01', NULL, 'CTX1', 'WORKBOOK', 'PRIVATE_SUB');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat, xls_template, approval_state, rec_id)
  VALUES ('WB1', DATE '2024-01-01', 'Sum book', 'DAY', 'N', 'N', FILE_READ('classpath:/NewEngineWorkbook.xls'), 'A', 'R-WB1');

-- PROC1: a process whose steps run CALC1, then WB1 (sub-calculations at the same daytime).
INSERT INTO calculation VALUES ('PROC1', 'SUM_PROCESS', DATE '2020-01-01', NULL, 'CTX1', 'PROCESS', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat, approval_state, rec_id)
  VALUES ('PROC1', DATE '2024-01-01', 'Sum process', 'DAY', 'N', 'N', 'A', 'R-P1');
INSERT INTO calc_process_element VALUES ('E1', 'START', 'PROC1', DATE '2020-01-01', NULL);
INSERT INTO calc_process_element VALUES ('E2', 'SUM', 'PROC1', DATE '2020-01-01', NULL);
INSERT INTO calc_process_element VALUES ('E3', 'STOP', 'PROC1', DATE '2020-01-01', NULL);
INSERT INTO calc_process_element VALUES ('E4', 'BOOK', 'PROC1', DATE '2020-01-01', NULL);
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, approval_state, rec_id) VALUES ('E1', DATE '2024-01-01', 'Start', 'START', 'A', 'R-E1');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id, implementing_calc_type, approval_state, rec_id)
  VALUES ('E2', DATE '2024-01-01', 'Sum step', 'STEP', 'CALC1', 'EQUATIONS', 'A', 'R-E2');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id, implementing_calc_type, approval_state, rec_id)
  VALUES ('E4', DATE '2024-01-01', 'Book step', 'STEP', 'WB1', 'WORKBOOK', 'A', 'R-E4');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, approval_state, rec_id) VALUES ('E3', DATE '2024-01-01', 'Stop', 'STOP', 'A', 'R-E3');
INSERT INTO calc_process_transition VALUES ('T1', 'T1', 'PROC1', DATE '2020-01-01', NULL);
INSERT INTO calc_process_transition VALUES ('T2', 'T2', 'PROC1', DATE '2020-01-01', NULL);
INSERT INTO calc_process_transition VALUES ('T3', 'T3', 'PROC1', DATE '2020-01-01', NULL);
INSERT INTO calc_proc_tran_version (object_id, daytime, from_element_id, to_element_id, approval_state, rec_id) VALUES ('T1', DATE '2024-01-01', 'E1', 'E2', 'A', 'R-T1');
INSERT INTO calc_proc_tran_version (object_id, daytime, from_element_id, to_element_id, approval_state, rec_id) VALUES ('T2', DATE '2024-01-01', 'E2', 'E4', 'A', 'R-T2');
INSERT INTO calc_proc_tran_version (object_id, daytime, from_element_id, to_element_id, approval_state, rec_id) VALUES ('T3', DATE '2024-01-01', 'E4', 'E3', 'A', 'R-T3');
