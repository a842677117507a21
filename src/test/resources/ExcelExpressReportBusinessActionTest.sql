-- Export query 999 of view TV_CLASS_DB_MAPPING: class name (header "Class") and view name, for views
-- whose name starts with TV_ and differs from the class name, last class name first. Both
-- conditions carry an AND; the last one's has nothing to join.
INSERT INTO class_db_mapping (class_name, db_object_name) VALUES ('WELL', 'TV_WELL'), ('STREAM', 'TV_STREAM'), ('CALCULATION', 'OV_CALCULATION'), ('TV_X', 'TV_X');
INSERT INTO qbl_export_columns (object_id, qbl_export_query_no, column_name, include_in_result, column_header) VALUES
  ('TV_CLASS_DB_MAPPING', '999', 'CLASS_NAME', 'Y', 'Class'),
  ('TV_CLASS_DB_MAPPING', '999', 'DB_OBJECT_NAME', 'Y', NULL);
INSERT INTO qbl_export_where_cond (object_id, qbl_export_query_no, sort_order, condition_column, condition_operator, condition_value, condition_and_or, condition_compare_with) VALUES
  ('TV_CLASS_DB_MAPPING', '999', 1, 'DB_OBJECT_NAME', 'LIKE', 'TV_%', 'AND', 'STRING'),
  ('TV_CLASS_DB_MAPPING', '999', 2, 'CLASS_NAME', '<>', 'DB_OBJECT_NAME', 'AND', 'COLUMN');
INSERT INTO qbl_export_order_by (object_id, qbl_export_query_no, sort_order, column_name, descending) VALUES
  ('TV_CLASS_DB_MAPPING', '999', 1, 'CLASS_NAME', 'Y');
