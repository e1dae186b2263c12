/*
 * Checks the app's rules directly, mostly without screens: how phone numbers are matched, how
 * colour and vibration choices resolve, what the message history and watchdog status keep, the
 * never-silent volume floor, tone titles and URI conversions, the usage and recent tones
 * providers, friend settings storage and repair, contact groups and the log file. Tests that need
 * contacts or tones load Hosts.install().sample() first and compare against the contacts and tone
 * URIs it returns; the rest work on default shared preferences and static helpers alone. Each test
 * runs in its own Robolectric application, so stored rows and preferences do not carry over
 * between tests.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Groups;

import com.zallalix.ringo.FriendSettingsProvider.FriendSettings;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The system default notification URI; friend settings and usage records treat it as the
	 * default choice rather than as a particular tone.
	 */
	static final Uri DEFAULT_NOTIFICATION = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void numbersAreMatchedOnTheirLastDigits() throws Exception {
		// reverseNumber keeps only the digits, in reverse order, so matching starts at the last
		// digit: "+1 (555) 0123" gives "32105551", text with no digits gives an empty string, and
		// null stays null.
		assertEquals("32105551", FriendFinder.reverseNumber("+1 (555) 0123"));
		assertEquals("", FriendFinder.reverseNumber("no digits"));
		assertNull(FriendFinder.reverseNumber(null));
		// Scores for reversed numbers: eight equal digits give 18, "32105551" and "32105559"
		// (seven leading digits shared) give 7, and "3210" against "3219" gives 0.
		assertEquals(18, FriendFinder.matchNumbers("32105551", "32105551"));
		assertEquals(7, FriendFinder.matchNumbers("32105551", "32105559"));
		assertEquals(0, FriendFinder.matchNumbers("3210", "3219"));

		// The sample contacts are loaded only after the pure string checks, which need none.
		Hosts hosts = Hosts.install().sample();
		// A known number sets the person id and mOtherPersonNames; an unknown number and an empty
		// string both give -1.
		FriendFinder alice = new FriendFinder(app, "+15550001111", true);
		assertEquals(hosts.alice, alice.getPersonId());
		assertEquals("Bob Baker", alice.mOtherPersonNames);
		assertEquals(-1, new FriendFinder(app, "+15550009999", true).getPersonId());
		assertEquals(-1, new FriendFinder(app, "", true).getPersonId());
	}

	@Test
	public void colourChoicesGiveLedColours() {
		// Without a purchase, choices 1 and 0 both give black, even with ledcolour stored as "5";
		// once every SKU is owned, choice 0 gives yellow with that stored value, and an
		// out-of-range choice such as 9 gives red.
		assertEquals(Color.BLACK, Prefs.getRgbForColourChoice(app, 1));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ledcolour", "5").commit();
		assertEquals(Color.BLACK, Prefs.getRgbForColourChoice(app, 0));
		Prefs.setSku(app, Prefs.SKU_ALL, true);
		assertEquals(Color.YELLOW, Prefs.getRgbForColourChoice(app, 0));
		assertEquals(Color.RED, Prefs.getRgbForColourChoice(app, 3));
		assertEquals(0xFF2AD5D5, Prefs.getRgbForColourChoice(app, 7));
		assertEquals(Color.RED, Prefs.getRgbForColourChoice(app, 9));

		NotificationService service = new NotificationService();
		// An unknown mode such as 42 gives a two-pulse pattern; mode 6 repeats and mode 5 does
		// not.
		assertArrayEquals(new long[] { 200, 100, 200, 100 }, service.vibePatternForMode(42));
		assertTrue(service.vibePatternShouldRepeat(6));
		assertFalse(service.vibePatternShouldRepeat(5));
	}

	@Test
	public void historyKeepsTheFirstLineOfEachPartUntilTheNextSender() {
		// History keeps one line per record type between senders: a second SENDER_LOOKUP line is
		// dropped, a call with false is not recorded, and a new SENDER starts the text over.
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "From Bob.\n");
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER_LOOKUP, "Bob is a contact.\n");
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER_LOOKUP, "Ignored.\n");
		Prefs.mHistory.addHistory(false, Prefs.HistoryRecord.TONE_ERROR, "Not recorded.\n");
		assertEquals("From Bob.\nBob is a contact.\n", Prefs.mHistory.getHistoryText());
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "From Carol.\n");
		assertEquals("From Carol.\n", Prefs.mHistory.getHistoryText());
		Prefs.mHistory.clear();
		// A cleared history reads as a fixed message, not as an empty string.
		assertEquals("You haven't received any messages recently.", Prefs.mHistory.getHistoryText());
	}

	@Test
	public void watchdogStatusShowsTheRoutineLineOnce() {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With neither key stored the status is empty; the interesting line comes before the
		// routine one, and when both hold the same text it appears once.
		assertEquals("", Prefs.getMediaWatchdogStatus(app));
		prefs.edit().putString("mediaWatchdogStatusRoutine", "Checked 2 tones.").commit();
		assertEquals("Checked 2 tones.", Prefs.getMediaWatchdogStatus(app));
		prefs.edit().putString("mediaWatchdogStatusInteresting", "Restored: Beep").commit();
		assertEquals("Restored: Beep\nChecked 2 tones.", Prefs.getMediaWatchdogStatus(app));
		prefs.edit().putString("mediaWatchdogStatusInteresting", "Checked 2 tones.").commit();
		assertEquals("Checked 2 tones.", Prefs.getMediaWatchdogStatus(app));
	}

	@Test
	public void volumeIsNeverBelowTheNeverSilentFloor() {
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
		// With neversilentmincall at its default, a ring volume of 1 is raised to max - 1; with 0
		// stored, the current volume of 1 is returned.
		assertEquals(max - 1, Prefs.neverSilentVolume(app, AudioManager.STREAM_RING));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("neversilentmincall", 0).commit();
		assertEquals(1, Prefs.neverSilentVolume(app, AudioManager.STREAM_RING));
	}

	@Test
	public void toneTitlesNameSilenceDefaultsAndMissingTones() throws Exception {
		Hosts hosts = Hosts.install().sample();
		// A null URI is titled Silent for notifications but Default for ringtones; the default
		// notification URI is Default, and an id the media store lacks is Unknown Tone.
		assertEquals("Silent", Utils.titleForRingtoneUri(app, null, RingtoneManager.TYPE_NOTIFICATION, false));
		assertEquals("Default", Utils.titleForRingtoneUri(app, null, RingtoneManager.TYPE_RINGTONE, false));
		assertEquals("Default", Utils.titleForRingtoneUri(app, DEFAULT_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, false));
		assertEquals("Chime", Utils.titleForRingtoneUri(app, hosts.chime, RingtoneManager.TYPE_NOTIFICATION, false));
		assertEquals("Unknown Tone", Utils.titleForRingtoneUri(app, ContentUris.withAppendedId(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 99), RingtoneManager.TYPE_NOTIFICATION, false));

		// getContentUriForFileUriLoose accepts either a file URI or the content URI itself and
		// maps both to the content URI; a file not in the media store gives null.
		Uri chimeFile = Utils.getFileUriForContentUri(app, hosts.chime);
		assertEquals(hosts.chime, Utils.getContentUriForFileUriLoose(app, chimeFile));
		assertEquals(hosts.chime, Utils.getContentUriForFileUriLoose(app, hosts.chime));
		assertNull(Utils.getContentUriForFileUriLoose(app, Uri.fromFile(new File("/no/such/tone.mp3"))));

		// With external storage removed, a tone stored there is titled by that state instead of by
		// its name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("SD Card Not Available", Utils.titleForRingtoneUri(app, hosts.beep, RingtoneManager.TYPE_NOTIFICATION, false));
	}

	@Test
	public void usageRecordsAreKeptPerUseAndDroppedForSilenceOrDefault() throws Exception {
		Hosts hosts = Hosts.install().sample();
		String alice = ContactAccessor.getInstance().friendUriForId(String.valueOf(hosts.alice)).toString();
		// Rows are keyed by type and friend URI, so the second putUsage replaces the first and one
		// row remains, holding the newer tone, its title and its file URI.
		MediaUsageTable.putUsage(app, MediaUsageTable.TYPE_FRIEND_RING_TONE, alice, hosts.ring.toString());
		MediaUsageTable.putUsage(app, MediaUsageTable.TYPE_FRIEND_RING_TONE, alice, hosts.beep.toString());
		// Columns are requested in a fixed order: media URI, title, file URI.
		Cursor c = app.getContentResolver().query(MediaUsageTable.getInstance().getContentUri(),
				new String[] { MediaUsageTable.MEDIA_URI, MediaUsageTable.TITLE, MediaUsageTable.FILE_URI }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(hosts.beep.toString(), c.getString(0));
		assertEquals("Beep", c.getString(1));
		assertEquals(Utils.getFileUriForContentUri(app, hosts.beep).toString(), c.getString(2));
		c.close();

		// A tone the media store does not have is not recorded, and the old record stays.
		MediaUsageTable.putUsage(app, MediaUsageTable.TYPE_FRIEND_RING_TONE, alice, "content://media/external/audio/media/99");
		assertEquals(1, usageCount());
		// The default notification URI deletes the friend's row instead of storing it; for the
		// default SMS tone, which has no friend, an empty string deletes it the same way.
		MediaUsageTable.putUsage(app, MediaUsageTable.TYPE_FRIEND_RING_TONE, alice, DEFAULT_NOTIFICATION.toString());
		assertEquals(0, usageCount());
		MediaUsageTable.putUsage(app, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null, hosts.chime.toString());
		MediaUsageTable.putUsage(app, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null, "");
		assertEquals(0, usageCount());
	}

	/**
	 * Counts every row of the usage table, closing the cursor before returning.
	 */
	private int usageCount() {
		Cursor c = app.getContentResolver().query(MediaUsageTable.getInstance().getContentUri(), null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void simpleProviderServesItemsAndRecentTonesNewestFirst() throws Exception {
		Hosts hosts = Hosts.install().sample();
		// Adding a tone already listed moves it to the front instead of duplicating it, and null
		// is not added, so four adds of two tones and null leave two entries, newest first.
		RecentTonesProvider.addRecentTone(app, hosts.beep, RingtoneManager.TYPE_NOTIFICATION);
		RecentTonesProvider.addRecentTone(app, hosts.chime, RingtoneManager.TYPE_NOTIFICATION);
		RecentTonesProvider.addRecentTone(app, hosts.beep, RingtoneManager.TYPE_NOTIFICATION);
		RecentTonesProvider.addRecentTone(app, null, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(java.util.Arrays.asList(hosts.beep, hosts.chime),
				new java.util.ArrayList<Uri>(RecentTonesProvider.getRecentTones(app)));

		// With no sort order the first row is the newest tone, beep; its id makes a single-item
		// URI for getType, query and delete.
		Cursor newest = app.getContentResolver().query(RecentTonesProvider.CONTENT_URI, new String[] { "_id" }, null, null, null);
		newest.moveToFirst();
		Uri item = ContentUris.withAppendedId(RecentTonesProvider.CONTENT_URI, newest.getLong(0));
		newest.close();
		assertEquals("vnd.android.cursor.item/vnd.com.zallalix.ringo.MediaUsageProvider.recent_tones",
				app.getContentResolver().getType(item));
		Cursor one = app.getContentResolver().query(item, new String[] { RecentTonesProvider.TONE_URI }, null, null, null);
		assertEquals(1, one.getCount());
		one.moveToFirst();
		assertEquals(hosts.beep.toString(), one.getString(0));
		one.close();
		assertEquals(1, app.getContentResolver().delete(item, null, null));
		assertEquals(1, RecentTonesProvider.getRecentTones(app).size());
		// A path naming no known table makes delete throw IllegalArgumentException.
		Uri unknown = Uri.parse("content://com.zallalix.ringo.MediaUsageProvider/no_such_table/1");
		assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().delete(unknown, null, null));
	}

	@Test
	public void friendSettingsServeARowByItsIdAndRefuseOtherUris() throws Exception {
		Hosts.install().sample();
		ContentValues values = new ContentValues();
		values.put(FriendSettings.FRIEND_ID, 5);
		// Insert returns the row URI; update and query on it are also given the FRIEND_ID
		// selection, while the table URI without an id is refused by query with
		// IllegalArgumentException.
		Uri row = app.getContentResolver().insert(FriendSettings.CONTENT_URI, values);
		values.put(FriendSettings.SMS_MODE, 1);
		String[] friend = { "5" };
		assertEquals(1, app.getContentResolver().update(row, values, FriendSettings.FRIEND_ID + "=?", friend));
		Cursor c = app.getContentResolver().query(row, new String[] { FriendSettings.SMS_MODE }, FriendSettings.FRIEND_ID + "=?", friend, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
		Uri other = Uri.parse("content://com.zallalix.ringo.FriendSettingsProvider/friendsettings");
		assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().query(other, null, null, null, null));
		assertEquals(1, app.getContentResolver().delete(row, null, null));
	}

	@Test
	public void friendSettingsReadMissingAsDefaultAndEmptyAsSilent() throws Exception {
		Hosts hosts = Hosts.install().sample();
		// A contact with no stored row reads the default notification URI and priority 0; a null
		// tone reads back as null, is stored as an empty string, and the row is saved with the
		// contact's lookup key.
		FriendSettingsWrapper settings = new FriendSettingsWrapper(null, app, String.valueOf(hosts.carol), false, false);
		assertEquals(DEFAULT_NOTIFICATION, settings.getToneUri());
		assertEquals(0, settings.getContactPriority());
		settings.setToneUri(null);
		assertNull(settings.getToneUri());
		settings.setLedColour(4);
		assertEquals(4, settings.getLedColour());
		settings.close();
		Cursor row = app.getContentResolver().query(FriendSettings.CONTENT_URI,
				new String[] { FriendSettings.SMS_RINGTONE_URI, FriendSettings.LOOKUP_KEY }, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("", row.getString(0));
		assertEquals("lookup-Carol Cooper", row.getString(1));
		row.close();
	}

	@Test
	public void friendSettingsFollowTheLookupKeyWhenContactIdsChange() throws Exception {
		Hosts hosts = Hosts.install().sample();
		// Trust is lost when a row's lookup key belongs to a contact with another id (77) or a row
		// has no lookup key; fixAllFriendSettings moves rows to their contacts' current ids and
		// returns true.
		assertTrue(FriendSettingsWrapper.canFriendSettingsBeTrusted(app));
		ContentValues moved = new ContentValues();
		moved.put(FriendSettings.FRIEND_ID, 77);
		moved.put(FriendSettings.LOOKUP_KEY, "lookup-Bob Baker");
		app.getContentResolver().insert(FriendSettings.CONTENT_URI, moved);
		ContentValues old = new ContentValues();
		old.put(FriendSettings.FRIEND_ID, hosts.carol);
		app.getContentResolver().insert(FriendSettings.CONTENT_URI, old);
		assertFalse(FriendSettingsWrapper.canFriendSettingsBeTrusted(app));

		assertTrue(FriendSettingsWrapper.fixAllFriendSettings(app));
		assertTrue(FriendSettingsWrapper.canFriendSettingsBeTrusted(app));
		FastFriendSettingsWrapper bob = new FastFriendSettingsWrapper(app);
		// After the fix, the row inserted under id 77 is found under the contact's current id.
		assertTrue(bob.findFriend(String.valueOf(hosts.bob)));
		bob.close();

		ContentValues gone = new ContentValues();
		gone.put(FriendSettings.FRIEND_ID, 88);
		gone.put(FriendSettings.LOOKUP_KEY, "lookup-Nobody");
		app.getContentResolver().insert(FriendSettings.CONTENT_URI, gone);
		// A lookup key that matches no contact makes the repair return false.
		assertFalse(FriendSettingsWrapper.fixAllFriendSettings(app));
	}

	@Test
	public void groupsFromSeveralAccountsAreTitledWithTheirAccount() throws Exception {
		Hosts hosts = Hosts.install().sample();
		ContentValues work = new ContentValues();
		work.put(Groups.TITLE, "System Group: My Contacts");
		work.put(Groups.SYSTEM_ID, "Contacts");
		work.put(Groups.ACCOUNT_NAME, "work@example.com");
		work.put(Groups.ACCOUNT_TYPE, "com.example");
		// Groups are edited in the contacts database directly: a second account's system group is
		// added and the existing Friends group is moved to another account.
		hosts.contacts.getDatabase().insert("groups", null, work);
		ContentValues friends = new ContentValues();
		friends.put(Groups.ACCOUNT_NAME, "home@example.com");
		friends.put(Groups.ACCOUNT_TYPE, "com.example");
		hosts.contacts.getDatabase().update("groups", friends, "title=?", new String[] { "Friends" });

		GroupManager groups = new GroupManager();
		// Five groups are listed; with more than one account present, titles carry their account
		// in brackets and the "System Group: " prefix is dropped.
		groups.getGroupsList(app, true);
		assertEquals(5, groups.mNumberOfGroups);
		assertEquals("Friends (home@example.com)", groups.mGroupTitles[3]);
		assertEquals("My Contacts (work@example.com)", groups.mGroupTitles[4]);
		// A real group id filters on the group column, while the starred metagroup filters with a
		// where clause on starred.
		groups.setFilterId(groups.mGroupIds[3]);
		assertEquals(ContactAccessor.getInstance().People_ID_FOR_GROUPS, groups.getFilterCol0());
		groups.setFilterId(GroupManager.STARRED_CONTACTS_METAGROUP);
		assertEquals("starred!= 0 ", groups.getFilterWhere().toString());
	}

	@Test
	public void onlyTheWatchdogTagsReachTheLogFileWhichIsCutBackWhenLong() throws Exception {
		// Only lines tagged MediaWatchdogService reach RingoLog.txt; another tag leaves the file
		// uncreated.
		EPLog.setLogFilePath(app);
		File log = new File(app.getFilesDir(), "RingoLog.txt");
		EPLog.e("SomethingElse", "not filed");
		assertFalse(log.exists());
		// 8,000 writes of 10 bytes prefill 80,000 bytes; after 50 more lines the file is under
		// 60,000 bytes and still ends with the newest line, written with CRLF.
		FileWriter big = new FileWriter(log);
		for (int i = 0; i < 8000; i++) {
			big.write("0123456789");
		}
		big.close();
		// The length is checked every 50 lines.
		for (int i = 0; i < 50; i++) {
			EPLog.e("MediaWatchdogService", "line " + i);
		}
		assertTrue(log.length() < 60000);
		assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).endsWith(" - line 49\r\n"));
	}
}
