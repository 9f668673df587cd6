/*
 * Keeps one shared SQLite connection to Beacon.db with two tables: beacon sightings keyed by date
 * and MAC address, and recent search words. openDatabase creates and opens the instance on its
 * first call and returns it after that. Every query method uses the writable database opened then,
 * so openDatabase must run before any of them. Beacon rows are added, refreshed, looked up and
 * pruned by date. A repeated search word refreshes its reg_date instead of adding a row.
 */
package com.solberio.allilocal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solberio.allilocal.common.CommonUtil;

public class DBAdapter {
	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_DATE = "date";
	public static final String KEY_MAC_ADDR = "mac_address";
	public static final String KEY_REG_DATE = "reg_date";
	public static final String KEY_GUBUN = "gubun";

	public static final String KEY_WORD = "word";

	private static final String TAG = "YJCDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;

	private static final String DATABASE_NAME = "Beacon.db";
	private static final String BEACON_TABLE = "BEACON_T";
	private static final String SEARCH_WORD_TABLE = "SEARCH_WORD_T";

	/**
	 * Database creation sql statement
	 */
	private static final String BEACON_STATS_CREATE = "CREATE TABLE "
			+ BEACON_TABLE
			+ " (_id integer primary key autoincrement, date text,mac_address text,gubun text,reg_date text)";

	private static final String SEARCH_WORD_CREATE = "CREATE TABLE "
			+ SEARCH_WORD_TABLE + " (_id integer primary key autoincrement, " +
			"word text,reg_date text)";

	/**
	 * Raising this runs onUpgrade, which drops and recreates both tables, so all stored rows are
	 * lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static DBAdapter adapter = null;

	/**
	 * Creates both tables on first open. On an upgrade it drops them and builds them again through
	 * onCreate.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(BEACON_STATS_CREATE);
			db.execSQL(SEARCH_WORD_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + BEACON_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SEARCH_WORD_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	private DBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Creates the shared adapter on the first call only. Later calls ignore con and return the
	 * same instance.
	 */
	public static DBAdapter openDatabase(Context con) {
		if (adapter == null) {
			try {
				adapter = new DBAdapter(con);
				adapter.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return adapter;
	}

	private DBAdapter open() throws SQLException {
		// Holds a lock on the DATABASE_NAME string constant while it creates the helper and opens
		// the writable database.
		synchronized (DATABASE_NAME) {
			mDbHelper = new DatabaseHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();
		}

		return this;
	}

	/**
	 * Does nothing, so the shared connection opened by open() stays open.
	 */
	public void close() {
	}

	

	/**
	 * An empty cursor means no sighting was stored for that exact date and address. The caller
	 * must close the cursor.
	 */
	public Cursor selectBeacon(String date, String mac_address) {
		return mDb.query(BEACON_TABLE, new String[] { KEY_ROW_ID, KEY_DATE },
				KEY_DATE + "=? AND " + KEY_MAC_ADDR + "=?",
				new String[] { date, mac_address }, null, null, KEY_ROW_ID
						+ " ASC", null);
	}

	

	/**
	 * reg_date is compared as text in descending order, so the most recently added or refreshed
	 * words come first.
	 */
	public Cursor selectSearchWordList() {
		return mDb.query(SEARCH_WORD_TABLE, new String[] { KEY_ROW_ID,
				KEY_WORD, KEY_REG_DATE }, null, null, null, null, KEY_REG_DATE
				+ " DESC", null);
	}

	/**
	 * dateAndTime goes into both date and reg_date. The return value is the new row id, or -1 if
	 * the insert fails, as SQLiteDatabase.insert defines.
	 */
	public long addBeacon(String dateAndTime, String mac_addr,
			String notif_gubun) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DATE, dateAndTime);
		initialValues.put(KEY_MAC_ADDR, mac_addr);
		initialValues.put(KEY_REG_DATE, dateAndTime);
		initialValues.put(KEY_GUBUN, notif_gubun);
		return mDb.insert(BEACON_TABLE, null, initialValues);
	}

	/**
	 * Upserts the word. If it already exists, only reg_date is refreshed and the result is the
	 * number of rows updated (for example 1). Otherwise a row is inserted and the result is its
	 * new row id, or -1.
	 */
	public long addWord(String word) {
		long result = 0;

		// Only the match count matters here, so only _id is fetched.
		Cursor cur = mDb.query(SEARCH_WORD_TABLE, new String[] { KEY_ROW_ID },
				KEY_WORD + "=?", new String[] { String.valueOf(word) }, null,
				null, null, null);

		if (cur.getCount() > 0) {
			ContentValues values = new ContentValues();
			values.put(KEY_REG_DATE, CommonUtil.getYYYYMMDDHHMMSS());

			result = mDb.update(SEARCH_WORD_TABLE, values, KEY_WORD + "=?",
					new String[] { String.valueOf(word) });
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_WORD, word);
			initialValues.put(KEY_REG_DATE, CommonUtil.getYYYYMMDDHHMMSS());

			result = mDb.insert(SEARCH_WORD_TABLE, null, initialValues);
		}
		cur.close();
		return result;
	}

	/**
	 * dateAndTime is the match key on date; reg_date becomes the current time, as addWord does.
	 * Returns 0 when no row has that date and mac_address.
	 */
	public long modBeacon(String dateAndTime, String mac_addr) {
		ContentValues values = new ContentValues();
		values.put(KEY_REG_DATE, CommonUtil.getYYYYMMDDHHMMSS());

		return mDb.update(BEACON_TABLE, values, KEY_DATE + "=? AND "
				+ KEY_MAC_ADDR + "=?", new String[] { dateAndTime, mac_addr });
	}

	

	/**
	 * Clears the whole search history and returns the number of rows deleted.
	 */
	public long delSearchWord() {
		return mDb.delete(SEARCH_WORD_TABLE, null, null);
	}

	/**
	 * Concatenation builds a condition such as _id = '7'. SQLite converts the quoted text to the
	 * integer key through column affinity.
	 */
	public long delSearchWord(int keyId) {
		return mDb.delete(SEARCH_WORD_TABLE, KEY_ROW_ID + " = '" + keyId + "'",
				null);
	}

	/**
	 * Deletes only rows for that exact date whose gubun is 'N'. Rows with other gubun values for
	 * that date stay.
	 */
	public long delNoneBeacons(String date) {
		return mDb.delete(BEACON_TABLE, KEY_DATE + " = ? AND "
				+ KEY_GUBUN + " = 'N'", new String[] { date });
	}

	/**
	 * Deletes every row whose date text sorts before the argument. The comparison is string order,
	 * so dates need one fixed-width format for this to prune by age.
	 */
	public long delBeacons(String date) {
		return mDb.delete(BEACON_TABLE, KEY_DATE + " < ?", new String[] { date });
	}

}
