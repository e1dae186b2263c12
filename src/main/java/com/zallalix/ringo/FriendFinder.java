/*
 * Resolves an incoming phone number to a contact and gathers that contact's SMS tone, LED colour,
 * vibrate mode and priority, falling back to the app's default SMS tone when no contact matches.
 * The boolean-first constructor runs the full path through getCallerUri: it looks up the person,
 * writes a match message to the history log, resolves the tone, then reads the remaining settings
 * from a FriendSettingsWrapper. The Context-first constructor only runs the contact lookup. The
 * lookup receives this instance, and the code then reads mPersonId, mPersonName and
 * mOtherPersonNames from it. The static helpers strip and compare numbers and read one person's
 * stored tone.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.net.Uri;

public class FriendFinder {

    // Looks up the contact matching a phone number, along with the tone and
    // notification settings stored for that contact.

    final static String TAG = "com.zallalix.ringo.FriendFinder";
    final static boolean logThisFile = false;

    /**
     * Names of further contacts that share the number; when non-empty they are appended to the
     * history message.
     */
    String mOtherPersonNames;

    /**
     * -1 means no contact matched; getCallerUri uses this to pick between the contact's settings
     * and the defaults.
     */
    long mPersonId = -1;
    String mPersonName;
    Uri mToneUri;
    String mRingtoneUri;

    int mLedColour = 0;
    int mVibeMode = 0;
    int mContactPriority;

    public Uri getSmsToneUri() {
        return mToneUri;
    }

    public String getRingtoneUri() {
        return mRingtoneUri;
    }

    public int getContactPriority() {
        return mContactPriority;
    }

    public int getLedColour() {
        return mLedColour;
    }

    public int getVibeMode() {
        return mVibeMode;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public long getPersonId() {
        return mPersonId;
    }

    FriendFinder(boolean historyOnly, Context context, String callerNumber) {
        mToneUri = getCallerUri(context, callerNumber, historyOnly);
    }

    FriendFinder(Context context, String callerNumber, boolean sms) {
        ContactAccessor contactAccessor = ContactAccessor.getInstance();
        contactAccessor.findPersonForNumber(context, callerNumber, this);
    }

    private Uri getCallerUri(Context context, String callerNumber, boolean historyOnly) {
        Uri toneUri;

        // Reset first, so an unknown caller reports 0 for LED, vibrate and priority rather than
        // values left from an earlier lookup.
        mLedColour = 0;
        mVibeMode = 0;
        mContactPriority = 0;

        ContactAccessor contactAccessor = ContactAccessor.getInstance();
        contactAccessor.findPersonForNumber(context, callerNumber, this);

        // History is written only for a non-empty number, but the tone is still resolved below
        // either way.
        if (callerNumber != null && callerNumber.length() != 0) {
            if (mPersonId == -1) {
                Prefs.mHistory.addHistory(historyOnly, Prefs.HistoryRecord.SENDER_LOOKUP,
                        "That number isn't in your contacts.\n");
            } else {
                String matchText = "That matches your contact \"" + mPersonName + "\".\n";
                if (mOtherPersonNames != null && mOtherPersonNames.length() > 0) {
                    matchText += "Other contacts share this number: " + mOtherPersonNames
                            + ".\nShared numbers are a frequent cause of confusion with Ringo. We suggest you try to avoid them.\n";
                }
                Prefs.mHistory.addHistory(historyOnly, Prefs.HistoryRecord.SENDER_LOOKUP, matchText);
            }
        }

        if (mPersonId != -1) {
            toneUri = getFriendToneForPerson(context, mPersonId);
            EPLog.i(TAG,
                    "FriendFinder - Got tone for person: "
                            + (toneUri == null ? "null" : toneUri.toString()));
            // A contact set to the generic default tone gets the app's own SMS tone preference,
            // not the system default.
            if (Utils.isDefaultRingtone(toneUri)) {
                toneUri = Prefs.getSmsTonePref(context);
                EPLog.i(TAG,
                        "FriendFinder - Person tone is default, replacing with real default: "
                                + (toneUri == null ? "null" : toneUri.toString()));
            }

            String personIdString = String.valueOf(mPersonId);

            FriendSettingsWrapper wrapper = new FriendSettingsWrapper(null, context, personIdString, true, true);
            mLedColour = wrapper.getLedColour();
            mVibeMode = wrapper.getVibeMode();
            mContactPriority = wrapper.getContactPriority();
            wrapper.close();

        } else {
            toneUri = Prefs.getSmsTonePref(context);
            EPLog.i(TAG,
                    "FriendFinder - Unknown person, returning default :"
                            + (toneUri == null ? "null" : toneUri.toString()));
        }

        return toneUri;
    }

    /**
     * Keeps only digits, in reverse order, so "+44 (20) 71" gives "170244"; null gives null, and a
     * string with no digits gives "".
     */
    static String reverseNumber(String number) {
        String reversed;
        if (number == null) {
            reversed = null;
        } else {
            reversed = "";
            for (int i = number.length() - 1; i >= 0; i--) {
                if (Character.isDigit(number.charAt(i)))
                    reversed += number.charAt(i);
            }
        }
        return reversed;
    }

    /**
     * Both arguments must be non-null. Worked cases: "1234567" and "1234599" share 5 leading
     * characters and return 5; "123" and "124" share 2, which is under 5, so they return 0; two
     * identical 7-character strings return 7 + 10 = 17. A string that is only a prefix of a longer
     * one gets no bonus.
     */
    static int matchNumbers(String number1, String number2) {
        // returns the size of the match in characters

        int i;
        for (i = 0; i < number1.length() && i < number2.length(); i++)
            if (number1.charAt(i) != number2.charAt(i))
                break;
        // identical numbers get a bonus
        if (i == number1.length() && number1.length() == number2.length())
            i += 10;
        else if (i < 5)
            i = 0;

        return i;
    }

    /**
     * Opens a settings wrapper for the person, reads the stored tone and closes the wrapper before
     * returning, so nothing stays open.
     */
    public static Uri getFriendToneForPerson(Context context, long aPersonId) {
        String personIdString = String.valueOf(aPersonId);

        FriendSettingsWrapper wrapper = new FriendSettingsWrapper(null, context, personIdString, true, true);
        Uri toneUri = wrapper.getToneUri();
        wrapper.close();

        return toneUri;
    }
}
