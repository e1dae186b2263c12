/*
 * Wraps a ringtone URI with a display title and a lazily created android.media.Ringtone.
 * getRingtone checks that a media-store URI still points at a file on disk before wrapping it.
 * Other URIs go through getPlayableRingtone, which builds the Ringtone at once and takes its title
 * from it. play, stop and isPlaying act only once makePlayable or setRingtone has supplied a
 * Ringtone, and do nothing before that.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class EPRingtone {
	static final String TAG = "com.zallalix.ringo.EPRingtone";
	static final boolean logThisFile = false;
	
	Uri mUri=null;
	Ringtone mRingtone=null;
	String mTitle;
	
	public EPRingtone(Uri uri, String title) {
		mUri = uri;
		mTitle = title;
	}
	
	/**
	 * For media URIs the result keeps mRingtone null. Null is returned for a null cursor, no row,
	 * a null DATA path, or a path with no file on disk.
	 */
	public static EPRingtone getRingtone( Context con, Uri uri ) {
		EPRingtone result=null;
		if (!Utils.isMediaContentUri(uri)) {
			result = getPlayableRingtone(con, uri);
		}
		else {
			Cursor c;
			try {
				c = con.getContentResolver().query(uri, 
							new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA}, 
							null, 
							null, 
							null);
			} 
			catch (Exception e) {
				// A query that throws falls back to the non-media path instead of returning null.
				EPLog.e(TAG, "Failed to find URI in media DB: " + uri.toString(), e);
				result = getPlayableRingtone(con,uri);
				return result;
			}
			if (c==null) return null;
			
			int titleColId = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int dataColId = c.getColumnIndex(MediaStore.Audio.Media.DATA);
			
			if (c.moveToFirst()) {
				if (c.isNull(dataColId)) {
					result = null;
				}
				else {
					String path = c.getString(dataColId);
					File file = new File(path);
					if (file.exists()) {
						String name = c.getString(titleColId);
						result = new EPRingtone(uri,name);
					}
					else {
						result = null;
					}
				}
			}
			c.close();
		}
		
		return result;
	}
	
	/**
	 * StackOverflowError is caught alongside Exception; either one is logged and leaves the result
	 * null.
	 */
	public static Ringtone getRealRingtoneSafe(Context con, Uri uri) {
		Ringtone ringtone=null;
		try
		{
			ringtone = RingtoneManager.getRingtone(con, uri);
		}
		catch (Exception ex) {
			String msg = "getRingtoneSafe Exception for ";
			if (uri != null) msg += uri.toString();
			else msg += "null";
			EPLog.e(TAG, msg, ex);
		}
		catch (StackOverflowError stack) {
			String msg = "getRingtoneSafe StackOverflowError for ";
			if (uri != null) msg += uri.toString();
			else msg += "null";
			EPLog.e(TAG, msg, stack);
		}
		return ringtone;
	}

	/**
	 * When makePlayable fails, the wrapper is still returned, with an empty title and no Ringtone;
	 * null comes back only when an exception is thrown.
	 */
	public static EPRingtone getPlayableRingtone(Context con, Uri uri) {
		EPRingtone ringtone = null;
		
		try {			// some URI's cause an exception to be thrown.
			ringtone = new EPRingtone(uri,"");
			if (ringtone.makePlayable(con)) {
				ringtone.mTitle=ringtone.mRingtone.getTitle(con);
			}
		} catch (Exception ex) {
			EPLog.e(TAG,"Exception in getPlayableRingtone",ex);
			ringtone = null;
		}
		
		return ringtone;
	}

	public void setRingtone(Ringtone ringtone) {
		mRingtone = ringtone;
	}
	
	public String getTitle(Context con) {
		return mTitle;
	}
	
	public boolean makePlayable(Context con){
		if (mRingtone == null) {
			mRingtone = getRealRingtoneSafe(con,mUri);
		}
		return mRingtone !=null;
	}

	public boolean isPlaying() {
		if (mRingtone != null) 
			return mRingtone.isPlaying();
		else
			return false;
	}

	public void play() {
		if (mRingtone != null)
			mRingtone.play();
	}

	public void stop() {
		if (mRingtone != null)
			mRingtone.stop();
	}
}
