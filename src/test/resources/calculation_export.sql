-- A process calculation MAIN: START -> STEP1 (private sub-calculation SUB) -> STEP2 (shared
-- calculation LIB) -> STOP, with a parameter each in MAIN and SUB, two sets and two equations in
-- SUB, the second without a description.
INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX01', 'CTX', DATE '2024-01-01');
INSERT INTO calc_context_version (object_id, daytime, name) VALUES ('CTX01', DATE '2024-01-01', 'Context');

INSERT INTO calculation (object_id, object_code, object_start_date, calc_context_id, calc_type, calc_scope) VALUES
  ('C_MAIN', 'MAIN', DATE '2024-01-01', 'CTX01', 'PROCESS', 'PUBLIC'),
  ('C_SUB', 'SUB', DATE '2024-01-01', 'CTX01', 'EQUATIONS', 'PRIVATE_SUB'),
  ('C_LIB', 'LIB', DATE '2024-01-01', 'CTX01', 'EQUATIONS', 'PUBLIC');
INSERT INTO calculation_version (object_id, daytime, name, calc_period) VALUES
  ('C_MAIN', DATE '2024-01-01', 'Main process', 'DAY'),
  ('C_SUB', DATE '2024-01-01', 'Sub equations', 'DAY'),
  ('C_LIB', DATE '2024-01-01', 'Shared equations', 'DAY');

INSERT INTO calc_process_element (object_id, object_code, calculation_id) VALUES
  ('E_START', 'MAIN_START', 'C_MAIN'), ('E_STEP1', 'MAIN_STEP1', 'C_MAIN'), ('E_STEP2', 'MAIN_STEP2', 'C_MAIN'), ('E_STOP', 'MAIN_STOP', 'C_MAIN');
INSERT INTO calc_process_elm_version (object_id, daytime, name, calc_proc_elm_type, implementing_calc_id) VALUES
  ('E_START', DATE '2024-01-01', 'Start', 'START', NULL),
  ('E_STEP1', DATE '2024-01-01', 'Step 1', 'STEP', 'C_SUB'),
  ('E_STEP2', DATE '2024-01-01', 'Step 2', 'STEP', 'C_LIB'),
  ('E_STOP', DATE '2024-01-01', 'Stop', 'STOP', NULL);
INSERT INTO calc_process_transition (object_id, object_code, calculation_id) VALUES ('T_1', 'MAIN_T1', 'C_MAIN');
INSERT INTO calc_proc_tran_version (object_id, daytime, from_element_id, to_element_id) VALUES ('T_1', DATE '2024-01-01', 'E_START', 'E_STEP1');

INSERT INTO calc_parameter (object_id, parameter_code, parameter_value) VALUES ('C_MAIN', 'MAX_ITER', '10'), ('C_SUB', 'TOL', '0.1');
INSERT INTO calc_set (object_id, daytime, calc_set_name, calc_set_type, base_calc_set_name) VALUES
  ('C_MAIN', DATE '2024-01-01', 'ALL_WELLS', 'OBJECTS', NULL),
  ('C_MAIN', DATE '2024-01-01', 'OPEN_WELLS', 'SUBSET', 'ALL_WELLS');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation) VALUES
  ('C_SUB', DATE '2024-01-01', 1, 1, '<math><apply><eq/><ci>rate</ci><cn>2</cn></apply></math>');
INSERT INTO calc_equation (object_id, daytime, seq_no, exec_order, equation, description) VALUES
  ('C_SUB', DATE '2024-01-01', 2, 2, '<math><apply><eq/><ci>rate</ci><cn>3</cn></apply></math>', NULL);

-- Class metadata the export maps view columns to table columns with.
INSERT INTO class_attribute (class_name, attribute_name) VALUES
  ('CALCULATION', 'OBJECT_ID'), ('CALCULATION', 'CODE'), ('CALCULATION', 'CALC_TYPE'), ('CALCULATION', 'CALC_SCOPE'),
  ('CALCULATION', 'DAYTIME'), ('CALCULATION', 'NAME'), ('CALCULATION', 'CALC_PERIOD'),
  ('CALC_PROCESS_ELEMENT', 'OBJECT_ID'), ('CALC_PROCESS_ELEMENT', 'CODE'), ('CALC_PROCESS_ELEMENT', 'DAYTIME'),
  ('CALC_PROCESS_ELEMENT', 'CALC_PROC_ELM_TYPE'), ('CALC_PROCESS_ELEMENT', 'NAME'),
  ('CALC_PROCESS_TRANSITION', 'OBJECT_ID'), ('CALC_PROCESS_TRANSITION', 'CODE'), ('CALC_PROCESS_TRANSITION', 'DAYTIME'),
  ('CALC_EQUATION', 'OBJECT_ID'), ('CALC_EQUATION', 'DAYTIME'), ('CALC_EQUATION', 'SEQ_NO'), ('CALC_EQUATION', 'EXEC_ORDER'),
  ('CALC_SET', 'OBJECT_ID'), ('CALC_SET', 'DAYTIME'), ('CALC_SET', 'CALC_SET_NAME'), ('CALC_SET', 'CALC_SET_TYPE'),
  ('CALC_SET', 'BASE_CALC_SET_NAME');
