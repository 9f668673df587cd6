/*
 * Robolectric tests of the account flows: sign-up, login from tab 5's header button, phone
 * verification, finding an id or password, the 마이페이지 menu, profile editing, settings, push and SNS
 * linking, and the version check. There is no @Before. Tests start the server either through
 * startOnTab5, which also launches MainTab, or with Host.startServer when they only build single
 * screens, and @After stops it. Other screens are built by hand from the intents that next() takes
 * off the queue. While such a screen is open, away() pauses and stops MainTab, and back() restarts
 * and resumes it, so MainTab goes through the lifecycle it would on a device. Results are read in
 * three places: server rows through Host.server.db(), the app's content provider through
 * userRows(), and PreferencesManager.
 */
package com.solberio.allilocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab5.ChangePasswd;
import com.solberio.allilocal.tab5.CouponMgmt;
import com.solberio.allilocal.tab5.Favorite;
import com.solberio.allilocal.tab5.Inform;
import com.solberio.allilocal.tab5.Inquiry;
import com.solberio.allilocal.tab5.MyHome;
import com.solberio.allilocal.tab5.MyStore;
import com.solberio.allilocal.tab5.Profile;
import com.solberio.allilocal.tab5.ProfilePictureMgmt;
import com.solberio.allilocal.tab5.PushMgmt;
import com.solberio.allilocal.tab5.SettingMgmt;
import com.solberio.allilocal.tab5.SnsLink;
import com.solberio.allilocal.tab5.SnsWebView;
import com.solberio.allilocal.tab5.Tab5;
import com.solberio.allilocal.tab5.Unregister;
import com.solberio.allilocal.tab5.Version;
import com.solberio.allilocal.user.FindID;
import com.solberio.allilocal.user.FindPasswd;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.PhoneAuth1;
import com.solberio.allilocal.user.PhoneAuth2;
import com.solberio.allilocal.user.RecomNickname;
import com.solberio.allilocal.user.Register;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: accounts, from tab 5 (마이페이지) and its header's "로그인" button, on the stand-in. */
@RunWith(AppRunner.class)
public class Issue6AccountTest {
	/**
	 * Created by startOnTab5 on first use and reused for the rest of the test. It stays null in
	 * tests that build only single screens.
	 */
	private MainTab main;

	@After
	public void stop() {
		// Stops whichever server the test started, whether through startOnTab5 or directly.
		Host.stopServer();
	}

	// --- the jobs ---

	@Test
	public void signUpFromLoginCreatesTheAccountAndRecordsTheRecommender() throws Exception {
		Login login = openLogin();
		// The register link closes Login and starts Register, whose intent next() returns.
		login.findViewById(R.id.text_register).performClick();
		assertTrue(login.isFinishing());
		final Register reg = Robolectric.buildActivity(Register.class, next()).setup().get();
		// the nickname is checked when its field loses focus
		reg.findViewById(R.id.edit_nickname).requestFocus();
		type(reg, R.id.edit_nickname, "테스터");
		// 테스터 is already the nickname of the existing test user.
		assertEquals("이미 사용 중인 닉네임입니다.", toastAfter(() -> reg.findViewById(R.id.edit_email).requestFocus()));
		// Tapping the first agreement text shows the terms in a dialog, after its progress dialog.
		assertTrue(dialogAfter(reg.findViewById(R.id.text_agree1)).startsWith("올리로컬 서비스 이용약관"));

		fillRegister(reg, "새회원", "new@example.com", "new1234", "new1234");
		assertEquals("회원가입이 완료되었습니다.", toastAfter(() -> reg.findViewById(R.id.next).performClick()));
		assertTrue(reg.isFinishing());
		// The query matches on both id and password, which shows the password is stored in the
		// form it was typed.
		assertEquals("새회원", Host.server.db().value("SELECT nick_nm FROM users WHERE u_id = ? AND pw = ?", "new@example.com", "new1234"));
		// After sign-up, RecomNickname is started with the new account's id in the "u_id" extra.
		Intent recom = next();
		assertEquals("new@example.com", recom.getStringExtra("u_id"));
		final RecomNickname rn = Robolectric.buildActivity(RecomNickname.class, recom).setup().get();
		type(rn, R.id.edit_nickname, "테스터");
		rn.findViewById(R.id.next).performClick();
		Host.waitFor("recommendation", rn::isFinishing);
		assertEquals("테스터", Host.server.db().value("SELECT recom_nm FROM users WHERE u_id = 'new@example.com'"));
		// Naming a recommender adds to that user's points, read here as 5100.
		assertEquals(5100, Host.server.db().value("SELECT point FROM users WHERE u_id = 'user@example.com'"));

		final Register again = Robolectric.buildActivity(Register.class, new Intent()).setup().get();
		fillRegister(again, "다른회원", "new@example.com", "new1234", "new1234");
		assertEquals("이미 가입된 이메일입니다.", toastAfter(() -> again.findViewById(R.id.next).performClick()));
		// A duplicate email is refused, and the Register screen stays open.
		assertFalse(again.isFinishing());
	}

