/*
 * Keeps a table of recently chosen tone URIs with their type, served through the media usage
 * provider's content URI. addRecentTone removes any existing row for the same type and URI and
 * inserts a fresh one. The newest choice therefore gets the highest autoincrement _ID, which the
 * _ID-descending default sort order puts first. getRecentTones reads the URIs back into an ordered
 * set.
 */
package com.zallalix.ringo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashSet;

/**
 * The tones chosen last, newest first, one entry per tone and type. The table is served by
 * MediaUsageProvider beside MediaUsageTable.
 */
public class RecentTonesProvider extends SimpleTable {
	public static final String TABLE_NAME = "recent_tones";
	public static final Uri CONTENT_URI = Uri.parse("content://" + MediaUsageProvider.AUTHORITY + "/" + TABLE_NAME);

	public static final String TYPE = "type";
	public static final String TONE_URI = "tone_uri";

	static final String[] CURSOR_COLS = { _ID, TYPE, TONE_URI };
	/**
	 * Column definitions match CURSOR_COLS by position.
	 */
	static final String[] CURSOR_COL_INIT = { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER", "STRING" };

	RecentTonesProvider(SimpleProvider provider) {
		super(provider);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String[] getCursorCols() {
		return CURSOR_COLS;
	}

	@Override
	public String[] getCursorColInit() {
		return CURSOR_COL_INIT;
	}

	@Override
	protected String getNullColumnHack() {
		// SQLite needs a named column to insert a row when the values are empty; TYPE serves here.
		return TYPE;
	}

	@Override
	public String getDefaultSortOrder() {
		return _ID + " DESC";
	}

	/**
	 * A null (silent) or default tone is not a tone to remember.
	 */
	public static void addRecentTone(Context context, Uri toneUri, int type) {
		if (toneUri == null || Utils.isDefaultRingtone(toneUri)) {
			return;
		}
		String[] args = { String.valueOf(type), toneUri.toString() };
		context.getContentResolver().delete(CONTENT_URI, TYPE + "=? AND " + TONE_URI + "=?", args);
		ContentValues values = new ContentValues();
		values.put(TYPE, type);
		values.put(TONE_URI, toneUri.toString());
		context.getContentResolver().insert(CONTENT_URI, values);
	}

	/**
	 * The recent tones of every type, newest first.
	 */
	static LinkedHashSet<Uri> getRecentTones(Context context) {
		LinkedHashSet<Uri> tones = new LinkedHashSet<Uri>();
		Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] { TONE_URI }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Because one URI may be stored under several types, the set keeps only its first
				// occurrence.
				tones.add(Uri.parse(c.getString(0)));
			}
			c.close();
		}
		return tones;
	}
}
