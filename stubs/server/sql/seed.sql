-- Stand-in for the app's backend (see stubs/server/java/standin/StandInServer.java): seed rows, loaded
-- after schema.sql on every start. Dates are relative to the current day. Every image row gets a
-- small solid-colour PNG at start-up.

INSERT INTO setting VALUES ('appver', '1.0'),
	('terms', '올리로컬 서비스 이용약관 및 개인정보 수집·이용 동의: 회원 가입과 서비스 제공을 위해 이메일, 닉네임, 위치 정보를 수집합니다.');

INSERT INTO region VALUES (1, '서울특별시', '서울', '강남구', '역삼동', 37.5006, 127.0365),
	(2, '서울특별시', '서울', '강남구', '삼성동', 37.5088, 127.0631),
	(3, '서울특별시', '서울', '종로구', '사직동', 37.5762, 126.9685),
	(4, '경기도', '경기', '성남시 분당구', '정자동', 37.3663, 127.1086),
	(5, '경기도', '경기', '성남시 분당구', '서현동', 37.3849, 127.1231);

INSERT INTO category_main VALUES ('1', '음식', 'cat1', 1), ('2', '카페', 'cat2', 2), ('3', '쇼핑', 'cat3', 3), ('4', '생활', 'cat4', 4);
INSERT INTO category_sub VALUES ('101', '1', '한식', 'sub101', 1), ('102', '1', '중식', 'sub102', 2), ('201', '2', '커피', 'sub201', 1),
	('301', '3', '의류', 'sub301', 1), ('401', '4', '미용', 'sub401', 1);

INSERT INTO users (u_id, pw, nick_nm, gubun, sex, age, my_stat, img_id, point) VALUES
	('user@example.com', 'test1234', '테스터', '0', 'male', 30, '맛집 탐방 중', 'iu01', 5000),
	('owner@example.com', 'owner1234', '사장님', '2', 'female', 45, '카페와 미용실을 운영합니다', NULL, 0);

