-- Workbook calculation BOOK (version 2024-01-01) with an old template, and a well W-1 an uploaded
-- workbook refers to as {WELL:W-1}.
INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX01', 'CTX', DATE '2024-01-01');
INSERT INTO calculation (object_id, object_code, object_start_date, calc_context_id, calc_type, calc_scope) VALUES
  ('C_BOOK', 'BOOK', DATE '2024-01-01', 'CTX01', 'WORKBOOK', 'PUBLIC');
INSERT INTO calculation_version (object_id, daytime, name, calc_period, last_updated_by, xls_template) VALUES
  ('C_BOOK', DATE '2024-01-01', 'Book', 'DAY', 'someone', X'00');
INSERT INTO domain_object (object_id, class_name, code, object_start_date) VALUES
  ('0123456789ABCDEF0123456789ABCDEF', 'WELL', 'W-1', DATE '2024-01-01');
