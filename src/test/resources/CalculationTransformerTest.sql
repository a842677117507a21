-- Context CTX1 with three object types (label override, class label, neither) and a name.
INSERT INTO class (class_name, class_type, label) VALUES ('WELL', 'OBJECT', 'Well');
INSERT INTO calc_context (object_id, object_code) VALUES ('CTX1', 'PROD');
INSERT INTO calc_context_version (object_id, daytime, name) VALUES ('CTX1', DATE '2020-01-01', 'Production');
INSERT INTO calc_object_type (object_id, object_type_code, data_type, label_override) VALUES ('CTX1', 'FIELD', 'STRING', 'Oil field');
INSERT INTO calc_object_type (object_id, object_type_code, data_type) VALUES ('CTX1', 'WELL', 'STRING');
INSERT INTO calc_object_type (object_id, object_type_code, data_type) VALUES ('CTX1', 'NUMBER', 'NUMBER');
