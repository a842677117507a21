-- Context CTX1: process P1 (versions 2024-01-01 and 2024-02-01) whose elements run the private
-- equations calculation SUB1 and the private workbook calculation W1 (its template is put in by
-- the test); global variable v[a], local variable lv[a] of P1, calc rule R1.
INSERT INTO calc_context (object_id, object_code) VALUES ('CTX1', 'CTX1');
INSERT INTO calculation (object_id, object_code, calc_context_id, calc_type, calc_scope) VALUES ('P1', 'P1', 'CTX1', 'PROCESS', 'PUBLIC');
INSERT INTO calculation (object_id, object_code, calc_context_id, calc_type, calc_scope) VALUES ('SUB1', 'SUB1', 'CTX1', 'EQUATIONS', 'PRIVATE_SUB');
INSERT INTO calculation (object_id, object_code, calc_context_id, calc_type, calc_scope) VALUES ('W1', 'W1', 'CTX1', 'WORKBOOK', 'PRIVATE_SUB');
INSERT INTO calculation_version (object_id, daytime, name) VALUES ('P1', DATE '2024-01-01', 'Main');
INSERT INTO calculation_version (object_id, daytime, name) VALUES ('P1', DATE '2024-02-01', 'Main');
INSERT INTO calculation_version (object_id, daytime, name) VALUES ('SUB1', DATE '2024-01-01', 'Sub');
INSERT INTO calculation_version (object_id, daytime, name) VALUES ('W1', DATE '2024-01-01', 'Book');

INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_object_type_code) VALUES ('P1', DATE '2024-01-01', 'S1', 'WELL');
INSERT INTO calc_set (object_id, daytime, calc_set_name, base_calc_set_name) VALUES ('P1', DATE '2024-01-01', 'S3', 'S1');
INSERT INTO calc_set_combination (object_id, daytime, calc_set_name, seq_no, op_calc_set_name) VALUES ('P1', DATE '2024-01-01', 'S3', 1, 'S1');
INSERT INTO calc_set_equation (object_id, daytime, calc_set_name, seq_no, exec_order, iterations, equation) VALUES ('P1', DATE '2024-01-01', 'S1', 1, 1,
  '<math><ci type="set">S1</ci></math>',
  '<math><apply><eq/><ci type="variable">v[a]</ci><ci type="variable">lv[a]</ci></apply></math>');
INSERT INTO calc_set (object_id, daytime, calc_set_name) VALUES ('P1', DATE '2024-02-01', 'S1');

INSERT INTO calc_process_element (object_id, object_code, calculation_id) VALUES ('E1', 'E1', 'P1');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES ('E1', DATE '2024-01-01', 'Step 1', 'STEP', 'SUB1');
INSERT INTO calc_proc_elm_iteration (object_id, daytime, seq_no, iterator_name, calc_set_name) VALUES ('E1', DATE '2024-01-01', 1, 'a', 'S1');
INSERT INTO calc_process_element (object_id, object_code, calculation_id) VALUES ('E2', 'E2', 'P1');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES ('E2', DATE '2024-01-01', 'Step 2', 'STEP', 'W1');

INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, iterations, equation) VALUES ('SUB1', DATE '2024-01-01', 1, 1,
  '<math><ci type="set">S1</ci></math>',
  '<math><apply><eq/><ci type="variable">v[a]</ci><apply><plus/><ci type="variable">lv[a]</ci><ci type="variable">v[a]</ci></apply></apply></math>');

INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type) VALUES ('CTX1', 'v[a]', 'NUMBER');
INSERT INTO calc_var_read_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax) VALUES ('CTX1', 'v[a]', 'ACTUAL', 'WELL_DATA', 'OIL');
INSERT INTO calc_variable_local (object_id, daytime, calc_var_signature, calc_context_id) VALUES ('P1', DATE '2024-01-01', 'lv[a]', 'CTX1');

INSERT INTO calc_rule (object_id, object_code) VALUES ('R1', 'R1');
INSERT INTO calc_rule_version (object_id, daytime, name, calc_context_id, calc_rule_definition) VALUES ('R1', DATE '2024-01-01', 'Rule', 'CTX1',
  '<rule><math><ci type="variable">v[a]</ci></math></rule>');
