/*
 * Robolectric tests of the defaults tab: the default ringtone and SMS tone pickers, the SMS silent
 * reminder, the ringer mode spinner, the preview button and the buttons that open other screens.
 * Each test starts from the Hosts sample data and a freshly set-up DefaultTabControls. Picker
 * results are fed back through receiveResult. Effects are read from the system ringtone, Prefs,
 * the media usage table and recent tones.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DefaultsTabTest {
	Application app = RuntimeEnvironment.getApplication();
	Hosts hosts;
	DefaultTabControls defaults;

	@Before
	public void setUp() throws Exception {
		hosts = Hosts.install().sample().tonesInUse();
		defaults = Robolectric.buildActivity(DefaultTabControls.class).setup().get();
	}

	private String pickText(int rowId) {
		// Each tone row holds its own PickerButton, so the row id selects which tone's title is
		// read.
		return ((TextView) defaults.findViewById(rowId).findViewById(R.id.PickerButton)).getText().toString();
	}

	static Intent picked(Uri tone) {
		// A null tone here stands for choosing Silent, as the first test shows.
		return new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone);
	}

	static int usageRows(int type, String mediaUri) {
		// Counts media usage rows for one type and media URI; a count of 1 shows the choice was
		// recorded exactly once.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaUsageTable.getInstance().getContentUri(),
				null, "type=? AND media_uri=?", new String[] { String.valueOf(type), mediaUri }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void showsTheDefaultTonesAndPicksANewDefaultRingtone() {
		assertEquals("Morning Ring", pickText(R.id.DefaultRingToneControls));
		assertEquals("Chime", pickText(R.id.DefaultSMSToneControls));

		defaults.findViewById(R.id.DefaultRingToneControls).findViewById(R.id.PickerButton).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(defaults).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals(DefaultTabControls.ACTIVITY_SET_RINGTONE, picker.requestCode);
		// The picker is opened with the current default ringtone as its existing URI.
		assertEquals(hosts.ring, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

		shadowOf(defaults).receiveResult(picker.intent, Activity.RESULT_OK, picked(hosts.beep));
		// After the result, the system's actual default ringtone, the button title, the usage
		// table and the recent tones all reflect Beep.
		assertEquals(hosts.beep, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Beep", pickText(R.id.DefaultRingToneControls));
		assertEquals(1, usageRows(MediaUsageTable.TYPE_DEFAULT_RINGTONE, hosts.beep.toString()));
		assertTrue(RecentTonesProvider.getRecentTones(app).contains(hosts.beep));
		// Returning a null picked URI must show the row as Silent.
		shadowOf(defaults).receiveResult(picker.intent, Activity.RESULT_OK, picked(null));
		assertEquals("Silent", pickText(R.id.DefaultRingToneControls));
	}

	@Test
	public void smsTonePickShowsTheSilentReminderFirst() {
		// The SMS picker button first opens SilentSmsReminder instead of the picker itself.
		defaults.findViewById(R.id.DefaultSMSToneControls).findViewById(R.id.PickerButton).performClick();
		ShadowActivity.IntentForResult reminder = shadowOf(defaults).getNextStartedActivityForResult();
		assertEquals(SilentSmsReminder.class.getName(), reminder.intent.getComponent().getClassName());
		assertEquals(Utils.ACTIVITY_SMS_REMINDER, reminder.requestCode);

		SilentSmsReminder screen = Robolectric.buildActivity(SilentSmsReminder.class, reminder.intent).setup().get();
		screen.findViewById(R.id.DontTellMeAgainCheckBox).performClick();
		screen.findViewById(R.id.SilentOkButton).performClick();
		// The reminder's own result code and intent are handed back, and the pref is asserted only
		// after its onPause has run.
		shadowOf(defaults).receiveResult(reminder.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		screen.onPause();
		assertTrue(Prefs.getSilentSmsReminderPref(app));

		// Once the reminder returns, the actual tone picker is started with the SMS request code.
		ShadowActivity.IntentForResult picker = shadowOf(defaults).getNextStartedActivityForResult();
		assertEquals(DefaultTabControls.ACTIVITY_SET_SMSTONE, picker.requestCode);
		shadowOf(defaults).receiveResult(picker.intent, Activity.RESULT_OK, picked(hosts.beep));
		// The default SMS tone lives in Prefs, not in the system ringtone settings.
		assertEquals(hosts.beep, Prefs.getSmsTonePref(app));
		assertEquals("Beep", pickText(R.id.DefaultSMSToneControls));
		assertEquals(1, usageRows(MediaUsageTable.TYPE_DEFAULT_SMS_TONE, hosts.beep.toString()));
	}

	@Test
	public void eachRingerModeChoiceSetsTheModeAndBothVibrateSettings() {
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		Spinner modes = (Spinner) defaults.findViewById(R.id.ringer_mode_spinner);
		// Each row maps a spinner position to a ringer mode and a vibrate setting: position 0 is
		// normal with vibrate on, 1 is normal with vibrate off, 2 is silent, and 3 is vibrate
		// only.
		int[][] expected = { { AudioManager.RINGER_MODE_NORMAL, AudioManager.VIBRATE_SETTING_ON },
				{ AudioManager.RINGER_MODE_NORMAL, AudioManager.VIBRATE_SETTING_OFF },
				{ AudioManager.RINGER_MODE_SILENT, AudioManager.VIBRATE_SETTING_OFF },
				{ AudioManager.RINGER_MODE_VIBRATE, AudioManager.VIBRATE_SETTING_ON } };
		for (int position = 0; position < expected.length; position++) {
			// The listener is called directly rather than through setSelection, so the code under
			// test must itself update the spinner's selected position for the last check to pass.
			modes.getOnItemSelectedListener().onItemSelected(modes, null, position, position);
			assertEquals(expected[position][0], audio.getRingerMode());
			assertEquals(expected[position][1], audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
			// The same vibrate setting is expected for both ringer and notification vibration.
			assertEquals(expected[position][1], audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
			assertEquals(position, modes.getSelectedItemPosition());
		}
	}

	@Test
	public void playTurnsIntoStopAndBack() {
		View play = defaults.findViewById(R.id.DefaultRingToneControls).findViewById(R.id.PreviewButton);
		// The preview button's content description carries its Play or Stop state.
		assertEquals("Play", play.getContentDescription());
		play.performClick();
		assertEquals("Stop", play.getContentDescription());
		play.performClick();
		assertEquals("Play", play.getContentDescription());
	}

	@Test
	public void buttonsOpenTheirScreens() {
		int[] buttons = { R.id.SettingsButton, R.id.BuyFeaturesButton, R.id.GetRingoProButton, R.id.GetPhoneFaceButton };
		Class<?>[] screens = { NotificationSettings.class, PurchaseActivity.class, GetRingoPro.class, GetPhoneFace.class };
		// Buttons and screens are matched by index.
		for (int i = 0; i < buttons.length; i++) {
			((Button) defaults.findViewById(buttons[i])).performClick();
			assertEquals(screens[i].getName(), shadowOf(defaults).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(View.GONE, defaults.findViewById(R.id.disabled_by_upgrade_text_view).getVisibility());
	}

	@Test
	public void bannerSaysRingoIsDisabledWhenRingoProIsInstalled() throws Exception {
		Hosts.installRingoPro();
		// The activity is rebuilt after installing Ringo Pro, so the banner is evaluated with it
		// present.
		defaults = Robolectric.buildActivity(DefaultTabControls.class).setup().get();
		assertEquals(View.VISIBLE, defaults.findViewById(R.id.disabled_by_upgrade_text_view).getVisibility());
	}
}
