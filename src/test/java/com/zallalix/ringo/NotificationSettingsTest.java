/*
 * Drives the notification settings screen under Robolectric: each test writes shared preferences
 * and purchase flags, opens the activity through open(), and reads back the summaries and enabled
 * states of its preferences. The first test also follows a live preference change into the preview
 * intent the screen starts, then runs that intent through NotificationService to inspect the
 * notification it posts. The fields are plain instance state, so every test starts from a fresh
 * default preference store.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same default shared preferences the screen reads, so edits committed here are what it
	 * displays and reacts to.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Prefs.setInitialPrefs runs before the activity is built, so whatever it writes is already
	 * stored at the first onCreate; setup() takes the activity through create, start and resume,
	 * so summaries are filled in by the time it returns.
	 */
	private NotificationSettings open() {
		Prefs.setInitialPrefs(app);
		return Robolectric.buildActivity(NotificationSettings.class).setup().get();
	}

	/**
	 * Looks a preference up by key on the root screen; null means the screen does not hold it,
	 * which the first test expects for announceCallsText and playtime.
	 */
	private static Preference find(NotificationSettings settings, String key) {
		return settings.getPreferenceScreen().findPreference(key);
	}

	@Test
	public void labelsFollowTheStoredValuesAndAChangePreviewsIt() throws Exception {
		// Both purchase flags are set so the LED and vibration entries stay enabled, and
		// hasColoredLed true keeps the full colour list, unlike the mono LED test below.
		Prefs.setSku(app, Prefs.SKU_LED, true);
		Prefs.setSku(app, Prefs.SKU_VIBRATE, true);
		prefs.edit().putBoolean("hasColoredLed", true).putString("ledcolour", "2").putString("vibemode", "4").commit();
		NotificationSettings settings = open();
		assertEquals("LED blinks red when a new message arrives", find(settings, "ledcolour").getSummary());
		assertEquals("Phone vibrates in an Enthusiastic style", find(settings, "vibemode").getSummary());
		assertEquals("Never", find(settings, "nagtime").getSummary());
		assertNull(find(settings, "announceCallsText"));
		assertNull(find(settings, "playtime"));

		// A commit made while the screen is open goes through its change listener: the summary is
		// rewritten at once and a preview service is started, restricted to the setting that
		// changed.
		prefs.edit().putString("ledcolour", "3").commit();
		assertEquals("LED blinks blue when a new message arrives", find(settings, "ledcolour").getSummary());
		Intent preview = shadowOf(app).getNextStartedService();
		assertEquals("led", preview.getStringExtra("restrictedPreviewType"));
		assertTrue(preview.getBooleanExtra("isPreview", false));

		// startCommand passes flags 0 and start id 1; the assertions show that an LED-only preview
		// is posted under previewNotificationId with the new colour and no sound.
		NotificationService service = Robolectric.buildService(NotificationService.class, preview).create().startCommand(0, 1).get();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationService.previewNotificationId);
		assertEquals(Color.BLUE, shown.ledARGB);
		assertNull(shown.sound);

		prefs.edit().putString("vibemode", "2").commit();
		assertEquals("Phone vibrates in a Discreet style", find(settings, "vibemode").getSummary());
		assertEquals("vibeMode", shadowOf(app).getNextStartedService().getStringExtra("restrictedPreviewType"));
		// The service built above is still alive, so it is ended here before the test returns.
		service.onDestroy();
	}

	@Test
	public void aMonoLedClampsAColourToWhite() {
		Prefs.setSku(app, Prefs.SKU_LED, true);
		// Opening the screen rewrites the stored choice: with hasColoredLed false, "2" is stored
		// back as "1", the summary names white and the list keeps only two entries.
		prefs.edit().putBoolean("hasColoredLed", false).putString("ledcolour", "2").commit();
		NotificationSettings settings = open();
		assertEquals("1", prefs.getString("ledcolour", null));
		ListPreference led = (ListPreference) find(settings, "ledcolour");
		assertEquals("LED blinks white when a new message arrives", led.getSummary());
		assertEquals(2, led.getEntries().length);
	}

	@Test
	public void featuresNotBoughtAreDisabledAndTheLedNeedsTheStatusBar() {
		// No purchase flag is set, so nagtime, LED and vibration are disabled; with
		// notifyinstatusbar false the LED summary names that requirement, and the flash entry says
		// the camera LED cannot be controlled.
		prefs.edit().putBoolean("notifyinstatusbar", false).commit();
		NotificationSettings settings = open();
		assertFalse(find(settings, "nagtime").isEnabled());
		assertFalse(find(settings, "ledcolour").isEnabled());
		assertFalse(find(settings, "vibemode").isEnabled());
		assertEquals("Blink LED when notified (requires 'Notify in Status Bar')", find(settings, "ledcolour").getSummary());
		assertEquals("Your phone does not allow control of the camera LED", find(settings, "flashWithLed").getSummary());
	}
}
