/*
 * Robolectric tests of tab 1's company detail screen and the screens it opens, run against a fresh
 * local server for each test. A test walks the app through the UI via detail(): start the app, tap
 * a company, then build each started activity with next(). The test then checks both what is shown
 * and what the server stored, reading the database through stored() or changing its rows to set up
 * a case. Host.waitFor idles the whole looper between steps, while stepUntil runs one task at a
 * time when a test must act while work is still under way. Several tests swap in local shadows
 * through @Config to observe finish results or WebView posts.
 */
package com.solberio.allilocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solberio.allilocal.manager.CouponeDetail;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.tab1.CompanyEdit;
import com.solberio.allilocal.tab1.CompanyMap;
import com.solberio.allilocal.tab1.CompanyPoint;
import com.solberio.allilocal.tab1.DetailCheckin;
import com.solberio.allilocal.tab1.DetailCheckinList;
import com.solberio.allilocal.tab1.DetailCoupon;
import com.solberio.allilocal.tab1.DetailGallery;
import com.solberio.allilocal.tab1.DetailMenu;
import com.solberio.allilocal.tab1.DetailMenuInside;
import com.solberio.allilocal.tab1.DetailWebReview;
import com.solberio.allilocal.tab1.DetailWebView;
import com.solberio.allilocal.tab3.PictureMgmt;
import com.solberio.allilocal.tab3.ThemeCheckin;
import com.solberio.allilocal.tab5.Favorite;
import com.solberio.allilocal.tab5.Tab5;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.user.Register;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;


/** Issue 4: the company detail and its screens, from tab 1's list on the stand-in. */
@RunWith(AppRunner.class)
public class Issue4DetailTest {
	/**
	 * The MainTab of the running app, set by detail(). myPage needs it, so a test must call
	 * detail() before myPage.
	 */
	private MainTab main;

	/**
	 * A fresh server for each test, so rows written by one test, such as coupon stock or reports,
	 * never reach the next.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@After
	public void stop() {
		Host.stopServer();
	}

	/** What the stand-in stored. */
	private static Object stored(String sql, Object... args) throws Exception {
		// Runs a query on the server's database and returns a single value. Tests cast it to
		// Number for counts and scores, or compare it as a string.
		return Host.server.db().value(sql, args);
	}

	/** The start, then a tap on the company's row in tab 1's list, until its detail is loaded. */
	private CompanyDetail detail(String name) throws Exception {
		// Every detail starts from the same fixed position; the companies the list shows and their
		// order come from the server's data for that point.
		main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		Host.waitFor("companies in tab 1", () -> {
			ListActivity list = (ListActivity) Host.tabChild(main, "tab_1");
			// More than one row is required, not just an adapter, so the wait does not stop on a
			// first partial fill.
			return list.getListAdapter() != null && list.getListView().getCount() > 1;
		});
		ListView lv = ((ListActivity) Host.tabChild(main, "tab_1")).getListView();
		ListAdapter a = lv.getAdapter();
		// Every row whose JSON name matches is clicked, and rows whose item is not a JSONObject
		// are skipped.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof JSONObject && name.equals(((JSONObject) a.getItem(i)).optString("name")))
				a.getView(i, null, lv).performClick();
		final CompanyDetail d = next(CompanyDetail.class);
		// The top-right button turns VISIBLE only after the detail has loaded, so it serves as the
		// loaded signal.
		Host.waitFor("detail of " + name, () -> d.findViewById(R.id.common_right_button).getVisibility() == View.VISIBLE);
		return d;
	}

