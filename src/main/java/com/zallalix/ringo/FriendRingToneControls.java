/*
 * Shows and edits one contact's custom ringtone. The current value is read from the
 * custom-ringtone column of a people cursor. The pick button shows its title and the play button
 * plays it. A click launches the system ringtone picker, and OnPickResult writes the choice back
 * to the contact and its related contacts, records usage and refreshes the display.
 * setPeopleCursor must be called before updateRingtoneName or a click, because it sets the cursor
 * and column index those use. setTargetUri must be called before OnPickResult.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class FriendRingToneControls extends ToneControlButtons {
    static final String TAG = "com.zallalix.ringo.FriendRingToneControls";
    static final boolean logThisFile = true;

    protected Uri mTargetUri;
    protected Cursor mPeopleCursor;
    int mRingtoneColId;
    Context mContext;

    public FriendRingToneControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialise();
    }

    public FriendRingToneControls(Activity activity) {
        super(activity);
        mContext = activity;
        initialise();
    }

    private void initialise() {
        setLabelText("Ringtone");
        setToneType(RingtoneManager.TYPE_RINGTONE);
        setPickButtonOnClickListener(mChangeRingtoneListener);
    }

    public void setPeopleCursor(Cursor aCursor) {
        mPeopleCursor = aCursor;
        // The column index is looked up once here and reused on every requery, so the cursor's
        // column layout must not change afterwards.
        mRingtoneColId =
                mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
        updateRingtoneName();
    }

    public void setTargetUri(Uri uri) {
        mTargetUri = uri;
    }

    public void updateRingtoneName() {
        // Requery so the display reflects the latest stored value; with no row the buttons keep
        // their previous text and tone.
        mPeopleCursor.requery();
        if (!mPeopleCursor.moveToFirst())
            return;

        String uriString = mPeopleCursor.getString(mRingtoneColId);
        Uri uri = null;
        // Both a null and an empty stored string mean "no custom tone" and leave uri null.
        if (uriString != null && uriString.length() > 0) {
            uri = Uri.parse(uriString);
        }
        String title = Utils.titleForRingtoneUri(mActivity,
                uri, RingtoneManager.TYPE_RINGTONE, false);
        if (logThisFile) {
            String logString = "updateRingtoneName with uri ";
            logString += ((uri == null) ? "null" : uri.toString());
            logString += " giving title ";
            logString += title;
            EPLog.i(TAG, logString);
        }

        setPickButtonText(title);

        // No custom tone: play the phone's default ringtone
        if (uri == null) {
            try {
                uri = RingtoneManager.getActualDefaultRingtoneUri(mActivity,
                        RingtoneManager.TYPE_RINGTONE);
            } catch (Exception x) {
                // If the system default cannot be read, the play button gets a null URI.
                EPLog.e("FriendRingtoneControls", "updateRingtoneName", x);
            }
        }

        setPlayButtonUri(uri);
    }

    public void OnPickResult(Intent pickedIntent) {
        Uri uri = pickedIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

        ContentValues newValues = new ContentValues();

        // Converts the picked silent value and any file URI first, so the branches below compare
        // against the stored forms.
        uri = Utils.MakeSilentUriConcrete(uri);
        uri = Utils.getContentUriForFileUriLoose(getContext(), uri);

        // Three outcomes: a null URI stores an empty string, the default ringtone stores a column
        // null, and any other tone is added to recents, marked as a ringtone and stored as its
        // string.
        if (uri == null)
            newValues.put(ContactAccessor.getInstance().People_CUSTOM_RINGTONE, "");
        else if (Utils.isDefaultRingtone(uri))
            newValues.putNull(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
        else {
            RecentTonesProvider.addRecentTone(getContext(), uri, RingtoneManager.TYPE_RINGTONE);
            if (!Utils.toneMarkedAs(getContext(), uri, "is_ringtone"))
                Utils.markToneAs(getContext(), uri, "is_ringtone");
            newValues.put(ContactAccessor.getInstance().People_CUSTOM_RINGTONE, uri.toString());
        }

        ContactAccessor.getInstance().doUpdateForRelatedContacts(mActivity,
                mTargetUri, newValues, null, null);
        // Usage is recorded even for null or default choices; see saveUsage for the null case.
        saveUsage(mContext, mTargetUri, uri);

        updateRingtoneName();
    }

    View.OnClickListener mChangeRingtoneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A true result from handleExpiry stops the picker from opening.
            if (handleExpiry())
                return;

            Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            mPeopleCursor.requery();
            Uri toneUri = null;
            // With no contact row the picker is not launched at all.
            if (mPeopleCursor.moveToFirst()) {
                String uriString = mPeopleCursor.getString(mRingtoneColId);
                if (uriString == null || uriString.equals(""))
                    toneUri = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
                else
                    toneUri = Uri.parse(uriString);

                // The stored tone passes through MakeSilentUriAbstract before it reaches the
                // picker, while OnPickResult applies MakeSilentUriConcrete to what comes back.
                toneUri = Utils.MakeSilentUriAbstract(toneUri);
                ringtoneIntent
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, toneUri);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                // The picker offers a default entry but no silent entry for ringtones.
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                launchTonePicker(ringtoneIntent, Utils.ACTIVITY_SET_RINGTONE);
            }
        }

    };

    /**
     * Stores the tone's string under the target URI's string, with "" for a null tone; targetUri
     * must be non-null.
     */
    public static void saveUsage(Context context, Uri targetUri, Uri newToneUri) {
        String toneName;
        if (newToneUri == null)
            toneName = "";
        else
            toneName = newToneUri.toString();

        MediaUsageTable.putUsage(context, MediaUsageTable.TYPE_FRIEND_RING_TONE,
                targetUri.toString(), toneName);
    }
}
