/*
 * Drives the beacon offers, offer pages, nearby-company overlay, push notifications, event popup
 * and Bluetooth receiver end to end under Robolectric. The test plays the BLE advertisers by
 * feeding results into the adapter's single LeScanCallback. It plays the push service by
 * broadcasting RECEIVE and running GCMIntentService by hand. Each step is triggered and then
 * awaited through Host.waitFor, after which shadows of the notification manager, window manager,
 * dialogs and started activities are read. A scan window can be fed only after MainTab has
 * registered its callback, and it closes only when the main looper is advanced.
 */
package com.solberio.allilocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;
import com.solberio.allilocal.alert.BeaconAlertActivity;
import com.solberio.allilocal.beacon.BeaconService;
import com.solberio.allilocal.beacon.BluetoothReceiver;
import com.solberio.allilocal.db.DBAdapter;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.CompanyDetail;
import com.solberio.allilocal.tab4.Event;
import com.solberio.allilocal.tab5.PointMgmt;
import com.solberio.allilocal.user.Login;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 9: beacon offers, the offer pages, the nearby-company overlay, push messages, the event
 * coupon popup and the Bluetooth receiver. Robolectric's Bluetooth adapter and notification
 * manager are the host's part; the test plays the BLE advertisers and the push service.
 */
