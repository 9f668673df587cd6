/*
 * Drives tab 1 through Host's local server. Each test calls start, which launches through the
 * splash into MainTab, sets main and waits for tab 1's first page. The helpers then read company
 * rows from the CompanyList, click category tabs and wait until a row count holds steady. A region
 * change runs openRegion, then pick for each spinner, then confirm. openRegion stores the intent
 * MainTab started, and confirm needs it to pass LocationSetting's result back, so confirm only
 * works after openRegion. Category screens are started inside Tab1's activity group with inTab1
 * and left with the group's back.
 */
package com.solberio.allilocal.tab1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solberio.allilocal.AppRunner;
import com.solberio.allilocal.Host;
import com.solberio.allilocal.HostShadows;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 3: tab 1 from the start (company list, banners, area name, region, shared link, category screens, exit). */
@RunWith(AppRunner.class)
@Config(shadows = HostShadows.TargetSdkServiceIntents.class)
public class Issue3Tab1Test {
	/**
	 * Set by start and read by header, openRegion and confirm, so start must run first in every
	 * test.
	 */
	private MainTab main;
	/**
	 * The LocationSetting intent that MainTab started, kept so that confirm can return the result
	 * against that same request.
	 */
	private Intent regionRequest;

	@Before
	public void server() throws Exception {
		// The host's setup: Robolectric's spinner fires onItemSelected a second time on
		// setSelection (robolectric#3226); the real AbsSpinner fires it once, after layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Host.startServer();
	}

	@After
	public void stop() {
		Host.stopServer();
		// Cleared so the spinner setting does not outlive this test.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private CompanyList start(Intent launch, double lat, double lng) throws Exception {
		main = Host.start(launch, lat, lng);
		final CompanyList list = (CompanyList) Host.tabChild(main, "tab_1");
		// Returns only once at least one company row is shown, so callers never see the list
		// before its first page.
		Host.waitFor("tab 1's first page", () -> rows(list).size() > 0);
		return list;
	}

