// Stand-in for the app's backend: store owners' endpoints (their shops, registering and editing a shop
// with images sent as multipart, premium requests).
package standin;

import static standin.StandInServer.err;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Handler;
import standin.StandInServer.Req;

class StoreApi {

	static final String[] REQUIRED = { "name", "ceo", "phone", "reg_no", "bh", "holiday", "address", "address_detail", "category1", "category2" };

	static List<Object> imageIds(Db db, Object cId, String kind) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, Object> i : db.list("SELECT img_id FROM company_image WHERE c_id = ? AND kind = ? ORDER BY ord", cId, kind))
			ids.add(i.get("img_id"));
		return ids;
	}

	/**
	 * register_shop (no c_id) and set_my_shop (c_id): 1 missing field, 4 unknown address, 6 bad category
	 * or not the owner. New shops wait for approval (status 0); an edited open shop becomes status 4.
	 */
	static Map<String, Object> save(Db db, Req r, boolean edit) throws Exception {
		for (String f : REQUIRED)
			if (r.s(f).isEmpty())
				return err(1, "필수 입력값이 누락되었습니다.");
		if (!CompanyApi.userExists(db, r.s("u_id")))
			return err(1, "로그인이 필요합니다.");
		Map<String, Object> old = edit ? db.one("SELECT * FROM company WHERE id = ? AND owner = ?", r.s("c_id"), r.s("u_id")) : null;
		if (edit && old == null)
			return err(6, "매장 정보가 없습니다.");
		if (db.one("SELECT id FROM category_sub WHERE id = ? AND main_id = ?", r.s("category2"), r.s("category1")) == null)
			return err(6, "업종을 확인하세요.");
		Map<String, Object> place = db.one("SELECT * FROM region WHERE ? LIKE '%' || dong || '%' ORDER BY CASE WHEN ? LIKE '%' || sigugun || '%' THEN 0 ELSE 1 END, id LIMIT 1",
				r.s("address"), r.s("address"));
		if (place == null)
			return err(4, "주소가 정확치 않습니다.");
		String sigugun = place.get("sigugun").toString();
		String addrS = sigugun.substring(sigugun.lastIndexOf(' ') + 1) + " " + place.get("dong");
		String id;
		if (edit) {
			id = old.get("id").toString();
			db.update("UPDATE company SET name = ?, ceo = ?, phone = ?, reg_no = ?, bh = ?, holiday = ?, parkable = ?, address = ?, address_detail = ?, "
					+ "addr_s = ?, lat = ?, lon = ?, cate_sub = ?, story = ?, status = CASE WHEN status = '0' THEN '0' ELSE '4' END WHERE id = ?",
					r.s("name"), r.s("ceo"), r.s("phone"), r.s("reg_no"), r.s("bh"), r.s("holiday"), Boolean.parseBoolean(r.s("parkable")), r.s("address"),
					r.s("address_detail"), addrS, place.get("lat"), place.get("lon"), r.s("category2"), r.s("story"), id);
			for (String kind : new String[] { "shop", "story" })
				for (String img : r.s(kind + "_image_remove").split(","))
					db.update("DELETE FROM company_image WHERE c_id = ? AND kind = ? AND img_id = ?", id, kind, img.trim());
		} else {
			id = "c" + (100 + ((Number) db.value("SELECT NEXT VALUE FOR company_seq")).intValue());
			db.update("INSERT INTO company (id, name, ceo, phone, reg_no, bh, holiday, parkable, address, address_detail, addr_s, lat, lon, cate_sub, "
					+ "story, owner, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0')", id, r.s("name"), r.s("ceo"), r.s("phone"),
					r.s("reg_no"), r.s("bh"), r.s("holiday"), Boolean.parseBoolean(r.s("parkable")), r.s("address"), r.s("address_detail"), addrS,
					place.get("lat"), place.get("lon"), r.s("category2"), r.s("story"), r.s("u_id"));
		}
		if (r.files.containsKey("shop_list_image"))
			db.update("UPDATE company SET img_id = ?, img_type = 'c' WHERE id = ?", db.saveImage("c", r.files.get("shop_list_image")), id);
		for (String kind : new String[] { "shop", "story" })
			for (int n = 1; r.files.containsKey(kind + "_image_" + n); n++)
				db.update("INSERT INTO company_image (c_id, img_id, kind) VALUES (?, ?, ?)", id, db.saveImage("c", r.files.get(kind + "_image_" + n)), kind);
		return ok("c_id", id);
	}

	static void register(Map<String, Handler> routes, final Db db) {
		// every shop of the owner at once (the app never pages this list)
		routes.put("/api/get_my_shops.php", r -> {
			List<Object> ret = new ArrayList<Object>();
			for (Map<String, Object> c : db.list("SELECT v.*, DISTANCE_M(v.lat, v.lon, ?, ?) AS distance FROM company_v v WHERE v.owner = ? "
					+ "ORDER BY v.created, v.id", r.d("lat", StandInServer.DEFAULT_LAT), r.d("lon", StandInServer.DEFAULT_LON), r.s("u_id"))) {
				Map<String, Object> o = StartApi.company(c);
				o.put("status", c.get("status"));
				o.put("is_paid", c.get("is_paid"));
				ret.add(o);
			}
			return ok("cnt", ret.size(), "ret", ret);
		});

		routes.put("/api/get_my_shop.php", r -> {
			Map<String, Object> c = db.one("SELECT v.* FROM company_v v WHERE v.id = ? AND v.owner = ?", r.s("c_id"), r.s("u_id"));
			if (c == null)
				return err(1, "매장 정보가 없습니다.");
			return ok("ret", obj("is_paid", c.get("is_paid"), "name", c.get("name"), "ceo", c.get("ceo"), "phone", c.get("phone"),
					"reg_no", c.get("reg_no"), "bh", c.get("bh"), "holiday", c.get("holiday"), "parkable", c.get("parkable"),
					"address", c.get("address"), "address_detail", c.get("address_detail"), "story", c.get("story"),
					"category1", c.get("cate_main"), "category2", c.get("cate_sub"), "img_id", c.get("img_id") == null ? "" : c.get("img_id"),
					"status", c.get("status"), "shop_image_ids", imageIds(db, c.get("id"), "shop"), "story_image_ids", imageIds(db, c.get("id"), "story")));
		});

		routes.put("/api/register_shop.php", r -> save(db, r, false));
		routes.put("/api/set_my_shop.php", r -> save(db, r, true));

		routes.put("/api/request_premium.php", r -> {
			if (r.s("c_id").isEmpty())
				return err(1, "파라미터가 누락되었습니다.");
			if (db.one("SELECT id FROM company WHERE id = ?", r.s("c_id")) == null)
				return err(4, "입력 실패");
			db.update("INSERT INTO premium_request (c_id) VALUES (?)", r.s("c_id"));
			return ok();
		});
	}
}
