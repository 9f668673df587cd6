/*
 * Robolectric tests that drive the tab screens of MainTab against the local HTTP server that Host
 * starts, then check what the screens show and what the server stores. Each test launches MainTab
 * through Host.start at fixed coordinates and switches tabs with tab(). Server work runs off the
 * main thread, so every check that depends on an answer polls with Host.waitFor. Rows are read by
 * building them through the adapter's getView rather than from the views on screen. Server rows
 * are changed through db() in the middle of a test to get each kind of answer, and the @Before
 * resets clear static state so that nothing from an earlier test carries over.
 */
package com.solberio.allilocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberio.allilocal.db.DBAdapter;
import com.solberio.allilocal.manager.CouponListAdapter;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.tab1.LocationSetting;
import com.solberio.allilocal.tab2.CouponCompanyDetail;
import com.solberio.allilocal.tab2.CouponCompanyList;
import com.solberio.allilocal.tab2.Tab2;
import com.solberio.allilocal.tab3.Search;
import com.solberio.allilocal.tab3.SearchList;
import com.solberio.allilocal.tab3.Tab3;
import com.solberio.allilocal.tab4.Event;
import com.solberio.allilocal.tab4.EventDetail;
import com.solberio.allilocal.tab4.Opinion;
import com.solberio.allilocal.tab4.Sliding;
import com.solberio.allilocal.tab4.Tab4;
import com.solberio.allilocal.tab5.Tab5;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.Register;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.Db;

/** Issue 5: tabs 2, 3 and 4 (coupon companies, search, events), CouponCompanyDetail and Opinion. */
@RunWith(AppRunner.class)
public class Issue5TabsTest {
	/**
	 * Set by tests that need the tab host. Tests that build a single screen from its own intent
	 * leave it null.
	 */
	private MainTab main;

	@Before
	public void server() throws Exception {
		// The server is running before any test body starts, so a test can insert rows through
		// db() before MainTab loads its first page, as the paging tests do.
		Host.startServer();
		// a fresh process: no tab group and no open recent-word database left from another test
		Tab2.group = null;
		Tab3.group = null;
		Tab4.group = null;
		Tab5.group = null;
		// DBAdapter keeps its instance in the private static field "adapter", so reflection is the
		// only way this test reaches it.
		ReflectionHelpers.setStaticField(DBAdapter.class, "adapter", null);
	}

	@After
	public void stop() {
		// Stopping after every test means the next @Before always starts a new server. The
		// coupon-detail test has already stopped its server by the time this runs.
		Host.stopServer();
	}

	/** The stand-in's database, to change what the server holds while a screen is open. */
	private static Db db() throws Exception {
		return Host.server.db();
	}

	/**
	 * The index is 0-based but the child activity's tag is 1-based, so tab(1) waits for "tab_2",
	 * the coupon company list. The child is created asynchronously after setCurrentTab, so the
	 * method waits until the lookup finds it.
	 */
	private Activity tab(int index) throws Exception {
		main.getTabHost().setCurrentTab(index);
		Host.waitFor("tab " + index, () -> Host.tabChild(main, "tab_" + (index + 1)) != null);
		return Host.tabChild(main, "tab_" + (index + 1));
	}

	/** Scrolls the list to its end, as a user reaching the last row does. */
	private static void scrollToEnd(AbsListView list) {
		// The private mOnScrollListener field is read by reflection and called directly, because
		// no real scrolling happens here.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The call reports the last three rows as visible. With 20 rows it passes first 17,
		// visible 3 and total 20, so first + visible equals total, which is the usual end-of-list
		// test. Math.max keeps first at 0 when there are fewer than three rows.
		l.onScroll(list, Math.max(0, list.getCount() - 3), 3, list.getCount());
	}

	private static void waitCount(String what, final ListView list, final int n) throws Exception {
		// The adapter of a ListView that has footers also counts those footers, so n includes any
		// footer row.
		Host.waitFor(what + " " + n, () -> list.getAdapter().getCount() == n);
	}

