/*
 * Checks the app's entry points: the manifest's launch intent opens ringo with its three tabs,
 * both launch and the boot broadcast start MediaWatchdogService, and broadcasts with the ringopro
 * actions set a preference and answer a query with a reply broadcast. Broadcast tests idle the
 * main looper before reading results, since delivery happens there.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherOpensTheTabsChecksExpirySetsTheLogAndStartsTheWatchdog() {
		// The launch intent is resolved by the package manager from the manifest, so this checks
		// the launcher entry and not only the class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ringo launcher = Robolectric.buildActivity(ringo.class, launch).setup().get();
		assertEquals(ringo.class.getName(), launch.getComponent().getClassName());

		ShadowTabHost tabs = shadowOf(launcher.getTabHost());
		// Each row is the tab tag, its indicator label and the activity class its intent names.
		String[][] expected = { { "defaults", "Defaults", DefaultTabControls.class.getName() },
				{ "contacts", "Contacts", FriendsFastTabList.class.getName() },
				{ "tones", "Get Tones", GetRingtones.class.getName() } };
		for (String[] tab : expected) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tab[0]);
			assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
			assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		// The free build's expiry check unlocks it.
		assertTrue(Prefs.getIsUnlockedPref(app));
		assertFalse(Prefs.isExpired(app));
		// This test never calls setLogFilePath, so the line is found only because launch set the
		// log path.
		EPLog.w("MediaWatchdogService", "a line for the problem report");
		assertTrue(EPLog.mediaWatchdogLogPresent());
		assertEquals(MediaWatchdogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheWatchdog() {
		// Receivers run on the main looper, so it is idled before the started service is read.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaWatchdogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void ringoProSetsAndGetsPreferences() {
		Intent set = new Intent("com.zallalix.ringopro.SET_PREF");
		// SET_PREF names the key, its type and its value; the receiver writes it into default
		// shared preferences.
		set.putExtra("PrefName", "SMSPopup").putExtra("PrefType", "boolean").putExtra("PrefValue", true);
		app.sendBroadcast(set);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SMSPopup", false));

		Intent get = new Intent("com.zallalix.ringopro.GET_PREF");
		// GET_PREF answers with a SET_PREF broadcast to the PreferenceWorker of the ReplyTo
		// package, carrying the stored value; the reply is the last recorded broadcast.
		get.putExtra("PrefName", "SMSPopup").putExtra("PrefType", "boolean").putExtra("ReplyTo", "com.zallalix.ringopro");
		app.sendBroadcast(get);
		shadowOf(Looper.getMainLooper()).idle();
		Intent reply = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.zallalix.ringopro.PreferenceWorker", reply.getComponent().getClassName());
		assertEquals("com.zallalix.ringopro.SET_PREF", reply.getAction());
		assertEquals("SMSPopup", reply.getStringExtra("PrefName"));
		assertTrue(reply.getBooleanExtra("PrefValue", false));
	}
}
