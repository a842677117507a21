-- Legacy calc rule SUM_RULE on well W1 (job SUM_JOB): TotalQty of W1 = the sum of GrossQty of all
-- wells, summed in a second block that first reads the set of wells, and a user message. The rule version ends on 2024-01-03; the gross value of W2 on
-- 2024-01-02 is not official. Wells carry the constant attribute Fluid ('OIL').
INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX1', 'CTX_TEST', DATE '2020-01-01');
CREATE TABLE v_test_well (object_id VARCHAR2(32), code VARCHAR2(32), calc_rule_id VARCHAR2(32), calc_seq_no NUMBER,
  daytime DATE, end_date DATE, approval_state VARCHAR2(1), rec_id VARCHAR2(32));
INSERT INTO v_test_well VALUES ('W1', 'WELL1', 'RULE1', 1, DATE '2020-01-01', NULL, 'O', 'RW1'),
  ('W2', 'WELL2', NULL, NULL, DATE '2020-01-01', NULL, 'O', 'RW2');
CREATE TABLE v_test_well_day (object_id VARCHAR2(32), daytime DATE, gross_qty NUMBER, total_qty NUMBER,
  approval_state VARCHAR2(1), rec_id VARCHAR2(32), created_by VARCHAR2(30), last_updated_by VARCHAR2(30));
INSERT INTO v_test_well_day VALUES ('W1', DATE '2024-01-01', 100, NULL, 'O', 'RD1', NULL, NULL),
  ('W2', DATE '2024-01-01', 250, NULL, 'O', 'RD2', NULL, NULL),
  ('W1', DATE '2024-01-02', 100, NULL, 'O', 'RD3', NULL, NULL), ('W2', DATE '2024-01-02', 250, NULL, 'P', 'RD4', NULL, NULL);
INSERT INTO tv_calc_object_meta VALUES ('CTX1', 'WELL', 'OBJECT', 'STRING', 'WELL', 'DAYTIME,END_DATE', NULL, 'V_TEST_WELL');
INSERT INTO tv_calc_attribute_meta VALUES ('CTX1', 'WELL', 'WELL', 'OBJECT_ID', 'STRING', 'WELL', 'Key', 'Y', 'N', 'N', NULL),
  ('CTX1', 'WELL', 'WELL', 'CODE', 'STRING', NULL, 'Code', 'N', 'N', 'N', NULL),
  ('CTX1', 'WELL', 'WELL', 'CALC_RULE_ID', 'STRING', NULL, 'CalcRule', 'N', 'Y', 'N', NULL),
  ('CTX1', 'WELL', 'WELL', 'CALC_SEQ_NO', 'NUMBER', NULL, 'CalcSeq', 'N', 'N', 'Y', NULL),
  ('CTX1', 'WELL', 'WELL', '''OIL''', 'STRING', NULL, 'Fluid', 'N', 'N', 'N', NULL);
INSERT INTO tv_calc_variable_meta (class_name, class_type, time_scope_code, sql_syntax, owner_class_name, data_type, name,
  access_mode, date_handling_props, dim0_object_type, dim1_object_type, dim0_attribute_name, dim1_attribute_name,
  dim0_data_type, dim1_data_type, datasets, source_name) VALUES
  ('WELL_DAY_DATA', 'DATA', 'DAY', 'GROSS_QTY', 'WELL', 'NUMBER', 'GrossQty', 'R', 'DAYTIME', 'WELL', 'DAY', 'OBJECT_ID', 'DAYTIME', 'STRING', 'DATE', 'DEFAULT', 'V_TEST_WELL_DAY'),
  ('WELL_DAY_DATA', 'DATA', 'DAY', 'TOTAL_QTY', 'WELL', 'NUMBER', 'TotalQty', 'W', 'DAYTIME', 'WELL', 'DAY', 'OBJECT_ID', 'DAYTIME', 'STRING', 'DATE', 'DEFAULT', 'V_TEST_WELL_DAY');
INSERT INTO calc_rule (object_id, object_code, object_start_date) VALUES ('RULE1', 'SUM_RULE', DATE '2020-01-01');
INSERT INTO calc_rule_version (object_id, daytime, end_date, object_code, name, calc_context_id, approval_state, rec_id, calc_rule_definition) VALUES
  ('RULE1', DATE '2024-01-01', DATE '2024-01-03', 'SUM_RULE', 'Sum gross', 'CTX1', 'O', 'RR1', '<calc-rule><code>SUM_RULE</code><name>Sum gross</name>
  <variable name="Tot" datatype="NUMBER"/>
  <set type="WELL"><mathml><math><apply><eq/><ci type="set">WELLS</ci>
    <apply><csymbol>lookup</csymbol><ci type="constant">ObjectType</ci><ci type="constant">WELL</ci></apply></apply></math></mathml></set>
  <equation-block name="Main" order="1">
    <equation><mathml><math><apply><eq/><ci type="variable">Tot</ci><cn>0</cn></apply></math></mathml></equation>
  </equation-block>
  <equation-block name="Sum" order="2">
    <equation><iterations><mathml><math><apply><forall/><condition><and/>
        <apply><in/><ci>w</ci><ci type="set">WELLS</ci></apply></condition></apply></math></mathml></iterations>
      <mathml><math><apply><eq/><ci type="variable">Tot</ci><apply><plus/><ci type="variable">Tot</ci>
        <apply><selector/><ci type="variable">GrossQty[WELL,DAY]</ci><ci type="iterator">w</ci>
          <apply><selector/><ci type="attribute">PeriodStartDate</ci><ci type="set">global</ci></apply></apply>
      </apply></apply></math></mathml></equation>
    <equation><mathml><math><apply><eq/>
      <apply><selector/><ci type="variable">TotalQty[WELL,DAY]</ci><ci type="set">this</ci>
        <apply><selector/><ci type="attribute">PeriodStartDate</ci><ci type="set">global</ci></apply></apply>
      <ci type="variable">Tot</ci></apply></math></mathml></equation>
    <equation><mathml><math><apply><eq/><ci type="logstmt">INFO</ci>
      <apply><plus/><ci type="constant">Total gross = </ci><ci type="variable">Tot</ci></apply></apply></math></mathml></equation>
  </equation-block></calc-rule>');
INSERT INTO tv_alloc_job_definition VALUES ('SUM_JOB', DATE '2024-01-01', 1, 'DAY', 'O', 'RJ1');
INSERT INTO tv_alloc_job_pass VALUES (1, 1, 'DAY', 'ASCENDING', NULL, 'O', 'RP1');
