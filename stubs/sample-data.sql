-- Sample kernel data of the stand-in: contracts, their services of module 1 and balances.
INSERT IGNORE INTO contract (id, title, comment, balance_limit) VALUES (1, 'Д-001', 'Иванов', 0), (2, 'Д-002', 'Петров', -100), (3, 'Д-003', 'Сидоров', 0);
INSERT IGNORE INTO contract_service (id, cid, mid, sid, date1, date2) VALUES (1, 1, 1, 1, '2020-01-01', NULL), (2, 2, 1, 2, '2020-01-01', NULL);
INSERT IGNORE INTO contract_balance (id, cid, dt, summa) VALUES (1, 1, '2020-01-01', 500), (2, 2, '2020-01-01', -150);