	@Test
	public void ownerLogsInFromTheHeaderAndTheMenuOpensWhatNeedsLogin() throws Exception {
		final Login bad = openLogin();
		type(bad, R.id.edit_login_id, "owner@example.com");
		type(bad, R.id.edit_login_passwd, "wrong");
		// A wrong password is refused with a toast and does not log in.
		assertEquals("아이디와 패스워드를 확인하세요.", toastAfter(() -> bad.findViewById(R.id.next).performClick()));

		// The login helper waits for Login to finish and then brings MainTab back to the
		// foreground.
		login(openLogin(), "owner@example.com", "owner1234");
		PreferencesManager pm = new PreferencesManager(main);
		assertEquals("owner@example.com", pm.getEmail());
		assertEquals("사장님", pm.getNickName());
		assertEquals(1, pm.getLogin());
		// The owner account is stored with user type "c". A normal user gets "n", as the later
		// tests show.
		assertEquals("c", pm.getUserType());
		assertEquals("owner@example.com 사장님 1 c", userRows());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.popview_btn2));
		// Once logged in, the header's right button is hidden on tab 5.
		assertEquals(View.GONE, main.rightBtn.getVisibility());

		// btn_mystore is visible only for an owner: it is GONE for a normal user and when logged
		// out.
		assertEquals(View.VISIBLE, home().findViewById(R.id.btn_mystore).getVisibility());
		int[] buttons = { R.id.btn_mystore, R.id.btn_favorite, R.id.btn_coupon, R.id.btn_setting };
		Class<?>[] screens = { MyStore.class, Favorite.class, CouponMgmt.class, SettingMgmt.class };
		// Each button opens its screen inside Tab5's group. onBackPressed returns to MyHome, so
		// home() finds the menu again on the next pass.
		for (int i = 0; i < buttons.length; i++) {
			home().findViewById(buttons[i]).performClick();
			assertTrue(screens[i].isInstance(Tab5.group.getCurrentActivity()));
			Tab5.group.onBackPressed();
		}
		home().findViewById(R.id.btn_profile).performClick();
		// Profile starts as a separate activity and not inside the group.
		assertEquals(Profile.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void phoneCheckAcceptsTheCodeTheStandInIssued() throws Exception {
		// No MainTab here: both phone-check screens are built from their own intents.
		Host.startServer();
		final PhoneAuth1 p1 = Robolectric.buildActivity(PhoneAuth1.class, new Intent()).setup().get();
		type(p1, R.id.edit_input_phone, "010-123-45");
		// A number that is too short is refused with a toast.
		assertEquals("휴대폰 번호를 정확히 입력해 주세요.", toastAfter(() -> p1.findViewById(R.id.next).performClick()));
		type(p1, R.id.edit_input_phone, "010-1234-5678");
		assertEquals("인증번호가 발송되었습니다.", toastAfter(() -> p1.findViewById(R.id.next).performClick()));
		// PhoneAuth1 starts PhoneAuth2 for a result, and that request's intent is kept to answer
		// it later.
		Intent i2 = shadowOf(p1).getNextStartedActivityForResult().intent;
		// The code is read from the server's table, since the app must not hold it.
		String code = (String) Host.server.db().value("SELECT code FROM phone_auth WHERE phone = '01012345678'");
		assertFalse("the code reaches the phone by SMS only", code.equals(ILocalSingleton.getInstance().auth_num));

		final PhoneAuth2 p2 = Robolectric.buildActivity(PhoneAuth2.class, i2).setup().get();
		// The wrong code is "0000", or "1111" when the issued code happens to be "0000", so it
		// never matches.
		type(p2, R.id.edit_input_phone, code.equals("0000") ? "1111" : "0000");
		assertEquals("인증번호 4자리를 정확히 입력해 주세요.", toastAfter(() -> p2.findViewById(R.id.next).performClick()));
		assertFalse(p2.isFinishing());
		type(p2, R.id.edit_input_phone, code);
		p2.findViewById(R.id.next).performClick();
		Host.waitFor("the code accepted", p2::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p2).getResultCode());
		// A successful check writes "1" to buy.txt in the app's files directory.
		assertEquals("1", read(new File(p2.getFilesDir(), "buy.txt")));
		// Returning RESULT_OK to PhoneAuth1 makes it finish as well.
		shadowOf(p1).receiveResult(i2, Activity.RESULT_OK, null);
		assertTrue(p1.isFinishing());
	}

	@Test
	public void findIdAndPasswordAnswerFromTheStoredAccounts() throws Exception {
		Login login = openLogin();
		login.findViewById(R.id.text_find_id).performClick();
		final FindID id = Robolectric.buildActivity(FindID.class, next()).setup().get();
		type(id, R.id.edit_nickname, "테스터");
		// The found id is shown in a dialog. dialogAfter skips the progress dialog that comes
		// before it.
		assertEquals("user@example.com 입니다.", dialogAfter(id.findViewById(R.id.next)));
		type(id, R.id.edit_nickname, "없는닉네임");
		assertEquals("해당 닉네임으로 가입한 정보가 없습니다.", toastAfter(() -> id.findViewById(R.id.next).performClick()));

		login.findViewById(R.id.text_find_passwd).performClick();
		final FindPasswd pw = Robolectric.buildActivity(FindPasswd.class, next()).setup().get();
		type(pw, R.id.edit_find_passwd, "user@example.com");
		// The expected message includes its trailing space, because the match is exact.
		assertEquals("user@example.com 이메일로 임시 비밀번호가 발급되었습니다. ", dialogAfter(pw.findViewById(R.id.next)));
		// The temporary password replaces the one stored on the server.
		assertFalse("test1234".equals(Host.server.db().value("SELECT pw FROM users WHERE u_id = 'user@example.com'")));
		type(pw, R.id.edit_find_passwd, "nobody@example.com");
		assertEquals("이 이메일로 가입한 정보가 없습니다.", toastAfter(() -> pw.findViewById(R.id.next).performClick()));
	}

	@Test
	public void myPageMenuSendsToLoginWhenLoggedOut() throws Exception {
		startOnTab5();
		assertEquals(View.GONE, home().findViewById(R.id.btn_mystore).getVisibility());
		// When logged out, each of these four buttons starts Login and leaves MyHome as the
		// group's current screen.
		for (int button : new int[] { R.id.btn_profile, R.id.btn_favorite, R.id.btn_coupon, R.id.btn_setting }) {
			home().findViewById(button).performClick();
			assertEquals(Login.class.getName(), next().getComponent().getClassName());
			assertTrue(Tab5.group.getCurrentActivity() instanceof MyHome);
		}
		// These three screens open without a login.
		int[] buttons = { R.id.btn_inform, R.id.btn_inquiry, R.id.btn_version };
		Class<?>[] screens = { Inform.class, Inquiry.class, Version.class };
		for (int i = 0; i < buttons.length; i++) {
			home().findViewById(buttons[i]).performClick();
			assertTrue(screens[i].isInstance(Tab5.group.getCurrentActivity()));
			Tab5.group.onBackPressed();
		}
	}

	@Test
	public void profileShowsAndSavesTheStoredProfileAndPicture() throws Exception {
		Host.startServer();
		// Setting an age the spinner cannot show sets up the check further down.
		Host.server.db().update("UPDATE users SET age = 120 WHERE u_id = 'user@example.com'");
		// Clearing the picture makes sure the wait below sees a picture loaded by this Profile.
		ILocalSingleton.getInstance().user_img = null;
		login(openLogin(), "user@example.com", "test1234");
		home().findViewById(R.id.btn_profile).performClick();
		Intent open = next();
		ActivityController<Profile> pc = Robolectric.buildActivity(Profile.class, open).setup();
		final Profile p = pc.get();
		Host.waitFor("the stored picture", () -> ILocalSingleton.getInstance().user_img != null);
		assertEquals("테스터", text(p, R.id.edit_nick));
		assertEquals("맛집 탐방 중", text(p, R.id.edit_content));
		assertEquals(R.id.radio_man, ((RadioGroup) p.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
		// an age outside 10-99 is not taken: the spinner shows 25
		assertEquals("25세", text(p, R.id.edit_age));

		p.findViewById(R.id.profile_img_btn).performClick();
		// Profile is paused while the picture screen is in front and resumed afterwards, as
		// returning to it would do.
		pc.pause();
		ProfilePictureMgmt pick = Robolectric.buildActivity(ProfilePictureMgmt.class, next()).setup().get();
		// Item 1 of the choice dialog starts the album pick for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = shadowOf(pick).getNextStartedActivityForResult().intent;
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The content resolver serves the PNG bytes made by png() for the picked uri.
		shadowOf(pick.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
		shadowOf(pick).receiveResult(album, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(pick.isFinishing());
		pc.resume();

		type(p, R.id.edit_nick, "사장님"); // the owner's nickname
		assertEquals("중복된 닉네임이 존재합니다.", toastAfter(() -> p.findViewById(R.id.next).performClick()));
		type(p, R.id.edit_nick, "새닉네임");
		type(p, R.id.edit_content, "상태 바꿈");
		((Spinner) p.findViewById(R.id.edit_age_spinner)).setSelection(30);
		((RadioGroup) p.findViewById(R.id.radioGroup1)).check(R.id.radio_woman);
		assertEquals("프로필이 저장되었습니다.", toastAfter(() -> p.findViewById(R.id.next).performClick()));
		assertEquals("새닉네임", new PreferencesManager(p).getNickName());
		// The uploaded picture is stored on the server as img_id "up1".
		assertEquals("새닉네임 40 female 상태 바꿈 up1", Host.server.db().value(
				"SELECT CONCAT_WS(' ', nick_nm, age, sex, my_stat, img_id) FROM users WHERE u_id = 'user@example.com'"));

		// A second Profile built from the same intent shows what the server now holds.
		final Profile again = Robolectric.buildActivity(Profile.class, open).setup().get();
		Host.waitFor("the saved picture", () -> ILocalSingleton.getInstance().user_img != null);
		assertEquals("새닉네임", text(again, R.id.edit_nick));
		assertEquals("40세", text(again, R.id.edit_age));
		assertEquals("상태 바꿈", text(again, R.id.edit_content));
		assertEquals(R.id.radio_woman, ((RadioGroup) again.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
	}

	@Test
	public void settingsChangePasswordPushLogoutAndWithdrawal() throws Exception {
		login(openLogin(), "user@example.com", "test1234");
		home().findViewById(R.id.btn_setting).performClick();
		final Activity settings = Tab5.group.getCurrentActivity();
		final CheckBox push = (CheckBox) settings.findViewById(R.id.push_chk);
		Host.waitFor("the server's push flag", push::isChecked);
		// Both btn_push and a tap on the checkbox itself toggle the flag. Each wait needs the
		// server column and the checkbox to agree.
		settings.findViewById(R.id.btn_push).performClick();
		Host.waitFor("push off", () -> "N".equals(pushFlag()) && !push.isChecked());
		push.performClick();
		Host.waitFor("push on", () -> "Y".equals(pushFlag()) && push.isChecked());

		settings.findViewById(R.id.btn_change_pw).performClick();
		// ChangePasswd opens inside the group, and the header's right button saves it.
		Activity change = Tab5.group.getCurrentActivity();
		assertTrue(change instanceof ChangePasswd);
		type(change, R.id.editText2, "wrong1");
		type(change, R.id.editText3, "newpw99");
		type(change, R.id.editText1, "newpw99");
		// A wrong current password is refused even though the two new fields match.
		assertEquals("현재 비밀번호가 맞지 않습니다.", toastAfter(() -> main.rightBtn.performClick()));
		type(change, R.id.editText2, "test1234");
		assertEquals("비밀번호가 설정되었습니다.", toastAfter(() -> main.rightBtn.performClick()));
		// The header still offers 로그아웃, so changing the password does not log the user out.
		assertTrue(Host.texts(main.getWindow().getDecorView()).contains("로그아웃"));

		settings.findViewById(R.id.btn_logout).performClick();
		// The logout is confirmed through the popup's bluetooth_popup_open_btn.
		ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_popup_open_btn).performClick();
		PreferencesManager pm = new PreferencesManager(main);
		assertEquals(0, pm.getLogin());
		assertEquals("", pm.getNickName());
		// Logging out keeps the provider row but sets its login to 0. The tab host also returns to
		// tab 0.
		assertEquals("user@example.com 테스터 0 n", userRows());
		assertEquals(0, main.getTabHost().getCurrentTab());

		// Only the new password logs in now.
		login(openLogin(), "user@example.com", "newpw99");
		assertEquals("user@example.com 테스터 1 n", userRows());
		home().findViewById(R.id.btn_setting).performClick();
		Tab5.group.getCurrentActivity().findViewById(R.id.btn_out).performClick();
		Unregister out = Robolectric.buildActivity(Unregister.class, next()).setup().get();
		type(out, R.id.edit_content, "이사 갑니다");
		out.findViewById(R.id.next).performClick();
		// Withdrawal is confirmed in a popup. It removes the server row and the provider row and
		// clears the stored email.
		assertEquals("탈퇴 처리 되었습니다..", toastAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_popup_open_btn).performClick()));
		assertNull(Host.server.db().value("SELECT u_id FROM users WHERE u_id = 'user@example.com'"));
		assertEquals("", userRows());
		assertEquals("", pm.getEmail());
		assertEquals(0, pm.getLogin());
	}

	@Test
	public void pushSettingsAndSnsLinkInTab5() throws Exception {
		login(openLogin(), "user@example.com", "test1234");
		// open() shows PushMgmt inside Tab5 the way MyHome would.
		final Activity push = open("PushMgmt", PushMgmt.class);
		// These options are shown through the selected state, not a checked state.
		Host.waitFor("the server's push flag", () -> push.findViewById(R.id.push_check4).isSelected());
		assertTrue(push.findViewById(R.id.push_check1).isSelected());
		push.findViewById(R.id.push_check1).performClick();
		push.findViewById(R.id.push_check4).performClick();
		Host.waitFor("push off", () -> "N".equals(pushFlag()));
		// Turning push_check1 off clears the GPS preference, and turning push_check4 off sets the
		// server's push column to "N".
		assertFalse(new PreferencesManager(push).getGps());
		Tab5.group.onBackPressed();
		final Activity reopened = open("PushMgmt", PushMgmt.class);
		// The reopened screen reads push_check1 and push_check2 from the preferences and
		// push_check4 from the server, after a progress dialog that has to close first.
		assertFalse(reopened.findViewById(R.id.push_check1).isSelected());
		assertTrue(reopened.findViewById(R.id.push_check2).isSelected());
		Host.waitFor("the stored push flag", () -> !reopened.findViewById(R.id.push_check4).isSelected() && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		Tab5.group.onBackPressed();

		final SnsLink sns = (SnsLink) open("SnsLink", SnsLink.class);
		assertEquals("설정된 계정이 없습니다.", text(sns, R.id.txt_twt));
		((ToggleButton) sns.findViewById(R.id.toggleButton1)).setChecked(true);
		sns.findViewById(R.id.button1).performClick();
		// The web page intent is started only after a server round trip.
		Host.waitFor("the OAuth page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent web = next();
		// MainTab goes to the background while SnsWebView is in front.
		away();
		Activity view = Robolectric.buildActivity(SnsWebView.class, web).setup().get();
		String url = shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(web.getStringExtra("url"), url);
		assertTrue(url.startsWith(Host.server.getBaseUrl() + "/api/android_user_oauth_twitter.php?id=user@example.com"));
		// The shadow WebView does not fetch the URL, so the test opens it directly to have the
		// server link the account.
		new URL(url).openStream().close(); // what the page load does on the server
		view.finish();
		// Bringing MainTab back is what produces the toast, and SnsLink then shows the new link
		// state.
		assertEquals("적용되었습니다.", toastAfter(this::back));
		assertEquals("연동 중입니다.", text(sns, R.id.txt_twt));
		assertEquals(1, ILocalSingleton.getInstance().twt);
		assertEquals("Y", Host.server.db().value("SELECT twi_post FROM users WHERE u_id = 'user@example.com'"));

		((ToggleButton) sns.findViewById(R.id.toggleButton1)).setChecked(false);
		// Turning the link off needs no web page, and the toast comes straight from the button.
		assertEquals("적용되었습니다.", toastAfter(() -> sns.findViewById(R.id.button1).performClick()));
		assertEquals("연동 중이 아닙니다.", text(sns, R.id.txt_twt));
		assertEquals("N", Host.server.db().value("SELECT twi_post FROM users WHERE u_id = 'user@example.com'"));
	}

	@Test
	public void versionShowsBothAndANewerOneOpensTheMarket() throws Exception {
		startOnTab5();
		home().findViewById(R.id.btn_version).performClick();
		final Activity same = Tab5.group.getCurrentActivity();
		// new_version comes from the server's appver setting and current_version from the
		// installed versionName.
		Host.waitFor("the server's version", () -> "1.0".equals(text(same, R.id.new_version)));
		assertEquals("1.0", text(same, R.id.current_version));
		assertEquals("이미 최신 버전입니다.", toastAfter(() -> same.findViewById(R.id.btn).performClick()));
		Tab5.group.onBackPressed();

		// With a higher server version, the button opens the market page instead of showing the
		// toast.
		Host.server.db().update("UPDATE setting SET v = '1.1' WHERE k = 'appver'");
		home().findViewById(R.id.btn_version).performClick();
		final Activity newer = Tab5.group.getCurrentActivity();
		Host.waitFor("the newer version", () -> "1.1".equals(text(newer, R.id.new_version)));
		newer.findViewById(R.id.btn).performClick();
		Intent market = next();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.solberio.allilocal", market.getDataString());
		Tab5.group.onBackPressed();

		// an installed 1.9 is older than 1.10
		String app = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app).versionName = "1.9";
		// The versions are compared part by part, so 1.10 is newer than 1.9, while a plain string
		// or decimal comparison would put 1.10 below 1.9.
		Host.server.db().update("UPDATE setting SET v = '1.10' WHERE k = 'appver'");
		home().findViewById(R.id.btn_version).performClick();
		final Activity older = Tab5.group.getCurrentActivity();
		Host.waitFor("1.10", () -> "1.10".equals(text(older, R.id.new_version)));
		assertEquals("1.9", text(older, R.id.current_version));
		older.findViewById(R.id.btn).performClick();
		assertEquals("market://details?id=com.solberio.allilocal", next().getDataString());
	}

	// --- the rules ---

	@Test
	public void registerChecksTheFormInTheCodesOrder() throws Exception {
		final Register reg = Robolectric.buildActivity(Register.class, new Intent()).setup().get();
		// Each step fills the form and expects the first rule it breaks. The agreement box is
		// checked only from step 3 on (i > 2), so step 2 gets the agreement message even though
		// its email and passwords are bad.
		String[][] steps = {
				{ "", "a@b.kr", "abcd", "abcd", "모든 항목을 입력해 주세요." },
				{ "a", "bad", "x", "y", "닉네임은 2자 이상 입력해 주세요." },
				{ "새회원", "bad", "x", "y", "이용약관 및 개인정보취급정책에 동의해 주세요." },
				{ "새회원", "bad", "x", "y", "사용할 수 없는 이메일 주소입니다. 올바른 이메일을 입력해 주세요." },
				{ "새회원", "a@b.kr", "x", "y", "비밀번호가 서로 일치하지 않습니다." },
				{ "새회원", "a@b.kr", "abc", "abc", "비밀번호는 4자 이상 16자 이하로 입력해 주세요." },
				{ "새회원", "a@b.kr", "ab!cd", "ab!cd", "비밀번호는 영문, 숫자, _ 만 사용할 수 있습니다." } };
		for (int i = 0; i < steps.length; i++) {
			fillRegister(reg, steps[i][0], steps[i][1], steps[i][2], steps[i][3]);
			((CheckBox) reg.findViewById(R.id.check_agree)).setChecked(i > 2);
			assertEquals(steps[i][4], toastAfter(() -> reg.findViewById(R.id.next).performClick()));
		}
		// Every step stopped before any request was made, so no dialog was ever shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void loginRefusesAShortIdAndStoresANormalUser() throws Exception {
		final Login login = openLogin();
		// "u@e" is refused before any request, and Login stays open.
		type(login, R.id.edit_login_id, "u@e");
		type(login, R.id.edit_login_passwd, "test1234");
		assertEquals("아이디(이메일)와 비밀번호를 입력해 주세요.", toastAfter(() -> login.findViewById(R.id.next).performClick()));
		assertFalse(login.isFinishing());
		login(login, "user@example.com", "test1234");
		assertEquals("n", new PreferencesManager(login).getUserType());
		assertEquals("user@example.com 테스터 1 n", userRows());
		assertEquals(View.GONE, home().findViewById(R.id.btn_mystore).getVisibility());
	}

	@Test
	public void phoneNumberCheckedBeforeIsAcceptedOnlyForTheDevicesOwnNumber() throws Exception {
		Host.startServer();
		// The number is marked as verified on the server before the test starts.
		Host.server.db().update("INSERT INTO phone_auth (phone, code) VALUES ('01055556666', '1234')");
		final PhoneAuth1 p1 = Robolectric.buildActivity(PhoneAuth1.class, new Intent()).setup().get();
		type(p1, R.id.edit_input_phone, "01055556666");
		// Being verified is not enough on its own: the entered number also has to be the device's.
		assertEquals("자신의 핸드폰 번호를 입력해 주세요.", toastAfter(() -> p1.findViewById(R.id.next).performClick()));
		assertFalse(new File(p1.getFilesDir(), "buy.txt").exists());
		// With the device's line set to the same number in international form, the same tap
		// finishes PhoneAuth1 and writes buy.txt without asking for a code.
		shadowOf((TelephonyManager) p1.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821055556666");
		toastAfter(() -> p1.findViewById(R.id.next).performClick());
		assertTrue(p1.isFinishing());
		assertEquals("1", read(new File(p1.getFilesDir(), "buy.txt")));
	}

	// --- helpers ---

	private void startOnTab5() throws Exception {
		// Starts a server only when Host.server is unset, so tests that already started one keep
		// it.
		if (Host.server == null)
			Host.startServer();
		if (main == null)
			main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// Tab 5 has index 4, and its first child is MyHome.
		main.getTabHost().setCurrentTab(4);
		Host.waitFor("tab 5", () -> Host.tabChild(main, "tab_5") instanceof MyHome);
	}

	/** The header's "로그인" button on tab 5; MainTab goes to the background under Login. */
	private Login openLogin() throws Exception {
		startOnTab5();
		assertEquals("로그인", main.rightBtn.getText().toString());
		// The header's right button starts Login. away() then stops MainTab before Login is built
		// from that intent.
		main.rightBtn.performClick();
		Intent i = next();
		away();
		return Robolectric.buildActivity(Login.class, i).setup().get();
	}

	private void login(final Login login, String id, String pw) throws Exception {
		type(login, R.id.edit_login_id, id);
		type(login, R.id.edit_login_passwd, pw);
		login.findViewById(R.id.next).performClick();
		Host.waitFor("login", login::isFinishing);
		// MainTab is resumed after the login, so later checks on its header and menu see the new
		// login state.
		back();
	}

	private void away() {
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		in.callActivityOnPause(main);
		in.callActivityOnStop(main);
	}

	private void back() {
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		in.callActivityOnRestart(main);
		in.callActivityOnStart(main);
		in.callActivityOnResume(main);
		// Runs the work the restart and resume posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity home() {
		// Looks up MyHome by its id in the group's LocalActivityManager, so it finds the menu even
		// while another screen is in front.
		return Tab5.group.getLocalActivityManager().getActivity("MyHome");
	}

	/** As MyHome pushes its screens into Tab5. */
	private static Activity open(String id, Class<?> screen) {
		View v = Tab5.group.getLocalActivityManager().startActivity(id, new Intent(Tab5.group, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		v.setTag(id);
		Tab5.group.replaceView(v);
		// The new screen's posted work runs before it is returned as the group's current activity.
		shadowOf(Looper.getMainLooper()).idle();
		return Tab5.group.getCurrentActivity();
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fillRegister(Register reg, String nick, String email, String pw1, String pw2) {
		type(reg, R.id.edit_nickname, nick);
		type(reg, R.id.edit_email, email);
		type(reg, R.id.edit_passwd1, pw1);
		type(reg, R.id.edit_passwd2, pw2);
		((CheckBox) reg.findViewById(R.id.check_agree)).setChecked(true);
	}

	private static String toastAfter(Runnable action) throws Exception {
		// The reset lets the wait below see only a toast caused by this action.
		ShadowToast.reset();
		action.run();
		Host.waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The message of the dialog a tap brings after its progress dialog. */
	private static String dialogAfter(View tap) throws Exception {
		// ProgressDialog is a kind of AlertDialog, so the wait ignores it and returns the message
		// of the dialog that follows.
		ShadowAlertDialog.reset();
		tap.performClick();
		Host.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Object pushFlag() throws Exception {
		return Host.server.db().value("SELECT push FROM users WHERE u_id = 'user@example.com'");
	}

	/** The provider's user rows: id_email name login user_type. */
	private String userRows() {
		// Every row of the app's user content provider is joined without separators. When no user
		// is stored, the result is an empty string.
		Cursor c = main.getContentResolver().query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getString(c.getColumnIndex("id_email"))).append(' ').append(c.getString(c.getColumnIndex("name")))
					.append(' ').append(c.getInt(c.getColumnIndex("login"))).append(' ').append(c.getString(c.getColumnIndex("user_type")));
		c.close();
		return rows.toString();
	}

	private static byte[] png() {
		// A 40×30 bitmap in one colour, encoded as PNG at quality 100, is the picture returned by
		// the album pick.
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		// The buffer is sized to the file's length and filled by a single read. Here that file is
		// the one-character buy.txt.
		byte[] b = new byte[(int) f.length()];
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}
}
