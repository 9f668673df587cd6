// Stand-in for the app's backend: the image store. get_c_image serves company, coupon, banner, event and
// product images, get_ci_image review photos, get_u_image member photos (?type=t|n|auto&img_id=X; every
// size is the stored picture).
package standin;

import java.util.Map;

import standin.StandInServer.Handler;
import standin.StandInServer.Page;

class ImageApi {

	static Handler image(final Db db, final String kind) {
		return r -> {
			Map<String, Object> i = db.one("SELECT data FROM image WHERE id = ? AND kind = ?", r.s("img_id"), kind);
			if (i == null || i.get("data") == null)
				return new Page(404, "text/plain", new byte[0]);
			byte[] data = (byte[]) i.get("data");
			boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
			return new Page(200, png ? "image/png" : "image/jpeg", data);
		};
	}

	static void register(Map<String, Handler> routes, final Db db) {
		routes.put("/images/uc/get_c_image.php", image(db, "c"));
		routes.put("/images/uc/get_ci_image.php", image(db, "ci"));
		routes.put("/images/uc/get_u_image.php", image(db, "u"));
	}
}
