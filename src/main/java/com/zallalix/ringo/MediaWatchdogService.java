/*
 * Background service that keeps tone settings pointing at their files. On its first start it
 * records every tone in use into MediaUsageTable. After that, every change under the external
 * audio content URI runs checkUsages, which compares each record's media URI with the file the
 * tone was saved from. When that file now has a different media URI, restore rewrites the setting
 * and the record is saved again.
 */
package com.zallalix.ringo;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.zallalix.ringo.FriendSettingsProvider.FriendSettings;

/**
 * Watches the audio media store for the tones Ringo has set. When the media store renumbers a
 * tone's file, the default ringtone, the default SMS tone and each contact's tones that used it
 * are pointed at its new URI. MediaUsageTable records where each tone is used.
 */
public class MediaWatchdogService extends Service {
	static final String TAG = "MediaWatchdogService";

	private ContentObserver mMediaObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		EPLog.setLogFilePath(this);

		// A pref of 0 means the usages were never recorded; storing the start time makes this run
		// only once.
		if (Prefs.getInitialiseMediaUsagePref(this) == 0) {
			recordUsages();
			Prefs.setInitialiseMediaUsagePref(this, System.currentTimeMillis());
		}

		// The Handler binds to the thread running onCreate, the main thread, so the checks run
		// there.
		mMediaObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				checkUsages();
			}
		};
		// Descendants are included, so a change to any single audio item also triggers a check.
		getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mMediaObserver);
		checkUsages();
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mMediaObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Records the usage of every tone in use, through the savers the tone rows use.
	 */
	void recordUsages() {
		EPLog.w(TAG, "recording the tones in use");
		Utils.setDefaultRingtoneUsage(this, Utils.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
		DefaultSMSToneControls.saveUsage(this, Prefs.getSmsTonePref(this));

		ContactAccessor contacts = ContactAccessor.getInstance();
		Cursor c = getContentResolver().query(contacts.People_CONTENT_URI,
				new String[] { contacts.People_ID, contacts.People_CUSTOM_RINGTONE }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// A contact without a custom ringtone has nothing to record.
				if (c.getString(1) != null) {
					FriendRingToneControls.saveUsage(this, contacts.friendUriForId(c.getString(0)), Uri.parse(c.getString(1)));
				}
			}
			c.close();
		}

		c = getContentResolver().query(FriendSettings.CONTENT_URI,
				new String[] { FriendSettings.FRIEND_ID, FriendSettings.SMS_RINGTONE_URI }, null, null, null);
		if (c != null) {
			// Records every settings row with its tone string as stored, empty and NULL included.
			while (c.moveToNext()) {
				MediaUsageTable.putUsage(this, MediaUsageTable.TYPE_FRIEND_SMS_TONE,
						contacts.friendUriForId(c.getString(0)).toString(), c.getString(1));
			}
			c.close();
		}
	}

	/**
	 * Checks every recorded usage: a tone whose media URI no longer leads to its file, while the
	 * file is still on mounted storage, is pointed at the file's new URI. A tone whose file is
	 * gone keeps its record and is reported missing.
	 */
	void checkUsages() {
		Cursor c = getContentResolver().query(MediaUsageTable.getInstance().getContentUri(),
				new String[] { MediaUsageTable.TYPE, MediaUsageTable.USAGE_URI, MediaUsageTable.MEDIA_URI,
						MediaUsageTable.FILE_URI, MediaUsageTable.TITLE }, null, null, null);
		if (c == null) {
			return;
		}
		int checked = 0;
		String interesting = "";
		while (c.moveToNext()) {
			checked++;
			int type = c.getInt(0);
			String usageUri = c.getString(1);
			String fileUri = c.getString(3);
			Uri currentFile = Utils.getFileUriForContentUri(this, Uri.parse(c.getString(2)));
			// The media URI still resolves to the recorded file, so nothing has changed.
			if (currentFile != null && currentFile.toString().equals(fileUri)) {
				continue;
			}
			// A missing file is reported on every check, and its record stays for later checks.
			if (!Utils.canonicalFileExists(fileUri)) {
				interesting += "Missing: " + c.getString(4) + " (" + fileUri + ")\n";
				EPLog.w(TAG, "tone file missing: " + fileUri);
				continue;
			}
			// Skipped while the storage is unmounted; the record is left for a later check.
			if (!Utils.isSDCardContainingFileMounted(this, fileUri)) {
				EPLog.w(TAG, "storage of the tone file not mounted: " + fileUri);
				continue;
			}
			String path = Uri.parse(fileUri).getPath();
			Uri newUri = Utils.getContentUriForFileUri(this, Uri.parse(fileUri), MediaStore.Audio.Media.getContentUriForPath(path));
			if (newUri == null) {
				EPLog.w(TAG, "tone file not in the media store yet: " + fileUri);
				continue;
			}
			// restore rewrites the setting, and the record then takes the new media URI, so the
			// next check finds it unchanged.
			restore(type, usageUri, newUri);
			MediaUsageTable.putUsage(this, type, usageUri, newUri.toString());
			interesting += "Restored: " + c.getString(4) + "\n";
			EPLog.w(TAG, "restored " + MediaUsageTable.mTypeName[type] + " " + usageUri + " to " + newUri);
		}
		c.close();

		String routine = "Checked " + checked + " tones.";
		EPLog.w(TAG, routine);
		// For example, two restored tones give two lines in the first message; when nothing is
		// restored or missing, that message is null and only the "Checked n tones." line is saved.
		Prefs.setMediaWatchdogStatus(this, (interesting.length() > 0) ? interesting.trim() : null, routine);
	}

	private void restore(int type, String usageUri, Uri newUri) {
		// A type outside these four leaves the setting alone, though checkUsages still rewrites
		// its record.
		switch (type) {
		case MediaUsageTable.TYPE_DEFAULT_RINGTONE:
			Utils.setActualDefaultRingtone(this, newUri);
			sendBroadcast(new Intent(DefaultTabControls.DEFAULT_RING_TONE_CHANGE));
			break;
		case MediaUsageTable.TYPE_DEFAULT_SMS_TONE:
			Prefs.setSmsTonePref(this, newUri);
			sendBroadcast(new Intent(DefaultTabControls.DEFAULT_SMS_TONE_CHANGE));
			break;
		case MediaUsageTable.TYPE_FRIEND_RING_TONE:
			ContentValues values = new ContentValues();
			values.put(ContactAccessor.getInstance().People_CUSTOM_RINGTONE, newUri.toString());
			// The usage URI is the contact URI that recordUsages stored, so the ringtone goes to
			// the contact and to its raw contacts.
			ContactAccessor.getInstance().doUpdateForRelatedContacts(this, Uri.parse(usageUri), values, null, null);
			break;
		case MediaUsageTable.TYPE_FRIEND_SMS_TONE:
			// The friend id is the last path segment of the recorded contact URI; setToneUri
			// records the usage itself, and checkUsages then records it again.
			FriendSettingsWrapper wrapper = new FriendSettingsWrapper(null, this, Uri.parse(usageUri).getLastPathSegment(), false, false);
			wrapper.setToneUri(newUri);
			wrapper.close();
			break;
		}
	}
}
