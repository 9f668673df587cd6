/*
 * Exposes a local SQLite database with four tables (user, sns, call and notice) as a content
 * provider. Each table is reached through its CONTENT_*_URI. uriMatcher turns an incoming URI into
 * a code that names both the table and whether one row is meant. onCreate opens the database once
 * through DatabaseHelper and keeps it in iLocalDB, which delete, insert and query then share.
 * Inserts and deletes call notifyChange, and query registers each cursor for those notifications,
 * so open cursors learn when their data changes.
 */
package com.solberio.allilocal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ILocalDB extends ContentProvider {
	
	/**
	 * Raising DATABASE_VERSION makes DatabaseHelper.onUpgrade run on the next open, which drops
	 * and recreates every table.
	 */
	private static final String DATABASE_NAME = "iLocal.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String U_KEY_ID = "_id";
    public static final String U_KEY_EMAIL = "id_email";
    public static final String U_KEY_NAME = "name";
    public static final String U_KEY_LOGIN = "login";
    public static final String U_KEY_TYPE = "user_type";
    public static final String U_KEY_ACODE = "acode";
    private static final String USER_TABLE = "user";
    public static final Uri CONTENT_USER_URI = Uri.parse("content://com.solberio.provider.iLocal/user");
	/**
	 * These are cursor column indexes for queries with a null projection, and they follow the
	 * column order in CREATE_USER_TABLE with _id at 0. For example, U_ACODE_COL is 5 because acode
	 * is the sixth column.
	 */
	public static final int U_EMAIL_COL = 1;
	public static final int U_NAME_COL = 2;
	public static final int U_LOGIN_COL = 3;
	public static final int U_TYPE_COL = 4;
	public static final int U_ACODE_COL = 5;
    /**
     * Match codes 1 to 8 are distinct across all four tables, so one switch per method can tell
     * both the table and whether the URI names a single row.
     */
    private static final int USER_ALL = 1;
    private static final int USER_ROW = 2;
    
    public static final String S_KEY_ID = "_id";
    public static final String S_KEY_NAME = "name";
    public static final String S_KEY_VALUE = "value";
    private static final String SNS_TABLE = "sns";
    public static final Uri CONTENT_SNS_URI = Uri.parse("content://com.solberio.provider.iLocal/sns");
    public static final int S_NAME_COL = 1;
    public static final int S_VALUE_COL = 2;
    private static final int SNS_ALL = 3;
    private static final int SNS_ROW = 4;
    
    public static final String C_KEY_ID = "_id";
    public static final String C_KEY_NAME = "name";
    public static final String C_KEY_CATEOGRY = "category";
    public static final String C_KEY_ADDR = "addr";
    public static final String C_KEY_PHONE = "phone";
    private static final String CALL_TABLE = "call";
    public static final Uri CONTENT_CALL_URI = Uri.parse("content://com.solberio.provider.iLocal/call");
    public static final int C_NAME_COL = 1;
    public static final int C_CATEGORY_COL = 2;
    public static final int C_ADDR_COL = 3;
    public static final int C_PHONE_COL = 4;
    private static final int CALL_ALL = 5;
    private static final int CALL_ROW = 6;
    
    public static final String N_KEY_ID = "_id";
    public static final String N_KEY_NOTICE_ID = "notice_id";
    private static final String NOTICE_TABLE = "notice";
    public static final Uri CONTENT_NOTICE_URI = Uri.parse("content://com.solberio.provider.iLocal/notice");
    public static final int N_NOTICE_ID_COL = 1;
    private static final int NOTICE_ALL = 7;
    private static final int NOTICE_ROW = 8;
    
    /**
     * Opened once in onCreate and shared by delete, insert and query.
     */
    private SQLiteDatabase iLocalDB;
    
    private static final UriMatcher uriMatcher;
    static{
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "user", USER_ALL);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "user/#", USER_ROW);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "sns", SNS_ALL);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "sns/#", SNS_ROW);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "call", CALL_ALL);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "call/#", CALL_ROW);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "notice", NOTICE_ALL);
    	uriMatcher.addURI("com.solberio.provider.iLocal", "notice/#", NOTICE_ROW);
    }
    
	@Override
	public boolean onCreate() {
		
		// getWritableDatabase creates the file and runs DatabaseHelper.onCreate on first use, or
		// runs onUpgrade when the stored version is lower than DATABASE_VERSION.
		DatabaseHelper dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		iLocalDB = dbHelper.getWritableDatabase();
		
		// Reports success to the platform only if a database handle was obtained.
		return (iLocalDB == null) ? false : true;
	}
	
	/**
	 * Holds the schema: it creates all four tables on a fresh database and drops and recreates
	 * them when the version changes.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
        
		private static final String CREATE_USER_TABLE =
            "create table " + USER_TABLE + " (" 
    		+ U_KEY_ID + " integer primary key autoincrement, " 
    		+ U_KEY_EMAIL + " text, " 
    		+ U_KEY_NAME + " text, " 
    		+ U_KEY_LOGIN + " integer, " 
    		+ U_KEY_TYPE + " text, " 
    		+ U_KEY_ACODE + " text " + ");";
		
		private static final String CREATE_SNS_TABLE =
            "create table " + SNS_TABLE + " (" 
    		+ S_KEY_ID + " integer primary key autoincrement, " 
    		+ S_KEY_NAME + " text, " 
    		+ S_KEY_VALUE + " integer " + ");";
		
		private static final String CREATE_CALL_TABLE =
            "create table " + CALL_TABLE + " (" 
    		+ C_KEY_ID + " integer primary key autoincrement, " 
    		+ C_KEY_NAME + " text, " 
    		+ C_KEY_CATEOGRY + " text, " 
    		+ C_KEY_ADDR + " text, " 
    		+ C_KEY_PHONE + " text " + ");";
		
		private static final String CREATE_NOTICE_TABLE =
            "create table " + NOTICE_TABLE + " (" 
    		+ N_KEY_ID + " integer primary key autoincrement, " 
    		+ N_KEY_NOTICE_ID + " text " + ");";
		
		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_USER_TABLE);
			db.execSQL(CREATE_SNS_TABLE);
			db.execSQL(CREATE_CALL_TABLE);
			db.execSQL(CREATE_NOTICE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every stored row in all four tables is discarded here. The drops must come before
			// onCreate, because the create statements have no IF NOT EXISTS and would fail on
			// tables that still exist.
			db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SNS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CALL_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + NOTICE_TABLE);
			onCreate(db);
		}
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		// Only whole-table URIs are accepted, so a row URI such as user/5 falls to default and
		// throws. To remove one row, pass the collection URI with a selection such as _id=5. A
		// null selection deletes every row of the table.
		switch (uriMatcher.match(uri)){
		case USER_ALL:
			count = iLocalDB.delete(USER_TABLE, selection, selectionArgs);
			break;
		case SNS_ALL:
			count = iLocalDB.delete(SNS_TABLE, selection, selectionArgs);
			break;
		case CALL_ALL:
			count = iLocalDB.delete(CALL_TABLE, selection, selectionArgs);
			break;
		case NOTICE_ALL:
			count = iLocalDB.delete(NOTICE_TABLE, selection, selectionArgs);
			break;
		default: throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
		// Observers of this URI, including cursors registered in query, are told to reload, and
		// count is returned even when it is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// dir types describe the whole-table URIs, and item types describe the table/# URIs.
		switch(uriMatcher.match(uri)){
		case USER_ALL:
			return "vnd.android.cursor.dir/vnd.ilocal.user";
		case SNS_ALL:
			return "vnd.android.cursor.dir/vnd.ilocal.sns";
		case CALL_ALL:
			return "vnd.android.cursor.dir/vnd.ilocal.call";
		case NOTICE_ALL:
			return "vnd.android.cursor.dir/vnd.ilocal.notice";
		case USER_ROW:
			return "vnd.android.cursor.item/vnd.ilocal.user";
		case SNS_ROW:
			return "vnd.android.cursor.item/vnd.ilocal.sns";
		case CALL_ROW:
			return "vnd.android.cursor.item/vnd.ilocal.call";
		case NOTICE_ROW:
			return "vnd.android.cursor.item/vnd.ilocal.notice";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		Uri _uri = null;
		// Only whole-table URIs are accepted here; row URIs and unknown URIs throw SQLException.
		switch (uriMatcher.match(uri)){
		case USER_ALL:
			rowID = iLocalDB.insert(
				USER_TABLE, 
				null, 
				values);
			//If record is added successfully
			if (rowID > 0)
			{
				// SQLiteDatabase.insert returns -1 on failure, which leaves _uri null as the
				// return value. On success with row id 7, the result is CONTENT_USER_URI with /7
				// appended.
				_uri = ContentUris.withAppendedId(CONTENT_USER_URI, rowID);
				// Notifying the new row's URI also reaches cursors registered on the collection
				// URI, since setNotificationUri observes descendants too.
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			break;
		case SNS_ALL:
			rowID = iLocalDB.insert(
				SNS_TABLE, 
				null, 
				values);
			//If record is added successfully
			if (rowID > 0)
			{
				_uri = ContentUris.withAppendedId(CONTENT_SNS_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			break;
		case CALL_ALL:
			rowID = iLocalDB.insert(
				CALL_TABLE, 
				null, 
				values);
			//If record is added successfully
			if (rowID > 0)
			{
				_uri = ContentUris.withAppendedId(CONTENT_CALL_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			break;
		case NOTICE_ALL:
			rowID = iLocalDB.insert(
				NOTICE_TABLE, 
				null, 
				values);
			//If record is added successfully
			if (rowID > 0)
			{
				_uri = ContentUris.withAppendedId(CONTENT_NOTICE_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			break;
		default: throw new SQLException("Failed to insert row into "+ uri);
		}
		return _uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sQLiteQueryBuilder = new SQLiteQueryBuilder();

		switch(uriMatcher.match(uri)){
			case USER_ALL:
				sQLiteQueryBuilder.setTables(USER_TABLE);
				break;
			case USER_ROW:
				sQLiteQueryBuilder.setTables(USER_TABLE);
				// For a row URI the id is the second path segment. For example, user/3 gives the
				// segments user and 3, which produces _id=3, and the builder ANDs that with any
				// caller selection. The # pattern ensures the segment is numeric.
				sQLiteQueryBuilder.appendWhere(U_KEY_ID + "=" + uri.getPathSegments().get(1));
				break;
			case SNS_ALL:
				sQLiteQueryBuilder.setTables(SNS_TABLE);
				break;
			case SNS_ROW:
				sQLiteQueryBuilder.setTables(SNS_TABLE);
				sQLiteQueryBuilder.appendWhere(S_KEY_ID + "=" + uri.getPathSegments().get(1));
				break;
			case CALL_ALL:
				sQLiteQueryBuilder.setTables(CALL_TABLE);
				break;
			case CALL_ROW:
				sQLiteQueryBuilder.setTables(CALL_TABLE);
				sQLiteQueryBuilder.appendWhere(C_KEY_ID + "=" + uri.getPathSegments().get(1));
				break;
			case NOTICE_ALL:
				sQLiteQueryBuilder.setTables(NOTICE_TABLE);
				break;
			case NOTICE_ROW:
				sQLiteQueryBuilder.setTables(NOTICE_TABLE);
				sQLiteQueryBuilder.appendWhere(N_KEY_ID + "=" + uri.getPathSegments().get(1));
				break;
		}

		// With a null projection all columns come back in table order, which the *_COL index
		// constants rely on. No grouping or having clause is used.
		Cursor c = sQLiteQueryBuilder.query(
				iLocalDB,
				projection,
				selection,
				selectionArgs,
				null,
				null,
				sortOrder);

		// Registers the cursor against the request URI, so notifyChange calls from insert and
		// delete on that URI or its rows mark the cursor for reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	

}
