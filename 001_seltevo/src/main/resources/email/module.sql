-- Tables of the email module, written for module instance 1; the host creates them for its mid.
CREATE TABLE IF NOT EXISTS email_account_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  account VARCHAR(100) NOT NULL,
  did INT NOT NULL,
  quota BIGINT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  comment VARCHAR(255),
  password VARCHAR(100),
  date1 DATE,
  date2 DATE,
  need_open TINYINT(1) NOT NULL DEFAULT 0,
  need_close TINYINT(1) NOT NULL DEFAULT 0,
  KEY (cid)
);
CREATE TABLE IF NOT EXISTS email_forward_1 (
  aid INT NOT NULL,
  email VARCHAR(255) NOT NULL,
  KEY (aid)
);
CREATE TABLE IF NOT EXISTS email_attribute_1 (
  aid INT NOT NULL,
  attr_id INT NOT NULL,
  value VARCHAR(255),
  KEY (aid)
);
CREATE TABLE IF NOT EXISTS email_domain_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  params TEXT,
  comment VARCHAR(255),
  pos INT NOT NULL DEFAULT 0
);
