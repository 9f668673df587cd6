// Stand-in for the app's backend: accounts (sign-up, login, phone code, lost id/password, profile,
// password, push flag, leaving, SNS links). Passwords are kept as given: this is test data only.
package standin;

import static standin.CompanyApi.esc;
import static standin.CompanyApi.html;
import static standin.StandInServer.err;
import static standin.StandInServer.obj;
import static standin.StandInServer.ok;

import java.util.Map;
import java.util.Random;

import standin.StandInServer.Handler;
import standin.StandInServer.Page;

class AccountApi {

	static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", PASSWORD = "[a-zA-Z_0-9]{4,16}";
	private static final Random random = new Random();

	static Map<String, Object> user(Db db, String uId) throws Exception {
		return uId.isEmpty() ? null : db.one("SELECT * FROM users WHERE u_id = ?", uId);
	}

	static boolean nickTaken(Db db, String nick, String exceptUser) throws Exception {
		return db.one("SELECT u_id FROM users WHERE nick_nm = ? AND u_id <> ?", nick, exceptUser) != null;
	}

	/** check_oauth_* and set_sns_posting (parameter twi or fb = Y/N): 5 while the service has not been authorised in the web view. */
	static Handler sns(final Db db, final String service, final boolean store) {
		return r -> {
			Map<String, Object> u = user(db, r.s("id"));
			String v = r.s(service).toUpperCase();
			if (u == null)
				return err(1, "로그인이 필요합니다.");
			if (!v.equals("Y") && !v.equals("N"))
				return err(1, "설정값이 없습니다.");
			if (v.equals("Y") && !Boolean.TRUE.equals(u.get(service + "_token")))
				return err(5, "계정 연동이 필요합니다.");
			if (store)
				db.update("UPDATE users SET " + service + "_post = ? WHERE u_id = ?", v, r.s("id"));
			return ok();
		};
	}

	static Handler oauthPage(final Db db, final String service, final String label) {
		return r -> {
			if (db.update("UPDATE users SET " + service + "_token = TRUE WHERE u_id = ?", r.s("id")) == 0)
				return Page.html(html(label, "<p>" + esc(r.s("id")) + ": 가입 정보가 없습니다.</p>"));
			return Page.html(html(label, "<p>" + label + " 계정이 연동되었습니다.</p>"));
		};
	}

