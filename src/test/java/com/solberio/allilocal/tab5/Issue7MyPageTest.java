/*
 * Runs tab 5's "my page" screens end to end under Robolectric, against a server that Host starts
 * before each test and stops after it. Every test begins with loggedIn, which opens MainTab on tab
 * 5, logs in through Login and returns whatever tab 5 then shows. Screens inside the tab are
 * reached with shown or pushed, which poll Host.tabChild. Screens opened by plain intents are
 * rebuilt from the intent the shadow recorded (started) with Robolectric.buildActivity. Races
 * between a list request and a radio switch are staged by holding the server database's monitor
 * while asking watches thread stacks for the request in flight.
 */
package com.solberio.allilocal.tab5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solberio.allilocal.AppRunner;
import com.solberio.allilocal.Host;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CallManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.PhoneAuth1;
import com.solberio.allilocal.user.PhoneAuth2;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: tab 5's "my page" jobs, logged in through the tab's own login button, on the stand-in. */
@RunWith(AppRunner.class)
public class Issue7MyPageTest {
	/**
	 * Set by loggedIn; shown and pushed read it, so they only work after loggedIn has run.
	 */
	private MainTab main;

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@After
	public void stop() {
		Host.stopServer();
	}

	/** The start, tab 5, then its header's "로그인" as user@example.com. */
	private Activity loggedIn() throws Exception {
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// Index 4 is the fifth tab, which is why the child looked up next is named tab_5.
		main.getTabHost().setCurrentTab(4);
		// The tab's child changes after the switch, not within it, so the header click waits until
		// MyHome is in place.
		Host.waitFor("tab 5", () -> Host.tabChild(main, "tab_5") instanceof MyHome);
		main.findViewById(R.id.common_right_button).performClick();
		// Robolectric records the start without running Login, so the activity is built by hand
		// from the recorded intent.
		final Login login = Robolectric.buildActivity(Login.class, started(main)).setup().get();
		((EditText) login.findViewById(R.id.edit_login_id)).setText("user@example.com");
		((EditText) login.findViewById(R.id.edit_login_passwd)).setText("test1234");
		login.findViewById(R.id.next).performClick();
		// Login finishing marks a successful login; the child returned is whatever tab 5 shows
		// after it.
		Host.waitFor("login", () -> login.isFinishing());
		return Host.tabChild(main, "tab_5");
	}

	/** The activity tab 5 shows once it is an instance of cls. */
	private <T extends Activity> T shown(final Class<T> cls) throws Exception {
		// The group swaps its child in response to clicks, so this polls first; the cast on the
		// next line would fail if it ran before the swap.
		Host.waitFor(cls.getSimpleName(), () -> cls.isInstance(Host.tabChild(main, "tab_5")));
		return cls.cast(Host.tabChild(main, "tab_5"));
	}

