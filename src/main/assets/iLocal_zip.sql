-- Source of iLocal_zip.sqlite, the app's own address and category database
-- (copied to databases/ by MainActivity). Build: sqlite3 iLocal_zip.sqlite < iLocal_zip.sql
-- Column order matters: several readers use "select *" and read columns by index.
-- Category ids equal the server's ids; img_id names a drawable (sub: img_id + "_s").

CREATE TABLE t_sido (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, shortname TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
CREATE TABLE t_sigugun (_id INTEGER PRIMARY KEY, sido_id INTEGER NOT NULL, name TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
CREATE TABLE t_umd (_id INTEGER PRIMARY KEY, sido_id INTEGER NOT NULL, sigugun_id INTEGER NOT NULL, name TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, chosung TEXT NOT NULL);
CREATE TABLE t_comp_cat_main (id TEXT PRIMARY KEY, name TEXT NOT NULL, img_id TEXT NOT NULL);
CREATE TABLE t_comp_cat_sub (id TEXT PRIMARY KEY, main_id TEXT NOT NULL, name TEXT NOT NULL, img_id TEXT NOT NULL);

INSERT INTO t_sido VALUES (1, '서울특별시', '서울', 37.5665, 126.9780);
INSERT INTO t_sido VALUES (2, '경기도', '경기', 37.4138, 127.5183);

INSERT INTO t_sigugun VALUES (1, 1, '강남구', 37.5172, 127.0473);
INSERT INTO t_sigugun VALUES (2, 1, '종로구', 37.5735, 126.9790);
INSERT INTO t_sigugun VALUES (3, 2, '성남시 분당구', 37.3827, 127.1189);

INSERT INTO t_umd VALUES (1, 1, 1, '역삼동', 37.5006, 127.0365, 'ㅇ');
INSERT INTO t_umd VALUES (2, 1, 1, '삼성동', 37.5088, 127.0631, 'ㅅ');
INSERT INTO t_umd VALUES (3, 1, 2, '사직동', 37.5762, 126.9685, 'ㅅ');
INSERT INTO t_umd VALUES (4, 2, 3, '정자동', 37.3663, 127.1086, 'ㅈ');
INSERT INTO t_umd VALUES (5, 2, 3, '서현동', 37.3849, 127.1231, 'ㅅ');

INSERT INTO t_comp_cat_main VALUES ('1', '음식', 'cat1');
INSERT INTO t_comp_cat_main VALUES ('2', '카페', 'cat2');
INSERT INTO t_comp_cat_main VALUES ('3', '쇼핑', 'cat3');
INSERT INTO t_comp_cat_main VALUES ('4', '생활', 'cat4');

INSERT INTO t_comp_cat_sub VALUES ('101', '1', '한식', 'sub101');
INSERT INTO t_comp_cat_sub VALUES ('102', '1', '중식', 'sub102');
INSERT INTO t_comp_cat_sub VALUES ('201', '2', '커피', 'sub201');
INSERT INTO t_comp_cat_sub VALUES ('301', '3', '의류', 'sub301');
INSERT INTO t_comp_cat_sub VALUES ('401', '4', '미용', 'sub401');
