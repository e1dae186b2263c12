/*
 * Robolectric tests of the contacts tab list, run against the sample contacts and tones set up by
 * Hosts. Helpers wait for the adapter's cursor to load, read names from freshly built row views,
 * and drive the group chooser dialog. The tests check row contents and view recycling, opening the
 * editor, switching groups and filtering by typed text.
 */
package com.zallalix.ringo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	Hosts hosts;
	FriendsFastTabList list;
	ListView listView;

	@Before
	public void setUp() throws Exception {
		hosts = Hosts.install().sample().tonesInUse();
		list = Robolectric.buildActivity(FriendsFastTabList.class).setup().get();
		listView = list.getListView();
	}

	private List<String> names(int expectedCount) throws InterruptedException {
		// The list fills asynchronously, so names waits until a cursor exists and the count
		// matches; asserting the settle result makes a timeout fail the test instead of reading a
		// partial list.
		assertTrue(Hosts.settle(() -> list.mAdapter.mCursor != null && listView.getCount() == expectedCount));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			names.add(text(row(i), R.id.friend_name));
		}
		return names;
	}

	private View row(int position) {
		// Passing null as the convert view makes the adapter build a new row each time.
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	private void chooseGroup(String title) {
		list.onOptionsItemSelected(new RoboMenuItem(FriendsFastTabList.CHOOSE_GROUP_MENU));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog item to click is the title's index in the group manager's title array.
		int index = new ArrayList<CharSequence>(java.util.Arrays.asList(list.mGroupManager.mGroupTitles)).indexOf(title);
		shadowOf(dialog).clickOnItem(index);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listsContactsWithTheirTonesAndOpensTheEditor() throws Exception {
		assertEquals(java.util.Arrays.asList("Alice Archer", "Bob Baker", "Carol Cooper"), names(3));
		assertEquals("Contacts with phone numbers", ((TextView) list.findViewById(R.id.friends_header_group_name)).getText());

		View alice = row(0);
		assertEquals("Morning Ring", text(alice, R.id.friend_ring_tone));
		assertEquals(View.VISIBLE, alice.findViewById(R.id.friend_phone_image).getVisibility());
		assertEquals(View.INVISIBLE, alice.findViewById(R.id.friend_sms_image).getVisibility());
		View bob = row(1);
		assertEquals("Beep", text(bob, R.id.friend_sms_tone));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.friend_sms_image).getVisibility());
		assertEquals(View.INVISIBLE, bob.findViewById(R.id.voicemail_image).getVisibility());
		// Carol's row is built by recycling Alice's view, so these checks prove the adapter clears
		// the ring tone text and phone icon that Alice's row had.
		View carol = listView.getAdapter().getView(2, alice, listView);
		assertEquals("", text(carol, R.id.friend_ring_tone));
		assertEquals(View.VISIBLE, carol.findViewById(R.id.voicemail_image).getVisibility());
		assertEquals(View.INVISIBLE, carol.findViewById(R.id.friend_phone_image).getVisibility());

		shadowOf(listView).performItemClick(1);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(FriendEditor.class.getName(), edit.getComponent().getClassName());
		// Clicking position 1 must open the editor for Bob's contact URI.
		assertEquals(ContactAccessor.getInstance().friendUriForId(String.valueOf(hosts.bob)), edit.getData());
	}

	@Test
	public void groupChooserSwitchesTheList() throws Exception {
		names(3);
		chooseGroup("Friends");
		assertEquals(java.util.Arrays.asList("Carol Cooper"), names(1));
		chooseGroup("All Contacts");
		assertEquals(3, names(3).size());
		chooseGroup("Starred contacts");
		assertEquals(java.util.Arrays.asList("Carol Cooper"), names(1));
		// Choosing the starred metagroup is also kept as the saved group preference.
		assertEquals(FriendsFastTabList.STARRED_CONTACTS_METAGROUP, FriendsFastTabList.getGroupPref(list));
	}

	@Test
	public void typingFiltersTheListOnEveryWord() throws Exception {
		// A contact with an empty name is added, yet the list stays at three rows.
		hosts.addContact("", "+15550003333", false);
		List<String> before = names(3);
		listView.setFilterText("bo");
		assertEquals(java.util.Arrays.asList("Bob Baker"), names(1));
		// Every typed word must occur in the name: "ol" and "coo" together match only Carol
		// Cooper.
		listView.setFilterText("ol coo");
		assertEquals(java.util.Arrays.asList("Carol Cooper"), names(1));
		listView.clearTextFilter();
		// Clearing the filter brings back the same three names in the same order.
		assertEquals(before, names(3));
	}
}
