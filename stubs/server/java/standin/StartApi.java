// Stand-in for the app's backend: the endpoints of the start path and the three list tabs (version,
// badge, banners, categories, company and coupon lists, search, popular words, events, area name, GCM).
package standin;

import static standin.StandInServer.PAGE;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Handler;
import standin.StandInServer.Req;

class StartApi {

	/** Public companies with their distance from (lat, lon); callers add WHERE parts after "v.status <> '0'". */
	static final String COMPANY_SQL = "SELECT v.*, DISTANCE_M(v.lat, v.lon, ?, ?) AS distance FROM company_v v WHERE v.status <> '0' ";

	/** A company row as the lists, CompanyDetail and CallManager read it. */
	static Map<String, Object> company(Map<String, Object> c) {
		Map<String, Object> o = obj("_id", c.get("id"), "name", c.get("name"), "addr_s", c.get("addr_s"),
				"lat", c.get("lat"), "lon", c.get("lon"), "phone", c.get("phone"),
				"score", Math.round(((Number) c.get("score")).doubleValue() * 100) / 100.0,
				"cin_cnt", c.get("cin_cnt"), "coupon_cnt", c.get("coupon_cnt"), "view_cnt", c.get("view_cnt"),
				"category_ids", new Object[] { c.get("cate_main"), c.get("cate_sub") },
				"category", new Object[] { c.get("main_name"), c.get("sub_name") });
		if (c.get("distance") != null)
			o.put("distance", c.get("distance"));
		if (c.get("img_id") != null) {
			o.put("img_id", c.get("img_id"));
			o.put("img_type", c.get("img_type"));
		}
		return o;
	}

	static List<Object> companies(List<Map<String, Object>> rows) {
		List<Object> ret = new ArrayList<Object>();
		for (Map<String, Object> c : rows)
			ret.add(company(c));
		return ret;
	}

	/** {"err":0,"cnt":n,"ret":[...]} for one page. */
	static Map<String, Object> page(List<?> ret) {
		return ok("cnt", ret.size(), "ret", ret);
	}

