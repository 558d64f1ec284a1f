-- Seed rows of the host stand-in's entities: the system's first user.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'Administrator');
