-- Policy "- Whitelist Policy" and its group "- Trusted Connections".
MERGE INTO policy KEY(description) VALUES ('- Whitelist Policy');
MERGE INTO grp KEY(description) VALUES ('- Trusted Connections', 'Client IP/Src App./DB User/Server IP/Svc. Name');
