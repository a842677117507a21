-- Process P1: elements E1 -> E2 -> E3 joined by transitions T1 and T2.
INSERT INTO calc_process_element (object_id, object_code, calculation_id) VALUES ('E1', 'E1', 'P1');
INSERT INTO calc_process_element (object_id, object_code, calculation_id) VALUES ('E2', 'E2', 'P1');
INSERT INTO calc_process_element (object_id, object_code, calculation_id) VALUES ('E3', 'E3', 'P1');
INSERT INTO calc_process_elm_version (object_id, daytime, calc_proc_elm_type) VALUES ('E1', DATE '2024-01-01', 'START');
INSERT INTO calc_process_elm_version (object_id, daytime, calc_proc_elm_type) VALUES ('E2', DATE '2024-01-01', 'STEP');
INSERT INTO calc_process_elm_version (object_id, daytime, calc_proc_elm_type) VALUES ('E3', DATE '2024-01-01', 'STOP');
INSERT INTO calc_proc_elm_iteration (object_id, daytime, seq_no, calc_set_name) VALUES ('E3', DATE '2024-01-01', 1, 'S1');
INSERT INTO calc_process_transition (object_id, object_code, calculation_id) VALUES ('T1', 'T1', 'P1');
INSERT INTO calc_process_transition (object_id, object_code, calculation_id) VALUES ('T2', 'T2', 'P1');
INSERT INTO calc_proc_tran_version (object_id, daytime, from_element_id, to_element_id) VALUES ('T1', DATE '2024-01-01', 'E1', 'E2');
INSERT INTO calc_proc_tran_version (object_id, daytime, from_element_id, to_element_id) VALUES ('T2', DATE '2024-01-01', 'E2', 'E3');
