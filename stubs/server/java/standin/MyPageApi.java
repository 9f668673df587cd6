// Stand-in for the app's backend: the "my page" tab (favourites, coupon wallet, notices, inquiries,
// points and products bought with points).
package standin;

import static standin.CompanyApi.esc;
import static standin.CompanyApi.html;
import static standin.CompanyApi.userExists;
import static standin.StandInServer.PAGE;
import static standin.StandInServer.err;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Handler;
import standin.StandInServer.Page;
import standin.StandInServer.Req;

class MyPageApi {

	static String imageUrl(Req r, Object imgId) {
		return r.base + "/images/uc/get_c_image.php?type=n&img_id=" + imgId;
	}

	/** The balance the member's point rows give: approved earnings less the products bought. */
	static int balance(Db db, String uId) throws Exception {
		return ((Number) db.value("SELECT COALESCE(SUM(CASE WHEN type = 1 THEN -point WHEN stat = 1 THEN point ELSE 0 END), 0) "
				+ "FROM point_log WHERE u_id = ?", uId)).intValue();
	}

	/** register_*_request: a question from a member, answered later in get_inquiry_answer. */
	static Handler inquiry(final Db db, final String kind) {
		return r -> {
			String uId = r.params.containsKey("u_id") ? r.s("u_id") : r.s("id");
			if (!userExists(db, uId))
				return err(1, "로그인이 필요합니다.");
			if (r.s("content").isEmpty())
				return err(1, "내용을 입력하세요.");
			db.update("INSERT INTO inquiry (u_id, kind, content, c_nm, c_phone) VALUES (?, ?, ?, ?, ?)", uId, kind, r.s("content"),
					r.s("c_nm"), r.s("c_phone"));
			return ok();
		};
	}