	/** The activity the app started last, run. */
	private static <T extends Activity> T next(Class<T> cls) {
		// getNextStartedActivity takes the intent off the application's queue, so each call
		// consumes one started activity.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " not started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// launch would.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Runs the main looper a task at a time until cond holds, so what that task started is still under way. */
	private static void stepUntil(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// Unlike Host.waitFor, this runs at most one main-looper task between checks. The
		// condition can therefore catch a state such as a swapped adapter before later posted
		// tasks overwrite it.
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// When the looper is idle, a 5 ms sleep gives background threads time to post their
			// results.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private static String texts(Activity a) {
		return String.join(" ", Host.texts(a.getWindow().getDecorView()));
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the text "null", so contains checks never
		// throw.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static void waitToast(final String text) throws Exception {
		Host.waitFor("toast " + text, () -> toast().contains(text));
	}

	/** Logs in as the seeded user on the Login screen the app opened. */
	private static void login(final Activity login) throws Exception {
		((EditText) login.findViewById(R.id.edit_login_id)).setText("user@example.com");
		((EditText) login.findViewById(R.id.edit_login_passwd)).setText("test1234");
		login.findViewById(R.id.next).performClick();
		// The Login screen finishing is the sign that the login call returned. The preference
		// check after it confirms the state was saved as 1.
		Host.waitFor("login", () -> login.isFinishing());
		assertEquals(1, new PreferencesManager(login).getLogin());
	}

	private static void tap(View v, int x, int y) {
		// Down and up share one timestamp and position, so the view sees a tap with no movement.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static ListView tabList(CompanyDetail d, int radio, int list) throws Exception {
		// The radio button picks the segment whose list is then awaited. Only a non-null adapter
		// is awaited, not a row count.
		d.findViewById(radio).performClick();
		final ListView lv = (ListView) d.findViewById(list);
		Host.waitFor("list", () -> lv.getAdapter() != null);
		return lv;
	}

	private static String row(ListView lv, int i) {
		// The row is inflated fresh with no convertView, and its shown texts are joined with
		// spaces.
		return String.join(" ", Host.texts(lv.getAdapter().getView(i, null, lv)));
	}

	// ---- jobs

	@Test
	public void detailShowsTheCompanyAndMoreOpensTheText() throws Exception {
		// The detail's shown texts must contain the address, the rating and count, and the segment
		// titles.
		final CompanyDetail d = detail("서현골 한정식");
		String shown = texts(d);
		for (String s : new String[] { "분당구 서현동", "3.97 / 17명", "소개 메뉴 사진 이용 안내" })
			assertTrue(s + " in " + shown, shown.contains(s));
		// The call button carries the number it will dial as its tag.
		assertEquals("031-701-0001", d.findViewById(R.id.btn_c_call).getTag());
		final ViewFlipper images = (ViewFlipper) d.findViewById(R.id.company_detail_info_img);
		// The flipper only receives its images once they have downloaded, so the two children are
		// awaited before checking that it is flipping.
		Host.waitFor("two images", () -> images.getChildCount() == 2);
		assertTrue(images.isFlipping());

		d.findViewById(R.id.btn_detail).performClick();
		DetailWebView w = next(DetailWebView.class);
		assertTrue(texts(w).contains("소개"));
		// The intro page is loaded as data, not from a URL, so the HTML is read from the last
		// loadData call. The category separator appears escaped as &gt;.
		String page = shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadData().data;
		assertTrue(page, page.contains("음식 &gt; 한식") && page.contains("정갈한 한정식 코스"));
	}

	@Test
	public void menuListsTheItemsAndOneItem() throws Exception {
		CompanyDetail d = detail("서현골 한정식");
		final DetailMenu m;
		// The database's monitor is held while the menu screen is built and set up, so the menu
		// request is answered only after the screen is up.
		synchronized (Host.server.db()) { // the stand-in answers once the screen is up
			m = menu(d).get();
		}
		final GridView grid = (GridView) m.findViewById(R.id.grid_view);
		// stepUntil stops right when the grid first holds its 3 items, while the picture downloads
		// that were started are still running.
		stepUntil("menu", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		assertTrue(texts(m).contains("전체 식사 음료"));

		// a tab chosen while the pictures load keeps its items
		title(m, "음료").performClick();
		// The activity's full menu_list is read by reflection, so the wait can follow each item
		// gaining its src_image as its picture arrives.
		final JSONArray all = (JSONArray) ReflectionHelpers.getField(m, "menu_list");
		Host.waitFor("pictures", () -> all.getJSONObject(0).has("src_image") && all.getJSONObject(1).has("src_image"));
		// The drink tab, chosen before the pictures arrived, still shows its 1 item after they
		// have.
		assertEquals(1, grid.getAdapter().getCount());
		title(m, "전체").performClick();
		Host.waitFor("items", () -> texts(m).contains("한정식 코스 25,000원 모둠 전 품목별 식혜 3,000원"));

		// The second cell's picture is awaited until it is a BitmapDrawable, which confirms the
		// download reached the view.
		Host.waitFor("item image", () -> grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_img1).getBackground() instanceof BitmapDrawable);
		// a recycled cell of an item without a picture shows none
		View cell = grid.getAdapter().getView(2, grid.getAdapter().getView(1, null, grid), grid);
		// Item 1's cell, which holds a picture, is passed back as convertView for item 2, which
		// has none. The background must then be cleared, not left over.
		assertNull(cell.findViewById(R.id.grid_img1).getBackground());
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_img1).performClick();
		final DetailMenuInside item = next(DetailMenuInside.class);
		Host.waitFor("prices", () -> texts(item).contains("소   12,000원\n중   18,000원\n대   24,000원"));
		assertTrue(texts(item).contains("모둠 전"));
		assertTrue(texts(item).contains("크기에 따라 가격이 다릅니다"));
		assertNotNull(((ImageView) item.findViewById(R.id.img)).getDrawable());

		// six prices are all shown; none leaves "품목별"
		Host.server.db().update("INSERT INTO menu_price VALUES ('m02', '특대', '30,000원', 4), ('m02', '가족', '36,000원', 5), ('m02', '단체', '42,000원', 6)");
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_img1).performClick();
		final DetailMenuInside six = next(DetailMenuInside.class);
		Host.waitFor("six prices", () -> texts(six).contains("소   12,000원\n중   18,000원\n대   24,000원\n특대   30,000원\n가족   36,000원\n단체   42,000원"));
		// With every price row deleted, the screen falls back to its fixed label once the progress
		// bar is GONE.
		Host.server.db().update("DELETE FROM menu_price WHERE menu_id = 'm02'");
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_img1).performClick();
		final DetailMenuInside none = next(DetailMenuInside.class);
		Host.waitFor("no prices", () -> none.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertEquals("품목별", ((TextView) none.findViewById(R.id.price)).getText().toString());

		// four titles, three items and no pictures: every title has its tab, the grid shows, an item opens
		ActivityController<DetailMenu> c = menu(detail("카페 서현"));
		final DetailMenu cafe = c.get();
		final GridView items = (GridView) cafe.findViewById(R.id.grid_view);
		Host.waitFor("menu without pictures", () -> items.getAdapter() != null && items.getAdapter().getCount() == 3);
		assertTrue(texts(cafe).contains("전체 커피 차 디저트 주스"));
		items.getAdapter().getView(2, null, items).findViewById(R.id.grid_img1).performClick();
		DetailMenuInside tea = next(DetailMenuInside.class);
		assertTrue(texts(tea).contains("유자차 5,000원 국산 유자청"));
		assertNull(((ImageView) tea.findViewById(R.id.img)).getDrawable());

		// recreated (a rotation), the screen keeps its tabs
		final DetailMenu again = c.recreate().get();
		final GridView recreated = (GridView) again.findViewById(R.id.grid_view);
		Host.waitFor("menu again", () -> recreated.getAdapter() != null && recreated.getAdapter().getCount() == 3);
		assertTrue(texts(again).contains("전체 커피 차 디저트 주스"));
	}

	private static ActivityController<DetailMenu> menu(CompanyDetail d) {
		// btn_menu1 picks the menu segment and btn_detail opens it. The started intent is built by
		// hand so the controller is kept for recreate.
		d.findViewById(R.id.btn_menu1).performClick();
		d.findViewById(R.id.btn_detail).performClick();
		return Robolectric.buildActivity(DetailMenu.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	/** The menu's title tab that reads name. */
	private static View title(DetailMenu m, String name) {
		// Each child of the tab strip holds a title TextView, and the view that matches is
		// returned so a click lands on the view the app listens on.
		LinearLayout tabs = (LinearLayout) m.findViewById(R.id.menu_title_layout);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (name.equals(((TextView) tabs.getChildAt(i).findViewById(R.id.title)).getText().toString()))
				return tabs.getChildAt(i).findViewById(R.id.title);
		throw new AssertionError("no tab " + name);
	}

	@Test
	public void galleryShowsTheCompanysPhotos() throws Exception {
		CompanyDetail d = detail("서현골 한정식");
		// btn_menu2 picks the photo segment before btn_detail opens it; the controller is kept so
		// the screen can be recreated.
		d.findViewById(R.id.btn_menu2).performClick();
		d.findViewById(R.id.btn_detail).performClick();
		ActivityController<DetailGallery> c = Robolectric.buildActivity(DetailGallery.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		final Gallery gallery = (Gallery) c.get().findViewById(R.id.gallery1);
		Host.waitFor("two photos", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
		// recreated (a rotation), it shows them again
		final Gallery again = (Gallery) c.recreate().get().findViewById(R.id.gallery1);
		Host.waitFor("two photos again", () -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
	}

	@Test
	public void mapShowsTheCompanysPin() throws Exception {
		CompanyDetail d = detail("서현골 한정식");
		tap(d.findViewById(R.id.search_map), 5, 5);
		CompanyMap map = next(CompanyMap.class);
		assertTrue(texts(map).contains("서현골 한정식"));
		View mv = map.findViewById(R.id.company_map);
		// Tapped at the map's centre, 4 px up. A shown toast with the company name is what proves
		// the pin was hit.
		tap(mv, mv.getWidth() / 2, mv.getHeight() / 2 - 4); // the pin stands on the centre
		assertEquals("서현골 한정식", toast());
	}

	@Test
	public void couponIsTakenOnceAfterLogin() throws Exception {
		CompanyDetail d = detail("서현골 한정식");
		ListView coupons = tabList(d, R.id.radio_btn2, R.id.detail_coupon_listView);
		assertEquals(1, coupons.getAdapter().getCount());
		// The regex drops everything from the first space followed by four digits and a dash, so
		// the row is compared without its validity dates. The stock reads 50 before any coupon is
		// taken.
		assertEquals("점심 코스 10% 할인 평일 점심 코스 주문 시 10% 할인 50장", row(coupons, 0).replaceAll(" \\d{4}-.*", ""));
		coupons.getAdapter().getView(0, null, coupons).performClick();
		CouponeDetail c = next(CouponeDetail.class);
		assertTrue(texts(c).contains("[서현골 한정식] 점심 코스 10% 할인"));

		c.findViewById(R.id.coupone_btn).performClick();
		// Without a login, the button only shows a toast and opens Login; next() then takes that
		// Login screen.
		assertEquals("로그인 하셔야 쿠폰 발급이 가능합니다.", toast());
		login(next(Login.class));
		c.findViewById(R.id.coupone_btn).performClick();
		waitToast("쿠폰이 발급되었습니다.");
		c.findViewById(R.id.coupone_btn).performClick();
		// A second issue to the same user is refused with the per-user limit message.
		waitToast("일인당 발급 받을 수 있는 쿠폰 갯수가 넘었습니다.");

		// Leaving the coupon segment and returning makes the list reload, and one issued coupon
		// brings the stock from 50 to 49.
		d.findViewById(R.id.radio_btn1).performClick();
		final ListView list = tabList(d, R.id.radio_btn2, R.id.detail_coupon_listView);
		Host.waitFor("stock lowered", () -> row(list, 0).contains("49장"));
	}

	@Test
	public void reviewsArePagedAndAPhotoOpens() throws Exception {
		CompanyDetail d = detail("서현골 한정식");
		final ListView reviews = tabList(d, R.id.radio_btn3, R.id.checkin_listView);
		// With 17 reviews and pages of 15, the first load gives 15 rows plus 1 row for more, 16 in
		// all.
		assertEquals(16, reviews.getAdapter().getCount()); // 15 and a row for more
		assertTrue(texts(d).contains("17개의 리뷰가 있습니다.")); // the company's count, not the rows loaded
		assertTrue(row(reviews, 0).contains("한정식 1번째 방문 후기입니다."));
		// the row for more, recycled for a review while scrolling back
		View recycled = reviews.getAdapter().getView(0, reviews.getAdapter().getView(15, null, reviews), reviews);
		assertTrue(String.join(" ", Host.texts(recycled)).contains("한정식 1번째 방문 후기입니다."));
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.btn).getVisibility());
		Host.waitFor("review photo", () -> ((ImageView) reviews.getAdapter().getView(0, null, reviews)
				.findViewById(R.id.checkin_img)).getDrawable() != null);

		reviews.getAdapter().getView(0, null, reviews).findViewById(R.id.checkin_img).performClick();
		final ILocalImageView photo = next(ILocalImageView.class);
		Host.waitFor("photo", () -> ((ImageView) photo.findViewById(R.id.img)).getDrawable() != null);

		// Selecting the row for more loads page two. The remaining 2 reviews replace that row,
		// giving 15 + 2 = 17 rows.
		reviews.setSelection(15);
		Host.waitFor("page two", () -> reviews.getAdapter().getCount() == 17);
		assertTrue(texts(d).contains("17개의 리뷰가 있습니다."));

		reviews.getAdapter().getView(16, null, reviews).findViewById(R.id.btn).performClick();
		// Confirming the report dialog sends the report, and the server's checkin_report table is
		// polled until it holds one row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("report stored", () -> ((Number) stored("SELECT COUNT(*) FROM checkin_report")).intValue() == 1);

		// the coupon tab, chosen while the review pictures load, shows no reviews
		Host.server.db().update("UPDATE coupon SET e_date = DATEADD(DAY, -1, CURRENT_DATE) WHERE c_id = 'c01'");
		d.findViewById(R.id.radio_btn1).performClick();
		final ListAdapter before = reviews.getAdapter();
		d.findViewById(R.id.radio_btn3).performClick();
		// The wait stops as soon as the reviews adapter has been replaced, while its pictures
		// still load. The coupon tab is then chosen at that moment.
		stepUntil("reviews again", () -> reviews.getAdapter() != before);
		d.findViewById(R.id.radio_btn2).performClick();
		Host.waitFor("no coupons", () -> d.findViewById(R.id.detail_coupon_empty).getVisibility() == View.VISIBLE);
		// The coupon list must show its empty view with no adapter, not rows left over from the
		// reviews.
		assertNull(((ListView) d.findViewById(R.id.detail_coupon_listView)).getAdapter());
	}

	@Test
	public void reviewWithAPhotoIsPostedAndListed() throws Exception {
		CompanyDetail d = detail("카페 서현");
		tabList(d, R.id.radio_btn3, R.id.checkin_listView);
		d.findViewById(R.id.btn_checkin).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<DetailCheckin> wc = Robolectric.buildActivity(DetailCheckin.class, started).setup();
		DetailCheckin w = wc.get();
		// Saving with no text is refused with a toast, before any login is asked for.
		w.findViewById(R.id.common_right_button).performClick();
		assertEquals(w.getString(R.string.toast_checkin_content), toast());

		((EditText) w.findViewById(R.id.content)).setText("라떼 아트가 예뻐요");
		((RatingBar) w.findViewById(R.id.ratingBar1)).setRating(4.5f);
		// With text and a rating, saving without a login opens Login instead of posting.
		w.findViewById(R.id.common_right_button).performClick();
		login(next(Login.class));

		w.findViewById(R.id.btn_picture).performClick();
		PictureMgmt picker = next(PictureMgmt.class);
		// Item position 1 of the picker's list dialog starts a pick for result. That intent is
		// answered with a 160 by 120 PNG written to a temp file.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		File png = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The chosen picture is kept in the singleton's bmp, and the write screen shows it only
		// after pause and resume.
		assertNotNull(ILocalSingleton.getInstance().bmp);
		wc.pause().resume();
		assertEquals(View.VISIBLE, w.findViewById(R.id.checkin_img_layout).getVisibility());

		w.findViewById(R.id.common_right_button).performClick();
		// Posting shows a dialog, and its open button is what finishes the write screen.
		Host.waitFor("posted", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_popup_open_btn) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_popup_open_btn).performClick();
		assertTrue(w.isFinishing());
		// The rating of 4.5 stars is stored as score 9, and the uploaded image row is reached
		// through the review's img_id.
		assertEquals(9, ((Number) stored("SELECT score FROM checkin WHERE content = ?", "라떼 아트가 예뻐요")).intValue());
		assertNotNull(stored("SELECT data FROM image WHERE id = (SELECT img_id FROM checkin WHERE content = ?)", "라떼 아트가 예뻐요"));

		// The write screen's result is handed back to the detail by hand, as the platform would
		// do. The detail then reloads, and the new review with its photo is first of 3.
		shadowOf(d).receiveResult(started, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		final ListView reviews = (ListView) d.findViewById(R.id.checkin_listView);
		Host.waitFor("new review first", () -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 3
				&& row(reviews, 0).contains("라떼 아트가 예뻐요")
				&& ((ImageView) reviews.getAdapter().getView(0, null, reviews).findViewById(R.id.checkin_img)).getDrawable() != null);
	}

	@Test
	public void favouriteNeedsLoginAndShowsInMyPage() throws Exception {
		CompanyDetail d = detail("분당 손칼국수");
		// Without a login, the favourite button only shows a toast and adds nothing.
		d.findViewById(R.id.btn_c_favorite).performClick();
		assertEquals("로그인을 하셔야 이용할 수 있습니다.", toast());
		login(Robolectric.buildActivity(Login.class).setup().get());
		d.findViewById(R.id.btn_c_favorite).performClick();
		waitToast("추가 되었습니다.");

		final Favorite f = myPage(0);
		// After the add, the favourites list must hold 3 rows, one of them this company.
		Host.waitFor("favourites", () -> f.getListAdapter().getCount() == 3);
		assertTrue(String.join(" ", Host.texts(f.getListView())).contains("분당 손칼국수"));
	}

	/** My page (tab 5) → 단골 관리, on its first or second segment. */
	private Favorite myPage(int segment) throws Exception {
		// Tab index 4 is the tab registered as tab_5; it is only created once it is shown, hence
		// the wait.
		main.getTabHost().setCurrentTab(4);
		Host.waitFor("my page", () -> Host.tabChild(main, "tab_5") != null);
		Host.tabChild(main, "tab_5").findViewById(R.id.btn_favorite).performClick();
		// The Favorite screen is the child that tab 5's group started under the id Favorite.
		Favorite f = (Favorite) Tab5.group.getLocalActivityManager().getActivity("Favorite");
		if (segment == 1)
			f.findViewById(R.id.f_button_two).performClick();
		// A condition that is always true makes waitFor idle the looper exactly once, so the
		// segment's load has run before return.
		Host.waitFor("idle", () -> true);
		return f;
	}

	@Test
	public void callDialsTheNumberAndIsListedInMyPage() throws Exception {
		CompanyDetail d = detail("분당 손칼국수");
		d.findViewById(R.id.btn_c_call).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is the company's own virtual number, not the listed one that the list
		// row below shows.
		assertEquals("tel:0507-1701-0002", call.getDataString()); // its own virtual number
		// The call is also logged on the server, one row for the company.
		assertEquals(1, ((Number) stored("SELECT COUNT(*) FROM call_log WHERE c_id = 'c02'")).intValue());

		login(Robolectric.buildActivity(Login.class).setup().get());
		// Segment 1 lists called companies; after the one call it holds a single row with name,
		// category, area and listed phone.
		Favorite f = myPage(1);
		assertEquals(1, f.getListAdapter().getCount());
		assertEquals("분당 손칼국수 [한식] 분당구 서현동 031-701-0002", String.join(" ", Host.texts(f.getListAdapter().getView(0, null, f.getListView()))));
	}

	@Test
	public void callWithoutAVirtualNumberDialsTheRelaysNumber() throws Exception {
		CompanyDetail d = detail("서현골 한정식");
		d.findViewById(R.id.btn_c_call).performClick();
		// For a company without a virtual number, the call intent only appears once the number
		// arrives, so it is awaited before being taken.
		Host.waitFor("the call", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The dialled number is the one the server's virtual_number table recorded for the listed
		// phone.
		assertEquals("tel:" + stored("SELECT virtual FROM virtual_number WHERE dest = '031-701-0001'"), call.getDataString());
		// The app's own call log provider records the listed phone, not the virtual one.
		Cursor calls = d.getContentResolver().query(ILocalDB.CONTENT_CALL_URI, null, "phone = '031-701-0001'", null, null);
		assertEquals(1, calls.getCount());
		calls.close();
	}

	@Test
	public void shareSendsTheCompanysText() throws Exception {
		CompanyDetail d = detail("분당 손칼국수");
		d.findViewById(R.id.common_right_button).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The share goes through a chooser, and the ACTION_SEND intent travels in its
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("분당 손칼국수 - 경기도 성남시 분당구 서현동 262 031-701-0002", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void correctionRequestIsSentAndAnEmptyOneRefused() throws Exception {
		CompanyDetail d = detail("분당 손칼국수");
		login(Robolectric.buildActivity(Login.class).setup().get());
		d.findViewById(R.id.company_edit).performClick();
		CompanyEdit e = next(CompanyEdit.class);
		// With the text field empty, the request is refused with a toast and nothing is sent.
		e.findViewById(R.id.next).performClick();
		assertEquals(e.getString(R.string.toast_invalid_company_edit), toast());
		((EditText) e.findViewById(R.id.edit_content)).setText("전화번호가 바뀌었습니다.");
		e.findViewById(R.id.next).performClick();
		waitToast(e.getString(R.string.toast_valid_company_edit));
		assertTrue(e.isFinishing());
		// The request text is stored against the company.
		assertEquals("전화번호가 바뀌었습니다.", stored("SELECT content FROM company_report WHERE c_id = 'c02'"));
	}

	@Test
	@Config(shadows = { ResultAtFinish.class, ExpandableResultAtFinish.class })
	public void detailButtonsOpenCouponsAndReviews() throws Exception {
		CompanyDetail d = detail("서현골 한정식");
		d.findViewById(R.id.btn_c_coupon).performClick();
		final DetailCoupon c = next(DetailCoupon.class);
		Host.waitFor("coupons", () -> c.getExpandableListAdapter() != null && c.getExpandableListAdapter().getGroupCount() == 1);
		ListView lv = c.getExpandableListView();
		View take = c.getExpandableListAdapter().getChildView(0, 0, true, null, lv).findViewById(R.id.button1);
		// Before a login, the take button opens Register rather than issuing.
		take.performClick(); // not a member yet
		assertEquals(Register.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		login(Robolectric.buildActivity(Login.class).setup().get());
		take.performClick();
		// After a login, the take button asks for confirmation first; the stock then drops from 50
		// to 49.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("쿠폰이 발급되었습니다.");
		Host.waitFor("stock lowered", () -> c.getExpandableListAdapter().getGroupCount() == 1 && String.join(" ",
				Host.texts(c.getExpandableListAdapter().getGroupView(0, false, null, c.getExpandableListView()))).contains("49장"));
		c.onBackPressed(); // the detail reloads its coupons
		// Back on the coupon list must finish it with RESULT_OK.
		assertEquals(Activity.RESULT_OK, ((ResultAtFinish) Shadow.extract(c)).sent);

		d.findViewById(R.id.checkin_more).performClick();
		final DetailCheckinList l = next(DetailCheckinList.class);
		// The full review list pages like the detail: 16 rows first, then 17 after the row for
		// more is selected.
		Host.waitFor("reviews", () -> l.getListAdapter() != null && l.getListAdapter().getCount() == 16);
		View recycled = l.getListAdapter().getView(0, l.getListAdapter().getView(15, null, l.getListView()), l.getListView());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.btn).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.progressBar1).getVisibility());
		l.getListView().setSelection(15);
		Host.waitFor("page two", () -> l.getListAdapter().getCount() == 17);
		l.getListAdapter().getView(0, null, l.getListView()).findViewById(R.id.btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("report stored", () -> "user@example.com".equals(stored("SELECT u_id FROM checkin_report")));

		// a review posted from the list reloads it, and back hands the detail the news
		l.findViewById(R.id.btn_checkin).performClick();
		// A successful post answered with RESULT_OK reloads the list from its first page, giving
		// 16 rows again.
		shadowOf(l).receiveResult(shadowOf(l).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		Host.waitFor("reviews again", () -> l.getListAdapter().getCount() == 16);
		l.onBackPressed();
		// Back then finishes the list with RESULT_OK.
		assertEquals(Activity.RESULT_OK, ((ResultAtFinish) Shadow.extract(l)).sent);
	}

	/** As the platform: the caller gets the result a list screen holds when it finishes. */
	@Implements(ListActivity.class)
	public static class ResultAtFinish extends HostShadows.RealParentActivity {
		/**
		 * Starts as RESULT_CANCELED, so a screen that never finishes reads as cancelled.
		 */
		int sent = Activity.RESULT_CANCELED;

		@Implementation
		protected void finish() {
			// The result code is recorded only while the activity is not yet finishing, so a
			// second finish leaves it unchanged.
			if (!isFinishing()) // a second finish sends nothing
				sent = getResultCode();
			super.finish();
		}
	}

	@Implements(ExpandableListActivity.class)
	public static class ExpandableResultAtFinish extends ResultAtFinish {}

	/** Records what a WebView posts (Robolectric's WebView loads nothing). */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so the values outlive the shadow instance and a test can read them after the
		 * screen has posted. They stay null until postUrl runs.
		 */
		static String url, body;

		@Implementation
		protected void postUrl(String u, byte[] data) {
			url = u;
			// The posted bytes are read with the default charset.
			body = new String(data);
		}
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void detailButtonsOpenPointsAndBlogSearches() throws Exception {
		CompanyDetail d = detail("분당 손칼국수");
		d.findViewById(R.id.btn_point).performClick();
		next(CompanyPoint.class);
		assertEquals("https://www.pointsite.example/web/point.php", PostingWebView.url);
		// Without a login, u_id is posted empty.
		assertEquals("c_id=c02&u_id=", PostingWebView.body);

		d.findViewById(R.id.btn_naver).performClick();
		DetailWebReview w = next(DetailWebReview.class);
		// Only the start of the first search URL is checked. The second is checked in full,
		// including its fragment.
		assertTrue(shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl().startsWith(
				"http://m.search.naver.com/search.naver?where=m_blog&query=%EB%B6%84%EB%8B%B9+%EC%86%90%EC%B9%BC%EA%B5%AD%EC%88%98"));
		d.findViewById(R.id.btn_daum).performClick();
		w = next(DetailWebReview.class);
		assertEquals("http://m.search.daum.net/search?w=blog&q=%EB%B6%84%EB%8B%B9+%EC%86%90%EC%B9%BC%EA%B5%AD%EC%88%98#blogColl",
				shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void themeCheckinPostsTheChosenTheme() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ThemeCheckin.class).putExtra("c_id", "c02");
		ThemeCheckin t = Robolectric.buildActivity(ThemeCheckin.class, i).setup().get();
		GridView themes = (GridView) t.findViewById(R.id.theme_grid);
		// Position 3 of the theme grid is tapped. The matching theme row's count must be 1
		// afterwards.
		themes.getAdapter().getView(3, null, themes).performClick();
		waitToast("등록되었습니다.");
		assertTrue(t.isFinishing());
		assertEquals(1, ((Number) stored("SELECT cnt FROM theme WHERE c_id = 'c02' AND theme = '혼밥'")).intValue());
	}

	// ---- rules

	@Test
	public void couponRefusalsShowTheirMessages() throws Exception {
		login(Robolectric.buildActivity(Login.class).setup().get());
		// Each case pairs a coupon id with the refusal toast expected for it. The item extra is
		// built as JSON text holding that _id and a name.
		String[][] cases = { { "cp06", "기간이 지난 쿠폰이라 발급이 되지 않습니다." }, { "cp02", "발급 가능한 쿠폰이 모두 소진되었습니다." },
				{ "cp99", "존재하지 않는 쿠폰입니다." } };
		for (String[] c : cases) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), CouponeDetail.class).putExtra("c_name", "업체")
					.putExtra("item", new JSONObject().put("_id", c[0]).put("name", "쿠폰").toString());
			Robolectric.buildActivity(CouponeDetail.class, i).setup().get().findViewById(R.id.coupone_btn).performClick();
			waitToast(c[1]);
		}
	}

	@Test
	public void callLogKeepsAHundredAndOneCallsAndTheUser() throws Exception {
		CompanyDetail d = detail("분당 손칼국수");
		login(Robolectric.buildActivity(Login.class).setup().get());
		// 101 rows are put in the local call log before the real call, making 102 in total.
		for (int i = 0; i < 101; i++) {
			ContentValues v = new ContentValues();
			v.put("name", "업체" + i);
			v.put("phone", "010-0000-" + i);
			d.getContentResolver().insert(ILocalDB.CONTENT_CALL_URI, v);
		}
		d.findViewById(R.id.btn_c_call).performClick();
		// After the call, 101 rows remain in _id order, and the first is the second one inserted:
		// the oldest row was dropped. The user table still holds the one logged-in user.
		Cursor calls = d.getContentResolver().query(ILocalDB.CONTENT_CALL_URI, null, null, null, "_id");
		calls.moveToFirst();
		assertEquals(101, calls.getCount());
		assertEquals("업체1", calls.getString(calls.getColumnIndex("name")));
		calls.close();
		Cursor user = d.getContentResolver().query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
		assertEquals(1, user.getCount());
		user.close();
	}
}
