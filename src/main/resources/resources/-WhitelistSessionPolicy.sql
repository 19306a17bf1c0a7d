-- Policy "- Whitelist Session Policy" and its group "- Trusted Connections Tuples".
MERGE INTO policy KEY(description) VALUES ('- Whitelist Session Policy');
MERGE INTO grp KEY(description) VALUES ('- Trusted Connections Tuples', 'Client IP/Src App./DB User/Server IP/Svc. Name');