	static void register(Map<String, Handler> routes, final Db db) {
		routes.put("/api/get_user_favorite.php", r -> StartApi.page(StartApi.companies(db.list("SELECT v.*, DISTANCE_M(v.lat, v.lon, ?, ?) AS distance "
				+ "FROM favorite f JOIN company_v v ON v.id = f.c_id WHERE f.u_id = ? ORDER BY f.created DESC, v.id LIMIT ? OFFSET ?",
				r.d("lat", StandInServer.DEFAULT_LAT), r.d("lon", StandInServer.DEFAULT_LON), r.s("u_id"), PAGE, r.i("offset", 0)))));
		routes.put("/api/delete_user_favorite.php", r -> db.update("DELETE FROM favorite WHERE u_id = ? AND c_id = ?", r.s("u_id"), r.s("c_id")) == 0
				? err(1, "즐겨찾기에 없는 업체입니다.") : ok());

		// type 0: not used and not expired; type 1: used or expired. _id is the member's coupon id.
		routes.put("/api/get_user_coupon_list.php", r -> {
			String cond = r.i("type", 0) == 0 ? "u.used IS NULL AND p.e_date >= CURRENT_DATE" : "(u.used IS NOT NULL OR p.e_date < CURRENT_DATE)";
			List<Object> ret = new ArrayList<Object>();
			for (Map<String, Object> u : db.list("SELECT CAST(u.id AS VARCHAR) AS \"_id\", p.id AS coupon_id, p.c_id, p.name, p.detail, p.attention, "
					+ "CAST(p.s_date AS VARCHAR) AS s_date, CAST(p.e_date AS VARCHAR) AS e_date, p.s_time, p.e_time, p.old_price, p.new_price, "
					+ "p.cnt_per_person AS cnt_person, p.img_id, FORMATDATETIME(u.used, 'yyyy-MM-dd HH:mm') AS used FROM user_coupon u "
					+ "JOIN coupon p ON p.id = u.coupon_id WHERE u.u_id = ? AND " + cond + " ORDER BY u.issued DESC, u.id DESC LIMIT ? OFFSET ?",
					r.s("u_id"), PAGE, r.i("offset", 0))) {
				Map<String, Object> c = db.one("SELECT v.*, DISTANCE_M(v.lat, v.lon, ?, ?) AS distance FROM company_v v WHERE v.id = ?",
						StandInServer.DEFAULT_LAT, StandInServer.DEFAULT_LON, u.get("c_id"));
				u.put("c_name", c.get("name"));
				u.put("compinfo", StartApi.company(c));
				ret.add(u);
			}
			return StartApi.page(ret);
		});
		routes.put("/api/use_coupon.php", r -> {
			Map<String, Object> u = db.one("SELECT u.used, p.e_date >= CURRENT_DATE AS valid FROM user_coupon u JOIN coupon p ON p.id = u.coupon_id "
					+ "WHERE u.id = ?", r.i("my_coupon_id", -1));
			if (u == null)
				return err(1, "쿠폰 정보가 없습니다.");
			if (u.get("used") != null)
				return err(2, "이미 사용된 쿠폰입니다.");
			if (!Boolean.TRUE.equals(u.get("valid")))
				return err(11, "기간이 지난 쿠폰입니다.");
			db.update("UPDATE user_coupon SET used = CURRENT_TIMESTAMP WHERE id = ?", r.i("my_coupon_id", -1));
			return ok();
		});

		routes.put("/api/get_inform.php", r -> StartApi.page(db.list("SELECT CAST(id AS VARCHAR) AS \"_id\", FORMATDATETIME(created, 'yyyy-MM-dd') AS date, "
				+ "title, content FROM notice ORDER BY created DESC, id DESC LIMIT ? OFFSET ?", PAGE, r.i("offset", 0))));

		routes.put("/api/register_improve_request.php", inquiry(db, "improve"));
		routes.put("/api/register_alliance_request.php", inquiry(db, "alliance"));
		routes.put("/api/register_etc_request.php", inquiry(db, "etc"));
		// all of the member's inquiries; reply only once answered
		routes.put("/api/get_inquiry_answer.php", r -> {
			List<Object> ret = new ArrayList<Object>();
			for (Map<String, Object> q : db.list("SELECT * FROM inquiry WHERE u_id = ? ORDER BY created DESC, id DESC", r.s("u_id"))) {
				Map<String, Object> o = obj("_id", String.valueOf(q.get("id")), "date", String.valueOf(q.get("created")).substring(0, 10),
						"content", q.get("content"), "status", q.get("status"), "kind", q.get("kind"));
				if (q.get("reply") != null)
					o.put("reply", obj("comment", q.get("reply")));
				ret.add(o);
			}
			return ok("cnt", ret.size(), "ret", ret);
		});

		routes.put("/api/get_my_point.php", r -> {
			Object p = db.value("SELECT point FROM users WHERE u_id = ?", r.s("u_id"));
			return p == null ? err(1, "가입 정보가 없습니다.") : ok("ret", obj("point", balance(db, r.s("u_id"))));
		});
		// type 0: points earned (stat 0 pending, 1 approved, 2 held); type 1: products bought. t_point: the balance (type 0) or the points spent on products (type 1).
		routes.put("/api/get_my_point_list.php", r -> {
			int type = r.i("type", 0) == 1 ? 1 : 0;
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> p : db.list("SELECT l.*, FORMATDATETIME(l.created, 'yyyy-MM-dd') AS date, d.img_id FROM point_log l "
					+ "LEFT JOIN product d ON d.id = l.product_id WHERE l.u_id = ? AND l.type = ? ORDER BY l.created DESC, l.id DESC LIMIT ? OFFSET ?",
					r.s("u_id"), type, PAGE, r.i("offset", 0)))
				list.add(obj("_id", String.valueOf(p.get("id")), "date", p.get("date"), "title", p.get("title"), "desc", p.get("descr"),
						"point", p.get("point"), "stat", p.get("stat"), "suspend_reason", p.get("suspend_reason"),
						"image", p.get("img_id") == null ? "" : imageUrl(r, p.get("img_id"))));
			Object total = db.value("SELECT COALESCE(SUM(point), 0) FROM point_log WHERE u_id = ? AND type = ? AND stat = 1", r.s("u_id"), type);
			return ok("cnt", list.size(), "ret", obj("t_point", type == 0 ? balance(db, r.s("u_id")) : ((Number) total).intValue(), "list", list));
		});
		// a product bought with points, as a voucher page
		routes.put("/api/get_my_product_detail.php", r -> {
			Map<String, Object> p = db.one("SELECT l.id, FORMATDATETIME(l.created, 'yyyy-MM-dd') AS bought, d.affiliate, d.goods_nm, d.img_id, d.descr AS goods_desc FROM point_log l "
					+ "JOIN product d ON d.id = l.product_id WHERE l.id = ? AND l.u_id = ?", r.i("p_id", -1), r.s("u_id"));
			if (p == null)
				return Page.html(html("상품", "<p>상품 정보가 없습니다.</p>"));
			return Page.html(html(p.get("goods_nm").toString(), "<h3>" + esc(p.get("goods_nm")) + "</h3><p>" + esc(p.get("affiliate")) + "</p>"
					+ "<img src=\"" + esc(imageUrl(r, p.get("img_id"))) + "\" width=\"240\"><p>" + esc(p.get("goods_desc")) + "</p><p>교환번호: "
					+ String.format("%012d", ((Number) p.get("id")).longValue() * 7919) + "</p><p>구입일: " + p.get("bought") + "</p>"));
		});

		routes.put("/api/get_product_list.php", r -> {
			List<Object> ret = new ArrayList<Object>();
			for (Map<String, Object> p : db.list("SELECT * FROM product ORDER BY total_price, id LIMIT ? OFFSET ?", PAGE, r.i("offset", 0)))
				ret.add(obj("_id", p.get("id"), "affiliate", p.get("affiliate"), "goods_nm", p.get("goods_nm"), "goods_img", imageUrl(r, p.get("img_id")),
						"total_price", p.get("total_price"), "desc", p.get("descr")));
			Object point = db.value("SELECT point FROM users WHERE u_id = ?", r.s("u_id"));
			return ok("cnt", ret.size(), "point", point == null ? 0 : balance(db, r.s("u_id")), "ret", ret);
		});
		routes.put("/api/take_product.php", r -> {
			Object point = db.value("SELECT point FROM users WHERE u_id = ?", r.s("u_id"));
			Map<String, Object> p = db.one("SELECT * FROM product WHERE id = ?", r.s("product_id"));
			if (point == null)
				return err(1, "로그인이 필요합니다.");
			if (p == null)
				return err(2, "상품 정보가 없습니다.");
			if (balance(db, r.s("u_id")) < ((Number) p.get("total_price")).intValue())
				return err(3, "포인트가 부족합니다.");
			db.update("UPDATE users SET point = point - ? WHERE u_id = ?", p.get("total_price"), r.s("u_id"));
			db.update("INSERT INTO point_log (u_id, type, title, descr, point, stat, product_id) VALUES (?, 1, '상품구입', ?, ?, 1, ?)",
					r.s("u_id"), p.get("goods_nm"), p.get("total_price"), p.get("id"));
			return ok();
		});
	}
}