INSERT INTO company (id, name, cate_sub, phone, address, addr_s, lat, lon, img_id, story, ceo, bh, holiday, parkable, owner, status, is_paid) VALUES
	('c01', '서현골 한정식', '101', '031-701-0001', '경기도 성남시 분당구 서현동 251', '분당구 서현동', 37.3858, 127.1241, 'ic01', '정갈한 한정식 코스를 내는 집입니다.', '김한식', '11:00~22:00', '명절', TRUE, NULL, '2', FALSE),
	('c02', '분당 손칼국수', '101', '031-701-0002', '경기도 성남시 분당구 서현동 262', '분당구 서현동', 37.3841, 127.1220, 'ic02', '직접 밀어 만든 칼국수.', '', '10:00~21:00', '일요일', FALSE, NULL, '2', FALSE),
	('c03', '정자동 순두부', '101', '031-701-0003', '경기도 성남시 분당구 정자동 10', '분당구 정자동', 37.3672, 127.1090, 'ic03', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c04', '할매 김치찜', '101', '031-701-0004', '경기도 성남시 분당구 서현동 270', '분당구 서현동', 37.3866, 127.1215, 'ic04', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c05', '황금 짜장', '102', '031-701-0005', '경기도 성남시 분당구 서현동 281', '분당구 서현동', 37.3849, 127.1260, 'ic05', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c06', '북경 반점', '102', '031-701-0006', '경기도 성남시 분당구 서현동 290', '분당구 서현동', 37.3820, 127.1198, 'ic06', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c07', '서현 마라탕', '102', '031-701-0007', '경기도 성남시 분당구 서현동 301', '분당구 서현동', 37.3879, 127.1249, 'ic07', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c08', '카페 서현', '201', '031-701-0008', '경기도 성남시 분당구 서현동 255', '분당구 서현동', 37.3855, 127.1228, 'ic08', '매일 아침 볶는 원두로 내린 커피.', '이사장', '08:00~23:00', '연중무휴', TRUE, 'owner@example.com', '2', FALSE),
	('c09', '로스터리 분당', '201', '031-701-0009', '경기도 성남시 분당구 서현동 310', '분당구 서현동', 37.3837, 127.1244, 'ic09', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c10', '정자 커피랩', '201', '031-701-0010', '경기도 성남시 분당구 정자동 20', '분당구 정자동', 37.3668, 127.1079, 'ic10', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c11', '모닝 브루', '201', '031-701-0011', '경기도 성남시 분당구 서현동 320', '분당구 서현동', 37.3890, 127.1233, 'ic11', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c12', '서현 패션', '301', '031-701-0012', '경기도 성남시 분당구 서현동 330', '분당구 서현동', 37.3846, 127.1236, 'ic12', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c13', '데님 하우스', '301', '031-701-0013', '경기도 성남시 분당구 서현동 340', '분당구 서현동', 37.3861, 127.1267, 'ic13', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c14', '스타일 분당', '301', '031-701-0014', '경기도 성남시 분당구 서현동 350', '분당구 서현동', 37.3815, 127.1230, 'ic14', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c15', '어반 클로짓', '301', '031-701-0015', '경기도 성남시 분당구 서현동 360', '분당구 서현동', 37.3873, 127.1190, 'ic15', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c16', '헤어 서현', '401', '031-701-0016', '경기도 성남시 분당구 서현동 370', '분당구 서현동', 37.3852, 127.1247, 'ic16', '', '박원장', '10:00~20:00', '월요일', TRUE, 'owner@example.com', '2', TRUE),
	('c17', '네일 앤 뷰티', '401', '031-701-0017', '경기도 성남시 분당구 서현동 380', '분당구 서현동', 37.3835, 127.1212, 'ic17', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c18', '바버샵 분당', '401', '031-701-0018', '경기도 성남시 분당구 서현동 390', '분당구 서현동', 37.3884, 127.1262, 'ic18', '', '', '', '', FALSE, NULL, '2', FALSE),
	('c19', '피부 클리닉 라온', '401', '031-701-0019', '경기도 성남시 분당구 서현동 400', '분당구 서현동', 37.3808, 127.1255, NULL, '', '', '', '', FALSE, NULL, '2', FALSE),
	('c20', '정자 헤어살롱', '401', '031-701-0020', '경기도 성남시 분당구 정자동 30', '분당구 정자동', 37.3659, 127.1095, NULL, '', '', '', '', FALSE, NULL, '2', FALSE),
	('c21', '서현 꽃집', '401', '031-701-0021', '경기도 성남시 분당구 서현동 410', '분당구 서현동', 37.3849, 127.1231, NULL, '', '이사장', '09:00~19:00', '일요일', FALSE, 'owner@example.com', '0', FALSE);
UPDATE company SET reg_no = '123-45-' || SUBSTRING(id, 2), address_detail = '1층', source_name = '올리로컬', source_url = '',
	view_cnt = CAST(SUBSTRING(id, 2) AS INT) * 7;
-- even-numbered companies have a virtual number of their own; the call relay gives the others one
UPDATE company SET virtual_phone = '0507-1701-00' || SUBSTRING(id, 2) WHERE MOD(CAST(SUBSTRING(id, 2) AS INT), 2) = 0;

INSERT INTO company_image (c_id, img_id, kind) VALUES ('c01', 'ig01a', 'shop'), ('c01', 'ig01b', 'shop'), ('c08', 'ig08a', 'shop'),
	('c08', 'is08a', 'story');
INSERT INTO beacon VALUES ('AA:BB:CC:00:00:01', 'c08'), ('AA:BB:CC:00:00:02', 'c01');
-- EventPopView's four event coupons, held by a hidden (status '0') company of the service itself
INSERT INTO company (id, name, cate_sub, addr_s, lat, lon, status) VALUES ('ev01', '올리로컬 이벤트', '401', '분당구 서현동', 37.385255, 127.123206, '0');
INSERT INTO coupon (id, c_id, name, s_date, e_date, total_cnt, cnt_per_person, img_id) VALUES
	('54daa2ba140ba0d2ec305f8b', 'ev01', '이벤트 쿠폰 1', DATEADD(DAY, -1, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), 100, 1, 'iev_c1'),
	('54db10e0140ba0bc57305f8b', 'ev01', '이벤트 쿠폰 2', DATEADD(DAY, -1, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), 100, 1, 'iev_c2'),
	('54db1121140ba0bc5c305f8a', 'ev01', '이벤트 쿠폰 3', DATEADD(DAY, -1, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), 100, 1, 'iev_c3'),
	('54db115c140ba01487305f8a', 'ev01', '이벤트 쿠폰 4', DATEADD(DAY, -1, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), 100, 1, 'iev_c4');

-- c08: four menu titles, three items, none with a picture
INSERT INTO menu_tab VALUES ('mt01a', 'c01', '식사', 1), ('mt01b', 'c01', '음료', 2), ('mt08a', 'c08', '커피', 1),
	('mt08b', 'c08', '차', 2), ('mt08c', 'c08', '디저트', 3), ('mt08d', 'c08', '주스', 4);
INSERT INTO menu VALUES ('m01', 'c01', 'mt01a', '한정식 코스', '25,000원', '계절 반찬과 생선구이', 'im01', 1),
	('m02', 'c01', 'mt01a', '모둠 전', '품목별', '크기에 따라 가격이 다릅니다', 'im02', 2),
	('m03', 'c01', 'mt01b', '식혜', '3,000원', '직접 만든 식혜', '', 3),
	('m04', 'c08', 'mt08a', '아메리카노', '4,000원', '', '', 1),
	('m05', 'c08', 'mt08a', '카페 라떼', '4,500원', '', '', 2),
	('m06', 'c08', 'mt08b', '유자차', '5,000원', '국산 유자청', '', 3);
INSERT INTO menu_price VALUES ('m02', '소', '12,000원', 1), ('m02', '중', '18,000원', 2), ('m02', '대', '24,000원', 3);

INSERT INTO checkin (c_id, u_id, u_name, content, score, img_id, created)
	SELECT 'c01', 'user@example.com', '테스터', '한정식 ' || X || '번째 방문 후기입니다.', 6 + MOD(X, 5), CASE WHEN X = 1 THEN 'ici01' ELSE '' END,
	DATEADD(HOUR, -X, CURRENT_TIMESTAMP) FROM SYSTEM_RANGE(1, 17);
INSERT INTO checkin (c_id, u_id, u_name, content, score, img_id, created) VALUES
	('c08', 'user@example.com', '테스터', '커피가 진하고 맛있어요.', 10, 'ici02', DATEADD(DAY, -1, CURRENT_TIMESTAMP)),
	('c08', 'owner@example.com', '사장님', '자주 찾아주세요.', 8, '', DATEADD(DAY, -2, CURRENT_TIMESTAMP)),
	('c05', 'user@example.com', '테스터', '짜장면 곱빼기 추천', 7, '', DATEADD(DAY, -3, CURRENT_TIMESTAMP)),
	('c12', 'user@example.com', '테스터', '옷이 예뻐요', 9, '', DATEADD(DAY, -4, CURRENT_TIMESTAMP)),
	('c16', 'user@example.com', '테스터', '친절합니다', 8, '', DATEADD(DAY, -5, CURRENT_TIMESTAMP));

INSERT INTO coupon (id, c_id, name, detail, attention, s_date, e_date, s_time, e_time, old_price, new_price, reward, total_cnt, cnt_per_person, img_id) VALUES
	('cp01', 'c01', '점심 코스 10% 할인', '평일 점심 코스 주문 시 10% 할인', '다른 쿠폰과 중복 사용 불가', DATEADD(DAY, -10, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), '11:00', '15:00', 25000, 22500, '', 50, 1, 'icp01'),
	('cp02', 'c05', '탕수육 서비스', '4인 이상 식사 시 탕수육 소 제공', '', DATEADD(DAY, -10, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), '11:00', '21:00', 0, 0, '', 0, 1, 'icp02'),
	('cp03', 'c08', '아메리카노 1+1', '아메리카노 한 잔 주문 시 한 잔 더', '', DATEADD(DAY, -10, CURRENT_DATE), DATEADD(DAY, 60, CURRENT_DATE), '08:00', '23:00', 8000, 4000, '100P', -1, 2, 'icp03'),
	('cp04', 'c12', '5,000원 할인', '3만원 이상 구매 시 5천원 할인', '', DATEADD(DAY, -10, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), '10:00', '21:00', 30000, 25000, '', 20, 1, 'icp04'),
	('cp05', 'c16', '커트 20% 할인', '남녀 커트 20% 할인', '예약 필수', DATEADD(DAY, -10, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), '10:00', '20:00', 20000, 16000, '', 10, 1, 'icp05'),
	('cp06', 'c01', '설날 특가', '지난 행사 쿠폰', '', DATEADD(DAY, -60, CURRENT_DATE), DATEADD(DAY, -30, CURRENT_DATE), '11:00', '21:00', 0, 0, '', 10, 1, 'icp06'),
	('cp07', 'c09', '라떼 무료 쿠폰', '카페 라떼 한 잔 무료', '', DATEADD(DAY, -5, CURRENT_DATE), DATEADD(DAY, 30, CURRENT_DATE), '09:00', '22:00', 4500, 0, '', 5, 1, 'icp07');
UPDATE coupon SET total_cnt = total_cnt - 1 WHERE id = 'cp04';
INSERT INTO user_coupon (u_id, u_name, coupon_id, issued, used) VALUES
	('user@example.com', '테스터', 'cp03', DATEADD(DAY, -1, CURRENT_TIMESTAMP), NULL),
	('user@example.com', '테스터', 'cp04', DATEADD(DAY, -3, CURRENT_TIMESTAMP), DATEADD(DAY, -2, CURRENT_TIMESTAMP)),
	('user@example.com', '테스터', 'cp06', DATEADD(DAY, -40, CURRENT_TIMESTAMP), NULL);
INSERT INTO favorite (u_id, c_id) VALUES ('user@example.com', 'c01'), ('user@example.com', 'c08');

INSERT INTO event (title, content, img_id, s_date, e_date) VALUES
	('서현동 맛집 스탬프 투어', '<p>서현동 맛집 세 곳에서 리뷰를 남기면 포인트를 드립니다.</p>', 'iev1', DATEADD(DAY, -3, CURRENT_DATE), DATEADD(DAY, 27, CURRENT_DATE)),
	('카페 쿠폰 페스티벌', '<p>참여 카페에서 쿠폰을 받아 가세요.</p>', 'iev2', DATEADD(DAY, -1, CURRENT_DATE), DATEADD(DAY, 14, CURRENT_DATE)),
	('신규 가입 이벤트', '<p>가입하고 추천인을 입력하면 추천인에게 100P.</p>', 'iev3', DATEADD(DAY, -20, CURRENT_DATE), DATEADD(DAY, 40, CURRENT_DATE)),
	('봄맞이 할인전', '<p>종료된 이벤트입니다.</p>', 'iev4', DATEADD(DAY, -90, CURRENT_DATE), DATEADD(DAY, -60, CURRENT_DATE)),
	('오픈 기념 이벤트', '<p>종료된 이벤트입니다.</p>', 'iev5', DATEADD(DAY, -200, CURRENT_DATE), DATEADD(DAY, -150, CURRENT_DATE));
INSERT INTO notice (title, content, type, created) VALUES
	('서비스 점검 안내', '<p>매주 화요일 새벽 2시부터 4시까지 점검합니다.</p>', 0, DATEADD(DAY, -30, CURRENT_TIMESTAMP)),
	('개인정보 처리방침 변경', '<p>개인정보 처리방침이 변경되었습니다.</p>', 0, DATEADD(DAY, -10, CURRENT_TIMESTAMP)),
	('카페 쿠폰 페스티벌 오픈', '<p>이벤트 탭에서 확인하세요.</p>', 1, DATEADD(DAY, -1, CURRENT_TIMESTAMP));
INSERT INTO banner VALUES ('b1', 'ibn1', '올리로컬 소개', 'url', 'https://www.example.com/', NULL, 1),
	('b2', 'ibn2', '카페 서현', 'app', '', 'c08', 2),
	('b3', 'ibn3', '서현골 한정식', 'app', '', 'c01', 3);
INSERT INTO keyword VALUES ('커피', 0, TRUE), ('한정식', 0, TRUE), ('헤어', 0, TRUE), ('카페', 12, FALSE), ('짜장', 7, FALSE), ('네일', 3, FALSE);

INSERT INTO inquiry (u_id, kind, content, status, reply, created) VALUES
	('user@example.com', 'etc', '포인트는 언제 적립되나요?', '답변완료', '리뷰 승인 후 3일 안에 적립됩니다.', DATEADD(DAY, -7, CURRENT_TIMESTAMP)),
	('user@example.com', 'improve', '지도에서 업체 이름을 보여 주세요.', '미답변', NULL, DATEADD(DAY, -2, CURRENT_TIMESTAMP));

INSERT INTO product VALUES ('p1', '편의점', '아이스크림 교환권', 'ipr1', 1000, '전국 편의점에서 사용'),
	('p2', '카페 서현', '아메리카노 교환권', 'ipr2', 3000, '카페 서현에서 사용'),
	('p3', '영화관', '영화 관람권', 'ipr3', 10000, '2D 일반 관람');
INSERT INTO point_log (u_id, type, title, descr, point, stat, suspend_reason, product_id, created) VALUES
	('user@example.com', 0, '가입 축하 적립', '신규 가입 이벤트', 5900, 1, '', NULL, DATEADD(DAY, -30, CURRENT_TIMESTAMP)),
	('user@example.com', 0, '리뷰 적립', '서현골 한정식', 100, 1, '', NULL, DATEADD(DAY, -9, CURRENT_TIMESTAMP)),
	('user@example.com', 0, '리뷰 적립', '카페 서현', 100, 0, '', NULL, DATEADD(DAY, -1, CURRENT_TIMESTAMP)),
	('user@example.com', 0, '리뷰 적립', '황금 짜장', 100, 2, '사진이 업체와 관련이 없습니다.', NULL, DATEADD(DAY, -3, CURRENT_TIMESTAMP)),
	('user@example.com', 1, '상품구입', '아이스크림 교환권', 1000, 1, '', 'p1', DATEADD(DAY, -5, CURRENT_TIMESTAMP));

INSERT INTO image (id, kind) SELECT img_id, 'c' FROM company WHERE img_id IS NOT NULL
	UNION SELECT img_id, 'c' FROM company_image UNION SELECT img_id, 'c' FROM coupon WHERE img_id <> ''
	UNION SELECT image, 'c' FROM menu WHERE image <> '' UNION SELECT img_id, 'c' FROM event
	UNION SELECT img_id, 'c' FROM banner UNION SELECT img_id, 'c' FROM product
	UNION SELECT img_id, 'ci' FROM checkin WHERE img_id <> '' UNION SELECT img_id, 'u' FROM users WHERE img_id IS NOT NULL;
