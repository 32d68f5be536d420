-- Stand-in of the billing kernel's own tables that the email module reads and writes.
CREATE TABLE IF NOT EXISTS contract (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(150) NOT NULL,
  comment VARCHAR(255) NOT NULL DEFAULT '',
  balance_limit DECIMAL(12,2) NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS contract_memo (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  uid INT NOT NULL,
  subject VARCHAR(255),
  comment TEXT,
  dt DATETIME
);
CREATE TABLE IF NOT EXISTS contract_service (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  mid INT NOT NULL,
  sid INT NOT NULL,
  date1 DATE,
  date2 DATE
);
CREATE TABLE IF NOT EXISTS contract_balance (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  dt DATE NOT NULL,
  summa DECIMAL(12,2) NOT NULL
);
CREATE TABLE IF NOT EXISTS pswd_log (
  dt DATETIME NOT NULL,
  uid INT NOT NULL,
  mid INT NOT NULL,
  lid INT NOT NULL
);
