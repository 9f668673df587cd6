// Stand-in for the app's backend: the company detail screens (detail, menus, coupons and taking them,
// reviews, favourites, phone, reports, themes, category counts, main notice, category web page, beacons).
package standin;

import static standin.StandInServer.PAGE;
import static standin.StandInServer.err;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Handler;
import standin.StandInServer.Page;

class CompanyApi {

	static final String COUPON_COLS = "id AS \"_id\", c_id, name, detail, attention, CAST(s_date AS VARCHAR) AS s_date, "
			+ "CAST(e_date AS VARCHAR) AS e_date, s_time, e_time, old_price, new_price, reward, total_cnt, cnt_per_person, img_id";

	static boolean userExists(Db db, String uId) throws Exception {
		return !uId.isEmpty() && db.one("SELECT u_id FROM users WHERE u_id = ?", uId) != null;
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
				+ esc(title) + "</title></head><body>" + body + "</body></html>";
	}

	static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static void register(Map<String, Handler> routes, final Db db) {
		routes.put("/api/get_company_detail.php", r -> {
			db.update("UPDATE company SET view_cnt = view_cnt + 1 WHERE id = ?", r.s("c_id"));
			Map<String, Object> c = db.one("SELECT * FROM company_v WHERE id = ?", r.s("c_id"));
			if (c == null)
				return err(1, "업체 정보가 없습니다.");
			Map<String, Object> info = StartApi.company(c);
			List<Object> gallery = new ArrayList<Object>(), macs = new ArrayList<Object>();
			for (Map<String, Object> g : db.list("SELECT img_id FROM company_image WHERE c_id = ? AND kind = 'shop' ORDER BY ord", c.get("id")))
				gallery.add(g.get("img_id"));
			if (gallery.isEmpty() && c.get("img_id") != null)
				gallery.add(c.get("img_id"));
			for (Map<String, Object> b : db.list("SELECT mac FROM beacon WHERE c_id = ? ORDER BY mac", c.get("id")))
				macs.add(b.get("mac"));
			info.put("gallery", gallery.isEmpty() ? "" : gallery);
			info.put("score_cnt", c.get("cin_cnt"));
			info.put("source_name", c.get("source_name"));
			info.put("source_url", c.get("source_url"));
			info.put("share_text", c.get("name") + " - " + c.get("address") + " " + c.get("phone"));
			info.put("beacon", macs);

			List<Object> tabs = new ArrayList<Object>();
			tabs.add(obj("title", "소개", "type", "0", "content", "<p>" + esc(c.get("main_name")) + " &gt; " + esc(c.get("sub_name")) + "</p><p>" + esc(c.get("story").toString().isEmpty() ? c.get("name") : c.get("story")) + "</p>"
					+ "<p>" + esc(c.get("address")) + " " + esc(c.get("address_detail")) + "</p>"));
			List<Map<String, Object>> menus = db.list("SELECT name, price FROM menu WHERE c_id = ? ORDER BY ord", c.get("id"));
			if (!menus.isEmpty()) {
				StringBuilder sb = new StringBuilder("<ul>");
				for (Map<String, Object> m : menus)
					sb.append("<li>").append(esc(m.get("name"))).append(" ").append(esc(m.get("price"))).append("</li>");
				tabs.add(obj("title", "메뉴", "type", "1", "content", sb.append("</ul>").toString(),
						"items", db.list("SELECT name AS sub_menu, id AS sub_id FROM menu_tab WHERE c_id = ? ORDER BY ord", c.get("id"))));
			}
			if (!gallery.isEmpty())
				tabs.add(obj("title", "사진", "type", "3", "content", "<p>사진 " + gallery.size() + "장</p>", "items", gallery));
			tabs.add(obj("title", "이용 안내", "type", "2", "content", "<p>영업시간: " + esc(c.get("bh")) + "</p><p>휴무일: "
					+ esc(c.get("holiday")) + "</p><p>주차: " + (Boolean.TRUE.equals(c.get("parkable")) ? "가능" : "불가능") + "</p><p>전화: "
					+ esc(c.get("phone")) + "</p>"));
			return ok("ret", obj("comp_info", info, "tab_list", tabs));
		});

		routes.put("/api/get_company_menu_list.php", r -> ok("ret", db.list("SELECT id AS \"_id\", name, price, comment, image, "
				+ "tab_id AS tab_menu_id FROM menu WHERE c_id = ? ORDER BY ord", r.s("c_id"))));
		routes.put("/api/get_company_menu_detail.php", r -> {
			if (db.one("SELECT id FROM menu WHERE id = ?", r.s("menu_id")) == null)
				return err(1, "메뉴 정보가 없습니다.");
			return ok("ret", obj("price_info", db.list("SELECT name, pay FROM menu_price WHERE menu_id = ? ORDER BY ord", r.s("menu_id"))));
		});

		routes.put("/api/get_coupon_list.php", r -> StartApi.page(db.list("SELECT " + COUPON_COLS + " FROM coupon WHERE c_id = ? "
				+ "AND CURRENT_DATE BETWEEN s_date AND e_date ORDER BY id LIMIT ? OFFSET ?", r.s("c_id"), PAGE, r.i("offset", 0))));

		// 11 outside its dates, 12 none left, 13 per-person limit reached
		routes.put("/api/take_coupon.php", r -> {
			Map<String, Object> p = db.one("SELECT c.*, CURRENT_DATE BETWEEN s_date AND e_date AS valid, "
					+ "(SELECT COUNT(*) FROM user_coupon u WHERE u.coupon_id = c.id AND u.u_id = ?) AS mine FROM coupon c WHERE id = ?",
					r.s("u_id"), r.s("coupon_id"));
			if (p == null)
				return err(1, "존재하지 않는 쿠폰입니다.");
			if (!userExists(db, r.s("u_id")))
				return err(2, "로그인이 필요합니다.");
			if (!Boolean.TRUE.equals(p.get("valid")))
				return err(11, "기간이 지난 쿠폰이라 발급이 되지 않습니다.");
			if (((Number) p.get("total_cnt")).intValue() == 0)
				return err(12, "발급 가능한 쿠폰이 모두 소진되었습니다.");
			int per = ((Number) p.get("cnt_per_person")).intValue();
			if (per >= 0 && ((Number) p.get("mine")).intValue() >= per)
				return err(13, "일인당 발급 받을 수 있는 쿠폰 갯수가 넘었습니다.");
			String id = db.insert("INSERT INTO user_coupon (u_id, u_name, coupon_id) VALUES (?, ?, ?)", r.s("u_id"), r.s("u_name"), p.get("id"));
			db.update("UPDATE coupon SET total_cnt = total_cnt - 1 WHERE id = ? AND total_cnt > 0", p.get("id"));
			return ok("_id", id, "img_id", p.get("img_id"));
		});

		routes.put("/api/get_company_checkin_list.php", r -> {
			List<Object> ret = new ArrayList<Object>();
			for (Map<String, Object> k : db.list("SELECT k.id, FORMATDATETIME(k.created, 'yyyy-MM-dd HH:mm') AS date, k.content, k.score, "
					+ "k.img_id, COALESCE(u.nick_nm, k.u_name, '') AS user_name, COALESCE(u.img_id, '') AS user_img FROM checkin k "
					+ "LEFT JOIN users u ON u.u_id = k.u_id WHERE k.c_id = ? AND NOT k.hidden ORDER BY k.created DESC, k.id DESC LIMIT ? OFFSET ?",
					r.s("c_id"), PAGE, r.i("offset", 0)))
				ret.add(obj("_id", String.valueOf(k.get("id")), "date", k.get("date"), "content", k.get("content"), "score", k.get("score"),
						"img_id", k.get("img_id"), "user", obj("name", k.get("user_name"), "img_id", k.get("user_img"))));
			return StartApi.page(ret);
		});

		// multipart: a review with an optional photo img1; 100 points wait for approval
		routes.put("/api/set_checkin.php", r -> {
			Map<String, Object> c = db.one("SELECT id, name FROM company WHERE id = ?", r.s("c_id"));
			if (c == null)
				return err(1, "업체 정보가 없습니다.");
			if (!userExists(db, r.s("u_id")))
				return err(2, "로그인이 필요합니다.");
			int score = r.i("score", -1);
			if (r.s("content").isEmpty() || score < 0 || score > 10)
				return err(3, "내용과 평점을 입력하세요.");
			String img = r.files.containsKey("img1") ? db.saveImage("ci", r.files.get("img1")) : "";
			String id = db.insert("INSERT INTO checkin (c_id, u_id, u_name, content, score, img_id, u_lat, u_lon) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					c.get("id"), r.s("u_id"), r.s("u_name"), r.s("content"), score, img, r.d("u_lat", 0), r.d("u_lon", 0));
			db.update("INSERT INTO point_log (u_id, type, title, descr, point, stat) VALUES (?, 0, '리뷰 적립', ?, 100, 0)", r.s("u_id"), c.get("name"));
			return ok("_id", id);
		});

		// three reports hide a review
		routes.put("/api/set_report_checkin.php", r -> {
			long cin = r.i("cin_id", -1);
			if (db.one("SELECT id FROM checkin WHERE id = ?", cin) == null)
				return err(1, "리뷰 정보가 없습니다.");
			db.update("MERGE INTO checkin_report (cin_id, u_id) KEY (cin_id, u_id) VALUES (?, ?)", cin, r.s("u_id"));
			db.update("UPDATE checkin SET hidden = TRUE WHERE id = ? AND (SELECT COUNT(*) FROM checkin_report WHERE cin_id = ?) >= 3", cin, cin);
			return ok();
		});

		routes.put("/api/set_user_favorite.php", r -> {
			if (!userExists(db, r.s("u_id")))
				return err(1, "로그인을 하셔야 이용할 수 있습니다.");
			if (db.one("SELECT id FROM company WHERE id = ?", r.s("c_id")) == null)
				return err(2, "업체 정보가 없습니다.");
			if (db.one("SELECT c_id FROM favorite WHERE u_id = ? AND c_id = ?", r.s("u_id"), r.s("c_id")) != null)
				return err(3, "이미 즐겨찾기에 추가된 업체입니다.");
			db.update("INSERT INTO favorite (u_id, c_id) VALUES (?, ?)", r.s("u_id"), r.s("c_id"));
			return ok();
		});

		// the company's virtual number, "" where it has none (c_id may also be a coupon id); each request is logged
		routes.put("/api/get_company_phone.php", r -> {
			Object phone = db.value("SELECT virtual_phone FROM company WHERE id = ? OR id = (SELECT c_id FROM coupon WHERE id = ?)", r.s("c_id"), r.s("c_id"));
			db.update("INSERT INTO call_log (c_id, phone) VALUES (?, ?)", r.s("c_id"), r.s("phone"));
			return obj("err", phone == null ? 1 : 0, "virtual_phone", phone == null ? "" : phone);
		});

		// 7: no text
		routes.put("/api/set_report_company_detail.php", r -> {
			if (!userExists(db, r.s("u_id")))
				return err(1, "로그인을 하셔야 이용할 수 있습니다.");
			if (r.s("content").isEmpty())
				return err(7, "내용을 입력하세요.");
			if (db.one("SELECT id FROM company WHERE id = ?", r.s("c_id")) == null)
				return err(2, "업체 정보가 없습니다.");
			db.update("INSERT INTO company_report (c_id, u_id, content) VALUES (?, ?, ?)", r.s("c_id"), r.s("u_id"), r.s("content"));
			return ok();
		});

		routes.put("/api/set_theme_checkin.php", r -> {
			if (r.s("theme").isEmpty() || db.one("SELECT id FROM company WHERE id = ?", r.s("c_id")) == null)
				return err(1, "업체 또는 테마 정보가 없습니다.");
			if (db.update("UPDATE theme SET cnt = cnt + 1 WHERE c_id = ? AND theme = ?", r.s("c_id"), r.s("theme")) == 0)
				db.update("INSERT INTO theme (c_id, theme, cnt) VALUES (?, ?, 1)", r.s("c_id"), r.s("theme"));
			return ok();
		});

		// ret is an object: "total_having" and rows keyed "0".."n-1"
		routes.put("/api/get_category_count.php", r -> {
			List<Map<String, Object>> subs = db.list("SELECT s.id, s.name, (SELECT COUNT(*) FROM company c WHERE c.cate_sub = s.id AND c.status <> '0') AS having_cnt "
					+ "FROM category_sub s WHERE s.main_id = ? ORDER BY s.ord", r.s("cid"));
			if (subs.isEmpty())
				return err(1, "카테고리 정보가 없습니다.");
			long total = 0;
			Map<String, Object> ret = obj();
			for (int i = 0; i < subs.size(); i++) {
				Map<String, Object> s = subs.get(i);
				total += ((Number) s.get("having_cnt")).longValue();
				ret.put(String.valueOf(i), obj("_id", s.get("id"), "name", s.get("name"), "having", String.valueOf(s.get("having_cnt"))));
			}
			ret.put("total_having", String.valueOf(total));
			return ok("cnt", subs.size(), "ret", ret);
		});

		routes.put("/api/get_main_inform.php", r -> ok("ret", db.list("SELECT title, content, type FROM notice ORDER BY created DESC, id DESC LIMIT 1")));

		// main page: main categories; ?cid=: its sub-categories and the companies near lat/lon
		routes.put("/web/get_categories.php", r -> {
			StringBuilder sb = new StringBuilder();
			if (r.s("cid").isEmpty()) {
				for (Map<String, Object> m : db.list("SELECT id, name FROM category_main ORDER BY ord"))
					sb.append("<p><a href=\"get_categories.php?cid=").append(esc(m.get("id"))).append("\" onclick=\"alert('")
							.append(esc(StandInServer.json(obj("cid", m.get("id"), "cname", m.get("name"))))).append("')\">")
							.append(esc(m.get("name"))).append("</a></p>");
				return Page.html(html("카테고리", sb.toString()));
			}
			Object cname = db.value("SELECT name FROM category_main WHERE id = ?", r.s("cid"));
			if (cname == null)
				return new Page(404, "text/plain; charset=UTF-8", new byte[0]);
			List<Map<String, Object>> subs = db.list("SELECT id, name FROM category_sub WHERE main_id = ? ORDER BY ord", r.s("cid"));
			subs.add(0, obj("id", "", "name", ""));
			for (Map<String, Object> s : subs)
				sb.append("<p><a href=\"#\" onclick=\"alert('").append(esc(StandInServer.json(obj("cid", r.s("cid"), "cname", cname,
						"sub_cid", s.get("id"), "sub_cname", s.get("name"), "type", "list")))).append("');return false;\">")
						.append(esc(s.get("name").toString().isEmpty() ? "전체" : s.get("name"))).append("</a></p>");
			sb.append("<hr>");
			for (Map<String, Object> c : db.list(StartApi.COMPANY_SQL + "AND v.cate_main = ? ORDER BY distance LIMIT ?",
					r.d("lat", StandInServer.DEFAULT_LAT), r.d("lon", StandInServer.DEFAULT_LON), r.s("cid"), PAGE))
				sb.append("<p><a href=\"#\" onclick=\"alert('").append(esc(StandInServer.json(obj("_id", c.get("id"), "cid", r.s("cid"),
						"cname", cname, "sub_cid", c.get("cate_sub"), "sub_cname", c.get("sub_name"), "type", "company"))))
						.append("');return false;\">").append(esc(c.get("name"))).append(" ").append(c.get("distance")).append("m</a></p>");
			return Page.html(html(cname.toString(), sb.toString()));
		});

		// mac: "AA:BB:..., 11:22:..."; the coupons valid today of the companies owning those beacons
		routes.put("/api/get_beacon_ad.php", r -> {
			List<Object> ret = new ArrayList<Object>();
			for (String mac : r.s("mac").split(",")) {
				Map<String, Object> c = db.one("SELECT v.*, 0 AS distance FROM company_v v JOIN beacon b ON b.c_id = v.id WHERE b.mac = ?",
						mac.trim().toUpperCase());
				if (c == null)
					continue;
				for (Map<String, Object> p : db.list("SELECT " + COUPON_COLS + " FROM coupon WHERE c_id = ? AND CURRENT_DATE BETWEEN s_date AND e_date "
						+ "ORDER BY id", c.get("id"))) {
					p.put("c_name", c.get("name"));
					p.put("compinfo", StartApi.company(c));
					ret.add(p);
				}
			}
			return ok("ret", ret);
		});
	}
}
