-- Workbook calculation BOOK (version 2024-01-01) and a well W-1 its template refers to by GUID.
-- The template itself is stored by the test.
INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX01', 'CTX', DATE '2024-01-01');
INSERT INTO calculation (object_id, object_code, object_start_date, calc_context_id, calc_type, calc_scope) VALUES
  ('C_BOOK', 'BOOK', DATE '2024-01-01', 'CTX01', 'WORKBOOK', 'PUBLIC');
INSERT INTO calculation_version (object_id, daytime, name, calc_period) VALUES ('C_BOOK', DATE '2024-01-01', 'Book', 'DAY');
INSERT INTO domain_object (object_id, class_name, code, object_start_date) VALUES
  ('0123456789ABCDEF0123456789ABCDEF', 'WELL', 'W-1', DATE '2024-01-01');
