/*
 * Sets up a Robolectric device in which the contacts, media store and SMS/MMS providers are
 * registered and external storage is mounted on a temporary directory, then fills them with known
 * data. install must come first: it creates the provider instances that every other helper writes
 * through. sample fills contacts and tones and records their ids in the fields, and tonesInUse
 * reads those fields, so the chain install, sample, tonesInUse is the required order. The message
 * helpers write rows straight into the telephony database. The settle methods pump the main looper
 * while background threads finish.
 */
package com.zallalix.ringo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import dalvik.system.CloseGuard;

import host.ContactsProvider;
import host.MediaProvider;
import host.TelephonyProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Registers the host stand-ins (contacts, media store, SMS/MMS) with mounted external storage,
 * and fills them the way the phone would: contacts, tones whose files exist, messages.
 */
final class Hosts {
	/**
	 * Kept so the helpers can reach each provider's SQLite database through getDatabase and insert
	 * rows directly, without going through its content URIs.
	 */
	ContactsProvider contacts;
	MediaProvider media;
	TelephonyProvider telephony;

	/**
	 * Row ids set by sample; like all long fields they stay 0 until it runs, so tonesInUse needs
	 * sample called first.
	 */
	long alice;
	long bob;
	long carol;
	long friendsGroup;
	/**
	 * Media store URIs returned by addTone in sample: ring is the only ringtone, while chime and
	 * beep are notification tones.
	 */
	Uri ring;
	Uri chime;
	Uri beep;

	static Hosts install() throws Exception {
		// One SD card, with the shared directories (Ringtones, Notifications) on it.
		Path sdcard = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
		// The same directory serves as the storage root and the base of the public directories, so
		// addTone's Ringtones and Notifications folders end up under it.
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The phone plays every tone, for a second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Unclosed-SQLite reports (the stand-ins keep their databases open) would drown the output.
		CloseGuard.setEnabled(false);
		Hosts hosts = new Hosts();
		// Each provider is attached to the authority the app queries, so the application's
		// ContentResolver reaches these instances.
		hosts.contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		hosts.media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The single TelephonyProvider instance is given the sms, mms and mms-sms authorities
		// together.
		hosts.telephony = Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
		// Android creates an app's providers when its process starts (MediaUsageTable relies on
		// it); Robolectric creates them on first use.
		Application app = RuntimeEnvironment.getApplication();
		// Opening and at once closing a client for every provider the app declares makes each
		// provider get created now instead of on its first query.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			app.getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
		return hosts;
	}

	/**
	 * Three contacts (Alice and Bob share a number, Carol is starred and in the group Friends)
	 * and three tones.
	 */
	Hosts sample() throws IOException {
		// Alice and Bob store the same ten digits in different formats, so a lookup of 5550001111
		// is expected to match both of them.
		alice = addContact("Alice Archer", "+15550001111", false);
		bob = addContact("Bob Baker", "555-000-1111", false);
		carol = addContact("Carol Cooper", "+15550002222", true);
		// Carol becomes the group's only member, through her single raw contact.
		friendsGroup = addGroup("Friends", carol);
		ring = addTone("Morning Ring", true);
		chime = addTone("Chime", false);
		beep = addTone("Beep", false);
		return this;
	}