INSERT INTO class_attr_db_mapping (class_name, attribute_name, db_sql_syntax, db_mapping_type, sort_order) VALUES
  ('CALCULATION', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALCULATION', 'CODE', 'OBJECT_CODE', 'COLUMN', 2),
  ('CALCULATION', 'CALC_TYPE', 'CALC_TYPE', 'COLUMN', 4), ('CALCULATION', 'CALC_SCOPE', 'CALC_SCOPE', 'COLUMN', 5),
  ('CALCULATION', 'DAYTIME', 'DAYTIME', 'ATTRIBUTE', 6), ('CALCULATION', 'NAME', 'NAME', 'ATTRIBUTE', 7),
  ('CALCULATION', 'CALC_PERIOD', 'CALC_PERIOD', 'ATTRIBUTE', 8),
  ('CALC_PROCESS_ELEMENT', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_PROCESS_ELEMENT', 'CODE', 'OBJECT_CODE', 'COLUMN', 2),
  ('CALC_PROCESS_ELEMENT', 'DAYTIME', 'DAYTIME', 'ATTRIBUTE', 4), ('CALC_PROCESS_ELEMENT', 'NAME', 'NAME', 'ATTRIBUTE', 5),
  ('CALC_PROCESS_ELEMENT', 'CALC_PROC_ELM_TYPE', 'CALC_PROC_ELM_TYPE', 'ATTRIBUTE', 6),
  ('CALC_PROCESS_TRANSITION', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_PROCESS_TRANSITION', 'CODE', 'OBJECT_CODE', 'COLUMN', 2),
  ('CALC_PROCESS_TRANSITION', 'DAYTIME', 'DAYTIME', 'ATTRIBUTE', 4),
  ('CALC_EQUATION', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_EQUATION', 'DAYTIME', 'DAYTIME', 'COLUMN', 2),
  ('CALC_EQUATION', 'SEQ_NO', 'SEQ_NO', 'COLUMN', 3), ('CALC_EQUATION', 'EXEC_ORDER', 'EXEC_ORDER', 'COLUMN', 4),
  ('CALC_SET', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_SET', 'DAYTIME', 'DAYTIME', 'COLUMN', 2),
  ('CALC_SET', 'CALC_SET_NAME', 'CALC_SET_NAME', 'COLUMN', 3), ('CALC_SET', 'CALC_SET_TYPE', 'CALC_SET_TYPE', 'COLUMN', 4),
  ('CALC_SET', 'BASE_CALC_SET_NAME', 'BASE_CALC_SET_NAME', 'COLUMN', 5);
INSERT INTO class_relation (from_class_name, to_class_name, role_name) VALUES
  ('CALC_CONTEXT', 'CALCULATION', 'CALC_CONTEXT'),
  ('CALCULATION', 'CALC_PROCESS_ELEMENT', 'CALCULATION'), ('CALCULATION', 'CALC_PROCESS_ELEMENT', 'IMPLEMENTING_CALC'),
  ('CALCULATION', 'CALC_PROCESS_TRANSITION', 'CALCULATION'),
  ('CALC_PROCESS_ELEMENT', 'CALC_PROCESS_TRANSITION', 'FROM_ELEMENT'), ('CALC_PROCESS_ELEMENT', 'CALC_PROCESS_TRANSITION', 'TO_ELEMENT');
INSERT INTO class_rel_db_mapping (from_class_name, to_class_name, role_name, db_sql_syntax, db_mapping_type, sort_order) VALUES
  ('CALC_CONTEXT', 'CALCULATION', 'CALC_CONTEXT', 'CALC_CONTEXT_ID', 'COLUMN', 3),
  ('CALCULATION', 'CALC_PROCESS_ELEMENT', 'CALCULATION', 'CALCULATION_ID', 'COLUMN', 3),
  ('CALCULATION', 'CALC_PROCESS_ELEMENT', 'IMPLEMENTING_CALC', 'IMPLEMENTING_CALC_ID', 'ATTRIBUTE', 7),
  ('CALCULATION', 'CALC_PROCESS_TRANSITION', 'CALCULATION', 'CALCULATION_ID', 'COLUMN', 3),
  ('CALC_PROCESS_ELEMENT', 'CALC_PROCESS_TRANSITION', 'FROM_ELEMENT', 'FROM_ELEMENT_ID', 'ATTRIBUTE', 5),
  ('CALC_PROCESS_ELEMENT', 'CALC_PROCESS_TRANSITION', 'TO_ELEMENT', 'TO_ELEMENT_ID', 'ATTRIBUTE', 6);
