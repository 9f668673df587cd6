/*
 * Checks the helpers the screens share, each test standing alone: HttpManager's form POST against
 * a local JDK HttpServer that echoes what it received, the ILocalDB content provider's URI rules
 * and its helper's upgrade, CommonUtil's name, mail and time checks along with DBAdapter's beacon
 * stamp, and how the company and coupon list adapters recycle rows. Static state is set before it
 * is used. HttpManager.domain is pointed at the echo server. DBAdapter's cached instance is
 * cleared so that it opens against this test's application.
 */
package com.solberio.allilocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.db.DBAdapter;
import com.solberio.allilocal.manager.CompanyAdapter;
import com.solberio.allilocal.manager.CompanyListAdapter;
import com.solberio.allilocal.manager.CouponListAdapter;
import com.solberio.allilocal.manager.HttpManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.android.controller.ActivityController;

/** The shared classes the jobs rest on: HttpHelper's form POST, ILocalDB's provider, CommonUtil, DBAdapter and the list adapters. */
@RunWith(AppRunner.class)
public class SharedClassesTest {
	@Test
	public void httpHelperPostsAUtf8FormAndReturnsTheBody() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress, so the
		// test needs no fixed port.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// read returns -1 at the end of the body, which ends the loop, so the whole form is
			// read before it is decoded.
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			// The body is decoded as UTF-8, so the Korean value checked below only matches if
			// HttpManager encoded it as UTF-8 as well; another charset would decode to different
			// characters.
			String form = URLDecoder.decode(body.toString("UTF-8"), "UTF-8");
			// The reply is a JSON object holding the request's method, path, Content-Type and
			// decoded form, which the assertions read back field by field.
			byte[] out = ("{\"m\":\"" + ex.getRequestMethod() + "\",\"path\":\"" + ex.getRequestURI().getPath()
					+ "\",\"type\":\"" + ex.getRequestHeaders().getFirst("Content-Type") + "\",\"form\":\"" + form + "\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		echo.start();
		try {
			// domain is a static field, set to this server's address before any request is made.
			HttpManager.domain = "http://127.0.0.1:" + echo.getAddress().getPort();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("os_type", "android");
			params.put("lat", "서현동");
			String reply = new HttpManager(RuntimeEnvironment.getApplication()).eventNumber(params);
			org.json.JSONObject json = new org.json.JSONObject(reply);
			assertEquals("POST", json.getString("m"));
			assertEquals("/api/get_event_no.php", json.getString("path"));
			assertTrue(json.getString("type").startsWith("application/x-www-form-urlencoded"));
			assertTrue(json.getString("form").contains("lat=서현동"));
			assertTrue(json.getString("form").contains("os_type=android"));
			// With the server stopped the connection fails, and eventNumber must then return null
			// rather than throw.
			echo.stop(0);
			assertNull("a failed request gives null", new HttpManager(RuntimeEnvironment.getApplication()).eventNumber(params));
		} finally {
			// Also stops the server when an assertion fails before the stop above.
			echo.stop(0);
		}
	}

	@Test
	public void iLocalDbProviderRules() throws Exception {
		// Registers ILocalDB under its authority so that the resolver below reaches it.
		Robolectric.setupContentProvider(ILocalDB.class, "com.solberio.provider.iLocal");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put(ILocalDB.U_KEY_EMAIL, "a@b.c");
		v.put(ILocalDB.U_KEY_NAME, "하나");
		v.put(ILocalDB.U_KEY_LOGIN, 1);
		v.put(ILocalDB.U_KEY_TYPE, "c");
		Uri row = cr.insert(ILocalDB.CONTENT_USER_URI, v);
		// A URI that ends in a row id gets the item MIME type.
		assertEquals("vnd.android.cursor.item/vnd.ilocal.user", cr.getType(row));

		Cursor c = cr.query(row, null, null, null, null);
		assertTrue(c.moveToFirst());
		// U_EMAIL_COL and U_TYPE_COL are positions in the full row that a null projection returns.
		assertEquals("a@b.c", c.getString(ILocalDB.U_EMAIL_COL));
		assertEquals("c", c.getString(ILocalDB.U_TYPE_COL));
		c.close();

		try {
			// Inserts and deletes are only accepted on the collection URI, so both calls on a row
			// URI must fail, each with the exception type it throws.
			cr.insert(row, v);
			fail("insert on a row URI");
		} catch (android.database.SQLException expected) {
		}
		try {
			cr.delete(row, null, null);
			fail("delete on a row URI");
		} catch (IllegalArgumentException expected) {
		}
		// update changes nothing and reports zero rows, whatever values it is given.
		assertEquals("update does nothing", 0, cr.update(ILocalDB.CONTENT_USER_URI, v, null, null));
		// The row is deleted through the collection URI, with its id, parsed from the URI that
		// insert returned, as the selection.
		assertEquals(1, cr.delete(ILocalDB.CONTENT_USER_URI, ILocalDB.U_KEY_ID + "=" + ContentUris.parseId(row), null));
		c = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		// a raised DATABASE_VERSION on a device that has the file: the four tables are made again
		SQLiteOpenHelper next = (SQLiteOpenHelper) ReflectionHelpers.callConstructor(Class.forName(ILocalDB.class.getName() + "$DatabaseHelper"),
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()), ClassParameter.from(String.class, "iLocal.db"),
				ClassParameter.from(SQLiteDatabase.CursorFactory.class, null), ClassParameter.from(int.class, 2));
		// next is built by reflection from the private nested DatabaseHelper at version 2 on the
		// same file, so getWritableDatabase runs its upgrade. The cross join fails if any of the
		// four tables is missing, and it counts 0 because user was emptied above.
		c = next.getWritableDatabase().rawQuery("SELECT COUNT(*) FROM user, sns, call, notice", null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();
		next.close();
	}

