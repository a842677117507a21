-- Calc rule RULE-1 of context CTX, in force from 2024-01-01, with a definition over 512 characters.
INSERT INTO calc_context (object_id, object_code, object_start_date) VALUES ('CTX01', 'CTX', DATE '2024-01-01');
INSERT INTO calc_rule (object_id, object_code, object_start_date, is_system_code) VALUES ('R01', 'RULE-1', DATE '2024-01-01', 'Y');
INSERT INTO calc_rule_version (object_id, daytime, object_code, name, calc_context_id, calc_rule_definition) VALUES
  ('R01', DATE '2024-01-01', 'RULE-1', 'Flow ø Ā', 'CTX01', '<calc-rule name=''R&amp;D''>
  <equations>
    <apply><eq/><ci>rate_0</ci><cn>0</cn></apply>
    <apply><eq/><ci>rate_1</ci><cn>1</cn></apply>
    <apply><eq/><ci>rate_2</ci><cn>2</cn></apply>
    <apply><eq/><ci>rate_3</ci><cn>3</cn></apply>
    <apply><eq/><ci>rate_4</ci><cn>4</cn></apply>
    <apply><eq/><ci>rate_5</ci><cn>5</cn></apply>
    <apply><eq/><ci>rate_6</ci><cn>6</cn></apply>
    <apply><eq/><ci>rate_7</ci><cn>7</cn></apply>
    <apply><eq/><ci>rate_8</ci><cn>8</cn></apply>
    <apply><eq/><ci>rate_9</ci><cn>9</cn></apply>
    <apply><eq/><ci>rate_10</ci><cn>10</cn></apply>
    <apply><eq/><ci>rate_11</ci><cn>11</cn></apply>
    <apply><eq/><ci>rate_12</ci><cn>12</cn></apply>
    <apply><eq/><ci>rate_13</ci><cn>13</cn></apply>
    <apply><eq/><ci>rate_14</ci><cn>14</cn></apply>
    <apply><eq/><ci>rate_15</ci><cn>15</cn></apply>
    <apply><eq/><ci>rate_16</ci><cn>16</cn></apply>
    <apply><eq/><ci>rate_17</ci><cn>17</cn></apply>
    <apply><eq/><ci>rate_18</ci><cn>18</cn></apply>
    <apply><eq/><ci>rate_19</ci><cn>19</cn></apply>
    </equations>
  <note>two  words</note >
</calc-rule>');