	static void register(Map<String, Handler> routes, final Db db) {
		routes.put("/api/agree_pri.php", r -> ok("txt", db.value("SELECT v FROM setting WHERE k = 'terms'")));

		routes.put("/api/verify_nicknm.php", r -> {
			if (r.s("nick_nm").isEmpty())
				return err(1, "닉네임을 입력하세요.");
			return nickTaken(db, r.s("nick_nm"), "") ? err(3, "이미 사용중인 닉네임입니다.") : ok();
		});
		routes.put("/api/verify_uid.php", r -> {
			if (!r.s("u_id").matches(EMAIL) || user(db, r.s("u_id")) != null)
				return err(3, "사용할 수 없는 이메일입니다.");
			return ok();
		});

		routes.put("/api/register_user.php", r -> {
			String uId = r.s("u_id"), nick = r.s("nick_nm");
			if (!uId.matches(EMAIL))
				return err(1, "이메일 형식이 올바르지 않습니다.");
			if (nick.isEmpty() || !r.s("pwd").matches(PASSWORD))
				return err(1, "닉네임과 비밀번호(영문, 숫자 4~16자)를 확인하세요.");
			if (user(db, uId) != null)
				return err(3, "이미 가입된 이메일입니다.");
			if (nickTaken(db, nick, ""))
				return err(3, "이미 사용중인 닉네임입니다.");
			db.update("INSERT INTO users (u_id, pw, nick_nm, gubun, addr, uuid, os) VALUES (?, ?, ?, ?, ?, ?, ?)",
					uId, r.s("pwd"), nick, r.s("gubun").equals("2") ? "2" : "0", r.s("addr"), r.s("uuid"), r.s("os"));
			return ok();
		});

		// once per new member; the recommender earns 100 points
		routes.put("/api/register_recom.php", r -> {
			Map<String, Object> u = user(db, r.s("u_id"));
			Map<String, Object> rec = db.one("SELECT u_id FROM users WHERE nick_nm = ?", r.s("recom_nm"));
			if (u == null)
				return err(1, "가입 정보가 없습니다.");
			if (rec == null || rec.get("u_id").equals(u.get("u_id")))
				return err(2, "추천인 닉네임을 확인하세요.");
			if (u.get("recom_nm") != null)
				return err(3, "이미 추천인을 등록하셨습니다.");
			db.update("UPDATE users SET recom_nm = ? WHERE u_id = ?", r.s("recom_nm"), u.get("u_id"));
			db.update("UPDATE users SET point = point + 100 WHERE u_id = ?", rec.get("u_id"));
			db.update("INSERT INTO point_log (u_id, type, title, descr, point, stat) VALUES (?, 0, '추천 적립', ?, 100, 1)", rec.get("u_id"), u.get("nick_nm"));
			return ok();
		});

		// 6: wrong id or password
		routes.put("/api/login_user.php", r -> {
			Map<String, Object> u = user(db, r.s("u_id"));
			if (u == null || !u.get("pw").equals(r.params.get("pw")))
				return err(6, "아이디 또는 비밀번호가 맞지 않습니다.");
			db.update("UPDATE users SET uuid = ?, os = ? WHERE u_id = ?", r.s("uuid"), r.s("os"), u.get("u_id"));
			return ok("ret", new Object[] { obj("name", u.get("nick_nm"), "c_user", obj("is_user", "2".equals(u.get("gubun")))) });
		});

		// a 4-digit code, kept here and sent by SMS in the real service, never in the answer; 5: a code
		// was already issued to this number
		routes.put("/api/verify_phonenum.php", r -> {
			String phone = r.s("phone");
			if (!phone.matches("[0-9]{10,11}"))
				return err(1, "전화번호를 확인하세요.");
			if (db.one("SELECT phone FROM phone_auth WHERE phone = ?", phone) != null)
				return err(5, "이미 인증된 번호입니다.");
			String code = String.format("%04d", random.nextInt(10000));
			db.update("INSERT INTO phone_auth (phone, code) VALUES (?, ?)", phone, code);
			return ok();
		});
		// 1: the code typed is not the one issued to this number
		routes.put("/api/verify_authnum.php", r -> db.one("SELECT phone FROM phone_auth WHERE phone = ? AND code = ?", r.s("phone"), r.s("auth_num")) == null
				? err(1, "인증번호가 맞지 않습니다.") : ok());

		routes.put("/api/find_uid.php", r -> {
			Object uId = db.value("SELECT u_id FROM users WHERE nick_nm = ?", r.s("nick_nm"));
			return uId == null ? err(1, "해당 닉네임으로 가입한 정보가 없습니다.") : ok("ret", obj("u_id", uId));
		});
		// a temporary password replaces the old one (e-mailed in the real service)
		routes.put("/api/find_pwd.php", r -> {
			if (user(db, r.s("u_id")) == null)
				return err(1, "이 이메일로 가입한 정보가 없습니다.");
			StringBuilder pw = new StringBuilder();
			while (pw.length() < 8)
				pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
			db.update("UPDATE users SET pw = ? WHERE u_id = ?", pw.toString(), r.s("u_id"));
			return ok("ret", pw.toString());
		});

		routes.put("/api/get_user_profile.php", r -> {
			Map<String, Object> u = user(db, r.s("u_id"));
			if (u == null)
				return err(1, "가입 정보가 없습니다.");
			return ok("ret", obj("sex", u.get("sex"), "nickname", u.get("nick_nm"), "age", u.get("age"), "my_stat", u.get("my_stat"), "img_id", u.get("img_id")));
		});

		// multipart: text parts and an optional uploaded_image; 3: nickname used by someone else; 1: age not 10-99
		routes.put("/api/set_user_profile.php", r -> {
			String uId = r.s("u_id"), nick = r.s("nickname");
			if (user(db, uId) == null || nick.isEmpty())
				return err(1, "필수 입력값이 없습니다.");
			if (nickTaken(db, nick, uId))
				return err(3, "이미 사용중인 닉네임입니다.");
			if (!r.s("age").isEmpty() && !r.s("age").matches("[1-9][0-9]"))
				return err(1, "나이는 10~99세로 입력하세요.");
			String sex = r.s("sex").equals("male") || r.s("sex").equals("female") ? r.s("sex") : null;
			Integer age = r.s("age").matches("[0-9]{1,3}") ? Integer.valueOf(r.s("age")) : null;
			db.update("UPDATE users SET nick_nm = ?, my_stat = ?, sex = ?, age = ? WHERE u_id = ?", nick, r.s("content"), sex, age, uId);
			if (r.files.containsKey("uploaded_image"))
				db.update("UPDATE users SET img_id = ? WHERE u_id = ?", db.saveImage("u", r.files.get("uploaded_image")), uId);
			return ok();
		});

		// 4: current password wrong
		routes.put("/api/set_user_passwd.php", r -> {
			Map<String, Object> u = user(db, r.s("u_id"));
			if (u == null || !u.get("pw").equals(r.params.get("opw")))
				return err(4, "현재 비밀번호가 맞지 않습니다.");
			if (!r.s("npw").matches(PASSWORD))
				return err(1, "비밀번호는 영문, 숫자 4~16자입니다.");
			db.update("UPDATE users SET pw = ? WHERE u_id = ?", r.s("npw"), r.s("u_id"));
			return ok();
		});

		routes.put("/api/get_push_setting.php", r -> {
			Map<String, Object> u = user(db, r.s("u_id"));
			return u == null ? err(1, "가입 정보가 없습니다.") : ok("ret", u.get("push"));
		});
		routes.put("/api/set_push_setting.php", r -> {
			String push = r.s("push").toUpperCase();
			if (!push.equals("Y") && !push.equals("N"))
				return err(1, "설정값이 없습니다.");
			return db.update("UPDATE users SET push = ? WHERE u_id = ?", push, r.s("u_id")) == 0 ? err(1, "가입 정보가 없습니다.") : ok();
		});

		routes.put("/api/user_leave.php", r -> {
			if (user(db, r.s("u_id")) == null)
				return err(1, "가입 정보가 없습니다.");
			db.update("INSERT INTO leave_log (u_id, content) VALUES (?, ?)", r.s("u_id"), r.s("content"));
			db.update("DELETE FROM favorite WHERE u_id = ?", r.s("u_id"));
			db.update("DELETE FROM users WHERE u_id = ?", r.s("u_id"));
			return ok();
		});

		routes.put("/api/check_oauth_twitter.php", sns(db, "twi", false));
		routes.put("/api/check_oauth_facebook.php", sns(db, "fb", false));
		routes.put("/api/set_sns_posting.php", r -> sns(db, r.params.containsKey("twi") ? "twi" : "fb", true).handle(r));
		routes.put("/api/android_user_oauth_twitter.php", oauthPage(db, "twi", "트위터"));
		routes.put("/api/android_user_oauth_facebook.php", oauthPage(db, "fb", "페이스북"));
	}
}
