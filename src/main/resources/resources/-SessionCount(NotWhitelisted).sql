-- Report "- Session Count (Not Whitelisted)": the sessions whose tuple client IP+source program+DB user+
-- server IP+service name matches no member of the group "- Trusted Connections".
MERGE INTO report KEY(name) VALUES ('- Session Count (Not Whitelisted)', $$
SELECT t.client_ip AS "Client IP", t.server_ip AS "Server IP", t.os_user AS "OS User",
       t.db_user AS "DB User Name", t.service_name AS "Service Name", t.db_name AS "Database Name",
       t.source_program AS "Source Program", COUNT(DISTINCT t.session_id) AS "Count of Session Id"
FROM traffic t
WHERE t.ts BETWEEN ? AND ? AND ? IN ('', t.collector)
  AND NOT EXISTS (SELECT 1 FROM grp_member m WHERE m.group_desc = '- Trusted Connections'
    AND t.client_ip || '+' || t.source_program || '+' || t.db_user || '+' || t.server_ip || '+' || t.service_name LIKE m.member)
GROUP BY t.client_ip, t.server_ip, t.os_user, t.db_user, t.service_name, t.db_name, t.source_program
ORDER BY "Count of Session Id" DESC, t.client_ip
$$, 'QUERY_FROM_DATE,QUERY_TO_DATE,REMOTE_SOURCE');
