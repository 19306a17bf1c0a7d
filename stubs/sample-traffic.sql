-- Sample data for the appliance stand-in: two managed units, a dozen sessions seen in the last
-- days, and a few reports of its own.
INSERT INTO managed_unit VALUES ('collector1.local'), ('collector2.local');

INSERT INTO traffic VALUES
  ('collector1.local', 1001, DATEADD(MINUTE, -30, LOCALTIMESTAMP), '10.0.0.5', '10.0.0.9', 'oracle', 'SCOTT', 'ORCL', 'ORCL', 'sqlplus.exe', 'SELECT * FROM EMP'),
  ('collector1.local', 1002, DATEADD(HOUR, -2, LOCALTIMESTAMP), '10.0.0.5', '10.0.0.9', 'oracle', 'SCOTT', 'ORCL', 'ORCL', 'sqlplus.exe', 'SELECT * FROM EMP'),
  ('collector1.local', 1003, DATEADD(HOUR, -3, LOCALTIMESTAMP), '10.0.0.5', '10.0.0.9', 'oracle', 'SCOTT', 'ORCL', 'ORCL', 'sqlplus.exe', 'SELECT * FROM DEPT'),
  ('collector1.local', 1004, DATEADD(HOUR, -5, LOCALTIMESTAMP), '10.0.0.7', '10.0.0.9', 'app', 'APP_USER', 'ORCL', 'ORCL', 'java', 'UPDATE ORDERS SET STATUS = ?'),
  ('collector1.local', 1005, DATEADD(HOUR, -8, LOCALTIMESTAMP), '10.0.0.7', '10.0.0.9', 'app', 'APP_USER', 'ORCL', 'ORCL', 'java', 'SELECT * FROM ORDERS'),
  ('collector1.local', 1006, DATEADD(HOUR, -20, LOCALTIMESTAMP), '10.0.0.8', '10.0.0.9', 'dba', 'SYS', 'ORCL', 'ORCL', 'C:\Program Files\Toad\toad.exe', 'ALTER USER SCOTT ACCOUNT UNLOCK'),
  ('collector2.local', 2001, DATEADD(MINUTE, -10, LOCALTIMESTAMP), '10.0.1.5', '10.0.1.20', 'web', 'WEBAPP', 'SALES', 'SALES', 'node', 'SELECT * FROM CUSTOMERS'),
  ('collector2.local', 2002, DATEADD(HOUR, -1, LOCALTIMESTAMP), '10.0.1.5', '10.0.1.20', 'web', 'WEBAPP', 'SALES', 'SALES', 'node', 'SELECT * FROM CUSTOMERS'),
  ('collector2.local', 2003, DATEADD(HOUR, -4, LOCALTIMESTAMP), '10.0.1.6', '10.0.1.20', 'report', 'REPORTER', 'SALES', 'SALES', 'python3', 'SELECT COUNT(*) FROM INVOICES'),
  ('collector2.local', 2004, DATEADD(HOUR, -6, LOCALTIMESTAMP), '10.0.1.6', '10.0.1.20', 'report', 'REPORTER', 'SALES', 'SALES', 'python3', 'SELECT SUM(TOTAL) FROM INVOICES'),
  ('collector2.local', 2005, DATEADD(DAY, -2, LOCALTIMESTAMP), '10.0.1.9', '10.0.1.20', 'dba', 'SYSTEM', 'SALES', 'SALES', 'sqlplus.exe', 'DROP TABLE TMP_LOAD'),
  ('collector2.local', 2006, DATEADD(DAY, -3, LOCALTIMESTAMP), '10.0.1.9', '10.0.1.20', 'dba', 'SYSTEM', 'SALES', 'SALES', 'sqlplus.exe', 'GRANT SELECT ON INVOICES TO REPORTER');

INSERT INTO report VALUES
  ('- Sessions by DB User',
   'SELECT db_user AS "DB User Name", client_ip AS "Client IP", COUNT(DISTINCT session_id) AS "Sessions" FROM traffic WHERE ts BETWEEN ? AND ? AND ? IN ('''', collector) AND db_user LIKE ? GROUP BY db_user, client_ip ORDER BY db_user, client_ip',
   'QUERY_FROM_DATE,QUERY_TO_DATE,REMOTE_SOURCE,DB User Name'),
  ('Activity Summary',
   'SELECT collector AS "Unit", COUNT(*) AS "Statements" FROM traffic WHERE ts BETWEEN ? AND ? AND ? IN ('''', collector) GROUP BY collector ORDER BY collector',
   'QUERY_FROM_DATE,QUERY_TO_DATE,REMOTE_SOURCE'),
  ('PCI Cardholder Access',
   'SELECT db_user AS "DB User Name", sql_text AS "SQL" FROM traffic WHERE ts BETWEEN ? AND ? AND ? IN ('''', collector)',
   'QUERY_FROM_DATE,QUERY_TO_DATE,REMOTE_SOURCE');