	/** Pushes cls into Tab5's group under its own name, as the tab's screens push theirs. */
	private <T extends Activity> T pushed(Class<T> cls) throws Exception {
		Intent i = new Intent(Tab5.group, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The simple class name is the id in the group's LocalActivityManager, so a second push of
		// the same class addresses the same entry.
		Tab5.group.replaceView(Tab5.group.getLocalActivityManager().startActivity(cls.getSimpleName(), i).getDecorView());
		return shown(cls);
	}

	private static Intent started(Activity from) {
		// getNextStartedActivity consumes what it returns, so each call yields the next unread
		// start. The application's record is the fallback for starts made through the application
		// context; null when neither has one.
		Intent i = shadowOf(from).getNextStartedActivity();
		return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static List<String> texts(Activity a) {
		// Runs posted main-looper tasks first, so text set by callbacks is in the views before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		return Host.texts(a.getWindow().getDecorView());
	}

	/** The texts of every row of a list, those scrolled out of sight too. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// getView with a null convertView builds each row afresh, so rows that the ListView has
		// not laid out are included. For an ExpandableListView the adapter is the flattened one:
		// only expanded groups contribute children, which is why tests call expandGroup before
		// rows.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	/** Whether cls's list request is on its way (its parameters read), the stand-in holding its answer. */
	private static boolean asking(Class<?> cls) {
		// A thread whose stack has a frame in cls's NetworkGetList and one in HttpClient.execute
		// has sent its request and is waiting for the answer. While a test holds the database
		// monitor, that answer is held back.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			// Joining the frames into one string lets a substring search cover the whole stack.
			String frames = Arrays.toString(stack);
			if (frames.contains(cls.getName() + "$NetworkGetList") && frames.contains("HttpClient.execute"))
				return true;
		}
		return false;
	}

	/** The coupons' names in the wallet's rows. */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.coupon_list_item_content)).getText().toString());
		return out;
	}

	@Test
	public void favouritesOpenDeleteAndListCalls() throws Exception {
		loggedIn().findViewById(R.id.btn_favorite).performClick();
		final Favorite fav = shown(Favorite.class);
		Host.waitFor("favourites", () -> fav.getListView().getCount() == 2);
		assertTrue(texts(fav).containsAll(Arrays.asList("서현골 한정식", "카페 서현")));

		ListView list = fav.getListView();
		// A detached row built by the adapter: clicking it, and its delete button, runs the
		// listeners the adapter set on it.
		View row = list.getAdapter().getView(1, null, list);
		row.performClick();
		// The row click leaves the chosen company in ILocalSingleton.company_detail; that object
		// is what CallManager records below.
		JSONObject company = ILocalSingleton.getInstance().company_detail;
		final CompanyDetail detail = Robolectric.buildActivity(CompanyDetail.class, started(fav)).setup().get();
		Host.waitFor("its detail", () -> texts(detail).contains("카페 서현"));
		new CallManager(fav).call(company); // as the detail's call button does: recorded in the call table

		row.findViewById(R.id.delete).performClick();
		// Delete reloads the list from the server, so the count drops from 2 to 1.
		Host.waitFor("list reloaded without it", () -> fav.getListView().getCount() == 1);
		assertFalse(texts(fav).contains("카페 서현"));

		((RadioButton) fav.findViewById(R.id.f_button_two)).setChecked(true);
		// The second radio lists called companies: only the one called above, still shown although
		// it left the favourites.
		assertEquals(1, fav.getListView().getCount());
		assertTrue(texts(fav).containsAll(Arrays.asList("카페 서현", "[커피]", "분당구 서현동", "031-701-0008")));

		// 15 more favourites, c17 the newest: back on the favourites the list starts again from them
		String[] more = { "c02", "c03", "c04", "c05", "c06", "c07", "c09", "c10", "c11", "c12", "c13", "c14", "c15", "c16", "c17" };
		// Row n gets created = now + (n+1) minutes, so c17 (n = 14, +15 minutes) is the newest and
		// the favourite kept from before is the oldest.
		for (int n = 0; n < more.length; n++)
			Host.server.db().update("INSERT INTO favorite (u_id, c_id, created) VALUES ('user@example.com', ?, DATEADD(MINUTE, ?, CURRENT_TIMESTAMP))", more[n], n + 1);
		((RadioButton) fav.findViewById(R.id.f_button_one)).setChecked(true);
		final ListView favourites = fav.getListView();
		// Fifteen new rows fill a first page of 15, which pushes the older favourite onto the
		// second page.
		Host.waitFor("a full page", () -> favourites.getAdapter().getCount() == 15);
		// Row 0 is the newest favourite, c17.
		assertEquals("네일 앤 뷰티", ((TextView) favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.title)).getText().toString());
		// the end reached again and again (layout passes) before the next page arrives asks for it once
		AbsListView.OnScrollListener end = ReflectionHelpers.getField(favourites, "mOnScrollListener");
		for (int n = 0; n < 3; n++)
			end.onScroll(favourites, 12, 3, 15);
		Host.waitFor("the last one", () -> favourites.getAdapter().getCount() >= 16);
		// The sleep and idle give any duplicate page request time to arrive; a second request
		// would push the count past 16.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, favourites.getAdapter().getCount());
		// Index 15, the 16th row, is the older favourite that the second page brought.
		assertEquals("서현골 한정식", ((TextView) favourites.getAdapter().getView(15, null, favourites).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void couponWalletUsesACouponThatMovesToTheUsedList() throws Exception {
		Activity home = loggedIn();
		// the used list picked while the usable one is on its way shows the used ones alone
		final CouponMgmt wallet;
		// Inside this block the usable-list request is sent but unanswered, so the switch to the
		// used list happens with that request outstanding. The wait below then checks that the
		// late usable answer did not replace the two used coupons.
		synchronized (Host.server.db()) {
			home.findViewById(R.id.btn_coupon).performClick();
			wallet = shown(CouponMgmt.class);
			Host.waitFor("the usable coupons asked for", () -> asking(CouponMgmt.class));
			((RadioButton) wallet.findViewById(R.id.button_two)).setChecked(true);
		}
		// The adapter is null until the first answer arrives, so it is checked before the count.
		Host.waitFor("used coupons", () -> wallet.getListAdapter() != null && wallet.getListView().getCount() == 2);
		assertEquals(Arrays.asList("5,000원 할인", "설날 특가"), names(wallet.getListView()));
		((RadioButton) wallet.findViewById(R.id.button_one)).setChecked(true);
		Host.waitFor("usable coupons", () -> wallet.getListAdapter() != null && wallet.getListView().getCount() == 1);
		assertTrue(texts(wallet).contains("아메리카노 1+1"));

		ListView list = wallet.getListView();
		list.getAdapter().getView(0, null, list).performClick();
		// The row click opens a popup naming the company and the coupon; its open button uses the
		// coupon.
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(popup.getWindow().getDecorView()).contains("카페 서현 아메리카노 1+1"));
		popup.findViewById(R.id.beacon_popup_open_btn).performClick();
		// Both conditions are needed: the toast comes from the use, and the empty view appears
		// only after the usable list reloads with no rows.
		Host.waitFor("used", () -> "사용되었습니다.".equals(ShadowToast.getTextOfLatestToast())
				&& wallet.findViewById(R.id.coupon_empty).getVisibility() == View.VISIBLE);
		assertTrue(texts(wallet).contains("보유하신 쿠폰이 없습니다."));

		// used or expired: the one just used, the one used before and the expired one; none can be used
		((RadioButton) wallet.findViewById(R.id.button_two)).setChecked(true);
		// 3 = the 2 used coupons seen earlier + the one just used.
		Host.waitFor("used list", () -> wallet.getListView().getCount() == 3);
		assertTrue(rows(list).containsAll(Arrays.asList("아메리카노 1+1", "5,000원 할인", "설날 특가")));
		list.getAdapter().getView(2, null, list).performClick();
		// A row from the used list opens the same popup with its use button hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.beacon_popup_open_btn).getVisibility());
	}

	@Test
	public void noticesListAndOneNotice() throws Exception {
		// Notice n is dated 40 + n days back (41 to 52), so all twelve sort after the newer
		// notices already listed.
		for (int n = 1; n <= 12; n++) // older notices: a full first page, whose last row loads the next
			Host.server.db().update("INSERT INTO notice (title, content, created) VALUES (?, '', DATEADD(DAY, -40 - ?, CURRENT_TIMESTAMP))", "공지 " + n, n);
		loggedIn().findViewById(R.id.btn_inform).performClick();
		final Inform inform = shown(Inform.class);
		// 16 = fifteen notice rows plus the loading row at index 15.
		Host.waitFor("notices", () -> inform.getListView().getCount() == 16);
		inform.getListView().performItemClick(null, 15, 15); // the loading row: ignored
		assertTrue(texts(inform).containsAll(Arrays.asList("카페 쿠폰 페스티벌 오픈", "개인정보 처리방침 변경", "서비스 점검 안내")));
		// The date shown in row 0 must be yyyy-MM-dd; it is checked again in the detail page.
		String date = ((TextView) inform.getListView().getAdapter().getView(0, null, inform.getListView()).findViewById(R.id.ex_group1)).getText().toString();
		assertTrue(date.matches("\\d{4}-\\d{2}-\\d{2}"));

		inform.getListView().performItemClick(null, 0, 0);
		InformDetail detail = Robolectric.buildActivity(InformDetail.class, started(inform)).setup().get();
		assertTrue(texts(detail).contains("카페 쿠폰 페스티벌 오픈"));
		// InformDetail puts its page in with loadData, which the shadow records, so the HTML text
		// can be searched.
		String page = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadData().data;
		assertTrue(page.contains(date) && page.contains("이벤트 탭에서 확인하세요."));
	}

	@Test
	public void inquiriesAreSentAndListedWithTheirAnswers() throws Exception {
		loggedIn().findViewById(R.id.btn_inquiry).performClick();
		Inquiry inquiry = shown(Inquiry.class);

		inquiry.findViewById(R.id.btn_bug).performClick();
		final InquiryBug bug = Robolectric.buildActivity(InquiryBug.class, started(inquiry)).setup().get();
		// The first click has no content yet: it only toasts and does not finish the screen.
		bug.findViewById(R.id.btn_opinion).performClick();
		assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		((EditText) bug.findViewById(R.id.edit_opinion)).setText("지도를 크게 보여 주세요");
		bug.findViewById(R.id.btn_opinion).performClick();
		Host.waitFor("improvement sent", () -> bug.isFinishing());
		assertEquals("등록되었습니다.", ShadowToast.getTextOfLatestToast());

		inquiry.findViewById(R.id.btn_ads).performClick();
		final InquiryAds ads = Robolectric.buildActivity(InquiryAds.class, started(inquiry)).setup().get();
		((EditText) ads.findViewById(R.id.edit_opinion)).setText("배너 광고 문의");
		ads.findViewById(R.id.btn_opinion).performClick();
		// Only the content is filled, so the check asking for name, phone and content fires.
		assertEquals("업체명, 연락처, 내용을 모두 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		((EditText) ads.findViewById(R.id.edit_c_name)).setText("카페 서현");
		((EditText) ads.findViewById(R.id.edit_c_phone)).setText("031-701-0008");
		ads.findViewById(R.id.btn_opinion).performClick();
		Host.waitFor("alliance sent", () -> ads.isFinishing());

		inquiry.findViewById(R.id.btn_etc).performClick();
		final InquiryEtc etc = Robolectric.buildActivity(InquiryEtc.class, started(inquiry)).setup().get();
		((EditText) etc.findViewById(R.id.edit_opinion)).setText("탈퇴는 어디서 하나요?");
		etc.findViewById(R.id.btn_opinion).performClick();
		Host.waitFor("other sent", () -> etc.isFinishing());

		inquiry.findViewById(R.id.btn_reply).performClick();
		final InquiryReply replies = shown(InquiryReply.class);
		// Five groups, three of them the inquiries sent above.
		Host.waitFor("replies", () -> replies.getExpandableListAdapter() != null && replies.getExpandableListAdapter().getGroupCount() == 5);
		// Expanding group 4 puts its answer row into the flattened adapter that rows reads.
		replies.getExpandableListView().expandGroup(4);
		List<String> shown = rows(replies.getExpandableListView());
		assertTrue(shown.containsAll(Arrays.asList("지도를 크게 보여 주세요", "배너 광고 문의", "탈퇴는 어디서 하나요?", "미답변", "답변 완료",
				"리뷰 승인 후 3일 안에 적립됩니다.")));
		replies.onBackPressed();
		// Back from the replies leaves Inquiry's decor view on top of the group's history; this
		// compares identity, not equality.
		assertTrue(Tab5.group.back_history.get(Tab5.group.back_history.size() - 1) == inquiry.getWindow().getDecorView());
	}

	@Test
	public void pointsFromAPushMessage() throws Exception {
		loggedIn();
		// the intent the push notification carries (GCMIntentService)
		Intent push = new Intent(RuntimeEnvironment.getApplication(), PointMgmt.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Built directly from the notification's intent, without going through MainTab or the tab
		// group.
		final PointMgmt points = Robolectric.buildActivity(PointMgmt.class, push).setup().get();
		// The balance text begins with a space, hence " 5,000P".
		Host.waitFor("balance", () -> texts(points).contains(" 5,000P"));

		points.findViewById(R.id.btn_point_list).performClick();
		final PointList history = Robolectric.buildActivity(PointList.class, started(points)).setup().get();
		Host.waitFor("history", () -> history.getExpandableListAdapter() != null && history.getExpandableListAdapter().getGroupCount() == 4);
		// Group 1 is expanded so that its children count in rows.
		history.getExpandableListView().expandGroup(1);
		assertTrue(texts(history).containsAll(Arrays.asList("내가 보유한 포인트 :", " 5,000P")));
		assertTrue(rows(history.getExpandableListView()).containsAll(Arrays.asList("가입 축하 적립", "대기", "보류", "사진이 업체와 관련이 없습니다.", "승인")));
		// the purchases picked, and the points again while the purchases are on their way: points alone
		synchronized (Host.server.db()) {
			((RadioButton) history.findViewById(R.id.button_two)).setChecked(true);
			Host.waitFor("the purchases asked for", () -> asking(PointList.class));
			((RadioButton) history.findViewById(R.id.button_one)).setChecked(true);
		}
		Host.waitFor("the points again", () -> history.getExpandableListAdapter().getGroupCount() == 4);
		assertFalse(rows(history.getExpandableListView()).contains("상품구입"));

		// Purchase n is dated 5 + n days back; 16 rows is fifteen products plus the loading row at
		// index 15.
		for (int n = 1; n <= 14; n++) // older purchases: a full first page, whose last row loads the next
			Host.server.db().update("INSERT INTO point_log (u_id, type, title, point, product_id, created) VALUES "
					+ "('user@example.com', 1, '상품구입', 1000, 'p1', DATEADD(DAY, -5 - ?, CURRENT_TIMESTAMP))", n);
		points.findViewById(R.id.btn_my_product).performClick();
		final MyProductList products = Robolectric.buildActivity(MyProductList.class, started(points)).setup().get();
		Host.waitFor("products", () -> products.getListView().getCount() == 16);
		products.getListView().performItemClick(null, 15, 15); // the loading row: ignored
		assertTrue(texts(products).containsAll(Arrays.asList("아이스크림 교환권", "상품 1000원")));
		products.getListView().performItemClick(null, 0, 0);
		MyProductDetail detail = Robolectric.buildActivity(MyProductDetail.class, started(products)).setup().get();
		String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
		// MyProductDetail only loads a URL, so the test fetches that URL itself; Scanner with \A
		// reads the whole stream as a single token.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("아이스크림 교환권"));
		}
	}

	@Test
	public void buyingWithPointsNeedsThePointsAndAPhoneCheck() throws Exception {
		loggedIn();
		// Pushed straight into tab 5's group, in the same way the tab's screens push their own.
		final ProductList shop = pushed(ProductList.class);
		Host.waitFor("products", () -> shop.getListView().getCount() == 3);
		assertTrue(texts(shop).containsAll(Arrays.asList(" 5,000P", "아이스크림 교환권", "아메리카노 교환권", "영화 관람권", "10,000원")));

		// 10,000 points: refused on the spot
		shop.getListView().performItemClick(null, 2, 0);
		TakeProduct movie = Robolectric.buildActivity(TakeProduct.class, started(shop)).setup().get();
		// Cleared so that assertNull below proves this click opened no dialog.
		ShadowAlertDialog.reset();
		movie.findViewById(R.id.btn_take).performClick();
		assertEquals("포인트가 부족합니다.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// 1,000 points, but no phone check yet: sent to PhoneAuth1
		shop.getListView().performItemClick(null, 0, 0);
		ActivityController<TakeProduct> screen = Robolectric.buildActivity(TakeProduct.class, started(shop)).setup();
		final TakeProduct ice = screen.get();
		ice.findViewById(R.id.btn_take).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("상품을 구매하려면 휴대폰 인증이 필요합니다. 인증하시겠습니까?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final PhoneAuth1 phone = Robolectric.buildActivity(PhoneAuth1.class, started(ice)).setup().get();
		((EditText) phone.findViewById(R.id.edit_input_phone)).setText("010-1234-5678");
		// Earlier starts are dropped so that the next start recorded is the code screen's.
		shadowOf(phone).clearNextStartedActivities(); // the code screen is the next one started
		phone.findViewById(R.id.next).performClick();
		// The code is sent by a request first; PhoneAuth2 is started for a result only after that
		// request returns.
		Host.waitFor("code sent", () -> shadowOf(phone).peekNextStartedActivityForResult() != null);
		IntentForResult codeScreen = shadowOf(phone).getNextStartedActivityForResult();
		PhoneAuth2 code = Robolectric.buildActivity(PhoneAuth2.class, codeScreen.intent).setup().get();
		// The number is stored without hyphens.
		String sms = (String) Host.server.db().value("SELECT code FROM phone_auth WHERE phone = '01012345678'"); // the code the SMS brings
		((EditText) code.findViewById(R.id.edit_input_phone)).setText(sms);
		code.findViewById(R.id.next).performClick();
		Host.waitFor("the code accepted", code::isFinishing);
		// Separately built activities don't pass results to each other here, so the result is
		// handed to PhoneAuth1 by hand; RESULT_OK finishes it.
		shadowOf(phone).receiveResult(codeScreen.intent, Activity.RESULT_OK, new Intent());
		assertTrue(phone.isFinishing());

		// back on the product: confirm and buy
		screen.pause().resume();
		ice.findViewById(R.id.btn_take).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("포인트로 이 상품을 구매하시겠습니까?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("bought", () -> ice.isFinishing());
		assertEquals("상품 구매가 완료되었습니다. 나의 상품관리에서 확인하세요.", ShadowToast.getTextOfLatestToast());

		final ProductList again = pushed(ProductList.class);
		// 5,000 − 1,000 = 4,000 points.
		Host.waitFor("lowered points", () -> texts(again).contains(" 4,000P"));
	}

	@Test
	public void ownerPagesLeadToTheAdInquiry() throws Exception {
		loggedIn();
		CompanyUserMgmt menu = pushed(CompanyUserMgmt.class);
		menu.findViewById(R.id.btn_intro).performClick();
		final CompanyUserIntro intro = shown(CompanyUserIntro.class);
		intro.findViewById(R.id.btn_intro).performClick();
		assertTrue(texts(shown(InquiryAds.class)).contains("광고/제휴 문의"));
		// The header's left button steps back inside the tab, so the intro page's view must be on
		// top of the history.
		shown(InquiryAds.class).findViewById(R.id.common_left_button).performClick(); // back to the owner page, in the tab
		assertTrue(Tab5.group.back_history.get(Tab5.group.back_history.size() - 1) == intro.getWindow().getDecorView());

		// Back again, to the owner menu.
		Tab5.group.onBackPressed();
		menu.findViewById(R.id.btn_ads).performClick();
		final CompanyUserAds owner = shown(CompanyUserAds.class);
		owner.findViewById(R.id.btn_ads).performClick();
		final InquiryAds ads = shown(InquiryAds.class);
		((EditText) ads.findViewById(R.id.edit_c_name)).setText("카페 서현");
		((EditText) ads.findViewById(R.id.edit_c_phone)).setText("031-701-0008");
		((EditText) ads.findViewById(R.id.edit_opinion)).setText("배너 광고 문의");
		ads.findViewById(R.id.btn_opinion).performClick();
		// After sending, the tab returns to the owner page instead of finishing anything; main
		// must still be running.
		Host.waitFor("sent, back on the owner page", () -> Tab5.group.back_history.get(Tab5.group.back_history.size() - 1) == owner.getWindow().getDecorView());
		assertFalse(main.isFinishing());
	}
}
