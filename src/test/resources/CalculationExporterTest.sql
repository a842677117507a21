-- Loaded after calculation_export.sql. Context VARCTX with two variables (rate and volume, each
-- with a read mapping) and two object types (WELL predefined, FLOW from the database) with an
-- attribute and two filters, only one of which filters anything.
INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX02', 'VARCTX', DATE '2024-01-01');
INSERT INTO calc_variable (object_id, calc_var_signature, calc_var_data_type, calc_object_type_code, default_precision) VALUES
  ('CTX02', 'rate(WELL)', 'NUMBER', 'WELL', 3), ('CTX02', 'volume(WELL)', 'NUMBER', 'WELL', NULL);
INSERT INTO calc_var_read_mapping (object_id, calc_var_signature, calc_dataset, cls_name, sql_syntax) VALUES
  ('CTX02', 'rate(WELL)', 'DEFAULT', 'WELL_DAY', 'RATE'), ('CTX02', 'volume(WELL)', 'DEFAULT', 'WELL_DAY', 'VOL');
INSERT INTO calc_object_type (object_id, object_type_code, name, calc_obj_type_category, data_type) VALUES
  ('CTX02', 'WELL', 'Well', 'PREDEFINED', 'STRING'), ('CTX02', 'FLOW', 'O''Flow & co', 'DB', 'STRING');
INSERT INTO calc_object_filter (object_id, object_type_code, impl_class_name, sql_syntax, parameter_filter, calc_obj_attr_filter) VALUES
  ('CTX02', 'FLOW', 'FLOWLINE', 'OP_ID', 'OPERATOR', NULL), ('CTX02', 'FLOW', 'FLOWLINE', 'AREA_ID', NULL, NULL);
INSERT INTO calc_object_attribute (object_id, object_type_code, name, value_object_type_code) VALUES ('CTX02', 'FLOW', 'Area', 'AREA');

-- Class metadata the export maps view columns to table columns with.
INSERT INTO class_attribute (class_name, attribute_name) VALUES
  ('CALC_VARIABLE', 'OBJECT_ID'), ('CALC_VARIABLE', 'CALC_VAR_SIGNATURE'), ('CALC_VARIABLE', 'CALC_VAR_DATA_TYPE'),
  ('CALC_VARIABLE', 'DEFAULT_PRECISION'),
  ('CALC_VAR_READ_MAPPING', 'OBJECT_ID'), ('CALC_VAR_READ_MAPPING', 'CALC_VAR_SIGNATURE'), ('CALC_VAR_READ_MAPPING', 'CALC_DATASET'),
  ('CALC_VAR_READ_MAPPING', 'CLS_NAME'), ('CALC_VAR_READ_MAPPING', 'SQL_SYNTAX'),
  ('CALC_PREDEF_OBJECT_TYPE', 'OBJECT_ID'), ('CALC_PREDEF_OBJECT_TYPE', 'OBJECT_TYPE_CODE'), ('CALC_PREDEF_OBJECT_TYPE', 'NAME'),
  ('CALC_DB_OBJECT_TYPE', 'OBJECT_ID'), ('CALC_DB_OBJECT_TYPE', 'OBJECT_TYPE_CODE'), ('CALC_DB_OBJECT_TYPE', 'NAME'),
  ('CALC_OBJECT_FILTER', 'OBJECT_ID'), ('CALC_OBJECT_FILTER', 'OBJECT_TYPE_CODE'), ('CALC_OBJECT_FILTER', 'SQL_SYNTAX'),
  ('CALC_OBJECT_FILTER', 'PARAMETER_FILTER'),
  ('CALC_OBJECT_ATTRIBUTE', 'OBJECT_ID'), ('CALC_OBJECT_ATTRIBUTE', 'OBJECT_TYPE_CODE'), ('CALC_OBJECT_ATTRIBUTE', 'NAME');
INSERT INTO class_attr_db_mapping (class_name, attribute_name, db_sql_syntax, db_mapping_type, sort_order) VALUES
  ('CALC_VARIABLE', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_VARIABLE', 'CALC_VAR_SIGNATURE', 'CALC_VAR_SIGNATURE', 'COLUMN', 2),
  ('CALC_VARIABLE', 'CALC_VAR_DATA_TYPE', 'CALC_VAR_DATA_TYPE', 'COLUMN', 3), ('CALC_VARIABLE', 'DEFAULT_PRECISION', 'DEFAULT_PRECISION', 'COLUMN', 4),
  ('CALC_VAR_READ_MAPPING', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_VAR_READ_MAPPING', 'CALC_VAR_SIGNATURE', 'CALC_VAR_SIGNATURE', 'COLUMN', 2),
  ('CALC_VAR_READ_MAPPING', 'CALC_DATASET', 'CALC_DATASET', 'COLUMN', 3), ('CALC_VAR_READ_MAPPING', 'CLS_NAME', 'CLS_NAME', 'COLUMN', 4),
  ('CALC_VAR_READ_MAPPING', 'SQL_SYNTAX', 'SQL_SYNTAX', 'COLUMN', 5),
  ('CALC_PREDEF_OBJECT_TYPE', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_PREDEF_OBJECT_TYPE', 'OBJECT_TYPE_CODE', 'OBJECT_TYPE_CODE', 'COLUMN', 2),
  ('CALC_PREDEF_OBJECT_TYPE', 'NAME', 'NAME', 'COLUMN', 3),
  ('CALC_DB_OBJECT_TYPE', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_DB_OBJECT_TYPE', 'OBJECT_TYPE_CODE', 'OBJECT_TYPE_CODE', 'COLUMN', 2),
  ('CALC_DB_OBJECT_TYPE', 'NAME', 'NAME', 'COLUMN', 3),
  ('CALC_OBJECT_FILTER', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_OBJECT_FILTER', 'OBJECT_TYPE_CODE', 'OBJECT_TYPE_CODE', 'COLUMN', 2),
  ('CALC_OBJECT_FILTER', 'SQL_SYNTAX', 'SQL_SYNTAX', 'COLUMN', 3), ('CALC_OBJECT_FILTER', 'PARAMETER_FILTER', 'PARAMETER_FILTER', 'COLUMN', 4),
  ('CALC_OBJECT_ATTRIBUTE', 'OBJECT_ID', 'OBJECT_ID', 'COLUMN', 1), ('CALC_OBJECT_ATTRIBUTE', 'OBJECT_TYPE_CODE', 'OBJECT_TYPE_CODE', 'COLUMN', 2),
  ('CALC_OBJECT_ATTRIBUTE', 'NAME', 'NAME', 'COLUMN', 3);
