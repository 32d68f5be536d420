-- Stand-in of the outside mail server's database (not a real mail server): the tables that the
-- module's JDBC activator writes. The server host creates them on the database of its setting mail.db.url.
CREATE TABLE IF NOT EXISTS users (
  login VARCHAR(100) NOT NULL,
  name VARCHAR(100),
  password VARCHAR(100),
  domain VARCHAR(255) NOT NULL,
  quota INT NOT NULL DEFAULT 0,
  status TINYINT NOT NULL DEFAULT 1,
  UNIQUE KEY (login, domain)
);
CREATE TABLE IF NOT EXISTS aliases (
  local_part VARCHAR(100) NOT NULL,
  domain VARCHAR(255) NOT NULL,
  recipients TEXT
);
CREATE TABLE IF NOT EXISTS userforward (
  local_part VARCHAR(100) NOT NULL,
  domain VARCHAR(255) NOT NULL,
  recipients TEXT
);
CREATE TABLE IF NOT EXISTS domains (
  domain VARCHAR(255) NOT NULL,
  type VARCHAR(20),
  uid INT NOT NULL DEFAULT 0,
  gid INT NOT NULL DEFAULT 0
);