	/** The company rows the list shows, header left out. */
	private static List<JSONObject> rows(CompanyList list) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		ListView lv = list.getListView();
		// Positions below getHeaderViewsCount belong to the banner header, so counting starts
		// after them; every later item is a company's JSONObject.
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++)
			out.add((JSONObject) lv.getItemAtPosition(i));
		return out;
	}

	private static List<String> ids(CompanyList list) {
		List<String> out = new ArrayList<String>();
		for (JSONObject o : rows(list))
			out.add(o.optString("_id"));
		return out;
	}

	/** Idles a little longer, so a second (duplicate) page would have arrived. */
	private static void settle() throws Exception {
		// The deadline is fixed before the wait, and the condition turns true once wall-clock time
		// passes it, about 1.5 seconds later.
		long end = System.currentTimeMillis() + 1500;
		Host.waitFor("settle", () -> System.currentTimeMillis() > end);
	}

	private static void waitRows(final CompanyList list, final int n) throws Exception {
		Host.waitFor(n + " rows", () -> rows(list).size() == n);
		// Waiting for n alone could pass just before a duplicate page arrives, so the count is
		// checked again after settling; a repeated 15-row page would show as 30 and fail.
		settle();
		assertEquals(n, rows(list).size());
	}

	private static void scrollToEnd(CompanyList list) {
		// Selecting the last position scrolls to the end, which makes the list fetch its next
		// page; the paging test sees 15 rows grow to 20.
		list.getListView().setSelection(list.getListView().getCount() - 1);
	}

	private static void tab(CompanyList list, String name) {
		LinearLayout tabs = (LinearLayout) list.findViewById(R.id.horizontal_listView);
		// Every tab whose text equals name is clicked, and a name that matches no tab clicks
		// nothing.
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals(name))
				tabs.getChildAt(i).performClick();
	}

	private String header() {
		return ((TextView) main.findViewById(R.id.common_addr_text)).getText().toString();
	}

	private ActivityController<LocationSetting> openRegion() throws Exception {
		main.findViewById(R.id.common_addr_layout).performClick();
		regionRequest = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(LocationSetting.class.getName(), regionRequest.getComponent().getClassName());
		ActivityController<LocationSetting> c = Robolectric.buildActivity(LocationSetting.class, regionRequest).setup();
		// More than one entry in the sido spinner means its regions have loaded.
		Host.waitFor("sido list", () -> ((Spinner) c.get().findViewById(R.id.btn_sido)).getCount() > 1);
		return c;
	}

	private static void pick(LocationSetting ls, int spinner, String name) throws Exception {
		final Spinner s = (Spinner) ls.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(name))
				s.setSelection(i);
		Host.waitFor(name, () -> name.equals(s.getSelectedItem()));
		settle();
	}

	private static String shown(LocationSetting ls, int spinner) {
		return (String) ((Spinner) ls.findViewById(spinner)).getSelectedItem();
	}

	/** Presses a button of LocationSetting and hands its result to MainTab, as the platform does. */
	private CompanyList confirm(LocationSetting ls, int button) throws Exception {
		ls.findViewById(button).performClick();
		assertTrue(ls.isFinishing());
		// The result code and intent that the pressed button set on LocationSetting are handed to
		// MainTab for the stored request.
		shadowOf((Activity) main).receiveResult(regionRequest, shadowOf(ls).getResultCode(), shadowOf(ls).getResultIntent());
		CompanyList list = (CompanyList) Host.tabChild(main, "tab_1");
		// After the result, tab 1's list must reload to a full first page of 15.
		waitRows(list, 15);
		return list;
	}

	private static double nearest(CompanyList list) {
		// distance is in metres: the first row shows as 45m, and the checks compare it with 1000,
		// 10000 and 20000.
		return rows(list).get(0).optDouble("distance");
	}

	@Test
	public void companyListShowsRowsFiltersBySubcategorySortsAndSearches() throws Exception {
		CompanyList list = start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		waitRows(list, 15);
		final ListView lv = list.getListView();
		final View[] shown = new View[1];
		// The row view is found among the visible children by identity with the first row's
		// object. The wait lasts until that row's picture is set, since the picture is checked
		// separately from the texts.
		Host.waitFor("row with its image", () -> {
			for (int i = 0; i < lv.getChildCount(); i++)
				if (lv.getItemAtPosition(lv.getFirstVisiblePosition() + i) == rows(list).get(0))
					shown[0] = lv.getChildAt(i);
			return shown[0] != null && ((ImageView) shown[0].findViewById(R.id.company_list_item_img)).getDrawable() != null;
		});
		View row = shown[0];
		assertEquals("카페 서현", ((TextView) row.findViewById(R.id.company_list_item_company)).getText().toString());
		assertEquals("45m", ((TextView) row.findViewById(R.id.company_list_item_distance)).getText().toString());
		assertEquals("분당구 서현동", ((TextView) row.findViewById(R.id.company_list_item_address)).getText().toString());
		assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.company_list_item_rating)).getRating(), 0.01);

		List<String> byDistance = ids(list);
		list.findViewById(R.id.company_list_famous_btn).performClick();
		waitRows(list, 15);
		// 10 is an upper bound above any score, and each score must be no higher than the one
		// before it, so the famous order descends by score.
		double last = 10;
		for (JSONObject o : rows(list)) {
			assertTrue(o.optDouble("score") <= last);
			last = o.optDouble("score");
		}
		// The famous order must differ from the distance order, and the address button must
		// restore the distance order exactly.
		assertFalse(byDistance.equals(ids(list)));
		list.findViewById(R.id.company_list_addr_btn).performClick();
		waitRows(list, 15);
		assertEquals(byDistance, ids(list));

		tab(list, "음식");
		// 음식 has 7 companies, the same count CategorySub shows for its 전체 row in the category
		// test.
		waitRows(list, 7);
		final ViewGroup gridFrame = (ViewGroup) list.findViewById(R.id.subcategory_gridview);
		Host.waitFor("subcategories", () -> gridFrame.getChildCount() == 1);
		list.findViewById(R.id.category_main).performClick();
		final ViewGroup grid = (ViewGroup) gridFrame.getChildAt(0);
		// Three cells, each with a name and a ">" arrow; the first cell is the whole category.
		Host.waitFor("subcategory cells", () -> grid.getChildCount() == 3);
		assertEquals(Arrays.asList("음식 전체", ">", "한식", ">", "중식", ">"), Host.texts(grid));
		// Child 2 is 중식, whose three companies come back as c05, c07, c06; choosing it also hides
		// the subcategory panel.
		grid.getChildAt(2).performClick();
		waitRows(list, 3);
		assertEquals(Arrays.asList("c05", "c07", "c06"), ids(list));
		assertEquals(View.GONE, list.findViewById(R.id.subcategory_layout).getVisibility());

		list.findViewById(R.id.search_btn).performClick();
		// Tab index 2 is the third tab, whose root is Search.
		assertEquals(2, main.getTabHost().getCurrentTab());
	}

	@Test
	public void listPagesByFifteenAfterEveryReloadAndAnEmptyCategoryShowsTheEmptyView() throws Exception {
		// a main category with no companies yet
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(Host.server, "db"), "update",
				ClassParameter.from(String.class, "INSERT INTO category_main VALUES ('5', '여행', 'cat1', 5)"), ClassParameter.from(Object[].class, new Object[0]));
		// The 여행 row is added to the server's database through its update method by reflection
		// before start, so the app starts with an empty category.
		CompanyList list = start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		waitRows(list, 15);
		scrollToEnd(list);
		// The second page brings 5 more rows, and 20 distinct ids show that no row was listed
		// twice.
		waitRows(list, 20);
		assertEquals(20, new HashSet<String>(ids(list)).size());

		tab(list, "여행");
		waitRows(list, 0);
		// Zero rows for the empty category bring up the list_empty view.
		assertEquals(View.VISIBLE, list.findViewById(R.id.list_empty).getVisibility());

		tab(list, "전체메뉴");
		// 전체메뉴 reloads all companies, and paging must start again from a fresh first page of 15.
		waitRows(list, 15);
		assertEquals(View.GONE, list.findViewById(R.id.list_empty).getVisibility());
		scrollToEnd(list);
		waitRows(list, 20);
		assertEquals(20, new HashSet<String>(ids(list)).size());
	}

	@Test
	public void bannersOpenTheirLinkOrTheirCompany() throws Exception {
		CompanyList list = start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		final ListView lv = list.getListView();
		// The banner header is waited for on its own, apart from the first page of rows.
		Host.waitFor("banner header", () -> lv.getHeaderViewsCount() == 1);
		// Position 0 of the adapter is the header, a ViewFlipper holding three banners.
		ViewFlipper banners = (ViewFlipper) lv.getAdapter().getView(0, null, lv);
		assertEquals(3, banners.getChildCount());
		// The first banner is a link and opens its URL with ACTION_VIEW.
		banners.getChildAt(0).performClick();
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.com/", link.getDataString());

		// The second banner is a company: it shows its distance and opens CompanyDetail when its
		// image is clicked.
		assertEquals("45m", ((TextView) banners.getChildAt(1).findViewById(R.id.dis)).getText().toString());
		banners.getChildAt(1).findViewById(R.id.image).performClick();
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CompanyDetail.class.getName(), detail.getComponent().getClassName());
		final CompanyDetail cd = Robolectric.buildActivity(CompanyDetail.class, detail).setup().get();
		// The detail screen fills in after its own load, so the wait ends once the company's
		// address text appears.
		Host.waitFor("detail", () -> Host.texts(cd.getWindow().getDecorView()).contains("분당구 서현동"));
		assertTrue(Host.texts(cd.getWindow().getDecorView()).contains("카페 서현"));
	}

	@Test
	public void headerNamesTheAreaAndRegionSettingReloadsTheListAndResets() throws Exception {
		// stored location: 역삼동
		CompanyList list = start(new Intent(Intent.ACTION_MAIN), 37.5006, 127.0365);
		Host.waitFor("area name", () -> header().equals("역삼동"));
		// Every company is over 10 km from these coordinates, against under 1 km once 서현동 is
		// chosen.
		assertTrue(nearest(list) > 10000);

		ActivityController<LocationSetting> c = openRegion();
		pick(c.get(), R.id.btn_sido, "경기도");
		pick(c.get(), R.id.btn_gugun, "성남시 분당구");
		// The dong spinner starts with the 선택 placeholder, followed by the two dongs of 분당구.
		assertEquals(Arrays.asList("선택", "서현동", "정자동"), Arrays.asList(((Spinner) c.get().findViewById(R.id.btn_dong)).getItemAtPosition(0),
				((Spinner) c.get().findViewById(R.id.btn_dong)).getItemAtPosition(1), ((Spinner) c.get().findViewById(R.id.btn_dong)).getItemAtPosition(2)));
		pick(c.get(), R.id.btn_dong, "서현동");
		list = confirm(c.get(), R.id.btn_set);
		assertEquals("서현동", header());
		assertTrue(nearest(list) < 1000);

		// closed, the screen stops listening for location fixes
		c.pause().stop().destroy();
		// After destroy, LocationSetting's listener must no longer be among the LocationManager's
		// update listeners.
		assertFalse(shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(c.get().listener));

		c = openRegion();
		// The reopened screen shows the dong chosen before.
		assertEquals("서현동", shown(c.get(), R.id.btn_dong));
		// btn_init drops the chosen region: the header and the list return to the stored position,
		// and get_company_type goes back to 0.
		list = confirm(c.get(), R.id.btn_init);
		Host.waitFor("area name again", () -> header().equals("역삼동"));
		assertTrue(nearest(list) > 10000);
		assertEquals(0, ILocalSingleton.getInstance().get_company_type);
	}

	@Test
	public void placeholderFallsBackToTheRegionAboveAndMapSearchReturnsItsDong() throws Exception {
		start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		ActivityController<LocationSetting> c = openRegion();
		pick(c.get(), R.id.btn_sido, "서울특별시");
		pick(c.get(), R.id.btn_gugun, "강남구");
		// Setting the gugun spinner back to 선택 leaves only the sido chosen, so the header names
		// the sido and the list is centred on it.
		pick(c.get(), R.id.btn_gugun, "선택");
		CompanyList list = confirm(c.get(), R.id.btn_set);
		assertEquals("서울특별시", header());
		// the list is around the centre of Seoul (about 23.5 km away), not around 강남구 (about 14 km)
		assertTrue(nearest(list) > 20000);

		final LocationSetting ls = openRegion().get();
		ls.findViewById(R.id.btn_search_dong).performClick();
		// The map search is a separate screen that LocationSetting starts for a result.
		Intent search = shadowOf(ls).getNextStartedActivity();
		final SearchMap map = Robolectric.buildActivity(SearchMap.class, search).setup().get();
		final AdapterView.OnItemClickListener[] click = new AdapterView.OnItemClickListener[1];
		// The item click listener is captured as soon as it is set, which happens once the dong
		// names are available.
		Host.waitFor("dong names", () -> (click[0] = ((android.widget.AutoCompleteTextView) map.findViewById(R.id.search_field)).getOnItemClickListener()) != null);
		// The autocomplete adapter is wrapped in a ListView only to find an entry's position and
		// pass it to the listener directly.
		ListView names = new ListView(map);
		names.setAdapter(((android.widget.AutoCompleteTextView) map.findViewById(R.id.search_field)).getAdapter());
		for (int i = 0; i < names.getCount(); i++)
			if (names.getItemAtPosition(i).equals("삼성동 -  서울 강남구"))
				click[0].onItemClick(names, null, i, i);
		map.findViewById(R.id.btn_set).performClick();
		// receiveResult runs only onActivityResult; the onResume that follows a returned result on
		// a device is called by reflection, so the screen applies the chosen dong.
		shadowOf(ls).receiveResult(search, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		ReflectionHelpers.callInstanceMethod(ls, "onResume");
		Host.waitFor("chosen dong", () -> "삼성동".equals(shown(ls, R.id.btn_dong)));
		// settle lets the dependent spinners finish loading before all three are compared.
		settle();
		assertEquals(Arrays.asList("서울특별시", "강남구", "삼성동"), Arrays.asList(shown(ls, R.id.btn_sido), shown(ls, R.id.btn_gugun), shown(ls, R.id.btn_dong)));
		list = confirm(ls, R.id.btn_set);
		assertEquals("삼성동", header());

		// a region without districts is set alone, and the dong chosen before is dropped
		SQLiteDatabase zip = SQLiteDatabase.openDatabase(ls.getDatabasePath("iLocal_zip.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		zip.execSQL("INSERT INTO t_sido VALUES (3, '세종특별자치시', '세종', 36.4800, 127.2890)");
		zip.close();
		c = openRegion();
		pick(c.get(), R.id.btn_sido, "세종특별자치시");
		// The gugun spinner then holds only its placeholder.
		assertEquals(1, ((Spinner) c.get().findViewById(R.id.btn_gugun)).getCount());
		confirm(c.get(), R.id.btn_set);
		assertEquals("세종특별자치시", header());
		assertEquals(Arrays.asList("세종특별자치시"), ILocalSingleton.getInstance().address_list);
		// The earlier 삼성동 choice is cleared: address_list holds only the sido, and
		// selected_dong_id is no longer positive.
		assertTrue(ILocalSingleton.getInstance().selected_dong_id <= 0);
	}

	@Test
	public void sharedLinkOpensItsCompanyAfterTheStart() throws Exception {
		// The shared link arrives as the launch intent, and once the start is over the app opens
		// CompanyDetail for it.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("ilocal://shopc05")), 37.385255, 127.123206);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CompanyDetail.class.getName(), detail.getComponent().getClassName());
		final CompanyDetail cd = Robolectric.buildActivity(CompanyDetail.class, detail).setup().get();
		Host.waitFor("detail", () -> Host.texts(cd.getWindow().getDecorView()).contains("황금 짜장"));
	}

	/** Starts a screen in tab 1's group, as the category screens start one another. */
	private static Activity inTab1(String id, Class<?> cls, Intent extras) {
		// The intent's context is Tab1.group, so the screen runs inside the group's
		// LocalActivityManager.
		Intent i = new Intent(Tab1.group, cls);
		if (extras != null)
			i.putExtras(extras);
		// The started screen's decor replaces the group's view, so the current activity returned
		// is the screen just started under id.
		Tab1.group.replaceView(Tab1.group.getLocalActivityManager().startActivity(id, i).getDecorView());
		return Tab1.group.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void categoryScreensShowTheirDataAndOpenTheFilteredList() throws Exception {
		start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// CategoryMain: the grid of the asset database's main categories, 3 a row
		Activity cm = inTab1("CategoryMain", CategoryMain.class, null);
		final ListView grid = (ListView) cm.findViewById(R.id.listView);
		// Two grid rows, with the second row's second cell hidden rather than removed because no
		// category is left to fill it.
		Host.waitFor("grid", () -> grid.getChildCount() == 2);
		assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.category_main_item2).getVisibility());
		grid.getChildAt(0).findViewById(R.id.category_main_item1).performClick();
		// CategorySub: counts from get_category_count
		final CategorySub sub = (CategorySub) Tab1.group.getLocalActivityManager().getCurrentActivity();
		Host.waitFor("counts", () -> sub.getListView().getChildCount() == 3);
		assertEquals(Arrays.asList("전체", "(7)", "한식", "(4)", "중식", "(3)"), Host.texts(sub.getListView()));
		// a middle row drawn on a recycled "all" row has no icon
		View all = sub.getListAdapter().getView(0, null, sub.getListView());
		// Redrawing the 전체 row as row 1 must clear the icon the first row set.
		assertNull(((ImageView) sub.getListAdapter().getView(1, all, sub.getListView()).findViewById(R.id.c_sub_img)).getDrawable());
		// Item 2 is 중식, which opens CompanyList filtered to its three companies, with 중식 named in
		// the category header.
		shadowOf(sub.getListView()).performItemClick(2);
		CompanyList list = (CompanyList) Tab1.group.getLocalActivityManager().getCurrentActivity();
		Host.waitFor("filtered list", () -> rows(list).size() == 3);
		assertEquals(Arrays.asList("c05", "c07", "c06"), ids(list));
		assertTrue(Host.texts(list.findViewById(R.id.category_main)).contains("중식"));
		// The three backs leave CompanyList, CategorySub and CategoryMain in turn.
		Tab1.group.back();
		Tab1.group.back();
		Tab1.group.back();

		// Category: the web page, the notice bar, and the page's "list" message
		final Category cat = (Category) inTab1("Category", Category.class, null);
		WebView web = (WebView) cat.findViewById(R.id.webView);
		assertEquals(ILocalSingleton.svr_url + "/web/get_categories.php", shadowOf(web).getLastLoadedUrl());
		Host.waitFor("notice bar", () -> Host.texts(cat.findViewById(R.id.event_bar)).equals(Arrays.asList("이벤트", "카페 쿠폰 페스티벌 오픈")));
		// Clicking the notice opens DetailWebView, with the notice's HTML as its content extra.
		cat.findViewById(R.id.event).performClick();
		Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DetailWebView.class.getName(), notice.getComponent().getClassName());
		assertEquals("<p>이벤트 탭에서 확인하세요.</p>", notice.getStringExtra("content"));
		// a volume key keeps the page open; a link is loaded once, with the position
		cat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertSame(cat, Tab1.group.getLocalActivityManager().getCurrentActivity());
		// shouldOverrideUrlLoading handles the link itself by returning true, and reloads it with
		// the position added as lat and the following parameters.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ILocalSingleton.svr_url + "/web/get_categories.php?cid=2"));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ILocalSingleton.svr_url + "/web/get_categories.php?cid=2&lat="));
		final boolean[] confirmed = new boolean[1];
		// The alert text is a JSON message. type list opens CompanyList for cid 2, and the
		// JsResult must be confirmed so that the page's alert call returns.
		shadowOf(web).getWebChromeClient().onJsAlert(web, ILocalSingleton.svr_url + "/web/get_categories.php?cid=2&lat=37.38&lon=127.12",
				"{\"cid\":\"2\",\"cname\":\"카페\",\"sub_cid\":\"\",\"sub_cname\":\"\",\"type\":\"list\"}", new JsResult(r -> confirmed[0] = true));
		assertTrue(confirmed[0]);
		CompanyList cafes = (CompanyList) Tab1.group.getLocalActivityManager().getCurrentActivity();
		// Category 2 holds four companies.
		Host.waitFor("cafes", () -> rows(cafes).size() == 4);
		// the same message again, with that list still open: the page's alert returns
		confirmed[0] = false;
		// The same message sent while that list is open must still confirm the result.
		shadowOf(web).getWebChromeClient().onJsAlert(web, ILocalSingleton.svr_url + "/web/get_categories.php?cid=2&lat=37.38&lon=127.12",
				"{\"cid\":\"2\",\"cname\":\"카페\",\"sub_cid\":\"\",\"sub_cname\":\"\",\"type\":\"list\"}", new JsResult(r -> confirmed[0] = true));
		assertTrue(confirmed[0]);
		// The two backs leave the cafe list and then Category.
		Tab1.group.back();
		Tab1.group.back();

		// CategorySubOld: the subcategories from get_categories_sub
		Intent extras = new Intent().putExtra("category_id", "1").putExtra("category_name", "음식");
		final CategorySubOld old = (CategorySubOld) inTab1("CategorySubOld", CategorySubOld.class, extras);
		Host.waitFor("old list", () -> old.getListView().getChildCount() == 2);
		// CategorySubOld lists the subcategories of category_id 1 in the order the server returns
		// them.
		assertEquals(Arrays.asList("한식", "중식"), Host.texts(old.getListView()));
	}

	@Test
	public void leavingTabOneAsksAndEndsTheAppOnConfirm() throws Exception {
		CompanyList list = start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// Back on tab 1's list asks before leaving.
		list.onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("종료하시겠습니까?", "취소", "확인"), Host.texts(ask.getWindow().getDecorView()));
		// Cancel dismisses the dialog and keeps MainTab running.
		ask.findViewById(R.id.bluetooth_popup_close_btn).performClick();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		list.onBackPressed();
		ask = ShadowDialog.getLatestDialog();
		// Confirm finishes MainTab, which ends the app.
		ask.findViewById(R.id.bluetooth_popup_open_btn).performClick();
		assertTrue(main.isFinishing());
	}
}
