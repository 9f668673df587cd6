/*
 * Static helpers shared by the tests. startServer must run before start: it writes the server's
 * base URL and relay port into the app's public static fields, which the app then uses for every
 * request. The server instance is kept in one static field, so only one server is live at a time
 * and stopServer must clear it between tests. start walks the app from the splash to MainTab.
 * waitFor, tabChild and texts then let a test poll the main looper and read what is on screen.
 */
package com.solberio.allilocal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solberio.allilocal.manager.HttpManager;
import com.velvitec.bizlink.BizLinkNetworkTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The tests' and the start's host: starts the backend stand-in, points the app at it (the app's
 * public static URL fields are its setting) and drives the app from MainActivity.
 */
public final class Host {
	private Host() {}

	/**
	 * The one live server, shared by every helper and read directly by tests (for example through
	 * its db()); it is null before startServer and after stopServer.
	 */
	public static StandInServer server;

	/**
	 * Starts a fresh stand-in on the port of the setting "standin.port" (0: any free port), and points
	 * the app's URLs and the BizLink relay setting at it.
	 */
	public static StandInServer startServer() throws Exception {
		// A server left over from an earlier call is stopped first, so a second start never leaves
		// two servers or a stale port behind.
		if (server != null)
			server.stop();
		// Integer.getInteger gives the default 0 when the property is absent or not a number, and
		// port 0 lets the server take any free port.
		server = StandInServer.start(Integer.getInteger("standin.port", 0));
		String base = server.getBaseUrl();
		ILocalSingleton.svr_url = base;
		ILocalSingleton.c_img_url = base + "/images/uc/get_c_image.php";
		ILocalSingleton.u_img_url = base + "/images/uc/get_u_image.php";
		ILocalSingleton.ci_img_url = base + "/images/uc/get_ci_image.php";
		HttpManager.domain = base;
		HttpManager.imageDomain = base;
		// The relay is reached on loopback at the port the server reports, so it always matches
		// whichever port was picked.
		BizLinkNetworkTask.relay_host = "127.0.0.1";
		BizLinkNetworkTask.relay_port = server.getRelayPort();
		return server;
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		// Clearing the field lets the next startServer skip the stop call.
		server = null;
	}

	/**
	 * Runs the main looper until cond holds; background threads keep running meanwhile. A view or
	 * adapter that is not there yet (a NullPointerException in cond) counts as not yet.
	 */
	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// A 15-second deadline with a 20 ms sleep per round gives about 750 polls before the
		// AssertionError.
		long end = System.currentTimeMillis() + 15000;
		NullPointerException notYet = null;
		while (true) {
			// Idling the main looper runs every task already posted, such as callbacks queued from
			// AsyncTask results, before cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (cond.call())
					return;
			} catch (NullPointerException e) {
				// Only the latest NullPointerException is kept, and it is attached as the cause
				// when the wait times out, so the failure shows which lookup was still missing.
				notYet = e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what, notYet);
			Thread.sleep(20);
		}
	}

	/** The app's start: MainActivity with a network location at the given place, up to MainTab. */
	public static MainTab start(Intent launch, double lat, double lng) throws Exception {
		// The network provider is enabled before the splash is built, so a location request the
		// splash makes during setup finds it on.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// A one-element array is used so the loop condition reads a slot the loop body fills.
		final Intent[] next = new Intent[1];
		long end = System.currentTimeMillis() + 15000;
		while (next[0] == null) {
			// The fix is simulated again on every round, not once, so that a listener registered
			// later, for example after a background step, still receives it.
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
			next[0] = shadowOf(splash).getNextStartedActivity();
			// On timeout, the stacks of threads named AsyncTask are printed first, which shows
			// where background work is blocked before the assertion fails.
			if (System.currentTimeMillis() > end) {
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
					if (t.getKey().getName().startsWith("AsyncTask"))
						System.out.println(t.getKey().getName() + " " + java.util.Arrays.toString(t.getValue()));
				throw new AssertionError("the splash did not reach MainTab");
			}
			Thread.sleep(50);
		}
		// The intent the splash started is run as a real MainTab, and one more idle lets its tabs
		// finish their first posted work.
		MainTab main = Robolectric.buildActivity(MainTab.class, next[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The activity shown in a tab: the ActivityGroup's current child. */
	public static Activity tabChild(TabActivity main, String tab) {
		// The LocalActivityManager returns null for a tab that has not been created yet, and that
		// null is passed through to the caller.
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity(tab);
		return group == null ? null : group.getCurrentActivity();
	}

	/** Every shown text under root, nested windows included. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	/**
	 * The walk is depth-first, so texts come out in layout order. A view that is not VISIBLE hides
	 * its whole subtree, and a TextView with empty text adds nothing.
	 */
	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
