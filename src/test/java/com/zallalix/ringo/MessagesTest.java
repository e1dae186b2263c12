/*
 * Tests the app's SMS and MMS notification path from start to finish: a received broadcast
 * carrying a hand-built PDU, the alarm it schedules, the NotificationService started with that
 * alarm's intent, and the notification, popup, ringer change or cancellation that follows. setUp
 * gives each test freshly filled hosts, with the default tones set, Bob's tone stored in Ringo's
 * settings and chime as Ringo's SMS tone. The helpers take scheduled alarms out of the shadow
 * alarm manager and deliver their saved intents by hand, so each step of the chain runs at a point
 * the test controls.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zallalix.ringo.FriendSettingsProvider.FriendSettings;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Bare digits that match both Alice's and Bob's stored numbers. STRANGER matches no contact.
	 */
	static final String BOB = "5550001111";
	static final String STRANGER = "+447700900123";

	Application app = RuntimeEnvironment.getApplication();
	Hosts hosts;
	AlarmManager alarmManager;
	ShadowAlarmManager alarms;
	ShadowNotificationManager notifications;
	ServiceController<NotificationService> service;
	/**
	 * Incremented on every start command, so each delivery reaches the service with a new start
	 * id.
	 */
	int starts;

	@Before
	public void setUp() throws Exception {
		hosts = Hosts.install().sample().tonesInUse();
		Prefs.setInitialPrefs(app);
		// Chime is the tone a sender without settings of their own should get, as the stranger
		// half of the first test checks.
		Prefs.setSmsTonePref(app, hosts.chime);
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		alarms = shadowOf(alarmManager);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Created once per test; runService sends every later intent to this same service
		// instance.
		service = Robolectric.buildService(NotificationService.class).create();
	}

	/**
	 * An SMS-DELIVER PDU in the GSM 7-bit alphabet, as the radio hands it over.
	 */
	static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		String digits = from.replace("+", "");
		// The length counts address digits, not bytes: "+447700900123" gives 12.
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits are packed two to a byte, with the later digit in the high nibble. An odd
			// count pads the last high nibble with 0xF, so "123" becomes 0x21, 0xF3.
			int high = (i + 1 < digits.length()) ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write((high << 4) | (digits.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // GSM 7-bit alphabet
		// The fixed seven-byte timestamp field makes the same input always produce the same PDU.
		pdu.write(new byte[] { 0x62, 0x21, 0x51, 0x41, 0x32, 0x00, 0x00 }, 0, 7);
		// The length counts characters (septets), not bytes, so eight characters of body fill only
		// seven bytes.
		pdu.write(body.length());
		int bits = 0;
		int septets = 0;
		for (char c : body.toCharArray()) {
			// Each character's low seven bits are appended at the current bit offset, and a byte
			// is written whenever eight bits are pending. For "Hi": 0x48 is placed, then 0x69<<7
			// is added, giving 0x34C8 with 14 bits. 0xC8 is written, and the leftover 0x34 is
			// written after the loop.
			septets |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(septets & 0xFF);
				septets >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			pdu.write(septets);
		}
		return pdu.toByteArray();
	}

	void receiveSms(String from, String body) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { deliverPdu(from, body) });
		app.sendBroadcast(sms);
		// The broadcast is queued on the main looper; running the queue delivers it, so the alarm
		// the receiver schedules exists when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next alarm and gives back what it would start or send.
	 */
	Intent nextAlarm() {
		// getNextScheduledAlarm removes the alarm from the shadow's list, whereas
		// peekNextScheduledAlarm leaves it there. Cancelling the operation also drops any
		// remaining alarm with the same PendingIntent, so a following nextAlarm sees the next
		// distinct alarm.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm != null);
		alarmManager.cancel(alarm.operation);
		return shadowOf(alarm.operation).getSavedIntent();
	}

	void runService(Intent intent) throws InterruptedException {
		service.withIntent(intent).startCommand(0, ++starts);
		Hosts.settle();
	}

	Notification posted(Intent show) {
		// An intent without a notificationId is looked up under the service's preview notification
		// id.
		return notifications.getNotification(show.getIntExtra("notificationId", NotificationService.previewNotificationId));
	}

	void setFriend(long contactId, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Updates Ringo's friend settings through its provider, selecting the row by FRIEND_ID,
		// which holds the contact id.
		app.getContentResolver().update(FriendSettings.CONTENT_URI, values, FriendSettings.FRIEND_ID + "=?",
				new String[] { String.valueOf(contactId) });
	}

	@Test
	public void smsGetsTheSendersToneLedAndVibrationOrTheDefaults() throws Exception {
		Prefs.setSku(app, Prefs.SKU_LED, true);
		Prefs.setSku(app, Prefs.SKU_VIBRATE, true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("textvibrate", true).commit();
		// LED colour 3 is expected to show as red and vibration mode 2 as a single 200/100 pulse.
		// The stranger gets neither of these.
		setFriend(hosts.bob, FriendSettings.LED_COLOUR, 3);
		setFriend(hosts.bob, FriendSettings.VIBE_MODE, 2);

		receiveSms(BOB, "See you at 8");
		Intent alarm = nextAlarm();
		assertEquals(NotificationService.class.getName(), alarm.getComponent().getClassName());
		runService(alarm);
		Notification fromBob = posted(alarm);
		assertEquals(hosts.beep, fromBob.sound);
		assertEquals(Color.RED, fromBob.ledARGB);
		assertArrayEquals(new long[] { 200, 100 }, fromBob.vibrate);
		assertEquals("Bob Baker : See you at 8", shadowOf(fromBob).getContentText().toString());
		// Bob is named as the sender even though Alice shares the number, and the history lists
		// her as the other match.
		assertTrue(Prefs.mHistory.getHistoryText().contains("That matches your contact \"Bob Baker\".\nOther contacts share this number: Alice Archer."));
		for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
			// No log line may dump the raw PDU.
			assertFalse(line.msg, line.msg.startsWith("pdu = {"));
		}

		receiveSms(STRANGER, "Hello");
		Intent strangerAlarm = nextAlarm();
		runService(strangerAlarm);
		assertEquals(2, notifications.size());
		Notification fromStranger = posted(strangerAlarm);
		assertEquals(hosts.chime, fromStranger.sound);
		assertEquals(0, fromStranger.ledARGB);
		// The stranger falls back to the defaults: no LED colour (0), and with textvibrate on, the
		// two-pulse pattern.
		assertArrayEquals(new long[] { 200, 100, 200, 100 }, fromStranger.vibrate);
		assertTrue(Prefs.mHistory.getHistoryText().contains("That number isn't in your contacts."));
	}

	@Test
	public void readingTheMessageClearingItOrTappingItCancelsTheNotification() throws Exception {
		// The stored message sits in thread 7; that is the thread the tap later opens.
		long message = hosts.addSms(BOB, "See you at 8", 7);
		receiveSms(BOB, "See you at 8");
		Intent alarm = nextAlarm();
		runService(alarm);
		assertEquals(1, notifications.size());
		Thread.sleep(2100); // changes within two seconds of the notification are not acted on

		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Marking the message read through the sms provider, after the two-second window, is
		// expected to cancel the notification once the main looper runs.
		app.getContentResolver().update(Uri.parse("content://sms/inbox/" + message), read, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());

		// Each of the three ways of clearing the notification starts by posting it again from the
		// same alarm.
		runService(alarm);
		Intent cleared = new Intent("com.zallalix.ringo.CANCEL_SMS_NOTIFICATION");
		cleared.putExtra("notificationId", alarm.getIntExtra("notificationId", 0));
		runService(cleared);
		assertEquals(0, notifications.size());

		runService(alarm);
		PendingIntent tap = posted(alarm).contentIntent;
		// The tap's saved intent goes through the service, which cancels the notification and
		// opens the message's thread.
		runService(shadowOf(tap).getSavedIntent());
		assertEquals(0, notifications.size());
		Intent messaging = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, messaging.getAction());
		assertEquals(Uri.parse("content://mms-sms/threadID/7"), messaging.getData());
	}

	@Test
	public void popupShowsSenderPhotoAndBodyAndMergesLaterMessages() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SMSPopup", true).commit();
		ContactAccessor.getInstance().storePhoto(app, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888), hosts.bob);
		receiveSms(BOB, "See you at 8");
		runService(nextAlarm());
		// With SMSPopup on, running the first alarm schedules a second one for the popup.
		Intent popupIntent = nextAlarm();
		assertEquals("com.zallalix.ringo.SHOW_NOTIFICATION", popupIntent.getAction());

		ActivityController<ShowNotification> controller = Robolectric.buildActivity(ShowNotification.class, popupIntent).setup();
		ShowNotification popup = controller.get();
		assertEquals("Bob Baker", ((TextView) popup.findViewById(R.id.show_notification_sender)).getText().toString());
		assertEquals("See you at 8", ((TextView) popup.findViewById(R.id.show_notification_body)).getText().toString());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.show_notification_photo).getVisibility());

		// A second body from the same sender merges into the text; a different sender switches the
		// title to "Multiple People" and hides the photo.
		Intent again = new Intent(popupIntent).putExtra("body", "Bring cake");
		controller.newIntent(again);
		assertEquals("Multiple messages, most recent:\n\nBring cake",
				((TextView) popup.findViewById(R.id.show_notification_body)).getText().toString());

		Intent other = new Intent(popupIntent).putExtra("sender", STRANGER).putExtra("body", "Hi");
		controller.newIntent(other);
		assertEquals("Multiple People", ((TextView) popup.findViewById(R.id.show_notification_sender)).getText().toString());
		assertEquals(View.GONE, popup.findViewById(R.id.show_notification_photo).getVisibility());

		popup.findViewById(R.id.view_msg_button).performClick();
		assertEquals("vnd.android-dir/mms-sms", shadowOf(popup).getNextStartedActivity().getType());
		assertTrue(popup.isFinishing());
		// The view button starts a service as well as the messaging activity, and running that
		// service clears the notification.
		runService(shadowOf(app).getNextStartedService());
		assertEquals(0, notifications.size());
	}

	@Test
	public void mmsPushLeadsToANotificationForTheNewestUnreadMms() throws Exception {
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		push.setType("application/vnd.wap.mms-message");
		// Robolectric's sendBroadcast does not match filters with a MIME type: the receiver the
		// manifest gives for the push is called as the platform calls it.
		shadowOf(app).getReceiversForIntent(push).get(0).onReceive(app, push);

		Intent delayed = nextAlarm();
		assertEquals("com.zallalix.ringo.DELAYED_MMS", delayed.getAction());
		// Not stored yet: the lookup is tried again two seconds later, and the main thread does
		// not wait for it.
		long start = System.currentTimeMillis();
		app.sendBroadcast(delayed);
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing in under a second shows that the two-second retry is scheduled as an alarm
		// rather than waited for on the main thread.
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertNull(shadowOf(app).getNextStartedService());
		ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
		// Robolectric's clock does not move while the test runs, so the retry lands exactly 2000
		// ms after now.
		assertEquals(2000, retry.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
		hosts.addMms("+15550002222", "Holiday photos", 9);
		// The MMS now exists, so firing the retry alarm finds it and starts the service.
		app.sendBroadcast(nextAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent show = shadowOf(app).getNextStartedService();
		assertEquals("mms", show.getStringExtra("messageType"));
		runService(show);
		// The immediate path carries the sender and the message type only.
		assertEquals("Carol Cooper : ", shadowOf(posted(show)).getContentText().toString());
		assertEquals("+15550002222", show.getStringExtra("sender"));
	}

	@Test
	public void priorityIgnoresAContactAndNagRepeatsTheNotification() throws Exception {
		Prefs.setSku(app, Prefs.SKU_CONTACT_PRIORITY, true);
		Prefs.setSku(app, Prefs.SKU_NAG, true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nagtime", "5").commit();
		setFriend(hosts.bob, FriendSettings.CONTACT_PRIORITY, FriendSettings.CONTACT_PRIORITY_IGNORE);

		receiveSms(BOB, "Ignored");
		runService(nextAlarm());
		// Bob is set to be ignored, so his message posts nothing; the stranger's message still
		// does.
		assertEquals(0, notifications.size());

		receiveSms(STRANGER, "Remind me");
		runService(nextAlarm());
		assertEquals(1, notifications.size());
		ShadowAlarmManager.ScheduledAlarm nag = alarms.getNextScheduledAlarm();
		Intent repeat = shadowOf(nag.operation).getSavedIntent();
		assertEquals("com.zallalix.ringo.SHOW_NAG_NOTIFICATION", repeat.getAction());
		assertEquals(SmsIntentReceiver.class.getName(), repeat.getComponent().getClassName());
		// A nagtime of "5" minutes is expected to become 5 * 60 * 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, nag.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());

		alarmManager.cancel(nag.operation);
		// The repeat broadcast goes to SmsIntentReceiver, which is expected to schedule a new
		// alarm marked as a nag.
		app.sendBroadcast(repeat);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nextAlarm().getBooleanExtra("isNag", false));
	}

	@Test
	public void priorityRaisesTheRingerUntilTheNotificationEnds() throws Exception {
		Prefs.setSku(app, Prefs.SKU_CONTACT_PRIORITY, true);
		setFriend(hosts.bob, FriendSettings.CONTACT_PRIORITY, FriendSettings.CONTACT_PRIORITY_PRIORITY);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

		receiveSms(BOB, "Urgent");
		Intent alarm = nextAlarm();
		runService(alarm);
		// Bob's priority raises the ringer from vibrate to normal while his notification is shown.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// The same message again, while its notification is still shown.
		runService(alarm);
		// Running the same alarm again must not record normal as the mode to restore; otherwise
		// the cancel below would leave the ringer at normal.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		Intent cleared = new Intent("com.zallalix.ringo.CANCEL_SMS_NOTIFICATION");
		cleared.putExtra("notificationId", alarm.getIntExtra("notificationId", 0));
		runService(cleared);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void popupGivesBackTheKeyguardItPutAway() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SMSPopup", true).putBoolean("powerup", true).commit();
		ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
		receiveSms(BOB, "See you at 8");
		nextAlarm();
		Intent popupIntent = nextAlarm();

		// Restricted input mode stands in for a locked screen. The popup is expected to disable
		// its keyguard lock then, and to re-enable it when closed by the button or when destroyed
		// without a click.
		keyguard.setinRestrictedInputMode(true);
		ShowNotification popup = Robolectric.buildActivity(ShowNotification.class, popupIntent).setup().get();
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(popup.mKeyguardLock);
		assertFalse(lock.isEnabled());
		keyguard.setinRestrictedInputMode(false); // put away by the popup's lock
		popup.findViewById(R.id.close_box_button).performClick();
		assertTrue(popup.isFinishing());
		assertTrue(lock.isEnabled());

		keyguard.setinRestrictedInputMode(true);
		ActivityController<ShowNotification> left = Robolectric.buildActivity(ShowNotification.class, popupIntent).setup();
		lock = Shadow.extract(left.get().mKeyguardLock);
		left.pause().stop().destroy();
		assertTrue(lock.isEnabled());
	}

	@Test
	public void serviceNumberAndEmailPushPartsPostNothing() {
		// A four-digit sender and the two email-push bodies are expected to schedule nothing;
		// "FRM:" without the push marker is handled as a normal message.
		receiveSms("9016", "Your bill");
		receiveSms(BOB, "VZWNMN:new mail");
		receiveSms(BOB, "FRM:a@b.example MSG:x-ibm-push:1");
		assertNull(alarms.getNextScheduledAlarm());
		receiveSms(BOB, "FRM:a friend");
		assertTrue(alarms.getNextScheduledAlarm() != null);
	}
}
