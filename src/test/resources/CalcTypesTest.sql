-- Data of CalcTypesTest: wells W1 (gross 100) and W2 (gross 250) on 2024-01-01 in context CTX1,
-- and one calculation of each type: CALC1 (EQUATIONS, TotalQty = sum of GrossQty), PROXY1 (-> CALC1),
-- LIB1 (LIBRARY of CALC1), PROC1 (PROCESS: NetQty per well, then a decision leading to CALC1),
-- XLS1 (WORKBOOK; its template is stored by the test).
CREATE TABLE ov_well (object_id VARCHAR2(32), code VARCHAR2(32), name VARCHAR2(240), daytime DATE, end_date DATE,
  object_start_date DATE, object_end_date DATE, approval_state VARCHAR2(1), rec_id VARCHAR2(32));
CREATE TABLE dv_well_day_data (object_id VARCHAR2(32), daytime DATE, gross_qty NUMBER, net_qty NUMBER,
  approval_state VARCHAR2(1), rec_id VARCHAR2(32), created_by VARCHAR2(30), last_updated_by VARCHAR2(30));
CREATE TABLE dv_field_day_result (daytime DATE, total_qty NUMBER,
  approval_state VARCHAR2(1), rec_id VARCHAR2(32), created_by VARCHAR2(30), last_updated_by VARCHAR2(30));
INSERT INTO ov_well VALUES ('W1', 'W1', 'Well 1', DATE '2020-01-01', NULL, DATE '2020-01-01', NULL, 'O', 'R1');
INSERT INTO ov_well VALUES ('W2', 'W2', 'Well 2', DATE '2020-01-01', NULL, DATE '2020-01-01', NULL, 'O', 'R2');
INSERT INTO dv_well_day_data (object_id, daytime, gross_qty, rec_id) VALUES ('W1', DATE '2024-01-01', 100, 'D1');
INSERT INTO dv_well_day_data (object_id, daytime, gross_qty, rec_id) VALUES ('W2', DATE '2024-01-01', 250, 'D2');
INSERT INTO dv_well_day_data (object_id, daytime, gross_qty, rec_id) VALUES ('W1', DATE '2024-01-02', 999, 'D3');

INSERT INTO class (class_name, class_type, owner_class_name) VALUES ('WELL', 'OBJECT', NULL);
INSERT INTO class (class_name, class_type, owner_class_name) VALUES ('WELL_DAY_DATA', 'DATA', 'WELL');
INSERT INTO class (class_name, class_type, owner_class_name) VALUES ('FIELD_DAY_RESULT', 'DATA', NULL);
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL', 'OBJECT_ID', 'STRING');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL', 'CODE', 'STRING');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_DATA', 'OBJECT_ID', 'STRING');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_DATA', 'DAYTIME', 'DATE');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_DATA', 'GROSS_QTY', 'NUMBER');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_DATA', 'NET_QTY', 'NUMBER');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('FIELD_DAY_RESULT', 'DAYTIME', 'DATE');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('FIELD_DAY_RESULT', 'TOTAL_QTY', 'NUMBER');

