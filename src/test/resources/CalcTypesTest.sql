-- Data of CalcTypesTest, loaded after calc_equations_run.sql (wells W1 gross 100 and W2 gross 250 on
-- 2024-01-01, context CTX1, EQUATIONS calculation CALC1: TotalQty = sum of GrossQty, log profile
-- FULL). Adds NetQty[WELL] (written to WELL_DAY_DATA.NET_QTY) and one calculation of each type:
-- PROXY1 (-> CALC1), LIB1 (LIBRARY of CALC1), PROC1 (PROCESS: NetQty per well, then a decision
-- leading to CALC1) and XLS1 (WORKBOOK; the test stores its template).
ALTER TABLE dv_well_day_data ADD (net_qty NUMBER(15,3), created_by VARCHAR2(30), last_updated_by VARCHAR2(30));
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_DATA', 'NET_QTY', 'NUMBER');
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, dim1_object_type_code, active_ind) VALUES
  ('CTX1', 'NetQty[WELL]', 'NUMBER', 'WELL', 'Y');
INSERT INTO calc_var_write_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, always_insert_ind, sub_daily_ind) VALUES
  ('CTX1', 'NetQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'NET_QTY', 'N', 'N');
INSERT INTO calc_var_key_write_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax, calc_dim_mapping_code, dim_no, mapping_detail) VALUES
  ('CTX1', 'NetQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'OBJECT_ID', 'DIMENSION', 1, '1'),
  ('CTX1', 'NetQty[WELL]', 'DEFAULT', 'WELL_DAY_DATA', 'DAYTIME', 'SCREEN_PARAMETER', 2, 'startdate');
INSERT INTO prosty_codes (code, code_type, alt_code) VALUES ('XLS_WORKBOOKS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param (profile_code, param_code, param_value) VALUES ('FULL', 'XLS_WORKBOOKS', 'Y');

INSERT INTO calculation (object_id, object_code, object_start_date, calc_context_id, calc_type, calc_scope) VALUES
  ('PROXY1', 'SUM_GROSS_PROXY', DATE '2020-01-01', 'CTX1', 'PROXY', 'MAIN'),
  ('LIB1', 'SUM_GROSS_LIB', DATE '2020-01-01', 'CTX1', 'LIBRARY', 'MAIN'),
  ('PROC1', 'NET_PROCESS', DATE '2020-01-01', 'CTX1', 'PROCESS', 'MAIN'),
  ('NET1', 'NET_WELL', DATE '2020-01-01', 'CTX1', 'EQUATIONS', 'PRIVATE_SUB'),
  ('DEC1', 'IS_BIG', DATE '2020-01-01', 'CTX1', 'EQUATIONS', 'PRIVATE_SUB'),
  ('XLS1', 'SUM_WORKBOOK', DATE '2020-01-01', 'CTX1', 'WORKBOOK', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, main_calculation_id, impl_calculation_id) VALUES
  ('PROXY1', DATE '2024-01-01', 'Sum gross proxy', 'DAY', 'N', 'CALC1', NULL),
  ('LIB1', DATE '2024-01-01', 'Sum gross library', 'DAY', 'N', NULL, 'CALC1'),
  ('PROC1', DATE '2024-01-01', 'Net process', 'DAY', 'N', NULL, NULL),
  ('NET1', DATE '2024-01-01', 'Net per well', 'DAY', 'N', NULL, NULL),
  ('DEC1', DATE '2024-01-01', 'Is big', 'DAY', 'N', NULL, NULL),
  ('XLS1', DATE '2024-01-01', 'Sum workbook', 'DAY', 'N', NULL, NULL);
INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_object_type_code, calc_set_type) VALUES
  ('PROC1', DATE '2024-01-01', 'WELLS', 'WELL', 'DB_OBJECT_TYPE'),
  ('XLS1', DATE '2024-01-01', 'WELLS', 'WELL', 'DB_OBJECT_TYPE');
-- NET1: NetQty[w] = 0.9 * GrossQty[w] (w: iterator of the process step); DEC1: 'BIG' when the gross sum is above 300
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, condition, equation) VALUES
  ('NET1', DATE '2024-01-01', 1, 1, NULL,
   '<math><apply><eq/><apply><selector/><ci type="variable">NetQty[WELL]</ci><ci type="iterator">w</ci></apply><apply><times/><apply><selector/><ci type="variable">GrossQty[WELL]</ci><ci type="iterator">w</ci></apply><cn>0.9</cn></apply></apply></math>'),
  ('DEC1', DATE '2024-01-01', 1, 1,
   '<math><apply><gt/><apply><sum/><condition><apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition><apply><selector/><ci type="variable">GrossQty[WELL]</ci><ci type="iterator">w</ci></apply></apply><cn>300</cn></apply></math>',
   '<math><apply><eq/><ci type="variable">DecisionValue</ci><ci type="constant">BIG</ci></apply></math>');

-- PROC1: START -> NET (NET1 for each w in WELLS) -> DECIDE (DEC1) -BIG-> TOTAL (CALC1) -> STOP; DEFAULT -> STOP
INSERT INTO calc_process_element (object_id, object_code, calculation_id, object_start_date) VALUES
  ('E1', 'START', 'PROC1', DATE '2020-01-01'), ('E2', 'NET', 'PROC1', DATE '2020-01-01'), ('E3', 'DECIDE', 'PROC1', DATE '2020-01-01'),
  ('E4', 'TOTAL', 'PROC1', DATE '2020-01-01'), ('E5', 'STOP', 'PROC1', DATE '2020-01-01');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES
  ('E1', DATE '2024-01-01', 'Start', 'START', NULL), ('E2', DATE '2024-01-01', 'Net', 'STEP', 'NET1'),
  ('E3', DATE '2024-01-01', 'Decide', 'DECISION', 'DEC1'), ('E4', DATE '2024-01-01', 'Total', 'STEP', 'CALC1'),
  ('E5', DATE '2024-01-01', 'Stop', 'STOP', NULL);
INSERT INTO calc_proc_elm_iteration (object_id, daytime, seq_no, iterator_name, calc_set_name, iteration_type) VALUES
  ('E2', DATE '2024-01-01', 1, 'w', 'WELLS', 'OBJECTS');
INSERT INTO calc_process_transition (object_id, object_code, calculation_id, object_start_date) VALUES
  ('T1', 'T1', 'PROC1', DATE '2020-01-01'), ('T2', 'T2', 'PROC1', DATE '2020-01-01'), ('T3', 'T3', 'PROC1', DATE '2020-01-01'),
  ('T4', 'T4', 'PROC1', DATE '2020-01-01'), ('T5', 'T5', 'PROC1', DATE '2020-01-01');
INSERT INTO calc_proc_tran_version (object_id, daytime, decision_value, from_element_id, to_element_id) VALUES
  ('T1', DATE '2024-01-01', NULL, 'E1', 'E2'), ('T2', DATE '2024-01-01', NULL, 'E2', 'E3'), ('T3', DATE '2024-01-01', 'BIG', 'E3', 'E4'),
  ('T4', DATE '2024-01-01', NULL, 'E3', 'E5'), ('T5', DATE '2024-01-01', NULL, 'E4', 'E5');
