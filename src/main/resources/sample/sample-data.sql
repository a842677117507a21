-- Sample data: one finished run of the daily job DAILY_ALLOC and its log, stored as the engine
-- stores it: gzip blocks of 128 bytes (detail_binary_log) and their index (detail_log_block_index).
-- Load it with: ./run.sh sql src/main/resources/sample/sample-data.sql
insert into tv_alloc_job_definition (code, daytime, job_no, period, approval_state)
  values ('DAILY_ALLOC', to_date('2024-01-01T00:00:00', 'yyyy-mm-dd"T"hh24:mi:ss'), 1, 'DAY', 'O');
insert into alloc_job_log (run_no, job_no, daytime, timestamp, end_date, time_span, accept_status, exit_status,
    execution_time, log_level, created_by, detail_binary_log, detail_log_block_index)
  values (1, 1, to_date('2024-03-01T00:00:00', 'yyyy-mm-dd"T"hh24:mi:ss'),
    to_date('2024-03-02T06:00:00', 'yyyy-mm-dd"T"hh24:mi:ss'), to_date('2024-03-02T00:00:00', 'yyyy-mm-dd"T"hh24:mi:ss'),
    'DAY', 'P', 'SUCCESS', 2, 'NODETAIL', 'sample',
    X'1f8b08000000000000ffb3b1afc8cd51284b2d2acecccfb35532d433505248cd4bce4fc9cc4bb7550a0d71d3b550b2b7e3e5b2494ecc492ecd492c012ad3cdc94f57282acdd3cdcb07ea5002ca72da14241625e6a69600cd017191f80a7940da5609497b7c668a924259624e2950d805004c108886800000001f8b08000000000000ff73f4f4898c77f4f1f17756d2b7e3e5e2e4b429482c4acc4d2d492d52c803d2b64ac525894525298925a94a0a658939a54011230323135d03635d03c31003032b308268b6d1876b2e06f26df4931373924b73124b32f3f37473f2d3816200f68a8de870000000',
    X'00000000800000000079');
