-- Report "- SQL Count": per client IP, server IP, DB user and source program, each SQL text with its count.
MERGE INTO report KEY(name) VALUES ('- SQL Count', $$
SELECT client_ip AS "Client IP", server_ip AS "Server IP", db_user AS "DB User Name",
       source_program AS "Source Program", sql_text AS "SQL", COUNT(*) AS "Count"
FROM traffic
WHERE ts BETWEEN ? AND ? AND ? IN ('', collector) AND db_user LIKE ?
GROUP BY client_ip, server_ip, db_user, source_program, sql_text
HAVING COUNT(*) >= CAST(? AS INT)
ORDER BY "Count" DESC, client_ip, sql_text
$$, 'QUERY_FROM_DATE,QUERY_TO_DATE,REMOTE_SOURCE,DB User Name,Minimum Count');