	@Test
	public void commonUtilChecksAndTheBeaconLogsTime() throws Exception {
		// Each check accepts a name by its extension.
		assertTrue(CommonUtil.chkImageExtension("photo.jpg") && CommonUtil.chkVideoExtension("clip.mp4") && CommonUtil.chkAudioExtension("voice.amr"));
		// A name with no dot, and names whose extension is only the tail of an accepted one, must
		// all be rejected, so the checks compare the whole extension.
		for (String name : new String[] { "README", "a.pg", "a.p4", "a.mp" })
			assertFalse(name, CommonUtil.chkImageExtension(name) || CommonUtil.chkVideoExtension(name) || CommonUtil.chkAudioExtension(name));

		// Mixed case is accepted, while a second @ makes the address invalid.
		assertTrue(CommonUtil.chkMail("Kim.Minsu@Example.com"));
		assertFalse(CommonUtil.chkMail("kim@minsu@example.com"));

		// five minutes back at two minutes past the hour: the hour before, carried
		TimeZone zone = TimeZone.getDefault();
		try {
			long now = System.currentTimeMillis();
			// The zone's offset moves the local clock to two minutes past the hour. For example,
			// at a UTC minute of 47 the offset is (2 - 47 + 60) % 60 = 15 minutes, so local time
			// reads :02. Five minutes back is then :57 of the hour before, which
			// getLatelyYYYYMMDDHHMMSS must carry into the hour digits.
			TimeZone.setDefault(new SimpleTimeZone((int) ((2 - now / 60000 % 60 + 60) % 60) * 60000, "two past"));
			String lately = CommonUtil.getLatelyYYYYMMDDHHMMSS();
			assertTrue(lately, lately.matches("\\d{14}"));
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			// The stamp is parsed in the same shifted default zone and must lie within five
			// seconds of five minutes ago.
			assertTrue(lately, Math.abs(f.parse(lately).getTime() - (now - 300000)) < 5000);
		} finally {
			// Restores the default zone so that later tests run on the usual clock.
			TimeZone.setDefault(zone);
		}

		// Clears DBAdapter's static adapter field so that openDatabase builds a new instance on
		// this test's application instead of returning a cached one.
		ReflectionHelpers.setStaticField(DBAdapter.class, "adapter", null);
		DBAdapter beacons = DBAdapter.openDatabase(RuntimeEnvironment.getApplication());
		beacons.addBeacon("20240101", "AA:BB:CC:00:00:09", "N");
		// modBeacon reports one changed row for the pair just added.
		assertEquals(1, beacons.modBeacon("20240101", "AA:BB:CC:00:00:09"));
		// mDb is the adapter's private database, read by reflection so the stored reg_date can be
		// seen directly.
		Cursor c = ((SQLiteDatabase) ReflectionHelpers.getField(beacons, "mDb")).rawQuery("select reg_date from BEACON_T", null);
		assertTrue(c.moveToFirst());
		// reg_date must begin with today's date from getYYYYMMDD, which shows the beacon row is
		// stamped from the clock.
		assertTrue(c.getString(0), c.getString(0).startsWith(CommonUtil.getYYYYMMDD()));
		c.close();
	}

	/** Rows drawn with the category's default picture, then recycled for a row with an image type of none. */
	@Test
	public void companyAndCouponRowsDropAnEarlierPictureAndLeaveNoClosedManagedCursor() throws Exception {
		// The adapters read this database from the app's database path, so the asset is copied
		// there first; REPLACE_EXISTING overwrites a copy left by an earlier test.
		Files.copy(RuntimeEnvironment.getApplication().getAssets().open("iLocal_zip.sqlite"),
				RuntimeEnvironment.getApplication().getDatabasePath("iLocal_zip.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		// The first row has no img_id or img_type and is drawn with its category's picture; the
		// second has both set and is drawn into the recycled view.
		ArrayList<JSONObject> rows = new ArrayList<JSONObject>(Arrays.asList(
				new JSONObject("{\"name\":\"한정식\",\"category_ids\":[\"1\",\"101\"]}"),
				new JSONObject("{\"name\":\"카페\",\"category_ids\":[\"1\",\"101\"],\"img_id\":\"9\",\"img_type\":\"u\"}")));
		CouponListAdapter coupons = new CouponListAdapter(screen.get());
		coupons.setDataList(rows, 2);
		ListView list = new ListView(screen.get());
		BaseAdapter[] adapters = { coupons, new CompanyAdapter(screen.get(), rows), new CompanyListAdapter(screen.get(), rows) };
		// Each entry is the picture's view id in a row of the adapter at the same index.
		int[] pictures = { R.id.c_img, R.id.c_img, R.id.company_list_item_img };
		for (int i = 0; i < adapters.length; i++) {
			BaseAdapter a = adapters[i];
			// A null convertView makes the adapter inflate a new row, and that row's picture must
			// hold a bitmap.
			View row = a.getView(0, null, list);
			ImageView picture = (ImageView) row.findViewById(pictures[i]);
			assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
			// Passing the first row back as convertView reuses it. The same ImageView must then
			// hold a BitmapDrawable with no bitmap, so the first row's picture is not left showing
			// on the second; the adapter's simple name names whichever one fails.
			a.getView(1, row, list);
			assertNull(a.getClass().getSimpleName(), ((BitmapDrawable) picture.getDrawable()).getBitmap());
		}
		// the activity requeries its managed cursors when it restarts, which fails on a closed one
		for (Cursor c : shadowOf(screen.get()).getManagedCursors())
			assertFalse(c.isClosed());
	}
}
