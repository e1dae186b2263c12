/*
 * Opens the help, problem report, upgrade, purchase and unlock screens under Robolectric and
 * checks where their buttons lead, reading each click back as the next started activity and
 * reading toasts and dialogs through Robolectric's shadows. BillingService.setAnswersPaid is a
 * static switch that outlives a test, so tearDown always puts it back to false; only the purchase
 * test turns it on. The purchase and help tests load Hosts.install().sample() because they open
 * the friend editor for a sample contact.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import market.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		BillingService.setAnswersPaid(false);
	}

	/**
	 * Reads a view's text as a String; an id that is not a TextView fails with ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a view and returns the activity the click started, or null if it started none; each
	 * call takes one entry off the shadow's queue of started activities, so calls must follow the
	 * clicks in order.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void helpShowsTheLastMessageAndWatchdogAndOpensEachLink() throws Exception {
		// A history record and a watchdog status are written before help opens, so both answers
		// have text to show.
		Hosts hosts = Hosts.install().sample();
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "You received an sms from 555.\n");
		Prefs.setMediaWatchdogStatus(app, null, "Checked 3 tones.");
		FriendEditor editor = FriendEditorTest.open(hosts.alice);
		// Help is reached through the editor's options menu; Robolectric only records that start,
		// so the recorded intent is then built into a real HelpDialog.
		editor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.HelpMenuId));
		HelpDialog help = Robolectric.buildActivity(HelpDialog.class, shadowOf(editor).getNextStartedActivity()).setup().get();

		assertEquals("You received an sms from 555.\n", text(help, R.id.HelpHistoryAnswer));
		// Only the end is checked; the text before the " : " separator is not fixed by this test.
		assertTrue(text(help, R.id.MediaWatchdogAnswer).endsWith(" : Checked 3 tones."));
		assertEquals(View.GONE, help.findViewById(R.id.GoSmsExplanationText).getVisibility());
		assertEquals(GetRingoPro.class.getName(), click(help, R.id.GetRingoProButton).getComponent().getClassName());
		assertEquals(WhatsNewActivity.class.getName(), click(help, R.id.whats_new_text).getComponent().getClassName());
		assertEquals(ProblemReportActivity.class.getName(), click(help, R.id.SendMediaWatchdogLogButton).getComponent().getClassName());
		assertEquals(Uri.parse("market://details?id=com.zallalix.ringo"), click(help, R.id.RingoInMarketButton).getData());
		help.findViewById(R.id.HelpOKButton).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void problemReportAsksForATextThenMailsItWithTheLogs() {
		// The log path is set before writing so the watchdog line lands in the file the report
		// attaches.
		EPLog.setLogFilePath(app);
		EPLog.w("MediaWatchdogService", "Checked 3 tones.");
		ProblemReportActivity report = Robolectric.buildActivity(ProblemReportActivity.class).setup().get();
		// The first click is made with the text box empty: the report asks for a description in a
		// dialog and stays open.
		report.findViewById(R.id.sendReportButton).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please describe the problem.", shadowOf(prompt).getTitle());
		assertFalse(report.isFinishing());

		((EditText) report.findViewById(R.id.problemEditText)).setText("My tones went silent");
		// Counts this process's open file descriptors through /proc before sending; the same count
		// afterwards shows that building the mail closed every file it opened.
		int openFiles = new File("/proc/self/fd").list().length;
		Intent mail = click(report, R.id.sendReportButton);
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("My tones went silent", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Attachments come in a fixed order: LogCat.txt first, then RingoLog.txt.
		assertEquals("LogCat.txt", logs.get(0).getLastPathSegment());
		assertEquals("RingoLog.txt", logs.get(1).getLastPathSegment());
		assertTrue(report.isFinishing());
	}

	@Test
	public void proPhoneFaceAndWhatsNewScreens() {
		// Each upgrade screen is checked only for the market link its button opens; SilentOkButton
		// closes the PhoneFace screen.
		GetRingoPro pro = Robolectric.buildActivity(GetRingoPro.class).setup().get();
		assertEquals(Uri.parse("market://details?id=com.zallalix.ringopro"), click(pro, R.id.RingoInMarketButton).getData());
		GetPhoneFace phoneFace = Robolectric.buildActivity(GetPhoneFace.class).setup().get();
		assertEquals(Uri.parse("market://search?q=PhoneFace"), click(phoneFace, R.id.PhoneFaceInMarketButton).getData());
		phoneFace.findViewById(R.id.SilentOkButton).performClick();
		assertTrue(phoneFace.isFinishing());
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		assertEquals("Ringo version 1.0", text(whatsNew, R.id.WhatsNewVersionText));
	}

	@Test
	public void aBuyIsRefusedUnpaidAndUnlocksOnlyWhenPaid() throws Exception {
		Hosts hosts = Hosts.install().sample();
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		LinearLayout list = (LinearLayout) purchase.findViewById(R.id.SkuList);
		// SKUs are laid out as label and button pairs, so the list holds twice as many children as
		// SKUS; children 6 and 7 are the fourth pair, the LED one.
		assertEquals(2 * PurchaseActivity.SKUS.length, list.getChildCount());
		Button buyLed = (Button) list.getChildAt(7);
		assertEquals("LED colours: not owned", ((TextView) list.getChildAt(6)).getText().toString());

		// While billing answers unpaid, a buy only shows the refusal toast: the LED flag stays off
		// and a friend editor keeps its LED spinner invisible.
		buyLed.performClick();
		assertEquals("The purchase was not paid, so nothing was bought.", ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.getSkuLed(app));
		assertEquals(View.INVISIBLE, FriendEditorTest.open(hosts.alice).findViewById(R.id.friend_led_spinner).getVisibility());

		// Once paid, the same button unlocks the LED: the flag is set, the button reads Owned and
		// is disabled, and a newly opened editor shows the spinner.
		BillingService.setAnswersPaid(true);
		buyLed.performClick();
		assertTrue(Prefs.getSkuLed(app));
		assertEquals("Owned", ((Button) list.getChildAt(7)).getText().toString());
		assertFalse(list.getChildAt(7).isEnabled());
		assertEquals(View.VISIBLE, FriendEditorTest.open(hosts.alice).findViewById(R.id.friend_led_spinner).getVisibility());
		// After the first SKU's button is clicked, the third SKU's button (child 5) is disabled as
		// well.
		list.getChildAt(1).performClick();
		assertFalse(list.getChildAt(5).isEnabled());
	}

	@Test
	public void unlockRefusesAWrongCodeAndStays() {
		// A wrong code leaves the activity open with a toast, and the unlocked preference stays
		// false.
		UnlockRingo unlock = Robolectric.buildActivity(UnlockRingo.class).setup().get();
		((EditText) unlock.findViewById(R.id.UnlockCodeEditText)).setText("123456");
		unlock.findViewById(R.id.UnlockOkButton).performClick();
		assertEquals("That unlock code is not right.", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());
		assertFalse(Prefs.getIsUnlockedPref(app));
	}
}