	/** Waits for a first page (a list that fits on the screen may already ask for the next one), then scrolls. */
	private static void firstPageThenScroll(String what, final ListView list) throws Exception {
		// The later waitCount checks the exact total, so this wait only has to see that the first
		// page has arrived.
		Host.waitFor(what, () -> list.getAdapter().getCount() >= 15);
		scrollToEnd(list);
	}

	private static String row(ListView list, int pos, int id) {
		// A null convertView inflates a new row on every call, so the text shows the adapter's
		// data at that moment and not a recycled view.
		View v = list.getAdapter().getView(pos, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The rows' texts of one view, footers left out. */
	private static List<String> rows(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Footers come after the data rows, so stopping at count minus footers leaves them out. In
		// the recent-word list, the position right after the last word is therefore the footer.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			out.add(row(list, i, id));
		return out;
	}

	/** Picks a category in the coupon list's popup (0: all); returns how many the popup offered. */
	private static int chooseCategory(CouponCompanyList coupons, int position) {
		// The popup opens as the latest dialog. Its GridView holds one button per category, and
		// position 0 is "all".
		coupons.findViewById(R.id.cat).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.btn).performClick();
		// The count includes the "all" entry, so a count of 5 means four categories plus "all".
		return grid.getAdapter().getCount();
	}

	/** Answers the LocationSetting that MainTab (or a tab's screen through it) started with 서울 강남구. */
	private void setLocationToGangnam() {
		// Must be called right after the click that made MainTab start LocationSetting for a
		// result. Otherwise getNextStartedActivityForResult returns some other request or none.
		ShadowActivity shadowMain = Shadow.extract(main);
		ShadowActivity.IntentForResult forResult = shadowMain.getNextStartedActivityForResult();
		assertEquals(LocationSetting.class.getName(), forResult.intent.getComponent().getClassName());
		// The test builds LocationSetting itself from the recorded intent, because a started
		// activity does not come up on its own here.
		LocationSetting setting = Robolectric.buildActivity(LocationSetting.class, forResult.intent).setup().get();
		((Spinner) setting.findViewById(R.id.btn_sido)).setSelection(1);
		// The looper is idled between the two selections so the district spinner is filled for the
		// chosen city before its entry 1 is selected.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) setting.findViewById(R.id.btn_gugun)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		setting.findViewById(R.id.btn_set).performClick();
		assertTrue(setting.isFinishing());
		// Passing the result back to MainTab is what makes the open screen reload from the new
		// location.
		shadowMain.receiveResult(forResult.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
	}

	private static void login(String id, String pw) throws Exception {
		// Login is built on its own from an empty intent. Success shows only as the activity
		// finishing once the server has answered, and PreferencesManager then holds the logged-in
		// state.
		final Login login = Robolectric.buildActivity(Login.class, new Intent()).setup().get();
		((EditText) login.findViewById(R.id.edit_login_id)).setText(id);
		((EditText) login.findViewById(R.id.edit_login_passwd)).setText(pw);
		login.findViewById(R.id.next).performClick();
		Host.waitFor("login", () -> login.isFinishing());
	}

	private static Intent nextStarted() {
		// Each call takes the next recorded start off the queue. A test therefore calls this once
		// for every activity it expects to be started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Takes the coupon of the first row and confirms; returns the toast shown once the answer is in. */
	private static String take(ListView list) throws Exception {
		// The reset lets the check below see only a toast caused by this confirmation.
		ShadowToast.reset();
		list.getAdapter().getView(0, null, list).findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the confirm is handled without waiting for the server: the request is not made on the main thread
		shadowOf(Looper.getMainLooper()).runOneTask();
		// A null toast here shows the click itself produced no answer.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The toast arrives only after the background request completes.
		Host.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A picture of an event row, or null while it has none. */
	private static Object picture(ListView list, int pos) {
		// Row 0's fullImg drawable stays null until the adapter has a bitmap for that position.
		return ((ImageView) list.getAdapter().getView(pos, null, list).findViewById(R.id.fullImg)).getDrawable();
	}

	@Test
	public void couponCompaniesFilterByCategoryReloadOnLocationAndOpenTheCouponTab() throws Exception {
		// The coordinates fix the distances the rows show, such as the first company's 45m.
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		CouponCompanyList coupons = (CouponCompanyList) tab(1);
		ListView list = (ListView) coupons.findViewById(R.id.list);
		// Six companies with current coupons are listed before any filter is applied.
		waitCount("coupon companies", list, 6);
		assertEquals("카페 서현", row(list, 0, R.id.c_name));
		assertEquals("아메리카노 1+1", row(list, 0, R.id.c_des1));
		assertEquals("45m", row(list, 0, R.id.company_list_item_distance));

		// the category popup: all and the asset database's four names; 카페 keeps the two cafés
		assertEquals(5, chooseCategory(coupons, 2));
		waitCount("cafés", list, 2);
		assertEquals("로스터리 분당", row(list, 1, R.id.c_name));

		// the location button: LocationSetting's result reloads the list from 서울 강남구
		coupons.findViewById(R.id.loc).performClick();
		setLocationToGangnam();
		// The café filter still gives 2 rows after the reload, so the count alone would pass too
		// early. The "km" suffix on the first row's distance is what tells the reloaded list
		// apart.
		Host.waitFor("the list from 강남구", () -> list.getAdapter().getCount() == 2 && row(list, 0, R.id.company_list_item_distance).endsWith("km"));

		// a row opens CompanyDetail on its coupon tab
		list.getAdapter().getView(0, null, list).performClick();
		Intent detail = nextStarted();
		assertEquals(CompanyDetail.class.getName(), detail.getComponent().getClassName());
		// This boolean extra is what makes CompanyDetail open on its coupon tab, which is checked
		// through radio_btn2 below.
		assertTrue(detail.getBooleanExtra("coupone", false));
		// The chosen company reaches CompanyDetail through ILocalSingleton.company_detail and not
		// through the intent, so it is checked there.
		assertEquals("c08", ILocalSingleton.getInstance().company_detail.getString("_id"));
		final CompanyDetail company = Robolectric.buildActivity(CompanyDetail.class, detail).setup().get();
		Host.waitFor("the coupon tab", () -> ((RadioButton) company.findViewById(R.id.radio_btn2)).isChecked());
	}

	@Test
	public void couponRowCallDialsTheVirtualNumberAndAFailedLookupSaysSo() throws Exception {
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		CouponCompanyList coupons = (CouponCompanyList) tab(1);
		ListView list = (ListView) coupons.findViewById(R.id.list);
		// A new adapter with two rows built in the test reaches the call button without depending
		// on the server's rows. The second row has no "_id", which forces the failed lookup.
		CouponListAdapter adapter = new CouponListAdapter(coupons);
		adapter.setDataList(new ArrayList<JSONObject>(Arrays.asList(new JSONObject("{\"_id\":\"c08\",\"name\":\"카페 서현\"}"),
				new JSONObject("{\"name\":\"카페 서현\"}"))), 2);
		adapter.getView(0, null, list).findViewById(R.id.call).performClick();
		// The dial intent comes only after a server round trip. peekNextStartedActivity checks for
		// it without taking it off the queue, so nextStarted below still returns it.
		Host.waitFor("the call", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// The row data has no phone number, so the dialed number must come from the server's
		// answer for c08.
		assertEquals("tel:0507-1701-0008", nextStarted().getDataString());

		// a row without an id: the wait ends with the failure message
		adapter.getView(1, null, list).findViewById(R.id.call).performClick();
		Host.waitFor("the failure message", () -> "통신 오류입니다. 다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the progress dialog shown during the lookup is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void couponCompanyDetailTakesACouponAndShowsTheServersRefusals() throws Exception {
		// nothing in use starts CouponCompanyDetail: it is launched by its intent
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponCompanyDetail.class).putExtra("c_id", "c01");
		CouponCompanyDetail detail = Robolectric.buildActivity(CouponCompanyDetail.class, intent).setup().get();
		final ListView list = (ListView) detail.findViewById(R.id.list);
		// c01 has two coupons on the server.
		Host.waitFor("c01's coupons", () -> list.getAdapter().getCount() == 2);
		assertEquals("점심 코스 10% 할인", row(list, 0, R.id.title));
		assertEquals("25,000원", row(list, 0, R.id.price1));

		// a company without coupons: the footer opens the company all the same
		Intent none = new Intent(RuntimeEnvironment.getApplication(), CouponCompanyDetail.class).putExtra("c_id", "c02");
		ListView empty = (ListView) Robolectric.buildActivity(CouponCompanyDetail.class, none).setup().get().findViewById(R.id.list);
		// With no coupons, position 0 of the adapter is the footer, and that footer holds button2.
		empty.getAdapter().getView(0, null, empty).findViewById(R.id.button2).performClick();
		assertEquals(CompanyDetail.class.getName(), nextStarted().getComponent().getClassName());
		// The footer hands over its company through ILocalSingleton, just like a company row does.
		assertEquals("c02", ILocalSingleton.getInstance().company_detail.getString("_id"));

		// logged out: no stored user leads to Register, a stored but logged-out one to Login
		list.getAdapter().getView(0, null, list).findViewById(R.id.button).performClick();
		// At this point no user has been stored in this test.
		assertEquals(Register.class.getName(), nextStarted().getComponent().getClassName());
		login("user@example.com", "test1234");
		PreferencesManager pm = new PreferencesManager(detail);
		// setLogin(0) keeps the stored user but marks them as logged out, which is the case that
		// leads to Login. setLogin(1) below restores the login for the take() calls.
		pm.setLogin(0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.button).performClick();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		pm.setLogin(1);

		assertEquals("쿠폰이 발급되었습니다.", take(list));
		// Issuing a coupon lowers total_cnt on the server, read here as 49.
		assertEquals(49, ((Number) db().value("SELECT total_cnt FROM coupon WHERE id = 'cp01'")).intValue());
		// A second take by the same user is refused by the per-user limit.
		assertEquals("일인당 발급 받을 수 있는 쿠폰 갯수가 넘었습니다.", take(list));
		// the list on screen is older than the server's state
		db().update("UPDATE coupon SET total_cnt = 0 WHERE id = 'cp01'");
		// Once total_cnt is 0, the answer is the sold-out message instead of the per-user limit.
		assertEquals("발급 가능한 쿠폰이 모두 소진되었습니다.", take(list));
		db().update("UPDATE coupon SET e_date = DATEADD(DAY, -1, CURRENT_DATE) WHERE id = 'cp01'");
		// An expired coupon is reported as expired even though it is also sold out and already
		// taken by this user.
		assertEquals("기간이 지난 쿠폰이라 발급이 되지 않습니다.", take(list));
		// Only the first take wrote a user_coupon row, so none of the refusals stored anything.
		assertEquals(1L, ((Number) db().value("SELECT COUNT(*) FROM user_coupon WHERE coupon_id = 'cp01'")).longValue());
		// no answer at all: the network error
		Host.stopServer();
		// take() still ends, because the failed request shows the network-error toast.
		assertEquals(detail.getString(R.string.toast_network_err), take(list));
	}

	@Test
	public void searchListsMatchesKeepsRecentWordsAndShowsPopularOnes() throws Exception {
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		final Search search = (Search) tab(2);
		final ListView words = (ListView) search.findViewById(R.id.wordList);
		// The word list starts on the recommended words. search_word2 switches it to the popular
		// words, and search_word3 (used below) switches it to the recent words.
		Host.waitFor("recommended words", () -> words.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("커피", "한정식", "헤어"), rows(words, R.id.word_item));
		search.findViewById(R.id.search_word2).performClick();
		assertEquals(Arrays.asList("카페", "짜장", "네일"), rows(words, R.id.word_item));

		search.findViewById(R.id.search_btn).performClick();
		assertEquals("검색어를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		// With an empty query the tab stays on Search and no SearchList is pushed.
		assertTrue(Host.tabChild(main, "tab_3") instanceof Search);

		// Searching the first word twice must still save it only once, so the recent list ends
		// with two distinct words.
		for (String word : new String[] { "커피", "짜장", "커피" }) {
			((EditText) search.findViewById(R.id.search_edit)).setText(word);
			search.findViewById(R.id.search_btn).performClick();
			// After a search, SearchList takes Search's place as the child of tab_3, so it is
			// looked up again on every pass.
			final SearchList found = (SearchList) Host.tabChild(main, "tab_3");
			Host.waitFor("results of " + word, () -> found.getListAdapter().getCount() > 0);
			if (word.equals("커피")) {
				assertEquals(4, found.getListAdapter().getCount());
				assertEquals("커피", ((TextView) found.findViewById(R.id.textView1)).getText().toString());
				// a volume key leaves the results on screen
				found.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
				assertSame(found, Host.tabChild(main, "tab_3"));
				found.getListAdapter().getView(0, null, found.getListView()).performClick();
				assertEquals(CompanyDetail.class.getName(), nextStarted().getComponent().getClassName());
				assertEquals("c08", ILocalSingleton.getInstance().company_detail.getString("_id"));
			}
			// The header's left button goes back from SearchList to Search before the next word is
			// typed.
			main.findViewById(R.id.common_left_button).performClick();
		}
		final Search back = (Search) Host.tabChild(main, "tab_3");
		final ListView recent = (ListView) back.findViewById(R.id.wordList);
		back.findViewById(R.id.search_word3).performClick();
		List<String> saved = rows(recent, R.id.word_item);
		// The saved order is not checked, so later steps use indexOf to find each word.
		assertEquals(2, saved.size());
		assertTrue(saved.contains("커피") && saved.contains("짜장"));
		// the searched word counts towards the popular words
		back.findViewById(R.id.search_word2).performClick();
		assertTrue(rows(recent, R.id.word_item).contains("커피"));

		// picking a recent word searches it again
		back.findViewById(R.id.search_word3).performClick();
		// Tapping a saved word starts a new search and replaces Search with a new SearchList.
		recent.getAdapter().getView(saved.indexOf("짜장"), null, recent).performClick();
		final SearchList again = (SearchList) Host.tabChild(main, "tab_3");
		Host.waitFor("results of 짜장 again", () -> again.getListAdapter().getCount() == 1);
		// the back key goes back to the search
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		final Search last = (Search) Host.tabChild(main, "tab_3");
		final ListView recent2 = (ListView) last.findViewById(R.id.wordList);
		last.findViewById(R.id.search_word3).performClick();
		saved = rows(recent2, R.id.word_item);
		// del_item removes a single word. The one after it is checked through the rows that
		// remain.
		recent2.getAdapter().getView(saved.indexOf("커피"), null, recent2).findViewById(R.id.del_item).performClick();
		assertEquals(Arrays.asList("짜장"), rows(recent2, R.id.word_item));
		// With one word left, position 1 is the footer, which holds del_btn to clear the whole
		// list.
		recent2.getAdapter().getView(1, null, recent2).findViewById(R.id.del_btn).performClick();
		assertEquals(0, rows(recent2, R.id.word_item).size());
		// The database table is checked as well as the view, to show the words were deleted and
		// not just hidden.
		assertEquals(0, DBAdapter.openDatabase(last).selectSearchWordList().getCount());
	}

	@Test
	public void eventsAndExpiredEventsOpenTheirDetailAndTheBadgeCountsThem() throws Exception {
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// The header badge shows the number of current events before tab 4 has been opened.
		assertEquals("3", ((TextView) main.findViewById(R.id.news)).getText().toString());
		final Event event = (Event) tab(3);
		final ListView list = (ListView) event.findViewById(R.id.list);
		// Pictures download after the rows arrive, so the wait also needs the third row's image.
		Host.waitFor("current events with their images", () -> list.getAdapter().getCount() == 3
				&& ((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.fullImg)).getDrawable() != null);
		list.getAdapter().getView(0, null, list).findViewById(R.id.fullImg).performClick();
		Intent open = nextStarted();
		assertEquals(EventDetail.class.getName(), open.getComponent().getClassName());
		EventDetail detail = Robolectric.buildActivity(EventDetail.class, open).setup().get();
		assertEquals("카페 쿠폰 페스티벌", ((TextView) detail.findViewById(R.id.ex_group2)).getText().toString());
		assertTrue(((ShadowWebView) Shadow.extract(detail.findViewById(R.id.webview))).getLastLoadData().data.contains("참여 카페에서 쿠폰을 받아 가세요."));
		// its close button's back ends in finish(), which Robolectric's shadow of onBackPressed skips
		detail.finish();
		Intent closed = nextStarted();
		assertEquals(MainTab.class.getName(), closed.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP returns to the MainTab that is already running instead of
		// stacking a new one.
		assertTrue((closed.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// button_two switches the same ListView to the expired events.
		event.findViewById(R.id.button_two).performClick();
		Host.waitFor("expired events", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.fullImg).performClick();
		// The event title reaches EventDetail as the "title" extra.
		assertEquals("오픈 기념 이벤트", nextStarted().getStringExtra("title"));
	}

	@Test
	public void opinionIsSentAndStoredAndAnEmptyOneIsRefused() throws Exception {
		// nothing starts Opinion: it is launched by its intent once tab 4, whose group its dialogs use, was shown
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		tab(3);
		login("user@example.com", "test1234");
		final Opinion opinion = Robolectric.buildActivity(Opinion.class, new Intent()).setup().get();
		opinion.findViewById(R.id.btn_opinion).performClick();
		// An empty opinion is refused with a toast and no request is made.
		assertEquals(opinion.getString(R.string.toast_inquiry_invalid), ShadowToast.getTextOfLatestToast());
		final EditText text = (EditText) opinion.findViewById(R.id.edit_opinion);
		text.setText("지도에 주차장도 보여 주세요.");
		opinion.findViewById(R.id.btn_opinion).performClick();
		Host.waitFor("the opinion sent", () -> "등록되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// The field is cleared only after the server has confirmed the opinion.
		assertEquals("", text.getText().toString());
		// The opinion is stored under the logged-in user's id with kind "etc".
		assertEquals("etc", db().value("SELECT kind FROM inquiry WHERE u_id = ? AND content = ?", "user@example.com", "지도에 주차장도 보여 주세요."));
	}

	@Test
	public void couponCompaniesPageBy15AndPageAgainAfterACategoryChange() throws Exception {
		// Every active company that has no coupon gets one valid for nine days, so the list of
		// companies with coupons needs a second page.
		db().update("INSERT INTO coupon (id, c_id, name, s_date, e_date) SELECT 'x' || id, id, name || ' 쿠폰', CURRENT_DATE, "
				+ "DATEADD(DAY, 9, CURRENT_DATE) FROM company WHERE status <> '0' AND id NOT IN (SELECT c_id FROM coupon)");
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		CouponCompanyList coupons = (CouponCompanyList) tab(1);
		ListView list = (ListView) coupons.findViewById(R.id.list);
		firstPageThenScroll("first page", list);
		// A page holds 15 rows, so scrolling to the end loads the rest and the list reaches 20.
		waitCount("both pages", list, 20);
		chooseCategory(coupons, 1);
		// The 음식 category has 7 companies, which fits on one page, so no scroll is needed.
		waitCount("음식", list, 7);
		chooseCategory(coupons, 0);
		// Switching back to "all" starts paging over from the first page, so the second page has
		// to be requested again.
		firstPageThenScroll("all again", list);
		waitCount("all again, both pages", list, 20);
	}

	@Test
	public void searchResultsPageBy15AndPageAgainAfterTheLocationChanges() throws Exception {
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		Search search = (Search) tab(2);
		((EditText) search.findViewById(R.id.search_edit)).setText("분당");
		search.findViewById(R.id.search_btn).performClick();
		final SearchList found = (SearchList) Host.tabChild(main, "tab_3");
		final ListView list = found.getListView();
		firstPageThenScroll("first page", list);
		waitCount("both pages", list, 20);

		// The header's address area makes MainTab start LocationSetting for a result, which
		// setLocationToGangnam then answers.
		main.findViewById(R.id.common_addr_layout).performClick();
		setLocationToGangnam();
		// The reload starts again at page one. The "km" distance shows the results now come from
		// the new location.
		Host.waitFor("the results from 강남구", () -> list.getAdapter().getCount() >= 15 && row(list, 0, R.id.company_list_item_distance).endsWith("km"));
		scrollToEnd(list);
		waitCount("both pages again", list, 20);
	}

	@Test
	public void expiredEventsPageBy15AfterTheShortCurrentList() throws Exception {
		// SYSTEM_RANGE(1, 16) adds 16 events that ended between 41 and 56 days ago, each 10 days
		// after its start.
		db().update("INSERT INTO event (title, content, img_id, s_date, e_date) SELECT '지난 행사 ' || X, '<p>끝</p>', 'iev4', "
				+ "DATEADD(DAY, -50 - X, CURRENT_DATE), DATEADD(DAY, -40 - X, CURRENT_DATE) FROM SYSTEM_RANGE(1, 16)");
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		final Event event = (Event) tab(3);
		final ListView list = (ListView) event.findViewById(R.id.list);
		waitCount("current events", list, 3);
		event.findViewById(R.id.button_two).performClick();
		firstPageThenScroll("expired, first page", list);
		// The 2 seeded expired events plus the 16 added make 18, loaded as a page of 15 and then
		// 3.
		waitCount("expired, both pages", list, 18);
	}

	@Test
	public void eventPicturesStayWithTheirEventsWhenTheSegmentChangesBeforeTheyArrive() throws Exception {
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// pictures are downloaded only when the test lets them
		final Queue<Runnable> downloads = new ConcurrentLinkedQueue<Runnable>();
		// Every AsyncTask's background work now goes into the queue and runs only when the test
		// polls it.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		final Event event = (Event) tab(3);
		final ListView list = (ListView) event.findViewById(R.id.list);
		waitCount("current events", list, 3);
		event.findViewById(R.id.button_two).performClick();
		waitCount("expired events", list, 2);
		// the three current events' pictures arrive after the switch
		for (int i = 0; i < 3; i++)
			downloads.poll().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(picture(list, 0));
		assertNull(picture(list, 1));
		// What remains are the expired events' own downloads, and these do fill the rows.
		while (!downloads.isEmpty())
			downloads.poll().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(picture(list, 0));
		assertNotNull(picture(list, 1));
	}

	@Test
	public void slidingTakesATouch() {
		// nothing starts Sliding: it is launched by its intent
		Sliding sliding = Robolectric.buildActivity(Sliding.class, new Intent()).setup().get();
		// A down event at (10,10) is not consumed: dispatchTouchEvent returns false.
		assertFalse(sliding.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}
}
