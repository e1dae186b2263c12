/*
 * Looks up one friend's row in the friend settings provider and keeps the cursor open so the SMS
 * tone URI can be read from it. findFriend runs the query and records whether a row was found.
 * getBareToneUri reads the current row and is valid only after findFriend returned true. close
 * releases the cursor once reading is done.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.database.Cursor;

public class FastFriendSettingsWrapper {
	Cursor mFriendSettingsCursor;
	
	boolean mIsValidCursor=false;

	Context mContext;

	int mSmsToneColId;

	FastFriendSettingsWrapper(Context con) {
		mContext = con;
		mIsValidCursor = false;
	}
	
	void close() {
		if (mFriendSettingsCursor!=null) {
			mFriendSettingsCursor.close();
		}
		mFriendSettingsCursor=null;
	}
	
	void requery() {
		if (mFriendSettingsCursor != null) {
			mFriendSettingsCursor.requery();
		}
	}

	/**
	 * Matches friendId exactly against recipient, and with several matching rows the first one is
	 * used. A null cursor or empty result leaves getIsValid false.
	 */
	public boolean findFriend(String recipient) {
		boolean result=false;
		mIsValidCursor=false;
        mFriendSettingsCursor = mContext.getContentResolver().query(
        			FriendSettingsProvider.FriendSettings.CONTENT_URI,	// The content URI of the friend settings table
                    new String[] {"_id", "friendId", "smsRingtoneUri"},	// The columns to return for each row
                    "friendId==?",                   	// Match the given friend
                    new String[] {recipient},
                    null);                      // The sort order for the returned rows
        if (mFriendSettingsCursor!=null) {
        	if (mFriendSettingsCursor.moveToFirst()) mIsValidCursor = true;
        } 
        
        if (mIsValidCursor) {
        	int fsi=mFriendSettingsCursor.getColumnIndex("_id");
        	Integer friendSettingsId = Integer.valueOf(mFriendSettingsCursor.getInt(fsi));
        	
        	mSmsToneColId=mFriendSettingsCursor.getColumnIndex("smsRingtoneUri");
        	
        	result=true;
        }
        
		return result;
	}

	public boolean getIsValid() {
		return mIsValidCursor;
	}

	String getBareToneUri() {
		return mFriendSettingsCursor.getString(mSmsToneColId);
	}

}
