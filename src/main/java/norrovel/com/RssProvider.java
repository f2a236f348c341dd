/*
 * Stores feed channels and items in two SQLite tables behind a content provider. Each URI maps to
 * its table, and a URI ending in a number adds a match on that row's _id to the caller's
 * selection. Query cursors watch their URI and every write notifies it, so open lists reload.
 * Inserting a channel first looks for a stored one with the same link, so a feed keeps one row.
 */
package norrovel.com;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The channels and items of {@link RssContract} over SQLite.
 */
public class RssProvider extends ContentProvider {

	/**
	 * Codes for MATCHER; the numbered forms differ from the plain ones only by the added _id
	 * match.
	 */
	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;
	private static final int ITEMS = 3;
	private static final int ITEM_ID = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		RssProvider.MATCHER.addURI(RssContract.AUTHORITY, "channels", RssProvider.CHANNELS);
		RssProvider.MATCHER.addURI(RssContract.AUTHORITY, "channels/#", RssProvider.CHANNEL_ID);
		RssProvider.MATCHER.addURI(RssContract.AUTHORITY, "items", RssProvider.ITEMS);
		RssProvider.MATCHER.addURI(RssContract.AUTHORITY, "items/#", RssProvider.ITEM_ID);
	}

	private SQLiteOpenHelper helper;

	/**
	 * Version 1 schema: item pubdate holds epoch milliseconds, and channel link is UNIQUE.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "rss.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, summary TEXT,"
				+ " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate INTEGER, _data TEXT, thumb TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		this.helper = new DatabaseHelper(this.getContext());
		return true;
	}

	/**
	 * Every operation starts here, so an unknown URI throws IllegalArgumentException from all of
	 * them.
	 */
	private static String table(Uri uri) {
		switch (RssProvider.MATCHER.match(uri)) {
			case CHANNELS:
			case CHANNEL_ID:
				return "channels";
			case ITEMS:
			case ITEM_ID:
				return "items";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static boolean hasId(Uri uri) {
		int match = RssProvider.MATCHER.match(uri);
		return match == RssProvider.CHANNEL_ID || match == RssProvider.ITEM_ID;
	}

	/**
	 * A URI that ends in an id narrows the selection to that row.
	 */
	private static String select(Uri uri, String selection) {
		// For items/42 with selection channel_id = ? and args [7], the query runs (channel_id = ?)
		// AND (_id = ?) with [7, 42].
		return RssProvider.hasId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	/**
	 * The id is appended after the caller's args, matching the _id placeholder at the end of the
	 * combined selection.
	 */
	private static String[] selectArgs(Uri uri, String[] selectionArgs) {
		return RssProvider.hasId(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}) : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = RssProvider.table(uri);
		// Only items get a default order; _id DESC makes pubdate ties stable, which the detail
		// screen's position lookup relies on.
		if (sortOrder == null && table.equals("items")) {
			// newest first
			sortOrder = "pubdate DESC, _id DESC";
		}
		Cursor cursor = this.helper.getReadableDatabase().query(table, projection, RssProvider.select(uri, selection), RssProvider.selectArgs(uri, selectionArgs), null, null, sortOrder);
		// The cursor observes this URI, so notifyChange from insert, update or delete on it
		// triggers a reload.
		cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports a directory type named after its table, the numbered forms included.
		return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + "." + RssProvider.table(uri);
	}

	/**
	 * A channel whose link is already stored gives back that channel's URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = RssProvider.table(uri);
		SQLiteDatabase db = this.helper.getWritableDatabase();
		long id = -1;
		if (table.equals("channels")) {
			// A channel whose link matches returns that row's URI without writing or notifying.
			Cursor cursor = db.query("channels", new String[] {"_id"}, "link = ?", new String[] {values.getAsString("link")}, null, null, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		if (id == -1) {
			// db.insert gives -1 on failure, which makes the result null.
			id = db.insert(table, null, values);
			this.getContext().getContentResolver().notifyChange(uri, null);
		}
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = this.helper.getWritableDatabase().update(RssProvider.table(uri), values, RssProvider.select(uri, selection), RssProvider.selectArgs(uri, selectionArgs));
		// Notifies whatever the count, zero included.
		this.getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = this.helper.getWritableDatabase().delete(RssProvider.table(uri), RssProvider.select(uri, selection), RssProvider.selectArgs(uri, selectionArgs));
		this.getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
