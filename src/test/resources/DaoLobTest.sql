-- Class CALC_NOTE (table of the same name): key relation CALC_ID, key DAYTIME, TITLE and the
-- CLOB NOTE_TEXT. Class BAD_NOTE has a CLOB attribute whose name is no SQL name.
CREATE TABLE calc_note (calc_id VARCHAR2(32), daytime DATE, title VARCHAR2(100), note_text CLOB, PRIMARY KEY (calc_id, daytime));
INSERT INTO calc_note VALUES ('C1', DATE '2024-01-01', 'First', 'A long first note');
INSERT INTO calc_note VALUES ('C1', DATE '2024-02-01', 'Second', NULL);
INSERT INTO class (class_name, class_type) VALUES ('CALC_NOTE', 'TABLE');
INSERT INTO class_relation (from_class_name, to_class_name, role_name, is_key) VALUES ('CALCULATION', 'CALC_NOTE', 'CALC', 'Y');
INSERT INTO class_rel_db_mapping (from_class_name, to_class_name, role_name, db_sql_syntax, sort_order) VALUES ('CALCULATION', 'CALC_NOTE', 'CALC', 'CALC_ID', 1);
INSERT INTO class_attribute (class_name, attribute_name, data_type, is_key) VALUES ('CALC_NOTE', 'DAYTIME', 'DATE', 'Y');
INSERT INTO class_attribute (class_name, attribute_name, data_type, is_key) VALUES ('CALC_NOTE', 'TITLE', 'STRING', 'N');
INSERT INTO class_attribute (class_name, attribute_name, data_type, is_key, description) VALUES ('CALC_NOTE', 'NOTE_TEXT', 'STRING', 'N', 'CLOB');
INSERT INTO class_attr_db_mapping (class_name, attribute_name, db_sql_syntax, sort_order) VALUES ('CALC_NOTE', 'DAYTIME', 'DAYTIME', 2);
INSERT INTO class_attr_db_mapping (class_name, attribute_name, db_sql_syntax, sort_order) VALUES ('CALC_NOTE', 'TITLE', 'TITLE', 3);
INSERT INTO class_attr_db_mapping (class_name, attribute_name, db_sql_syntax, sort_order) VALUES ('CALC_NOTE', 'NOTE_TEXT', 'NOTE_TEXT', 4);
INSERT INTO class_attr_presentation (class_name, attribute_name, sort_order) VALUES ('CALC_NOTE', 'DAYTIME', 2);
INSERT INTO class_attr_presentation (class_name, attribute_name, sort_order) VALUES ('CALC_NOTE', 'TITLE', 3);
INSERT INTO class_attr_presentation (class_name, attribute_name, sort_order) VALUES ('CALC_NOTE', 'NOTE_TEXT', 4);
INSERT INTO class_attribute (class_name, attribute_name, data_type, is_key) VALUES ('BAD_NOTE', 'ID', 'STRING', 'Y');
INSERT INTO class_attribute (class_name, attribute_name, data_type, is_key, description) VALUES ('BAD_NOTE', 'NOTE_TEXT FROM DUAL --', 'STRING', 'N', 'CLOB');
INSERT INTO class_attr_db_mapping (class_name, attribute_name, db_sql_syntax, sort_order) VALUES ('BAD_NOTE', 'ID', 'ID', 1);
INSERT INTO class_attr_presentation (class_name, attribute_name, sort_order) VALUES ('BAD_NOTE', 'ID', 1);
