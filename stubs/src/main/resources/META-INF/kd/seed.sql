INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'Administrator');
