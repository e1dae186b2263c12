/*
 * Reads and writes one contact's settings row in FriendSettingsProvider. The constructor opens a
 * cursor on the rows for the friendId, and the getters read its first row. Every setter updates
 * the row or inserts one carrying the friend id and lookup key, then requeries so the getters see
 * the write. The static methods check the table's friend ids against contact lookup keys and
 * repair them.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.zallalix.ringo.FriendSettingsProvider.FriendSettings;

/**
 * One contact's row in FriendSettingsProvider, found by friendId. A setter adds the row when the
 * contact has none yet. Call close to release the cursor.
 */
public class FriendSettingsWrapper {
	static final String TAG = "FriendSettingsWrapper";

	Context mContext;
	String mFriendId;
	/**
	 * Null once close has run; the getters then return null or 0, and the setters still write.
	 */
	Cursor mCursor;

	/**
	 * The activity and the two flags are taken as the callers pass them; the row is the same
	 * whatever they are.
	 */
	FriendSettingsWrapper(Activity activity, Context context, String friendId, boolean isDefaultEntity, boolean legacyMode) {
		mContext = context;
		mFriendId = friendId;
		mCursor = context.getContentResolver().query(FriendSettings.CONTENT_URI,
				new String[] { FriendSettings._ID, FriendSettings.SMS_RINGTONE_URI, FriendSettings.LED_COLOUR,
						FriendSettings.VIBE_MODE, FriendSettings.CONTACT_PRIORITY },
				FriendSettings.FRIEND_ID + "=?", new String[] { friendId }, null);
	}

	void requery() {
		if (mCursor != null) {
			mCursor.requery();
		}
	}

	void close() {
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
	}

	/**
	 * Observers of this URI and its descendants hear of every insert and update of the table.
	 */
	Uri getSettingsUri() {
		return FriendSettings.CONTENT_URI;
	}

	/**
	 * No row or a NULL column gives the default notification URI, "" gives null (silent),
	 * otherwise the stored URI.
	 */
	Uri getToneUri() {
		String tone = getString(FriendSettings.SMS_RINGTONE_URI);
		if (tone == null) {
			return Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		return (tone.length() == 0) ? null : Uri.parse(tone);
	}

	void setToneUri(Uri uri) {
		ContentValues values = new ContentValues();
		// Silent is stored as an empty string so that it stays distinct from NULL, which
		// getToneUri reads as the default tone.
		values.put(FriendSettings.SMS_RINGTONE_URI, (uri == null) ? "" : uri.toString());
		put(values);
		// The same string is recorded against the contact's URI, so MediaWatchdogService can
		// repoint it if the file's media URI changes.
		MediaUsageTable.putUsage(mContext, MediaUsageTable.TYPE_FRIEND_SMS_TONE,
				ContactAccessor.getInstance().friendUriForId(mFriendId).toString(), values.getAsString(FriendSettings.SMS_RINGTONE_URI));
	}

	int getLedColour() {
		return getInt(FriendSettings.LED_COLOUR);
	}

	void setLedColour(int ledColour) {
		ContentValues values = new ContentValues();
		values.put(FriendSettings.LED_COLOUR, ledColour);
		put(values);
	}

	int getVibeMode() {
		return getInt(FriendSettings.VIBE_MODE);
	}

	void setVibeMode(int vibeMode) {
		ContentValues values = new ContentValues();
		values.put(FriendSettings.VIBE_MODE, vibeMode);
		put(values);
	}

	int getContactPriority() {
		return getInt(FriendSettings.CONTACT_PRIORITY);
	}

	private String getString(String column) {
		// Reads only the first matching row; moveToFirst runs on every call, so the cursor
		// position does not matter.
		if (mCursor == null || !mCursor.moveToFirst()) {
			return null;
		}
		return mCursor.getString(mCursor.getColumnIndex(column));
	}

	private int getInt(String column) {
		String value = getString(column);
		// No row or a NULL column reads as 0.
		return (value == null) ? 0 : Integer.parseInt(value);
	}

	private void put(ContentValues values) {
		ContentResolver resolver = mContext.getContentResolver();
		// Updates every row of the friend; a row is inserted only when none exists, with the
		// friend id and lookup key added to the caller's values.
		if (resolver.update(FriendSettings.CONTENT_URI, values, FriendSettings.FRIEND_ID + "=?", new String[] { mFriendId }) == 0) {
			values.put(FriendSettings.FRIEND_ID, mFriendId);
			values.put(FriendSettings.LOOKUP_KEY, FriendSettingsProvider.getLookupKeyForFriend(mContext, mFriendId));
			resolver.insert(FriendSettings.CONTENT_URI, values);
		}
		// The requery lets the open cursor, which the getters read, reflect the write.
		requery();
	}

	/**
	 * Contact ids can change, lookup keys do not: the rows are trusted when each row's lookup key
	 * still leads to its friendId.
	 */
	static boolean canFriendSettingsBeTrusted(Context context) {
		// An empty table returns true; a row whose lookup key is empty or finds no contact is
		// compared against null and gives false.
		Cursor c = context.getContentResolver().query(FriendSettings.CONTENT_URI,
				new String[] { FriendSettings.FRIEND_ID, FriendSettings.LOOKUP_KEY }, null, null, null);
		if (c == null) {
			return false;
		}
		try {
			while (c.moveToNext()) {
				if (!c.getString(0).equals(friendIdForLookupKey(context, c.getString(1)))) {
					return false;
				}
			}
		} finally {
			c.close();
		}
		return true;
	}

	/**
	 * Points each row's friendId at the contact its lookup key finds, and gives a row without a
	 * lookup key the key of its friendId. Returns false when some row's contact is gone.
	 */
	static boolean fixAllFriendSettings(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(FriendSettings.CONTENT_URI,
				new String[] { FriendSettings._ID, FriendSettings.FRIEND_ID, FriendSettings.LOOKUP_KEY }, null, null, null);
		if (c == null) {
			return false;
		}
		boolean fixedAll = true;
		try {
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				// A row with no lookup key gets one from its friend id and keeps that friend id; a
				// row with a key gets the friend id the key now finds.
				if (TextUtils.isEmpty(c.getString(2))) {
					values.put(FriendSettings.LOOKUP_KEY, FriendSettingsProvider.getLookupKeyForFriend(context, c.getString(1)));
				} else {
					String friendId = friendIdForLookupKey(context, c.getString(2));
					// A contact that is gone leaves its row unchanged and makes the result false,
					// but the loop carries on with the other rows.
					if (friendId == null) {
						EPLog.w(TAG, "no contact for lookup key " + c.getString(2));
						fixedAll = false;
						continue;
					}
					values.put(FriendSettings.FRIEND_ID, friendId);
				}
				// Updated by row id, so each row is touched once even when several rows share a
				// friend id.
				resolver.update(ContentUris.withAppendedId(FriendSettings.CONTENT_URI, c.getLong(0)), values, null, null);
			}
		} finally {
			c.close();
		}
		return fixedAll;
	}

	private static String friendIdForLookupKey(Context context, String lookupKey) {
		if (TextUtils.isEmpty(lookupKey)) {
			return null;
		}
		Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
				Contacts.LOOKUP_KEY + "=?", new String[] { lookupKey }, null);
		if (c == null) {
			return null;
		}
		try {
			// If several contacts share the key, the first one returned wins; no match gives null.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
