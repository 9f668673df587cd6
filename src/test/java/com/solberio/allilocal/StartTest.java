/*
 * Launches the app through Host against its local server and checks the start. The splash must
 * reach MainTab with five tabs, each tab must open its root screen, an outdated app must stay at
 * the store alert, and a MainTab built without extras must still fill tab 1. Each test gets a
 * fresh server from the @Before and @After pair.
 */
package com.solberio.allilocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.solberio.allilocal.tab2.CouponCompanyList;
import com.solberio.allilocal.tab3.Search;
import com.solberio.allilocal.tab4.Event;
import com.solberio.allilocal.tab5.MyHome;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start: the splash reaches MainTab with its five tabs, tab 1 listing the seeded companies. */
@RunWith(AppRunner.class)
public class StartTest {
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@After
	public void stop() {
		Host.stopServer();
	}

	@Test
	public void splashReachesMainTabWithFiveTabs() throws Exception {
		final MainTab main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		Host.waitFor("companies in tab 1", () -> {
			ListActivity list = (ListActivity) Host.tabChild(main, "tab_1");
			return list.getListAdapter() != null && list.getListView().getCount() > 1;
		});
		String[] tabs = { "tab_2", "tab_3", "tab_4", "tab_5" };
		Class<?>[] roots = { CouponCompanyList.class, Search.class, Event.class, MyHome.class };
		for (int i = 0; i < tabs.length; i++) {
			// Tab 0 is tab_1, so tab_2 to tab_5 sit at indexes 1 to 4.
			main.getTabHost().setCurrentTab(i + 1);
			Host.waitFor(tabs[i], () -> true);
			assertNotNull(tabs[i], Host.tabChild(main, tabs[i]));
			// Each tab's current child must be an instance of the class at the same index in
			// roots.
			assertTrue(tabs[i], roots[i].isInstance(Host.tabChild(main, tabs[i])));
		}
	}

	@Test
	public void splashComparesVersionsByNumberAndKeepsAnOutdatedAppFromMainTab() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The installed version is set through the shadow package manager; the server's appver
		// setting is changed below to be compared against it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";

		// outdated: the store alert stays, and the end of the wait for a location opens nothing
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Compared part by part as numbers, 1.10 has 10 and 1.11 has 11, so the app is outdated; a
		// plain string compare gives the same answer here, which the second case below rules out.
		Host.server.db().update("UPDATE setting SET v = '1.11' WHERE k = 'appver'");
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Host.waitFor("the store alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Dialog store = ShadowDialog.getLatestDialog();
		// Six seconds carry the splash past its location wait. The latest dialog must still be the
		// store alert, and no activity may have started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertSame(store, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// the installed 1.10 is newer than the server's 1.9: MainTab opens
		Host.server.db().update("UPDATE setting SET v = '1.9' WHERE k = 'appver'");
		// Against 1.9, the installed 1.10 is newer because 10 > 9, although as strings "1.10"
		// sorts before "1.9"; reaching MainTab in Host.start is the check.
		Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
	}

	@Test
	public void mainTabRecreatedWithoutExtrasShowsTheList() throws Exception {
		// CompanyDetail and EventDetail close by starting MainTab again with no extras.
		final MainTab main = Robolectric.buildActivity(MainTab.class, new Intent()).setup().get();
		// With no extras, MainTab must still load tab 1's list on its own.
		Host.waitFor("companies in tab 1", () -> ((ListActivity) Host.tabChild(main, "tab_1")).getListView().getCount() > 1);
	}
}