	/**
	 * The phone's default tones, Alice's ringtone, Bob's SMS tone (through Ringo's own settings)
	 * and Carol sent to voicemail.
	 */
	Hosts tonesInUse() {
		Context app = RuntimeEnvironment.getApplication();
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, ring);
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, chime);
		ContentValues values = new ContentValues();
		values.put("custom_ringtone", ring.toString());
		contacts.getDatabase().update("contacts", values, "_id=?", new String[] { String.valueOf(alice) });
		values = new ContentValues();
		values.put("send_to_voicemail", 1);
		contacts.getDatabase().update("contacts", values, "_id=?", new String[] { String.valueOf(carol) });
		// Bob's tone goes into Ringo's own friend settings instead of the contacts table, so both
		// sources of per-contact tones are in use. The wrapper is closed right after the write.
		FriendSettingsWrapper settings = new FriendSettingsWrapper(null, app, String.valueOf(bob), false, false);
		settings.setToneUri(beep);
		settings.close();
		return this;
	}

	/**
	 * Builds the contacts, raw_contacts and data chain, each row keyed by the row id the previous
	 * insert returned. The returned id is the contact id, not the raw contact id, and that is the
	 * id the rest of the tests use.
	 */
	long addContact(String name, String number, boolean starred) {
		SQLiteDatabase db = contacts.getDatabase();
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		// The lookup key is derived from the name, so contacts with different names always get
		// different keys.
		values.put("lookup", "lookup-" + name);
		values.put("starred", starred ? 1 : 0);
		long contactId = db.insert("contacts", null, values);
		values = new ContentValues();
		values.put("contact_id", contactId);
		long rawId = db.insert("raw_contacts", null, values);
		values = new ContentValues();
		values.put("raw_contact_id", rawId);
		values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		values.put("data1", number);
		db.insert("data", null, values);
		return contactId;
	}

	long addGroup(String title, long contactId) {
		SQLiteDatabase db = contacts.getDatabase();
		ContentValues values = new ContentValues();
		values.put("title", title);
		long groupId = db.insert("groups", null, values);
		values = new ContentValues();
		// The membership row must hang off the contact's raw contact. longForQuery takes the first
		// row and throws if the contact has none.
		values.put("raw_contact_id", DatabaseUtils.longForQuery(db, "SELECT _id FROM raw_contacts WHERE contact_id=?",
				new String[] { String.valueOf(contactId) }));
		values.put("mimetype", GroupMembership.CONTENT_ITEM_TYPE);
		values.put("data1", groupId);
		db.insert("data", null, values);
		return groupId;
	}

	/**
	 * A tone file on external storage, added to the media store as the scanner would.
	 */
	Uri addTone(String title, boolean ringtone) throws IOException {
		// The tone type picks the folder: a ringtone goes to Ringtones, any other tone goes to
		// Notifications.
		File dir = Environment.getExternalStoragePublicDirectory(ringtone ? Environment.DIRECTORY_RINGTONES : Environment.DIRECTORY_NOTIFICATIONS);
		dir.mkdirs();
		// Spaces become underscores, so "Morning Ring" is stored as Morning_Ring.mp3.
		File file = new File(dir, title.replace(' ', '_') + ".mp3");
		FileOutputStream out = new FileOutputStream(file);
		// The file only has to exist. Its content is the title's bytes, and playback length comes
		// from the media info set in install.
		out.write(title.getBytes());
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(ringtone ? MediaStore.Audio.Media.IS_RINGTONE : MediaStore.Audio.Media.IS_NOTIFICATION, 1);
		// Unlike the contacts helpers, this insert goes through the provider, so the returned URI
		// carries the new id the media store assigned.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * A media rescan: the tone's file comes back under a new id.
	 */
	Uri renumber(Uri tone) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The row is assumed to exist: moveToFirst's result is not checked.
		Cursor c = resolver.query(tone, null, null, null, null);
		c.moveToFirst();
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, values);
		c.close();
		// Leaving _id out of the copy makes the insert assign a fresh id; volume is left out as
		// well.
		values.remove("_id");
		values.remove("volume");
		// Deleting before inserting means the old URI no longer resolves, while the file path and
		// title stay the same.
		resolver.delete(tone, null, null);
		return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	long addSms(String address, String body, long threadId) {
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("address", address);
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		return telephony.getDatabase().insert("sms", null, values);
	}

	long addMms(String address, String subject, long threadId) {
		SQLiteDatabase db = telephony.getDatabase();
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("sub", subject);
		values.put("date", System.currentTimeMillis());
		// The pdu row's id becomes msg_id in the address row, which links the sender to the
		// message. The pdu id is returned.
		long id = db.insert("pdu", null, values);
		values = new ContentValues();
		values.put("msg_id", id);
		values.put("address", address);
		values.put("type", 137);
		db.insert("addr", null, values);
		return id;
	}

	/**
	 * Installs Ringo Pro: its preference receiver answers GET_PREF.
	 */
	static void installRingoPro() throws Exception {
		ComponentName worker = new ComponentName("com.zallalix.ringopro", "com.zallalix.ringopro.PreferenceWorker");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// A receiver in another package with an intent filter for GET_PREF, so a query for
		// receivers of that action finds it.
		packages.addReceiverIfNotPresent(worker);
		packages.addIntentFilterForReceiver(worker, new IntentFilter("com.zallalix.ringopro.GET_PREF"));
	}

	/**
	 * Lets background work run for a moment and runs what it posted to the main thread.
	 */
	static void settle() throws InterruptedException {
		// Fifteen rounds of running the main looper's queue and sleeping 20 ms give background
		// threads about 300 ms, and whatever they post is run on the next round.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Lets background work (queries, filters, downloads) finish and runs what it posted to the
	 * main thread, until the condition holds or five seconds pass.
	 */
	static boolean settle(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Five-second deadline. The condition is checked right after each idle, so a condition
		// that is already met returns after one idle, with no sleep. A false result means it timed
		// out, and the caller has to assert on it.
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