	static void register(Map<String, Handler> routes, final Db db) {
		routes.put("/api/get_appver.php", r -> ok("ret", new Object[] { obj("version", db.value("SELECT v FROM setting WHERE k = 'appver'")) }));

		// badge: the number of events running today, "" when none
		routes.put("/api/get_event_no.php", r -> {
			long n = ((Number) db.value("SELECT COUNT(*) FROM event WHERE CURRENT_DATE BETWEEN s_date AND e_date")).longValue();
			return obj("err", 0, "badge", n == 0 ? "" : String.valueOf(Math.min(n, 99)));
		});

		routes.put("/api/get_banner.php", r -> {
			double lat = r.d("lat", StandInServer.DEFAULT_LAT), lon = r.d("lon", StandInServer.DEFAULT_LON);
			List<Object> ret = new ArrayList<Object>();
			for (Map<String, Object> b : db.list("SELECT * FROM banner ORDER BY ord")) {
				Map<String, Object> o = obj("_id", b.get("id"), "img_id", b.get("img_id"), "link", b.get("link"),
						"title", b.get("title"), "type", b.get("type"));
				if ("app".equals(b.get("type"))) {
					Map<String, Object> c = db.one(COMPANY_SQL + "AND v.id = ?", lat, lon, b.get("c_id"));
					if (c == null)
						continue;
					o.put("info", company(c));
					o.put("company", c.get("name"));
					o.put("distance", String.valueOf(c.get("distance")));
				}
				ret.add(o);
			}
			return ok("ret", ret);
		});

		routes.put("/api/get_categories.php", r -> ok("ret", db.list("SELECT id AS \"_id\", name FROM category_main ORDER BY ord")));
		routes.put("/api/get_categories_sub.php", r -> ok("ret", db.list(
				"SELECT id AS \"_id\", name, '/images/' || img_id || '.png' AS icon FROM category_sub WHERE main_id = ? ORDER BY ord", r.s("cid"))));

		// type 0: nearest first; type 2: best rated first
		routes.put("/api/get_comp_search_category.php", r -> {
			String order = r.i("type", 0) == 2 ? "v.score DESC, v.cin_cnt DESC, distance" : "distance, v.id";
			return page(companies(db.list(COMPANY_SQL + "AND (? = '' OR v.cate_main = ?) AND (? = '' OR v.cate_sub = ?) ORDER BY "
					+ order + " LIMIT ? OFFSET ?", r.d("lat", StandInServer.DEFAULT_LAT), r.d("lon", StandInServer.DEFAULT_LON),
					r.s("cate_id0"), r.s("cate_id0"), r.s("cate_id1"), r.s("cate_id1"), PAGE, r.i("offset", 0))));
		});

		// keyword in the name, a category name or the address; each search is counted for get_rw
		routes.put("/api/comp_search.php", r -> {
			String k = r.s("keyword");
			if (!k.isEmpty() && r.i("offset", 0) == 0 && db.update("UPDATE keyword SET cnt = cnt + 1 WHERE word = ?", k) == 0)
				db.update("INSERT INTO keyword (word, cnt) VALUES (?, 1)", k);
			String like = "%" + k + "%";
			return page(companies(db.list(COMPANY_SQL + "AND (v.name LIKE ? OR v.main_name LIKE ? OR v.sub_name LIKE ? OR v.address LIKE ?) "
					+ "ORDER BY distance, v.id LIMIT ? OFFSET ?", r.d("lat", StandInServer.DEFAULT_LAT), r.d("lon", StandInServer.DEFAULT_LON),
					like, like, like, like, PAGE, r.i("offset", 0))));
		});

		// ret[0]: recommended words, ret[1]: most searched words
		routes.put("/api/get_rw.php", r -> {
			List<Object> recom = new ArrayList<Object>(), real = new ArrayList<Object>();
			for (Map<String, Object> w : db.list("SELECT word FROM keyword WHERE recommended ORDER BY word"))
				recom.add(w.get("word"));
			for (Map<String, Object> w : db.list("SELECT word FROM keyword WHERE cnt > 0 ORDER BY cnt DESC, word LIMIT 10"))
				real.add(w.get("word"));
			return ok("ret", new Object[] { recom, real });
		});

		// companies with a coupon valid today, by main category name ("" = all), nearest first
		routes.put("/api/get_coupon_company_list.php", r -> {
			List<Map<String, Object>> rows = db.list(COMPANY_SQL + "AND v.coupon_cnt > 0 AND (? = '' OR v.main_name = ?) "
					+ "ORDER BY distance, v.id LIMIT ? OFFSET ?", r.d("lat", StandInServer.DEFAULT_LAT), r.d("lon", StandInServer.DEFAULT_LON),
					r.s("cate_name"), r.s("cate_name"), PAGE, r.i("offset", 0));
			List<Object> ret = new ArrayList<Object>();
			for (Map<String, Object> c : rows) {
				Map<String, Object> o = company(c);
				List<Object> names = new ArrayList<Object>();
				for (Map<String, Object> p : db.list("SELECT name FROM coupon WHERE c_id = ? AND CURRENT_DATE BETWEEN s_date AND e_date ORDER BY id", c.get("id")))
					names.add(p.get("name"));
				o.put("coup_nm", names);
				ret.add(o);
			}
			return page(ret);
		});

		routes.put("/api/get_event_list.php", r -> page(db.list("SELECT CAST(id AS VARCHAR) AS \"_id\", title, content, img_id, "
				+ "CAST(s_date AS VARCHAR) AS s_date, CAST(e_date AS VARCHAR) AS e_date FROM event WHERE CURRENT_DATE BETWEEN s_date AND e_date "
				+ "ORDER BY s_date DESC, id DESC LIMIT ? OFFSET ?", PAGE, r.i("offset", 0))));
		routes.put("/api/get_event_exlist.php", r -> page(db.list("SELECT CAST(id AS VARCHAR) AS \"_id\", title, content, img_id, "
				+ "CAST(s_date AS VARCHAR) AS s_date, CAST(e_date AS VARCHAR) AS e_date FROM event WHERE e_date < CURRENT_DATE "
				+ "ORDER BY e_date DESC, id DESC LIMIT ? OFFSET ?", PAGE, r.i("offset", 0))));

		// the nearest known dong
		routes.put("/api/get_rgeocode.php", r -> ok("ret", db.value("SELECT dong FROM region ORDER BY DISTANCE_M(lat, lon, ?, ?) LIMIT 1",
				r.d("lat", StandInServer.DEFAULT_LAT), r.d("lon", StandInServer.DEFAULT_LON))));

		routes.put("/api/register_gcm.php", r -> {
			if (r.s("regId").isEmpty())
				return StandInServer.err(1, "regId가 없습니다.");
			db.update("MERGE INTO gcm (reg_id, uuid) KEY (reg_id) VALUES (?, ?)", r.s("regId"), r.s("uuid"));
			return ok();
		});
		routes.put("/api/unregister_gcm.php", r -> {
			db.update("DELETE FROM gcm WHERE reg_id = ?", r.s("regId"));
			return ok();
		});
	}
}
