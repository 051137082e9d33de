/*
 * Exposes three SQLite tables through a content provider, one URI per table. Each call maps its
 * URI to a table name through sMatcher and passes the other arguments straight to SQLiteDatabase.
 * The database is opened through DBHelper, which creates all three tables on first use.
 */
package com.sydalia.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The favourites, temp (history) and category-list tables, over one SQLite database.
 */
public class MyProvider extends ContentProvider {
	public static final String AUTHORITY = "com.sydalia.beautylondon.provider";

	public static final String TABLE_FAVORITE_ITEMS = "favorite_items";
	public static final String TABLE_TEMP_ITEMS = "temp_items";
	public static final String TABLE_CATOGARY_LIST = "catogary_list";

	public static final Uri CONTENT_URI_FAVORITE_ITEMS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITE_ITEMS);
	public static final Uri CONTENT_URI_TEMP_ITEMS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_TEMP_ITEMS);
	public static final Uri CONTENT_URI_CATOGARY_LIST = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CATOGARY_LIST);

	private static final String DB_NAME = "beautylondon.db";
	private static final int DB_VERSION = 1;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only the bare table paths match, so a URI with a row id appended is unknown here and
		// getTable throws IllegalArgumentException.
		sMatcher.addURI(AUTHORITY, TABLE_FAVORITE_ITEMS, 1);
		sMatcher.addURI(AUTHORITY, TABLE_TEMP_ITEMS, 2);
		sMatcher.addURI(AUTHORITY, TABLE_CATOGARY_LIST, 3);
	}

	private SQLiteOpenHelper mHelper;

	private static class DBHelper extends SQLiteOpenHelper {
		/**
		 * Used by both the favourites and temp tables, so a change here alters both; the temp
		 * table appends four more columns.
		 */
		private static final String ITEM_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, catogray_id INTEGER, item_id INTEGER, "
				+ "title TEXT, text TEXT, commentcount INTEGER, imagefile TEXT";

		DBHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_FAVORITE_ITEMS + " (" + ITEM_COLUMNS + ")");
			db.execSQL("CREATE TABLE " + TABLE_TEMP_ITEMS + " (" + ITEM_COLUMNS
					+ ", scroe INTEGER, has_score INTEGER, state_of_image INTEGER, favorite INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_CATOGARY_LIST
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, catogray_id INTEGER, ca_name TEXT, is_selected INTEGER)");
		}

		/**
		 * Does nothing, so raising DB_VERSION leaves the existing tables unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DBHelper(getContext());
		return true;
	}

	private static String getTable(Uri uri) {
		switch (sMatcher.match(uri)) {
		case 1:
			return TABLE_FAVORITE_ITEMS;
		case 2:
			return TABLE_TEMP_ITEMS;
		case 3:
			return TABLE_CATOGARY_LIST;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No grouping or having clauses are applied; selection and its arguments go to SQLite as
		// given.
		return mHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Always a directory type, for example vnd.android.cursor.dir/vnd.sydalia.temp_items for
		// the temp table.
		return "vnd.android.cursor.dir/vnd.sydalia." + getTable(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow raises SQLException on failure instead of returning -1; a new row 7 gives
		// a URI ending in favorite_items/7.
		long id = mHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row; the return value is the number of rows removed.
		return mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
	}
}
