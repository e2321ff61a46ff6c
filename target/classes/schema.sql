-- The tables of the back end, in SQL Server's dialect as H2 runs it in MSSQLServer mode.
-- Loaded on every new connection, so each statement says IF NOT EXISTS.
CREATE SEQUENCE IF NOT EXISTS pps_acl_id_seq;
-- SQL Server has GETUTCDATE(); H2 has not. This alias is the stand-in's part, not the product's.
CREATE ALIAS IF NOT EXISTS GETUTCDATE FOR 'java.time.Instant.now';

CREATE TABLE IF NOT EXISTS pps_acls (acl_id BIGINT PRIMARY KEY, parent_acl_id BIGINT);
CREATE TABLE IF NOT EXISTS pps_acl_fields (acl_id BIGINT, field_id VARCHAR(64), value VARCHAR(4000),
  PRIMARY KEY (acl_id, field_id));
CREATE TABLE IF NOT EXISTS pps_acl_preferences (acl_id BIGINT PRIMARY KEY, lang VARCHAR(8));

CREATE TABLE IF NOT EXISTS pps_actions (action_id BIGINT PRIMARY KEY, action_type_id BIGINT, target_acl_id BIGINT,
  zone_id BIGINT, status CHAR(1), body VARCHAR(4000), schedule VARCHAR(255), template_id VARCHAR(255),
  date_scheduled DATETIME(3), date_modified DATETIME(3), date_completed DATETIME(3));
CREATE TABLE IF NOT EXISTS pps_email_details (action_id BIGINT PRIMARY KEY, subject VARCHAR(255));

CREATE TABLE IF NOT EXISTS pps_accounts (account_id BIGINT PRIMARY KEY, status CHAR(1), payment_type BIGINT,
  date_created DATETIME(3), emails_suppressed BIT);
CREATE TABLE IF NOT EXISTS pps_scos (sco_id BIGINT PRIMARY KEY, account_id BIGINT, version BIGINT, type VARCHAR(32),
  disabled BIT);

CREATE TABLE IF NOT EXISTS pps_enum_data_hosts (host_id BIGINT PRIMARY KEY, name VARCHAR(255), external_name VARCHAR(255),
  type BIGINT, ticket VARCHAR(255), rtmp_sequence BIGINT, status CHAR(1), zone_id BIGINT, pool_id BIGINT,
  designated_function BIGINT, date_expired DATETIME(3));

CREATE TABLE IF NOT EXISTS pps_assets (asset_id BIGINT PRIMARY KEY, physical_path VARCHAR(255), date_created DATETIME(3),
  file_count BIGINT, byte_count BIGINT);
CREATE TABLE IF NOT EXISTS pps_asset_hosts (asset_id BIGINT, host_id BIGINT, status CHAR(1));
CREATE TABLE IF NOT EXISTS pps_sco_assets (sco_id BIGINT, version BIGINT, asset_id BIGINT, asset_type BIGINT);
CREATE TABLE IF NOT EXISTS pps_corrupt_index_hosts (asset_id BIGINT, account_id BIGINT, host_id BIGINT);
