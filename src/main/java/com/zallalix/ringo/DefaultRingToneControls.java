/*
 * Tone row for the system default ringtone. Its pick button opens the ringtone picker; the chosen
 * tone becomes the system default and is recorded for MediaWatchdogService, and the row then shows
 * the tone's title and sets it as the tone to play.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row for the phone's default ringtone, the twin of DefaultSMSToneControls.
 */
public class DefaultRingToneControls extends ToneControlButtons {

	static final boolean logThisFile = false;

	public DefaultRingToneControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	public DefaultRingToneControls(Activity activity) {
		super(activity);
		initialise();
	}

	private void initialise() {
		setLabelText("Ringtone");
		setPickButtonOnClickListener(mChangeRingtoneListener);
		setToneType(RingtoneManager.TYPE_RINGTONE);
	}

	public void updateRingtoneName() {
		Uri uri = Utils.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE);
		// A null default means silent; otherwise the title is looked up through the activity, with
		// logging off.
		setPickButtonText((uri == null) ? "Silent" : Utils.titleForRingtoneUri(mActivity, uri, RingtoneManager.TYPE_RINGTONE, logThisFile));
		setPlayButtonUri(uri);
	}

	View.OnClickListener mChangeRingtoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The picker opens only when handleExpiry returns false; when it returns true, the
			// click does nothing more here.
			if (handleExpiry() == false) {
				showDefaultRingtonePicker();
			}
		}
	};

	public void OnPickResult(Intent data) {
		// The picker puts its choice in EXTRA_RINGTONE_PICKED_URI; data must not be null.
		Uri newRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

		// Converted first, as in DefaultSMSToneControls, so every record below holds the same URI.
		newRingtoneUri = Utils.getContentUriForFileUriLoose(getContext(), newRingtoneUri);

		// Makes sure the media store flags the file as a ringtone before it becomes the default.
		if (Utils.toneMarkedAs(getContext(), newRingtoneUri, MediaStore.Audio.Media.IS_RINGTONE) == false) {
			Utils.markToneAs(getContext(), newRingtoneUri, MediaStore.Audio.Media.IS_RINGTONE);
		}

		RecentTonesProvider.addRecentTone(getContext(), newRingtoneUri, RingtoneManager.TYPE_RINGTONE);

		// Sets the system default first, then records the usage that MediaWatchdogService checks,
		// then refreshes the row from the new setting.
		Utils.setActualDefaultRingtone(getContext(), newRingtoneUri);

		Utils.setDefaultRingtoneUsage(getContext(), newRingtoneUri);

		updateRingtoneName();
	}

	public void showDefaultRingtonePicker() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// Preselects the current default in the picker.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
				Utils.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE));
		// As for the default SMS tone: a concrete tone or silent, not "default".
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

		// The result comes back under DefaultTabControls.ACTIVITY_SET_RINGTONE.
		launchTonePicker(intent, DefaultTabControls.ACTIVITY_SET_RINGTONE);
	}
}