@RunWith(AppRunner.class)
public class Issue9BeaconPushTest {
	/**
	 * As the assertions show, MAC_C01 yields the offer text checked in job1, and MAC_C08 yields
	 * the second offer and is also the favourite's mac in job3.
	 */
	private static final String MAC_C01 = "AA:BB:CC:00:00:02", MAC_C08 = "AA:BB:CC:00:00:01";

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		// a fresh install: no beacon log of an earlier test, no offers kept from it
		ReflectionHelpers.setStaticField(DBAdapter.class, "adapter", null);
		BeaconService.beaconArr = new JSONArray();
		// Every test starts with BLE present, because job6 switches it off to see BeaconService
		// stop at its start.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	@After
	public void stop() {
		// The static stays set only after a test has started MainTab; for those tests
		// chkBlueThooth(false) runs before the server stops.
		if (MainTab.mainTab != null)
			MainTab.mainTab.chkBlueThooth(false);
		Host.stopServer();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static BluetoothAdapter bt() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Fills the login form and taps next; the wait ends only when PreferencesManager reports
	 * getLogin() == 1, so later steps see a logged-in user.
	 */
	private static void login(Activity login) throws Exception {
		((EditText) login.findViewById(R.id.edit_login_id)).setText("user@example.com");
		((EditText) login.findViewById(R.id.edit_login_passwd)).setText("test1234");
		login.findViewById(R.id.next).performClick();
		Host.waitFor("login", () -> new PreferencesManager(app()).getLogin() == 1);
	}

	/** The advertisers around: each MAC is seen in the running scan window, which then ends. */
	private static void scanWindow(String... macs) throws Exception {
		// The callback appears only once scanning has started; getSingleLeScanCallback then
		// expects exactly one registered callback.
		Host.waitFor("a scan window", () -> !shadowOf(bt()).getLeScanCallbacks().isEmpty());
		BluetoothAdapter.LeScanCallback scan = shadowOf(bt()).getSingleLeScanCallback();
		for (String mac : macs)
			scan.onLeScan(bt().getRemoteDevice(mac), -60, new byte[0]);
		// Advancing the paused main looper ten seconds runs the delayed work that closes the
		// window, so the app's end-of-window steps, such as the dialog or the notification, happen
		// inside this call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private static Dialog dialogSaying(final String text) throws Exception {
		// A one-element array lets the lambda hand out what it found, since captured locals must
		// be effectively final.
		final Dialog[] found = new Dialog[1];
		Host.waitFor("a dialog saying " + text, () -> {
			// Host.texts gives the view tree's texts as a list; matching against the list's
			// toString makes this a substring search across all of them, and the last matching
			// dialog that is still showing wins.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).toString().contains(text))
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	private static Notification notification(int id) {
		// Returns null while no notification with that id is posted, which the tests use to assert
		// absence.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static MainTab startLoggedInWithBluetoothOn() throws Exception {
		// With Bluetooth on and the user logged in before MainTab starts, the turn-on dialog and
		// login screen that job1 walks through are skipped.
		shadowOf(bt()).setEnabled(true);
		login(Robolectric.buildActivity(Login.class, new Intent()).setup().get());
		return Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
	}

	/** Offers of the beacons scanned in one window, through MainTab's dialog: BeaconAlertActivity's intent. */
	private static Intent acceptOffers(MainTab main, String... macs) throws Exception {
		scanWindow(macs);
		// The dialog appears only at the end of a window that brought offers; its open button
		// makes MainTab start the next activity, which is returned, or null if none was started.
		dialogSaying("혜택이 수신되었습니다").findViewById(R.id.bluetooth_popup_open_btn).performClick();
		return shadowOf((Activity) main).getNextStartedActivity();
	}

	@Test
	public void job1_bluetoothOffAsksToTurnOnThenScannedBeaconsBringTheOfferDialog() throws Exception {
		// With the adapter off at start, MainTab shows the turn-on dialog instead of scanning.
		shadowOf(bt()).setEnabled(false);
		MainTab main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		dialogSaying("블루투스를 켜시겠습니까?").findViewById(R.id.bluetooth_popup_open_btn).performClick();
		// Tapping the dialog's open button switches the adapter on and then sends an unlogged user
		// to Login.
		assertTrue(bt().isEnabled());
		Intent toLogin = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
		login(Robolectric.buildActivity(Login.class, toLogin).setup().get());
		// The test itself delivers STATE_ON after the login; acceptOffers then waits for the scan
		// callback before reporting MAC_C01.
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

		Intent offers = acceptOffers(main, MAC_C01);
		assertEquals(BeaconAlertActivity.class.getName(), offers.getComponent().getClassName());
		// The offer intent carries flag "coupone" and the offer JSON as text in "data".
		assertEquals("coupone", offers.getStringExtra("flag"));
		assertTrue(offers.getStringExtra("data"), offers.getStringExtra("data").contains("점심 코스 10% 할인"));
	}

	/** Rule: a MAC goes to get_beacon_ad once a day; scanning goes on after a window with nothing to send. */
	@Test
	public void aBeaconIsSentOnceADayAndScanningGoesOnAfterAnEmptyWindow() throws Exception {
		// Worked trace: window 1 sends C01 and its offer is accepted. Window 2 sees C01 again,
		// which is not sent again that day. Window 3 is empty and must still leave a callback for
		// the next window. Window 4 sees C01 and C08, and only C08's offer reaches the
		// notification.
		MainTab main = startLoggedInWithBluetoothOn();
		acceptOffers(main, MAC_C01);
		scanWindow(MAC_C01);
		scanWindow();
		// After the repeat window and the empty one, no offer notification has been posted.
		assertNull(notification(1061185));
		scanWindow(MAC_C01, MAC_C08);
		Host.waitFor("the offer notification", () -> notification(1061185) != null);
		String data = shadowOf(notification(1061185).contentIntent).getSavedIntent().getStringExtra("data");
		assertTrue(data, data.contains("아메리카노 1+1"));
		assertFalse(data, data.contains("점심 코스"));
	}

	@Test
	public void job2_offerPagesTurnTakeACouponAndGrowWithANewIntent() throws Exception {
		// The first page comes from C01's offer accepted through the dialog.
		MainTab main = startLoggedInWithBluetoothOn();
		ActivityController<BeaconAlertActivity> pages = Robolectric.buildActivity(BeaconAlertActivity.class, acceptOffers(main, MAC_C01)).setup();
		ViewPager pager = (ViewPager) pages.get().findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());

		scanWindow(MAC_C08);
		Host.waitFor("the offer notification", () -> notification(1061185) != null);
		// While the pages are open, C08's offer arrives as a notification; passing its saved
		// content intent to onNewIntent appends a page rather than replacing the first.
		pages.newIntent(shadowOf(notification(1061185).contentIntent).getSavedIntent());
		// Idling lets the activity's posted work rebuild the adapter before the page count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getAdapter().getCount());
		List<String> texts = Host.texts(pages.get().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("서현골 한정식", "점심 코스 10% 할인", "카페 서현", "아메리카노 1+1")));
		// Page 1 is C08's offer; its picture loads asynchronously, hence the wait for a
		// BitmapDrawable.
		final ImageView picture = (ImageView) page(pages.get(), pager, 1).findViewById(R.id.coupone_img);
		Host.waitFor("the offer's picture", () -> picture.getDrawable() instanceof BitmapDrawable);

		pager.beginFakeDrag();
		// A leftward drag of a third of the pager width puts the second page mid-turn, where its
		// rotation about X must lie strictly between 0 and -60.8 degrees.
		pager.fakeDragBy(-pager.getWidth() / 3);
		View second = page(pages.get(), pager, 1).findViewById(R.id.root);
		assertTrue(second.getRotationX() < 0 && second.getRotationX() > -60.8f);
		pager.endFakeDrag();

		// Taking the coupon on page 0, C01's offer, must also add it to the wallet listed under
		// tab_5.
		page(pages.get(), pager, 0).findViewById(R.id.coupone_btn).performClick();
		Host.waitFor("the coupon issued", () -> "쿠폰이 발급되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// Tab index 4 is the fifth tab, whose child activity is looked up under the tag tab_5.
		main.getTabHost().setCurrentTab(4);
		Host.tabChild(main, "tab_5").findViewById(R.id.btn_coupon).performClick();
		Host.waitFor("the wallet listing it", () -> Host.texts(Host.tabChild(main, "tab_5").getWindow().getDecorView()).contains("점심 코스 10% 할인"));
	}

	private static View page(BeaconAlertActivity pages, ViewPager pager, int position) {
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>"; a
		// page that has not been created yields no fragment here.
		return pages.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
	}

	@Test
	public void job3_theStoredFavouriteShowsOneOverlayWhoseMapButtonOpensItsDetail() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(bt()).setEnabled(true);
		MainTab main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// the user adds c08 to the favourites from its detail: it becomes the company watched for
		new PreferencesManager(app()).setEmail("owner@example.com");
		final CompanyDetail d = Robolectric.buildActivity(CompanyDetail.class, new Intent().putExtra("_id", "c08")).setup().get();
		Host.waitFor("c08's detail", () -> Host.texts(d.getWindow().getDecorView()).contains("카페 서현"));
		d.findViewById(R.id.btn_c_favorite).performClick();
		Host.waitFor("the favourite watched for", () -> new PreferencesManager(app()).getGpsCompany() != null);

		// C08 is reported twice in one window, yet exactly one overlay must appear.
		scanWindow(MAC_C08, MAC_C08);
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
		List<View> overlays = new java.util.ArrayList<View>();
		// Only overlays carrying a com_name view are counted, so other windows added to the window
		// manager are ignored.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v.findViewById(R.id.com_name) != null)
				overlays.add(v);
		assertEquals(1, overlays.size());
		final View overlay = overlays.get(0);
		assertEquals(java.util.Arrays.asList("주변 매장 알림", "카페 서현", "분당구 서현동", "매장 정보 보기"), Host.texts(overlay));
		Host.waitFor("its picture", () -> ((ImageView) overlay.findViewById(R.id.gps_popup_img)).getDrawable() instanceof BitmapDrawable);
		// Showing the overlay clears the stored favourite, so it is shown once.
		assertNull(new PreferencesManager(app()).getGpsCompany());

		// The map button opens CompanyDetail from the application context, sets the singleton's
		// company_detail to c08 and removes the overlay.
		overlay.findViewById(R.id.map_view_btn).performClick();
		Intent detail = shadowOf(app()).getNextStartedActivity();
		assertEquals(CompanyDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("c08", ILocalSingleton.getInstance().company_detail.getString("_id"));
		assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));

		// a stored company without an address can't be shown: no overlay is left behind
		new PreferencesManager(app()).setGpsCompany("{\"_id\":\"c08\",\"name\":\"카페 서현\",\"mac\":\"" + MAC_C08 + "\"}");
		scanWindow(MAC_C08);
		shadowOf(Looper.getMainLooper()).idle();
		// Even when the stored company cannot be shown, the stored value is cleared.
		assertNull(new PreferencesManager(app()).getGpsCompany());
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			assertNull(v.findViewById(R.id.com_name));
	}

	@Test
	public void job4_registersAtTheStartPostsPushNotificationsAndUnregisters() throws Exception {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// Robolectric records started services without running them, so the registration intent
		// MainTab started is run here.
		runGcmService(shadowOf(app()).getNextStartedService());
		// The waits pass only once GCMRegistrar's registered-on-server flag is set, and later
		// cleared.
		Host.waitFor("registered on the stand-in", () -> GCMRegistrar.isRegisteredOnServer(app()));

		push("{\"msg\":\"새 이벤트가 열렸습니다\",\"url\":\"\",\"type\":\"event\"}");
		// Type "event" makes the notification open Event, showing msg both as content text and as
		// ticker.
		assertEquals(Event.class.getName(), shadowOf(notification(0).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("새 이벤트가 열렸습니다", shadowOf(notification(0)).getContentText());
		assertEquals("새 이벤트가 열렸습니다", notification(0).tickerText.toString());

		GCMRegistrar.unregister(app());
		// Unregistering starts the service again, and that run clears the server flag.
		runGcmService(shadowOf(app()).getNextStartedService());
		Host.waitFor("unregistered on the stand-in", () -> !GCMRegistrar.isRegisteredOnServer(app()));
	}

	/** Rule: the push notification opens PointMgmt for a type other than "event", MainActivity for a malformed message. */
	@Test
	public void pushNotificationTargetFollowsTheType() throws Exception {
		// Worked cases: type "point" leads to PointMgmt; a message without url falls to
		// MainActivity with the text "Error!" even though its type is "event".
		push("{\"msg\":\"포인트가 적립되었습니다\",\"url\":\"\",\"type\":\"point\"}");
		assertEquals(PointMgmt.class.getName(), shadowOf(notification(0).contentIntent).getSavedIntent().getComponent().getClassName());
		push("{\"msg\":\"url 없음\",\"type\":\"event\"}");
		assertEquals(MainActivity.class.getName(), shadowOf(notification(0).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Error!", shadowOf(notification(0)).getContentText());
	}

	/** The push service's delivery: a RECEIVE broadcast to the manifest's GCMBroadcastReceiver. */
	private static void push(String msg) throws Exception {
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The package-name category targets this app's receiver; idling runs that receiver, which
		// starts GCMIntentService, and the service is then run by hand.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra("msg", msg));
		shadowOf(Looper.getMainLooper()).idle();
		runGcmService(shadowOf(app()).getNextStartedService());
		Host.waitFor("the push notification", () -> notification(0) != null);
	}

	private static void runGcmService(Intent intent) {
		// Fails if the next started service is anything but GCMIntentService; a null intent, when
		// none was started, throws.
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void job5_eventPopupTakesTheEventCouponAndStampsTheStoredEvents() throws Exception {
		login(Robolectric.buildActivity(Login.class, new Intent()).setup().get());
		// The first event is marked taken in preferences before any popup opens.
		new PreferencesManager(app()).setEvent1(true);
		EventPopView pop = eventPop(2);
		assertEquals(View.VISIBLE, pop.findViewById(R.id.eventpop_c_image).getVisibility());
		assertEquals(View.VISIBLE, pop.findViewById(R.id.eventpop_mycoupone).getVisibility());
		assertEquals(R.drawable.congratulation, shadowOf(pop.findViewById(R.id.eventpop_topimage).getBackground()).getCreatedFromResId());
		// Expected stamp backgrounds for the four slots; 0 means the fourth slot's background is
		// not read at all, because the conditional short-circuits.
		int[] stamps = { R.drawable.check, R.drawable.faill, R.drawable.check, 0 };
		int[] layouts = { R.id.eventpop_chklayout1, R.id.eventpop_chklayout2, R.id.eventpop_chklayout3, R.id.eventpop_chklayout4 };
		for (int i = 0; i < 4; i++) {
			View stamp = ((RelativeLayout) pop.findViewById(layouts[i])).getChildAt(0);
			int res = stamps[i] == 0 ? 0 : shadowOf(stamp.getBackground()).getCreatedFromResId();
			assertEquals("stamp " + (i + 1), stamps[i], res);
		}

		// the same event twice: the stand-in's per-person limit gives the failure screen
		EventPopView again = eventPop(2);
		assertEquals(View.GONE, again.findViewById(R.id.eventpop_c_image).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.eventpop_mycoupone).getVisibility());
		assertEquals(R.drawable.next_342, shadowOf(again.findViewById(R.id.eventpop_topimage).getBackground()).getCreatedFromResId());

		// a slow network: the coupon and its picture come after the bar has shown the failure
		List<Runnable> network = new ArrayList<Runnable>();
		// From here AsyncTask work is queued in the list instead of running, so eventPop(3) sees
		// the bar, which already shows failure, before any network result arrives.
		ShadowPausedAsyncTask.overrideExecutor(network::add);
		EventPopView slow = eventPop(3);
		assertEquals(R.drawable.next_342, shadowOf(slow.findViewById(R.id.eventpop_topimage).getBackground()).getCreatedFromResId());
		// Each queued task runs and the main looper idles so its result reaches the UI; a task may
		// queue another, such as the picture load, so draining continues until the list stays
		// empty.
		while (!network.isEmpty()) {
			network.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(R.drawable.congratulation, shadowOf(slow.findViewById(R.id.eventpop_topimage).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, slow.findViewById(R.id.eventpop_c_image).getVisibility());
		assertEquals(View.VISIBLE, slow.findViewById(R.id.eventpop_mycoupone).getVisibility());
	}

	private static EventPopView eventPop(int index) throws Exception {
		// The index extra selects the event; the popup counts as done once its bottom check layout
		// is visible.
		final EventPopView pop = Robolectric.buildActivity(EventPopView.class, new Intent().putExtra("index", index)).setup().get();
		Host.waitFor("the event result", () -> pop.findViewById(R.id.eventpop_bottom_chkLayout).getVisibility() == View.VISIBLE);
		return pop;
	}

	@Test
	public void job6_bluetoothReceiverActsAsMainTabsOwnReceiver() throws Exception {
		shadowOf(bt()).setEnabled(true);
		Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		assertFalse(shadowOf(bt()).getLeScanCallbacks().isEmpty());
		Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		// No manifest receiver handles STATE_CHANGED, so only receivers registered at runtime,
		// such as MainTab's, get the broadcasts below.
		assertTrue(app().getPackageManager().queryBroadcastReceivers(state, 0).isEmpty());

		shadowOf(bt()).setEnabled(false);
		app().sendBroadcast(state);
		shadowOf(Looper.getMainLooper()).idle();
		// With the adapter off, the broadcast makes MainTab stop scanning and drop its callback.
		assertTrue(shadowOf(bt()).getLeScanCallbacks().isEmpty());

		shadowOf(bt()).setEnabled(true);
		// BluetoothReceiver is called directly; with the adapter on again, scanning resumes.
		new BluetoothReceiver().onReceive(app(), state);
		assertFalse(shadowOf(bt()).getLeScanCallbacks().isEmpty());
		// switched on again, MainTab keeps the one registration of its receiver
		assertEquals(1, shadowOf(app()).getRegisteredReceivers().stream()
				.filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == MainTab.class).count());

		// a device without BLE: the service stops itself at its start
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Nothing is asserted: the check is that BeaconService's onCreate returns without throwing
		// on a device without BLE.
		new BeaconService(app()).onCreate();
	}
}
