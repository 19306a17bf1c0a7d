-- The appliance stand-in's own tables (stubs/appliance/ApplianceStandIn.java loads this first).
-- A plain stand-in for the appliance's state, not the appliance's own schema.
CREATE TABLE traffic (
  collector VARCHAR NOT NULL,
  session_id BIGINT NOT NULL,
  ts TIMESTAMP NOT NULL,
  client_ip VARCHAR NOT NULL,
  server_ip VARCHAR NOT NULL,
  os_user VARCHAR NOT NULL,
  db_user VARCHAR NOT NULL,
  service_name VARCHAR NOT NULL,
  db_name VARCHAR NOT NULL,
  source_program VARCHAR NOT NULL,
  sql_text VARCHAR NOT NULL
);
CREATE TABLE managed_unit (host VARCHAR PRIMARY KEY);
-- parameters: the names that bind the query's ? in order, separated by ","
CREATE TABLE report (name VARCHAR PRIMARY KEY, query VARCHAR NOT NULL, parameters VARCHAR NOT NULL);
CREATE TABLE grp (description VARCHAR PRIMARY KEY, type VARCHAR NOT NULL);
CREATE TABLE grp_member (group_desc VARCHAR NOT NULL REFERENCES grp(description), member VARCHAR NOT NULL,
  PRIMARY KEY (group_desc, member));
CREATE TABLE policy (description VARCHAR PRIMARY KEY);
-- unit: '' for the host itself, else a managed unit
CREATE TABLE installed_policy (unit VARCHAR NOT NULL, position INT NOT NULL,
  policy VARCHAR NOT NULL REFERENCES policy(description), PRIMARY KEY (unit, position));

INSERT INTO report VALUES ('Managed Units', 'SELECT host AS "Unit Host" FROM managed_unit ORDER BY host', '');
