/*
 * Shows and edits one contact's SMS notification tone. The tone is stored through a
 * FriendSettingsWrapper rather than a contacts cursor. setTargetUri builds the wrapper, so it must
 * come before startObservingFriendChanges, OnPickResult and showSmsTonePicker. OnPickResult only
 * writes the new tone. The display refreshes when the content observer, registered on the
 * wrapper's settings URI, fires and calls updateSmsToneName. Each startObservingFriendChanges call
 * should be matched by stopObservingFriendChanges to unregister the observer.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class FriendSMSToneControls extends ToneControlButtons {
    static final String TAG = "com.zallalix.ringo.FriendSMSToneControls";

    protected Uri mTargetUri;
    protected String mPhoneNumber;

    private FriendSettingsWrapper mFriendSettingsWrapper;

    private Context mContext;
    FriendContentObserver mFriendContentObserver = null;
    /**
     * A Handler created this way uses the constructing thread's looper, so observer callbacks run
     * on that thread.
     */
    private Handler mHandler = new Handler();

    public FriendSMSToneControls(Activity activity) {
        super(activity);
        mContext = activity;
        mFriendContentObserver = new FriendContentObserver(mHandler);
        initialise();
    }

    public FriendSMSToneControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mFriendContentObserver = new FriendContentObserver(mHandler);
        initialise();
    }

    private void initialise() {
        setLabelText("SMS Tone");
        setToneType(RingtoneManager.TYPE_NOTIFICATION);
        setPickButtonOnClickListener(mChangeSmstoneListener);
    }

    public void setTargetUri(Uri uri) {
        // the last path segment is the contact id
        mTargetUri = uri;
        String friendIdString = mTargetUri.getLastPathSegment();
        mFriendSettingsWrapper = new FriendSettingsWrapper(mActivity, mActivity,
                friendIdString, false, false);
    }

    public void startObservingFriendChanges() {
        // Refresh once before registering, so the buttons are correct even if no change
        // notification ever arrives.
        updateSmsToneName();

        ContentResolver contentResolver = mContext.getContentResolver();

        // Passing true also reports changes to URIs below the settings URI.
        contentResolver.registerContentObserver(mFriendSettingsWrapper.getSettingsUri(),
                true, mFriendContentObserver);
    }

    public void stopObservingFriendChanges() {
        mContext.getContentResolver().unregisterContentObserver(mFriendContentObserver);
    }

    /**
     * Passes the number to the play button, which keeps it alongside the tone URI.
     */
    public void setTargetPhone(String phoneNumber) {
        mPhoneNumber = phoneNumber;
        setPlayButtonPhoneNumber(mPhoneNumber);
    }

    private void updateSmsToneName() {
        // Requery so the wrapper returns the stored value rather than what it read earlier.
        mFriendSettingsWrapper.requery();
        EPLog.i("FriendSMSToneControls", "Getting tone URI for person");
        Uri toneUri = mFriendSettingsWrapper.getToneUri();
        setPickButtonText(Utils.titleForRingtoneUri(mActivity,
                toneUri, RingtoneManager.TYPE_NOTIFICATION, false));
        setPlayButtonUri(toneUri);
    }

    public void OnPickResult(Intent pickedIntent) {
        Uri uri = pickedIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

        // Unlike the ringtone control, there is no silent conversion and no special case for the
        // default tone: the picked URI is marked as a notification, added to recents and stored.
        uri = Utils.getContentUriForFileUriLoose(getContext(), uri);
        if (!Utils.toneMarkedAs(getContext(), uri, "is_notification"))
            Utils.markToneAs(getContext(), uri, "is_notification");
        RecentTonesProvider.addRecentTone(getContext(), uri, RingtoneManager.TYPE_NOTIFICATION);

        // No direct refresh here; the stored change reaches the display through
        // FriendContentObserver.
        mFriendSettingsWrapper.setToneUri(uri);
    }

    private class FriendContentObserver extends ContentObserver {
        public FriendContentObserver(Handler handler) {
            super(handler);
        };

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false keeps the observer from receiving notifications it triggers itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            EPLog.i(TAG, "FriendContentObserver.onChange()");
            updateSmsToneName();
        }
    }

    View.OnClickListener mChangeSmstoneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (handleExpiry())
                return;

            // A false result from the silent-SMS reminder cancels the pick.
            if (!Utils.showSilentSmsReminder(v.getContext()))
                return;

            showSmsTonePicker(v.getContext());
        }
    };

    public void showSmsTonePicker(Context context) {
        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        Uri toneUri = mFriendSettingsWrapper.getToneUri();
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, toneUri);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // Unlike the ringtone picker, this one offers both default and silent entries, with the
        // contact's current tone preselected.
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        launchTonePicker(ringtoneIntent, Utils.ACTIVITY_SET_SMSTONE);
    }

}
