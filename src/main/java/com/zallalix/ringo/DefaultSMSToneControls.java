/*
 * Shows and changes the SMS tone as a labelled control whose pick button opens the system ringtone
 * picker for notification sounds. A click passes handleExpiry and the silent-SMS reminder before
 * showDefaultSmsTonePicker launches the picker under ACTIVITY_SET_SMSTONE. The hosting activity
 * routes that result into OnPickResult, which stores the URI in Prefs, records it as recent and
 * used, and calls updateSmsToneName to refresh the title and play button.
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

public class DefaultSMSToneControls extends ToneControlButtons {
	
	static final boolean logThisFile = false;
	
	public DefaultSMSToneControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}
	
    public DefaultSMSToneControls(Activity activity) {
		super(activity);
		initialise();
	}

	/**
	 * Both constructors end here, so layout-inflated and code-created instances get the same
	 * label, click handler and notification tone type.
	 */
	private void initialise() {
    	setLabelText("SMS Tone");
    	setPickButtonOnClickListener(mChangeSmstoneListener);
    	setToneType(RingtoneManager.TYPE_NOTIFICATION);
    }

	
    public void updateSmsToneName() {

    	Uri uri = Prefs.getSmsTonePref(this.mActivity);
    	
    	try {
    		// A stored default-notification alias is swapped for the concrete default it currently
    		// points at and written back, so later reads and the title name a real tone. A lookup
    		// failure is only logged, and the unresolved URI is still shown.
    		if (RingtoneManager.isDefault(uri)) {
    			uri = RingtoneManager.getActualDefaultRingtoneUri(this.getContext(), RingtoneManager.TYPE_NOTIFICATION);
    			Prefs.setSmsTonePref(this.getContext(), uri);
    		}
    	} catch (Exception e) {    		
    		String msg = "updateSmsToneName for ";
    		if (uri != null) {
    			msg += uri.toString();
    		} else {
    			msg += "null";
    		}
    		EPLog.e("DefaultSMSToneControls", msg, e);
    	}

    	setPickButtonText(Utils.titleForRingtoneUri(mActivity, uri, RingtoneManager.TYPE_NOTIFICATION, logThisFile));
    	setPlayButtonUri(uri);

    }
    
    View.OnClickListener mChangeSmstoneListener = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	// The picker opens only when handleExpiry returns false and the reminder check returns
        	// true.
        	if(handleExpiry() == false) {
        		
        		if(Utils.showSilentSmsReminder(v.getContext())) {
        			showDefaultSmsTonePicker(v.getContext());
        		}
        	}
        	
        }
    };

	public void OnPickResult(Intent data) {
		Uri newSmstoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		
		newSmstoneUri = Utils.getContentUriForFileUriLoose(getContext(), newSmstoneUri);

		if(Utils.toneMarkedAs(getContext(), newSmstoneUri, MediaStore.Audio.Media.IS_NOTIFICATION) == false) {
			Utils.markToneAs(getContext(), newSmstoneUri, MediaStore.Audio.Media.IS_NOTIFICATION);
		}
		
		RecentTonesProvider.addRecentTone(getContext(),newSmstoneUri, RingtoneManager.TYPE_NOTIFICATION);
		
		Prefs.setSmsTonePref(this.mActivity, newSmstoneUri);

		saveUsage(getContext(), newSmstoneUri);
		
		updateSmsToneName();
	}

	public static void saveUsage(Context context, Uri newToneUri) {
		String mediaDbUriString = Utils.normaliseDefaultRingtoneUriString(newToneUri);
		MediaUsageTable.putUsage(context, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null, mediaDbUriString);
	}

	public void showDefaultSmsTonePicker(Context context) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		Uri uri = Prefs.getSmsTonePref(context);

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

		launchTonePicker(intent, DefaultTabControls.ACTIVITY_SET_SMSTONE);
	}

}