-- Log profile NODETAIL: every yes/no parameter N, every depth 0 (code NONE)
INSERT INTO prosty_codes VALUES ('EQN_VAR_VALUES', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'EQN_VAR_VALUES', 'N');
INSERT INTO prosty_codes VALUES ('EQN_USER_MSGS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'EQN_USER_MSGS', 'N');
INSERT INTO prosty_codes VALUES ('VAR_DEFS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'VAR_DEFS', 'N');
INSERT INTO prosty_codes VALUES ('XLS_WORKBOOKS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'XLS_WORKBOOKS', 'N');
INSERT INTO prosty_codes VALUES ('XLS_DELETE_EC_SHEET', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'XLS_DELETE_EC_SHEET', 'N');
INSERT INTO prosty_codes VALUES ('OBJECTS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'OBJECTS', 'N');
INSERT INTO prosty_codes VALUES ('CALC_SETS', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'CALC_SETS', 'NONE');
INSERT INTO prosty_codes VALUES ('CALC_VAR_VALUES', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'CALC_VAR_VALUES', 'NONE');
INSERT INTO prosty_codes VALUES ('CALC_USER_MSGS', 'CALC_LOG_PROFILE_PARAM', 'CALC_LOG_PROFILE_DEPTH');
INSERT INTO calc_log_profile_param VALUES ('NODETAIL', 'CALC_USER_MSGS', 'NONE');
INSERT INTO prosty_codes VALUES ('NONE', 'CALC_LOG_PROFILE_DEPTH', '0');

INSERT INTO calc_context VALUES ('CTX1', 'CTX_TEST', DATE '2000-01-01', NULL);
INSERT INTO calc_object_type (object_id, object_type_code, data_type, calc_obj_type_category) VALUES ('CTX1', 'WELL', 'STRING', 'DB');
INSERT INTO calc_object_attribute (object_id, object_type_code, name, value_object_type_code, calc_attr_level_code) VALUES ('CTX1', 'WELL', 'Key', 'WELL', 'MAIN');
INSERT INTO calc_object_attribute (object_id, object_type_code, name, calc_attr_level_code) VALUES ('CTX1', 'WELL', 'Code', 'MAIN');
INSERT INTO calc_obj_attr_db_mapping VALUES ('CTX1', 'WELL', 'Key', 'WELL', 'OBJECT_ID');
INSERT INTO calc_obj_attr_db_mapping VALUES ('CTX1', 'WELL', 'Code', 'WELL', 'CODE');
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, dim1_object_type_code, active_ind) VALUES ('CTX1', 'GrossQty[WELL]', 'NUMBER', 'WELL', 'Y');
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, dim1_object_type_code, active_ind) VALUES ('CTX1', 'NetQty[WELL]', 'NUMBER', 'WELL', 'Y');
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, default_precision, active_ind) VALUES ('CTX1', 'TotalQty', 'NUMBER', 2, 'Y');
INSERT INTO calc_var_read_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, calc_date_handling, valid_from_attr_name, sub_daily_ind) VALUES ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'GROSS_QTY', 'FIXED_INTERVALS', 'DAYTIME', 'N');
INSERT INTO calc_var_key_read_mapping VALUES ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'OBJECT_ID', 'DIMENSION', 1, '1');
INSERT INTO calc_var_key_read_mapping VALUES ('CTX1', 'GrossQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'DAYTIME', 'SCREEN_PARAMETER', 2, 'startdate');
INSERT INTO calc_var_write_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, always_insert_ind, sub_daily_ind) VALUES ('CTX1', 'NetQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'NET_QTY', 'N', 'N');
INSERT INTO calc_var_key_write_mapping VALUES ('CTX1', 'NetQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'OBJECT_ID', 'DIMENSION', 1, '1');
INSERT INTO calc_var_key_write_mapping VALUES ('CTX1', 'NetQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'DAYTIME', 'SCREEN_PARAMETER', 2, 'startdate');
INSERT INTO calc_var_write_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, always_insert_ind, sub_daily_ind) VALUES ('CTX1', 'TotalQty', 'DEFAULT', 'FIELD_DAY_RESULT', 'TOTAL_QTY', 'N', 'N');
INSERT INTO calc_var_key_write_mapping VALUES ('CTX1', 'TotalQty', 'DEFAULT', 'FIELD_DAY_RESULT', 'DAYTIME', 'SCREEN_PARAMETER', 1, 'startdate');

INSERT INTO calculation VALUES ('CALC1', 'SUM_GROSS', DATE '2000-01-01', NULL, 'CTX1', 'EQUATIONS', 'PRIVATE_SUB');
INSERT INTO calculation VALUES ('PROXY1', 'SUM_GROSS_PROXY', DATE '2000-01-01', NULL, 'CTX1', 'PROXY', 'MAIN');
INSERT INTO calculation VALUES ('LIB1', 'SUM_GROSS_LIB', DATE '2000-01-01', NULL, 'CTX1', 'LIBRARY', 'MAIN');
INSERT INTO calculation VALUES ('PROC1', 'NET_PROCESS', DATE '2000-01-01', NULL, 'CTX1', 'PROCESS', 'MAIN');
INSERT INTO calculation VALUES ('NET1', 'NET_WELL', DATE '2000-01-01', NULL, 'CTX1', 'EQUATIONS', 'PRIVATE_SUB');
INSERT INTO calculation VALUES ('DEC1', 'IS_BIG', DATE '2000-01-01', NULL, 'CTX1', 'EQUATIONS', 'PRIVATE_SUB');
INSERT INTO calculation VALUES ('XLS1', 'SUM_WORKBOOK', DATE '2000-01-01', NULL, 'CTX1', 'WORKBOOK', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat) VALUES ('CALC1', DATE '2024-01-01', 'Sum gross', 'DAY', 'N', 'N');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, main_calculation_id) VALUES ('PROXY1', DATE '2024-01-01', 'Sum gross proxy', 'DAY', 'N', 'CALC1');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, impl_calculation_id) VALUES ('LIB1', DATE '2024-01-01', 'Sum gross library', 'DAY', 'N', 'CALC1');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind) VALUES ('PROC1', DATE '2024-01-01', 'Net process', 'DAY', 'N');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind) VALUES ('NET1', DATE '2024-01-01', 'Net per well', 'DAY', 'N');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind) VALUES ('DEC1', DATE '2024-01-01', 'Is big', 'DAY', 'N');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind) VALUES ('XLS1', DATE '2024-01-01', 'Sum workbook', 'DAY', 'N');
INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_object_type_code, calc_set_type) VALUES ('CALC1', DATE '2024-01-01', 'WELLS', 'WELL', 'DB_OBJECT_TYPE');
INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_object_type_code, calc_set_type) VALUES ('PROC1', DATE '2024-01-01', 'WELLS', 'WELL', 'DB_OBJECT_TYPE');
INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_object_type_code, calc_set_type) VALUES ('XLS1', DATE '2024-01-01', 'WELLS', 'WELL', 'DB_OBJECT_TYPE');

INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation) VALUES ('CALC1', DATE '2024-01-01', 1, 1,
 '<math><apply><eq/><ci type="variable">TotalQty</ci><apply><sum/><condition><apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition><apply><selector/><ci type="variable">GrossQty[WELL]</ci><ci type="iterator">w</ci></apply></apply></apply></math>');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation) VALUES ('NET1', DATE '2024-01-01', 1, 1,
 '<math><apply><eq/><apply><selector/><ci type="variable">NetQty[WELL]</ci><ci type="iterator">w</ci></apply><apply><times/><apply><selector/><ci type="variable">GrossQty[WELL]</ci><ci type="iterator">w</ci></apply><cn>0.9</cn></apply></apply></math>');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, condition, equation) VALUES ('DEC1', DATE '2024-01-01', 1, 1,
 '<math><apply><gt/><apply><sum/><condition><apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition><apply><selector/><ci type="variable">GrossQty[WELL]</ci><ci type="iterator">w</ci></apply></apply><cn>300</cn></apply></math>',
 '<math><apply><eq/><ci type="variable">DecisionValue</ci><ci type="constant">BIG</ci></apply></math>');

-- PROC1: START -> NET (NET1 per well) -> DECIDE (DEC1) -BIG-> TOTAL (CALC1) -> STOP; DEFAULT -> STOP
INSERT INTO calc_process_element VALUES ('E1', 'START', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_element VALUES ('E2', 'NET', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_element VALUES ('E3', 'DECIDE', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_element VALUES ('E4', 'TOTAL', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_element VALUES ('E5', 'STOP', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES ('E1', DATE '2024-01-01', 'Start', 'START', NULL);
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES ('E2', DATE '2024-01-01', 'Net', 'STEP', 'NET1');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES ('E3', DATE '2024-01-01', 'Decide', 'DECISION', 'DEC1');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES ('E4', DATE '2024-01-01', 'Total', 'STEP', 'CALC1');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES ('E5', DATE '2024-01-01', 'Stop', 'STOP', NULL);
INSERT INTO calc_proc_elm_iteration (object_id, daytime, seq_no, iterator_name, calc_set_name, iteration_type) VALUES ('E2', DATE '2024-01-01', 1, 'w', 'WELLS', 'OBJECTS');
INSERT INTO calc_process_transition VALUES ('T1', 'T1', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_transition VALUES ('T2', 'T2', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_transition VALUES ('T3', 'T3', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_transition VALUES ('T4', 'T4', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_process_transition VALUES ('T5', 'T5', 'PROC1', DATE '2000-01-01', NULL);
INSERT INTO calc_proc_tran_version (object_id, daytime, decision_value, from_element_id, to_element_id) VALUES ('T1', DATE '2024-01-01', NULL, 'E1', 'E2');
INSERT INTO calc_proc_tran_version (object_id, daytime, decision_value, from_element_id, to_element_id) VALUES ('T2', DATE '2024-01-01', NULL, 'E2', 'E3');
INSERT INTO calc_proc_tran_version (object_id, daytime, decision_value, from_element_id, to_element_id) VALUES ('T3', DATE '2024-01-01', 'BIG', 'E3', 'E4');
INSERT INTO calc_proc_tran_version (object_id, daytime, decision_value, from_element_id, to_element_id) VALUES ('T4', DATE '2024-01-01', NULL, 'E3', 'E5');
INSERT INTO calc_proc_tran_version (object_id, daytime, decision_value, from_element_id, to_element_id) VALUES ('T5', DATE '2024-01-01', NULL, 'E4', 'E5');
