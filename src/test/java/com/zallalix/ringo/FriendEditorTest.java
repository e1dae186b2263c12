/*
 * Robolectric tests of FriendEditor and SharedNumberListActivity over the Hosts sample contacts.
 * open starts the editor for one contact with an ACTION_EDIT intent on its friend URI. The tests
 * drive it through clicks, fed-back activity results and direct spinner callbacks. They then check
 * the contacts provider, Prefs, started services and started activities.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FriendEditorTest {
	Application app = RuntimeEnvironment.getApplication();
	Hosts hosts;

	@Before
	public void setUp() throws Exception {
		hosts = Hosts.install().sample().tonesInUse();
	}

	static FriendEditor open(long contactId) {
		// The editor finds its contact from the intent data, the same friend URI the contacts list
		// sends.
		Intent edit = new Intent(Intent.ACTION_EDIT, ContactAccessor.getInstance().friendUriForId(String.valueOf(contactId)));
		return Robolectric.buildActivity(FriendEditor.class, edit).setup().get();
	}

	static String pickText(Activity activity, int rowId) {
		return ((TextView) activity.findViewById(rowId).findViewById(R.id.PickerButton)).getText().toString();
	}

	private String contactColumn(long contactId, String column) {
		Cursor c = app.getContentResolver().query(ContactAccessor.getInstance().friendUriForId(String.valueOf(contactId)),
				new String[] { column }, null, null, null);
		// Reads the first row only, so the contact is expected to exist.
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	@Test
	public void editsRingtoneSmsToneAndIgnore() throws Exception {
		FriendEditor editor = open(hosts.alice);
		assertEquals("Alice Archer", ((TextView) editor.findViewById(R.id.friend_name_text_view)).getText());
		assertEquals("Morning Ring", pickText(editor, R.id.FriendRingToneControls));
		// Alice starts with her own ringtone and no SMS tone of her own, which is shown as
		// Default.
		assertEquals("Default", pickText(editor, R.id.FriendSMSToneControls));

		editor.findViewById(R.id.FriendRingToneControls).findViewById(R.id.PickerButton).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Utils.ACTIVITY_SET_RINGTONE, picker.requestCode);
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, DefaultsTabTest.picked(hosts.chime));
		// The chosen ringtone is checked both on the aggregate contact and on its raw contact row.
		assertEquals(hosts.chime.toString(), contactColumn(hosts.alice, Contacts.CUSTOM_RINGTONE));
		Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CUSTOM_RINGTONE },
				RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(hosts.alice) }, null);
		raw.moveToFirst();
		assertEquals(hosts.chime.toString(), raw.getString(0));
		raw.close();
		assertEquals("Chime", pickText(editor, R.id.FriendRingToneControls));

		// The SMS tone row follows friendSettings through its observer.
		Prefs.setSilentSmsReminderPref(app, true);
		editor.findViewById(R.id.FriendSMSToneControls).findViewById(R.id.PickerButton).performClick();
		picker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Utils.ACTIVITY_SET_SMSTONE, picker.requestCode);
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, DefaultsTabTest.picked(hosts.beep));
		// Idling the main looper lets the pending observer update reach the row before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Beep", pickText(editor, R.id.FriendSMSToneControls));
		// The per-friend SMS tone is read back through FriendFinder for Alice's contact id.
		assertEquals(hosts.beep, FriendFinder.getFriendToneForPerson(app, hosts.alice));

		CheckBox ignore = (CheckBox) editor.findViewById(R.id.friend_ignore_check_box);
		ignore.performClick();
		// Ticking ignore sends the contact to voicemail and disables the ringtone picker.
		assertEquals("1", contactColumn(hosts.alice, Contacts.SEND_TO_VOICEMAIL));
		assertTrue(ignore.isChecked());
		assertFalse(editor.findViewById(R.id.FriendRingToneControls).findViewById(R.id.PickerButton).isEnabled());
	}

	@Test
	public void ledColourAndVibratePatternAreBehindTheirFeaturesAndPreviewed() {
		// Without the LED feature, the LED spinner is hidden.
		assertEquals(View.INVISIBLE, open(hosts.alice).findViewById(R.id.friend_led_spinner).getVisibility());

		Prefs.setSku(app, Prefs.SKU_LED, true);
		Prefs.setSku(app, Prefs.SKU_VIBRATE, true);
		// Both features are granted and a coloured LED is reported before opening, so the editor
		// is built with them.
		Prefs.setHasColoredLed(app, true);
		FriendEditor editor = open(hosts.alice);
		Spinner led = (Spinner) editor.findViewById(R.id.friend_led_spinner);
		assertEquals(View.VISIBLE, led.getVisibility());
		// Selecting position 3 starts a restricted LED preview through a service, with Alice's
		// number as the sender.
		led.getOnItemSelectedListener().onItemSelected(led, null, 3, 3);
		Intent preview = shadowOf(app).getNextStartedService();
		assertEquals("com.zallalix.ringo.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION", preview.getAction());
		assertEquals("led", preview.getStringExtra("restrictedPreviewType"));
		assertEquals("+15550001111", preview.getStringExtra("sender"));

		Spinner vibe = (Spinner) editor.findViewById(R.id.friend_vibemode_spinner);
		vibe.getOnItemSelectedListener().onItemSelected(vibe, null, 5, 5);
		// Position 5 of the vibrate spinner likewise previews the vibration mode.
		assertEquals("vibeMode", shadowOf(app).getNextStartedService().getStringExtra("restrictedPreviewType"));
		// Choosing the stored value again previews nothing.
		vibe.getOnItemSelectedListener().onItemSelected(vibe, null, 5, 5);
		assertNull(shadowOf(app).getNextStartedService());

		// Reading the stored settings directly confirms that both choices were saved as their
		// spinner positions.
		FriendSettingsWrapper settings = new FriendSettingsWrapper(null, app, String.valueOf(hosts.alice), false, false);
		assertEquals(3, settings.getLedColour());
		assertEquals(5, settings.getVibeMode());
		settings.close();
		// A new editor restores the saved LED position.
		assertEquals(3, open(hosts.alice).mLedModeSpinner.getSelectedItemPosition());
		// With a mono LED, red is past the end of the list (Default, Off, white) and becomes white.
		Prefs.setHasColoredLed(app, false);
		assertEquals(2, open(hosts.alice).mLedModeSpinner.getSelectedItemPosition());
	}

	@Test
	public void photoMenuOffersAddThenChangeAndDelete() throws Exception {
		FriendEditor editor = open(hosts.bob);
		// The menu is created and then prepared, since item visibility is decided in
		// onPrepareOptionsMenu; it is prepared again after each change.
		Menu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.AddContactPictureMenuId).isVisible());
		// Bob starts with no picture, so only Add is offered.
		assertFalse(menu.findItem(R.id.DeleteContactPictureMenuId).isVisible());

		editor.onOptionsItemSelected(menu.findItem(R.id.AddContactPictureMenuId));
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Utils.PICK_IMAGE, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File picture = new File(app.getCacheDir(), "face.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 200 by 100 PNG is written to the cache directory and returned as the picked image's
		// file URI.
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Bitmap stored = Utils.getContactPhoto(app, hosts.bob, 0);
		// The stored photo is 96 pixels wide, and asking for size 48 gives a bitmap 48 pixels
		// high.
		assertEquals(96, stored.getWidth());
		assertEquals(48, Utils.getContactPhoto(app, hosts.bob, 48).getHeight());
		editor.onPrepareOptionsMenu(menu);
		// With a photo stored, Add is hidden and Change is shown.
		assertFalse(menu.findItem(R.id.AddContactPictureMenuId).isVisible());
		assertTrue(menu.findItem(R.id.ChangeContactPictureMenuId).isVisible());

		editor.onOptionsItemSelected(menu.findItem(R.id.DeleteContactPictureMenuId));
		// Deleting removes the photo, so Add is offered again.
		assertNull(Utils.getContactPhoto(app, hosts.bob, 0));
		editor.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.AddContactPictureMenuId).isVisible());
	}

	@Test
	public void menuAndLinksOpenTheirScreens() {
		FriendEditor editor = open(hosts.alice);
		TextView sharers = (TextView) editor.findViewById(R.id.number_sharers_text);
		// Alice's number is shared with another contact, so the sharers link is shown; the last
		// check finds it hidden for Carol.
		assertEquals(View.VISIBLE, sharers.getVisibility());
		sharers.performClick();
		Intent shared = shadowOf(editor).getNextStartedActivity();
		assertEquals(SharedNumberListActivity.class.getName(), shared.getComponent().getClassName());
		// The sharers list and the View action both receive the editor's target URI.
		assertEquals(editor.mTargetUri, shared.getData());

		editor.onOptionsItemSelected(new RoboMenuItem(R.id.HelpMenuId));
		assertEquals(HelpDialog.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.EditContactMenuId));
		Intent view = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(editor.mTargetUri, view.getData());
		editor.findViewById(R.id.BuyFeaturesButton).performClick();
		assertEquals(PurchaseActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		assertEquals(View.GONE, open(hosts.carol).findViewById(R.id.number_sharers_text).getVisibility());
	}

	@Test
	public void sharedNumberListShowsTheSharersAndOpensTheirEditor() {
		Intent shared = new Intent(Intent.ACTION_EDIT, ContactAccessor.getInstance().friendUriForId(String.valueOf(hosts.alice)));
		SharedNumberListActivity list = Robolectric.buildActivity(SharedNumberListActivity.class, shared).setup().get();
		// Alice's shared list has two rows: the first shows the shared number followed by " :",
		// and the second shows Bob Baker with the number hidden.
		assertEquals(2, list.getListAdapter().getCount());
		View first = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("+15550001111 :", ((TextView) first.findViewById(R.id.shared_number)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.shared_number).getVisibility());
		View second = list.getListAdapter().getView(1, null, list.getListView());
		assertEquals("Bob Baker", ((TextView) second.findViewById(R.id.friend_name)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.shared_number).getVisibility());

		// Clicking the second row opens the editor for Bob.
		shadowOf(list.getListView()).performItemClick(1);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(FriendEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(ContactAccessor.getInstance().friendUriForId(String.valueOf(hosts.bob)), edit.getData());
	}
}
