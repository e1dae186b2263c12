/*
 * Routes content provider calls to SimpleTable objects held in mTables, each backing a table in
 * one SQLite database. onCreate registers two URI patterns per table under the authority from
 * getClassName: the table name for a collection, and the name plus a numeric id for one item. It
 * then opens the database through getDatabaseHelper. Every query, insert, update, delete and
 * getType call turns the URI into a code. Half the code picks the table and its parity picks
 * collection or item, and the work is handed to that table. mTables must be filled before onCreate
 * runs.
 */
package com.zallalix.ringo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.Vector;

public abstract class SimpleProvider extends ContentProvider {
	static final String TAG = "SimpleProvider";
	/**
	 * Order matters: a table's index fixes its URI codes.
	 */
	public Vector<SimpleTable> mTables = new Vector<SimpleTable>();
	private static UriMatcher mMatcher;
	private SQLiteDatabase mDatabase;

	@Override
	public boolean onCreate() {
		// Create all our URIs: even codes are collections, odd codes are single items
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Table i gets code 2i for "name" and 2i+1 for "name/#"; the table at index 1, for
		// example, gets 2 and 3.
		int n = 0;
		for (SimpleTable t : mTables) {
			mMatcher.addURI(getClassName(), t.getTableName(), n++);
			mMatcher.addURI(getClassName(), t.getTableName() + "/#", n++);
		}
		
		// database stuff
		try {
			mDatabase = getDatabaseHelper(getContext(), getDatabaseName()).getWritableDatabase();
		} catch (Exception e) {
			EPLog.e(TAG, "SimpleProvider onCreate failed to get database", e);
		}
		// Returns false when the database could not be opened, and getDatabase then returns null.
		return mDatabase != null;
	}

	protected class SimpleDatabaseHelper extends SQLiteOpenHelper {

		private static final String TAG = "SimpleDatabaseHelper";

		public SimpleDatabaseHelper(Context context, String databaseName) {
			super(context, databaseName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (SimpleTable t : mTables) {
				t.createTable(db);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			for (SimpleTable t : mTables) {
				db.execSQL("DROP TABLE IF EXISTS " + t.getTableName());
			}
			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// An existing database skips onCreate, so each table's column projection is set up here.
			for (SimpleTable t : mTables) {
				t.createTable(db);
			}
		}
	}
	
	/**
	 * Subclasses may override this to supply their own helper; the default builds a
	 * SimpleDatabaseHelper over mTables.
	 */
	protected SQLiteOpenHelper getDatabaseHelper(Context con, String dbName) {
		return new SimpleDatabaseHelper(con, dbName);
		}
	
	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		// match rejects a URI that no table serves.
		int match = match(url);
		// Example: code 3 gives table 3/2 = 1 and 3 % 2 = 1, an item URI; code 2 gives the same
		// table as a collection.
		SimpleTable t = mTables.elementAt(match/2);
		boolean isCollection = (match % 2 == 0);
		return t.query(getContext(), url, isCollection, projection, selection, selectionArgs, sort);
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		// Only collection URIs accept inserts.
		if (!isCollectionUri(url)) {
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		// isCollection is always true here, since the check above already threw for unknown or
		// item URIs.
		int match = match(url);
		SimpleTable t = mTables.elementAt(match/2);
		boolean isCollection = (match % 2 == 0);
		return t.insert(getContext(), url, isCollection, initialValues);
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int match = match(url);
		SimpleTable t = mTables.elementAt(match/2);
		boolean isCollection = (match % 2 == 0);
		return t.delete(getContext(), url, isCollection, where, whereArgs);
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		int match = match(url);
		SimpleTable t = mTables.elementAt(match/2);
		boolean isCollection = (match % 2 == 0);
		return t.update(getContext(), url, isCollection, values, where, whereArgs);
	}

	private int match(Uri url) {
		int match = mMatcher.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		return match;
	}

	private boolean isCollectionUri(Uri url) {
		int match = match(url);
		return (match % 2 == 0);
	}

	/**
	 * Throws IllegalArgumentException, like every other lookup here, when the URI matches no
	 * table.
	 */
	SimpleTable tableForUri(Uri uri) {
		int match = match(uri);
		return mTables.elementAt(match/2);
	}

	@Override
	public String getType(Uri url) {
		int match = match(url);
		SimpleTable t = mTables.elementAt(match/2);
		// Collections and items report separate MIME types taken from the table.
		return (match % 2 == 0) ? t.getContentCollectionType(this) : t.getContentItemType(this);
	}

	public abstract String getDatabaseName();
	protected abstract int getCurrentDbVersion();
	public abstract int getDbVersion();
	public abstract String getClassName();

	/**
	 * Null when onCreate could not open the database.
	 */
	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}
}
