-- Stand-in for the app's backend (see stubs/server/java/standin/StandInServer.java): the schema of its
-- in-memory H2 database. Dates are DATE/TIMESTAMP; ids the app sees are strings.

CREATE ALIAS DISTANCE_M FOR 'standin.Db.distance';

CREATE TABLE setting (k VARCHAR PRIMARY KEY, v VARCHAR NOT NULL);
CREATE TABLE region (id INT PRIMARY KEY, sido VARCHAR NOT NULL, sido_short VARCHAR NOT NULL, sigugun VARCHAR NOT NULL,
	dong VARCHAR NOT NULL, lat DOUBLE NOT NULL, lon DOUBLE NOT NULL);
CREATE TABLE image (id VARCHAR PRIMARY KEY, kind VARCHAR NOT NULL, data VARBINARY, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE SEQUENCE upload_seq START WITH 1;

CREATE TABLE category_main (id VARCHAR PRIMARY KEY, name VARCHAR NOT NULL, img_id VARCHAR NOT NULL, ord INT NOT NULL);
CREATE TABLE category_sub (id VARCHAR PRIMARY KEY, main_id VARCHAR NOT NULL REFERENCES category_main(id), name VARCHAR NOT NULL,
	img_id VARCHAR NOT NULL, ord INT NOT NULL);

CREATE TABLE users (u_id VARCHAR PRIMARY KEY, pw VARCHAR NOT NULL, nick_nm VARCHAR NOT NULL UNIQUE, gubun VARCHAR DEFAULT '0',
	addr VARCHAR DEFAULT '', uuid VARCHAR, os VARCHAR, sex VARCHAR, age INT, my_stat VARCHAR, img_id VARCHAR,
	push VARCHAR DEFAULT 'Y', point INT DEFAULT 0, twi_token BOOLEAN DEFAULT FALSE, fb_token BOOLEAN DEFAULT FALSE,
	twi_post VARCHAR DEFAULT 'N', fb_post VARCHAR DEFAULT 'N', recom_nm VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE leave_log (id IDENTITY PRIMARY KEY, u_id VARCHAR, content VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE phone_auth (phone VARCHAR PRIMARY KEY, code VARCHAR NOT NULL, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE gcm (reg_id VARCHAR PRIMARY KEY, uuid VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

-- status: 0 registration requested (not public), 2 open, 4 edit requested
CREATE TABLE company (id VARCHAR PRIMARY KEY, name VARCHAR NOT NULL, cate_sub VARCHAR NOT NULL REFERENCES category_sub(id),
	ceo VARCHAR DEFAULT '', phone VARCHAR DEFAULT '', virtual_phone VARCHAR DEFAULT '', reg_no VARCHAR DEFAULT '', bh VARCHAR DEFAULT '', holiday VARCHAR DEFAULT '',
	parkable BOOLEAN DEFAULT FALSE, address VARCHAR DEFAULT '', address_detail VARCHAR DEFAULT '', addr_s VARCHAR DEFAULT '',
	lat DOUBLE NOT NULL, lon DOUBLE NOT NULL, img_id VARCHAR, img_type VARCHAR DEFAULT 'c', story VARCHAR DEFAULT '',
	source_name VARCHAR DEFAULT '', source_url VARCHAR DEFAULT '', view_cnt INT DEFAULT 0, owner VARCHAR,
	status VARCHAR DEFAULT '2', is_paid BOOLEAN DEFAULT FALSE, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE SEQUENCE company_seq START WITH 1;
-- kind: shop (gallery) or story
CREATE TABLE company_image (c_id VARCHAR NOT NULL, img_id VARCHAR NOT NULL, kind VARCHAR NOT NULL, ord INT AUTO_INCREMENT);
CREATE TABLE beacon (mac VARCHAR PRIMARY KEY, c_id VARCHAR NOT NULL);
CREATE TABLE premium_request (id IDENTITY PRIMARY KEY, c_id VARCHAR NOT NULL, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE company_report (id IDENTITY PRIMARY KEY, c_id VARCHAR, u_id VARCHAR, content VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE theme (c_id VARCHAR NOT NULL, theme VARCHAR NOT NULL, cnt INT NOT NULL, PRIMARY KEY (c_id, theme));
CREATE TABLE call_log (id IDENTITY PRIMARY KEY, c_id VARCHAR, phone VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- the call relay's virtual numbers (stubs/server/java/standin/RelayServer.java), one a destination
CREATE TABLE virtual_number (dest VARCHAR PRIMARY KEY, virtual VARCHAR NOT NULL);
CREATE SEQUENCE virtual_seq START WITH 1;
CREATE TABLE favorite (u_id VARCHAR NOT NULL, c_id VARCHAR NOT NULL, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (u_id, c_id));

CREATE TABLE menu_tab (id VARCHAR PRIMARY KEY, c_id VARCHAR NOT NULL, name VARCHAR NOT NULL, ord INT NOT NULL);
CREATE TABLE menu (id VARCHAR PRIMARY KEY, c_id VARCHAR NOT NULL, tab_id VARCHAR NOT NULL, name VARCHAR NOT NULL,
	price VARCHAR NOT NULL, comment VARCHAR DEFAULT '', image VARCHAR DEFAULT '', ord INT NOT NULL);
CREATE TABLE menu_price (menu_id VARCHAR NOT NULL, name VARCHAR NOT NULL, pay VARCHAR NOT NULL, ord INT NOT NULL);

CREATE TABLE checkin (id IDENTITY PRIMARY KEY, c_id VARCHAR NOT NULL, u_id VARCHAR, u_name VARCHAR, content VARCHAR NOT NULL,
	score INT NOT NULL, img_id VARCHAR DEFAULT '', u_lat DOUBLE, u_lon DOUBLE, hidden BOOLEAN DEFAULT FALSE,
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE checkin_report (cin_id BIGINT NOT NULL, u_id VARCHAR NOT NULL, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (cin_id, u_id));

-- total_cnt and cnt_per_person: below 0 means unlimited
CREATE TABLE coupon (id VARCHAR PRIMARY KEY, c_id VARCHAR NOT NULL, name VARCHAR NOT NULL, detail VARCHAR DEFAULT '',
	attention VARCHAR DEFAULT '', s_date DATE NOT NULL, e_date DATE NOT NULL, s_time VARCHAR DEFAULT '00:00',
	e_time VARCHAR DEFAULT '24:00', old_price INT DEFAULT 0, new_price INT DEFAULT 0, reward VARCHAR DEFAULT '',
	total_cnt INT DEFAULT -1, cnt_per_person INT DEFAULT 1, img_id VARCHAR DEFAULT '');
CREATE TABLE user_coupon (id IDENTITY PRIMARY KEY, u_id VARCHAR NOT NULL, u_name VARCHAR, coupon_id VARCHAR NOT NULL,
	issued TIMESTAMP DEFAULT CURRENT_TIMESTAMP, used TIMESTAMP);

CREATE TABLE event (id IDENTITY PRIMARY KEY, title VARCHAR NOT NULL, content VARCHAR NOT NULL, img_id VARCHAR NOT NULL,
	s_date DATE NOT NULL, e_date DATE NOT NULL);
-- type: 0 notice, 1 event (label of the main-screen bar)
CREATE TABLE notice (id IDENTITY PRIMARY KEY, title VARCHAR NOT NULL, content VARCHAR NOT NULL, type INT DEFAULT 0,
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE banner (id VARCHAR PRIMARY KEY, img_id VARCHAR NOT NULL, title VARCHAR NOT NULL, type VARCHAR NOT NULL,
	link VARCHAR DEFAULT '', c_id VARCHAR, ord INT NOT NULL);
CREATE TABLE keyword (word VARCHAR PRIMARY KEY, cnt INT DEFAULT 0, recommended BOOLEAN DEFAULT FALSE);

-- kind: improve, alliance or etc; status 미답변 / 답변완료
CREATE TABLE inquiry (id IDENTITY PRIMARY KEY, u_id VARCHAR NOT NULL, kind VARCHAR NOT NULL, content VARCHAR NOT NULL,
	c_nm VARCHAR, c_phone VARCHAR, status VARCHAR DEFAULT '미답변', reply VARCHAR, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

CREATE TABLE product (id VARCHAR PRIMARY KEY, affiliate VARCHAR NOT NULL, goods_nm VARCHAR NOT NULL, img_id VARCHAR NOT NULL,
	total_price INT NOT NULL, descr VARCHAR DEFAULT '');
-- type 0: points earned or spent (stat 0 pending, 1 approved, 2 held); type 1: products bought with points
CREATE TABLE point_log (id IDENTITY PRIMARY KEY, u_id VARCHAR NOT NULL, type INT NOT NULL, title VARCHAR NOT NULL,
	descr VARCHAR DEFAULT '', point INT NOT NULL, stat INT DEFAULT 1, suspend_reason VARCHAR DEFAULT '', product_id VARCHAR,
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

-- public view of a company with its category names and aggregates
CREATE VIEW company_v AS SELECT c.*, s.main_id AS cate_main, m.name AS main_name, s.name AS sub_name,
	COALESCE((SELECT AVG(CAST(k.score AS DOUBLE)) FROM checkin k WHERE k.c_id = c.id AND NOT k.hidden), 0) AS score,
	(SELECT COUNT(*) FROM checkin k WHERE k.c_id = c.id AND NOT k.hidden) AS cin_cnt,
	(SELECT COUNT(*) FROM coupon p WHERE p.c_id = c.id AND CURRENT_DATE BETWEEN p.s_date AND p.e_date) AS coupon_cnt
	FROM company c JOIN category_sub s ON s.id = c.cate_sub JOIN category_main m ON m.id = s.main_id;
