-- Added to calc_equations_run.sql: SUM_GROSS (CALC1) also warns about each well; the workbook
-- calculation SUM_BOOK (WB1, calc_process_run.xls) reads TotalQty into cell Data!B1; the process
-- SUM_PROCESS (PROC1) runs CALC1, then WB1; allocation network NET_A; log profile FULL also logs
-- workbooks.
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, iterations, equation) VALUES
  ('CALC1', DATE '2024-01-01', 4, 4, '<math><apply><forall/><condition><and/><apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition></apply></math>',
   '<math><apply><eq/><apply><selector/><ci type="logstmt">WARNING</ci><ci type="iterator">w</ci></apply><ci type="constant">Check well</ci></apply></math>');
INSERT INTO domain_object (object_id, class_name, code, name, object_start_date) VALUES ('NET1', 'ALLOC_NETWORK', 'NET_A', 'Network A', DATE '2020-01-01');
INSERT INTO prosty_codes (code, code_type, alt_code) VALUES
  ('XLS_WORKBOOKS', 'CALC_LOG_PROFILE_PARAM', 'YES_NO'), ('XLS_DELETE_EC_SHEET', 'CALC_LOG_PROFILE_PARAM', 'YES_NO');
INSERT INTO calc_log_profile_param (profile_code, param_code, param_value) VALUES ('FULL', 'XLS_WORKBOOKS', 'Y'), ('FULL', 'XLS_DELETE_EC_SHEET', 'N');

INSERT INTO calculation (object_id, object_code, object_start_date, calc_context_id, calc_type, calc_scope) VALUES
  ('WB1', 'SUM_BOOK', DATE '2020-01-01', 'CTX1', 'WORKBOOK', 'PRIVATE_SUB'),
  ('PROC1', 'SUM_PROCESS', DATE '2020-01-01', 'CTX1', 'PROCESS', 'MAIN');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, calc_event_ind, version_back_compat, xls_template, approval_state, rec_id) VALUES
  ('WB1', DATE '2024-01-01', 'Sum book', 'DAY', 'N', 'N', FILE_READ('classpath:/calc_process_run.xls'), 'P', 'RWB1'),
  ('PROC1', DATE '2024-01-01', 'Sum process', 'DAY', 'N', 'N', NULL, 'P', 'RPROC1');
INSERT INTO calc_process_element (object_id, object_code, calculation_id, object_start_date) VALUES
  ('E1', 'START', 'PROC1', DATE '2020-01-01'), ('E2', 'SUM', 'PROC1', DATE '2020-01-01'),
  ('E3', 'BOOK', 'PROC1', DATE '2020-01-01'), ('E4', 'STOP', 'PROC1', DATE '2020-01-01');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id, implementing_calc_type, approval_state, rec_id) VALUES
  ('E1', DATE '2024-01-01', 'Start', 'START', NULL, NULL, 'P', 'RE1'),
  ('E2', DATE '2024-01-01', 'Sum step', 'STEP', 'CALC1', 'EQUATIONS', 'P', 'RE2'),
  ('E3', DATE '2024-01-01', 'Book step', 'STEP', 'WB1', 'WORKBOOK', 'P', 'RE3'),
  ('E4', DATE '2024-01-01', 'Stop', 'STOP', NULL, NULL, 'P', 'RE4');
INSERT INTO calc_process_transition (object_id, object_code, calculation_id, object_start_date) VALUES
  ('T1', 'T1', 'PROC1', DATE '2020-01-01'), ('T2', 'T2', 'PROC1', DATE '2020-01-01'), ('T3', 'T3', 'PROC1', DATE '2020-01-01');
INSERT INTO calc_proc_tran_version (object_id, daytime, from_element_id, to_element_id, approval_state, rec_id) VALUES
  ('T1', DATE '2024-01-01', 'E1', 'E2', 'P', 'RT1'), ('T2', DATE '2024-01-01', 'E2', 'E3', 'P', 'RT2'), ('T3', DATE '2024-01-01', 'E3', 'E4', 'P', 'RT3');
