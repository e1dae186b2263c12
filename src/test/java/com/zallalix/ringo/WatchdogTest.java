/*
 * Tests MediaWatchdogService under Robolectric, using the sample contacts and tones from Hosts.
 * Before each test, setUp makes a new Hosts install, sets the SMS tone preference to the chime and
 * then creates the service, so the usage rows already exist when the test begins. The first test
 * checks those rows and changes Alice's SMS tone. It then gives every tone a new media id and
 * expects each setting, screen label and the status text to follow the new ids. The second test
 * removes one tone's file and media row and expects its usage row to stay and the tone to be
 * reported missing.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
	Application app = RuntimeEnvironment.getApplication();
	Hosts hosts;

	@Before
	public void setUp() throws Exception {
		hosts = Hosts.install().sample().tonesInUse();
		Prefs.setSmsTonePref(app, hosts.chime);
		Robolectric.buildService(MediaWatchdogService.class).create();
	}

	/**
	 * Sorted by type; the first test reads the columns by index, so their order here must stay
	 * type, usage URI, media URI.
	 */
	private Cursor usages() {
		return app.getContentResolver().query(MediaUsageTable.getInstance().getContentUri(),
				new String[] { MediaUsageTable.TYPE, MediaUsageTable.USAGE_URI, MediaUsageTable.MEDIA_URI }, null, null,
				MediaUsageTable.TYPE);
	}

	private static long id(Uri uri) {
		return ContentUris.parseId(uri);
	}

	@Test
	public void recordsTheTonesInUseAndPutsBackRenumberedTones() throws Exception {
		Cursor rows = usages();
		String alice = ContactAccessor.getInstance().friendUriForId(String.valueOf(hosts.alice)).toString();
		String bob = ContactAccessor.getInstance().friendUriForId(String.valueOf(hosts.bob)).toString();
		String[][] expected = { { null, hosts.ring.toString() }, { null, hosts.chime.toString() },
				{ alice, hosts.ring.toString() }, { bob, hosts.beep.toString() } };
		assertEquals(expected.length, rows.getCount());
		// Each row's type must equal its position, so the rows have types 0 to 3. The two rows
		// without a usage URI hold the ring and the chime, and the other two hold Alice's and
		// Bob's contact URIs.
		for (int type = 0; rows.moveToNext(); type++) {
			assertEquals(type, rows.getInt(0));
			assertEquals(expected[type][0], rows.getString(1));
			assertEquals(expected[type][1], rows.getString(2));
		}
		rows.close();

		FriendEditor editor = FriendEditorTest.open(hosts.alice);
		Prefs.setSilentSmsReminderPref(app, true);
		editor.findViewById(R.id.FriendSMSToneControls).findViewById(R.id.PickerButton).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				DefaultsTabTest.picked(hosts.chime));
		// Built before the renumbering, so the label checks below show that a screen that is
		// already open picks up the restored tones.
		DefaultTabControls defaults = Robolectric.buildActivity(DefaultTabControls.class).setup().get();
		Uri ring = hosts.renumber(hosts.ring);
		Uri chime = hosts.renumber(hosts.chime);
		Uri beep = hosts.renumber(hosts.beep);
		// Runs what the renumbering queued on the main looper before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(id(ring), id(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
		assertEquals(id(chime), id(Prefs.getSmsTonePref(app)));
		assertEquals(id(beep), id(FriendFinder.getFriendToneForPerson(app, hosts.bob)));
		assertEquals(id(chime), id(FriendFinder.getFriendToneForPerson(app, hosts.alice)));
		assertEquals("Morning Ring", FriendEditorTest.pickText(defaults, R.id.DefaultRingToneControls));
		assertEquals("Chime", FriendEditorTest.pickText(defaults, R.id.DefaultSMSToneControls));
		editor = FriendEditorTest.open(hosts.alice);
		assertEquals("Morning Ring", FriendEditorTest.pickText(editor, R.id.FriendRingToneControls));
		assertEquals("Chime", FriendEditorTest.pickText(editor, R.id.FriendSMSToneControls));
		String status = Prefs.getMediaWatchdogStatus(app);
		assertTrue(status, status.contains("Restored: Morning Ring"));
		// Five is the four usages found at setup plus the SMS tone given to Alice in the editor.
		assertTrue(status, status.endsWith("Checked 5 tones."));
	}

	@Test
	public void aToneWhoseFileIsGoneKeepsItsRecordAndIsReportedMissing() throws Exception {
		Cursor file = app.getContentResolver().query(hosts.beep, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		file.moveToFirst();
		new File(file.getString(0)).delete();
		file.close();
		app.getContentResolver().delete(hosts.beep, null, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(Prefs.getMediaWatchdogStatus(app).contains("Missing: Beep"));
		Cursor rows = usages();
		// Still four: Beep's usage row stays although its media row is gone.
		assertEquals(4, rows.getCount());
		rows.close();
		HelpDialog help = Robolectric.buildActivity(HelpDialog.class).setup().get();
		assertEquals(Prefs.getMediaWatchdogStatus(app), ((TextView) help.findViewById(R.id.MediaWatchdogAnswer)).getText().toString());
	}
}
