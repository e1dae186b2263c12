/*
 * Builds a single-choice list of tones from the system ringtone picker's request extras and
 * answers the caller the way that picker does. onCreate fills mTones and a parallel list of titles
 * in one pass. Default and Silent come first when the extras ask for them, then recent tones, then
 * every external and internal media-store audio row sorted by title. A click returns the tone at
 * the clicked index and finishes.
 */
package com.zallalix.ringo;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Ringo's own tone picker, used when the pick-music feature is owned. It takes the system
 * picker's extras and gives its result: rows Default and Silent when asked for, the recent tones,
 * then every tone in the media store.
 */
public class PickRingtone extends ListActivity {
	/**
	 * The tone of each row; Silent is null.
	 */
	ArrayList<Uri> mTones = new ArrayList<Uri>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		ArrayList<String> titles = new ArrayList<String>();

		// Both show extras default to true, so a caller that sets neither gets Default at index 0,
		// Silent at index 1, and recent tones from index 2.
		if (intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)) {
			titles.add("Default");
			mTones.add(RingtoneManager.getDefaultUri(
					intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)));
		}
		if (intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)) {
			titles.add("Silent");
			mTones.add(null);
		}
		for (Uri tone : RecentTonesProvider.getRecentTones(this)) {
			// Recent tones are always titled with TYPE_RINGTONE, whatever type the caller asked
			// for.
			titles.add(Utils.titleForRingtoneUri(this, tone, RingtoneManager.TYPE_RINGTONE, true));
			mTones.add(tone);
		}
		for (Uri base : new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI }) {
			Cursor c = getContentResolver().query(base,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE }, null, null,
					MediaStore.Audio.Media.TITLE);
			if (c != null) {
				while (c.moveToNext()) {
					titles.add(c.getString(1));
					// Each row's tone is its table's content URI plus the row _ID, so a tone
					// already listed as recent can appear again here.
					mTones.add(Uri.withAppendedPath(base, c.getString(0)));
				}
				c.close();
			}
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// getParcelableExtra gives null when no existing URI was sent, and indexOf(null) then
		// finds the Silent row if it is shown; for a URI listed twice, the first (recent) row is
		// the one checked.
		int existing = mTones.indexOf(intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		if (existing >= 0) {
			getListView().setItemChecked(existing, true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		// position indexes mTones directly because titles and mTones were filled in step; the
		// Silent row returns a null picked URI.
		result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, mTones.get(position));
		setResult(RESULT_OK, result);
		finish();
	}
}
