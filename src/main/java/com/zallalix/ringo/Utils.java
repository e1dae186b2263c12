package com.zallalix.ringo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class Utils {

	static final String TAG = "com.zallalix.ringo.Utils";
	/**
	 * DEBUG and ALL_LOGGING are compile-time constants, so the qualified forward references read
	 * their declared values, not defaults. With all three set false, every flag in this chain is
	 * false, and logMountedVolumes returns at once.
	 */
	static final boolean logThisFile = false || Utils.DEBUG || Utils.ALL_LOGGING;
    static final boolean logLosingTones = false || logThisFile;
    static final boolean extraMountTableLogging = false || logLosingTones;
    /**
     * Log tag for messages about tones that no longer resolve to a file or media row; the URI
     * lookup helpers below log failures under it.
     */
    static final String LOSING_TONES_TAG = "UtilsLosingTones";
    
    public static final boolean ALL_LOGGING = false;
	public static final boolean DEBUG = false;
	
	public static final String READ = "read";
	/**
	 * The inbox URIs are the provider roots with "inbox" appended; inboxUriForMessageType chooses
	 * between them.
	 */
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
	public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
	public static final Uri MMS_INBOX_CONTENT_URI = Uri.withAppendedPath(MMS_CONTENT_URI, "inbox");

	// Flurry API key
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY"; 
	
    static final String RINGO_LITE_FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    
	/**
	 * Request codes for startActivityForResult: showSilentSmsReminder sends ACTIVITY_SMS_REMINDER
	 * and showSMSPrefs sends ACTIVITY_SHOW_SMS_PREFS. The calling activity tells the results apart
	 * by these values, so they must stay distinct.
	 */
	protected static final int ACTIVITY_SMS_REMINDER = 0;
	protected static final int ACTIVITY_SET_RINGTONE = 1;
	protected static final int ACTIVITY_SET_SMSTONE = 2;
	protected static final int PICK_IMAGE = 3;
	protected static final int CROP_IMAGE = 4;
	protected static final int ACTIVITY_SHOW_SMS_PREFS = 5;
	protected static final int PICK_AND_CROP_IMAGE = 6;
	
	/**
	 * Maps a tone URI string to its display title and is filled and pruned only by
	 * titleForRingtone. It is static, so it lives for the process and every caller shares it. A
	 * call with useCache false skips reading it but can still write to it.
	 */
	private static HashMap<String, String> mRingtoneTitleHash = new HashMap<String, String>();
    /**
     * Concrete URI that stands for silence; it stays null until setSilentToneUri is called, and
     * while null the silence helpers fall back to other tests.
     */
    private static Uri mSilentToneUri;
    
    // Market vendors
    public static final int VENDOR_ANDROID_MARKET = 0;
    public static final int VENDOR_HANDMARK = 1;
    public static final int VENDOR_KINDLE_STORE = 2;
    public static final int VENDOR_NOOK_STORE = 4;
    /**
     * Public and mutable; starts as VENDOR_ANDROID_MARKET and is meant to hold one of the VENDOR_
     * codes above.
     */
    public static int mVendor = VENDOR_ANDROID_MARKET;
	
    // Return true if the media watchdog thread should be enabled.
    public static boolean enableMediaWatchdog() {
    	return true;
    }
	
	/**
	 * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo and logs it at warning level on
	 * every call. If the package lookup fails the answer is true, so an unknown state counts as a
	 * debug build.
	 */
	public static boolean isDebugBuild(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return true;
		}
		Log.w(TAG,"DEBUG mode = " + ((pi.applicationInfo.flags & 
		        ApplicationInfo.FLAG_DEBUGGABLE) !=0));
		return ((pi.applicationInfo.flags & 
		        ApplicationInfo.FLAG_DEBUGGABLE) !=0);
	}
	
	/**
	 * The match is exact and case-sensitive: only "mms" selects the MMS inbox, and every other
	 * string, "MMS" and "" included, gives the SMS inbox. A null messageType throws from equals.
	 */
	@SuppressLint("NewApi")
	public static Uri inboxUriForMessageType(String messageType) {
		Uri inboxUri;
		if (messageType.equals("mms")) {
			inboxUri = MMS_INBOX_CONTENT_URI;
		} else {
			inboxUri = SMS_INBOX_CONTENT_URI;
		}
    	return inboxUri;
	}
	
	public static String threadContentUri() {
		return "content://mms-sms/threadID/";
	}
	
	// get the top thread
	public static String getInboxThreadUri(Context context, String messageType) {
		// Queries every column of the chosen inbox and takes column index 1 of the first row as
		// the thread id. A query exception is swallowed and leaves the cursor null. A null cursor,
		// an empty inbox and an id of 0 all return null, not a URI.
		String result=null;
        Uri inboxUri = inboxUriForMessageType(messageType);
        Cursor cursor = null;
        try {
	 		cursor = context.getContentResolver().query(inboxUri, null, null, null, null);
        } catch (Exception doh) {}
	    int threadId = 0;
	    if (cursor != null) {
		    if (cursor.moveToFirst()) {
		        threadId = cursor.getInt(1); 
		    }
		    cursor.close();
	    }
	    if (threadId != 0) {
	    	result = threadContentUri() + threadId; 
	    }
	    return result;
	}

	// get the top thread
	public static String getInboxTopThreadUri(Context context, String messageType) {
		// Same steps as getInboxThreadUri, so both return the same string, or null, for the same
		// arguments.
		String result = null;
        Uri inboxUri = inboxUriForMessageType(messageType);
        Cursor cursor = null;
        try {
	 		cursor = context.getContentResolver().query(inboxUri, null, null, null, null);
        } catch (Exception doh) {}
	    int threadId = 0;
	    if (cursor != null) {
		    if (cursor.moveToFirst()) {
		        threadId = cursor.getInt(1); 
		    }
		    cursor.close();
	    }
	    if (threadId != 0) {
	    	result = threadContentUri() + threadId; 
	    }
	    return result;
	}
	
	
	// get the uri of the top message in the inbox
	// returns null if the inbox is empty
	public static String getInboxTopMessageUri(Context context, String messageType) {
		String dataStr = null;
        Uri inboxUri = inboxUriForMessageType(messageType);
        Cursor cursor = null;
        try {
            // The projection fixes the column order, which is why the id and read flag are read
            // from indexes 0 and 1 below.
            String[] projection = new String[] {
            		"_id",
            		"read",
            };

            cursor = context.getContentResolver().query(inboxUri, projection, null, null, null);
        } catch (Exception e) {
        	EPLog.e("getInboxTopMessageUri", "Failed to get cursor", e);
        }
        int id=0;
        boolean isRead = false;
	    if (cursor != null) {
		    if (cursor.moveToFirst()) {
			    int idIdx = 0;
			    int readIdx = 1;
			    
	        	id = cursor.getInt(idIdx);
			    isRead = (cursor.getInt(readIdx) == 1);
		    } else {
	        	EPLog.e("getInboxTopMessageUri", "Failed movetoFirst");
		    }
		    cursor.close();
	    } else {
        	EPLog.e("getInboxTopMessageUri", "cursor is null");
	    }
	    if (id != 0) {
	    	dataStr = Uri.withAppendedPath(inboxUri, String.valueOf(id)).toString();
        	EPLog.i("getInboxTopMessageUri", "Got URI: " + dataStr);
	    } else {
        	EPLog.e("getInboxTopMessageUri", "Failed - returning null");
	    }
	    return dataStr;	   
	}

	
	// Get whether the message is read - returns true if the message can't be found
	public static boolean getInboxMessageIsRead(Context context, String messageUri) {
       
	    EPLog.i("getInboxMessageIsRead", "Looking for URI : " + messageUri);

        Cursor cursor = null;
        try {
            String[] projection = new String[] {
            		"_id",
            		"read",
            };

            cursor = context.getContentResolver().query(Uri.parse(messageUri), projection, null, null, null);
        } catch (Exception e) {
        	EPLog.e("getInboxMessageIsRead", "Failed to get cursor", e);
        }
        int id;
        boolean isRead = false;
	    if (cursor != null) {
		    if (cursor.moveToFirst()) {
			    int idIdx = 0;
			    int readIdx = 1;
			    
	        	id = cursor.getInt(idIdx);
			    // Only a stored value of 1 counts as read; any other number counts as unread.
			    isRead = (cursor.getInt(readIdx) == 1);
		        if (isRead) {
		        	EPLog.i("getInboxMessageIsRead", "Message is read :" + messageUri);
		        } else {
		        	EPLog.i("getInboxMessageIsRead", "Message is unread :" + messageUri);
		        }
		    } else {
	        	EPLog.e(TAG, "getInboxMessageIsRead - Failed moveToFirst - presumably message has been deleted");
	        	// A missing row counts as read, but a null cursor from a failed query falls
	        	// through to the else branch below and returns false.
	        	isRead = true;
		    }
		    cursor.close();
	    } else {
        	EPLog.e("getInboxMessageIsRead", "cursor is null");
	    }
	    return isRead;
	}

	
	
	/**
	 * Logs the title from titleForRingtone with history and cache off. For a non-null uri it then
	 * logs the first row's display name, title, MIME type and data path. Errors from that media
	 * query are caught and logged.
	 */
	public static void logRingtone(Context context, Uri uri) {
		EPLog.i(TAG,"Ringtone uri: " + uri + " title: " + Utils.titleForRingtone(context, uri, false, false));
		if (uri != null) {
	        try {
	            String[] projection = new String[] {
	            		MediaStore.Audio.Media.DISPLAY_NAME,
	            		MediaStore.Audio.Media.TITLE,
	            		MediaStore.Audio.Media.MIME_TYPE,
	            		MediaStore.Audio.Media.DATA,
	            };

	            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);

	            if (c != null && c.moveToFirst()) {
	            	String name = c.getString(0);
	                String media_title = c.getString(1);
	                String mimetype = c.getString(2);
	                String data = c.getString(3);
	                EPLog.i(TAG, "From MediaStore, name: " + name +  " title: " + media_title + " mime type: " + mimetype + " data: " + data);
	            }
	            if (c != null) {
	                c.close();
	            }
	        } catch (Exception e) {
	        	EPLog.e(TAG,"Failed to log ringtone: ", e);
	        }
		}
	}

	/**
	 * Decodes in two passes to get close to the requested size before cropping. width and height
	 * must be non-zero because they divide the source dimensions below.
	 */
	public static Bitmap loadPhotoIntoBitmap(Context context, String fileName, int width, int height) {
		Bitmap bitmap=null;
		BitmapFactory.Options options = new BitmapFactory.Options(); 

		InputStream instream;
		try
		{
			instream = context.getContentResolver().openInputStream(Uri.parse(fileName));
			// With inJustDecodeBounds set, the decode only fills outWidth and outHeight and
			// allocates no pixels. The stream is then closed and reopened, because this pass has
			// consumed it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(instream, null, options);
			instream.close();
		}
		catch (Exception e) {
		}
		int w = options.outWidth;
		int h = options.outHeight;
		EPLog.i("Utils.loadPhotoIntoDrawable", "File original size: " + w + ", " + h);
		// Taking the smaller ratio keeps the subsampled image at least as large as the target in
		// both dimensions, which leaves room for the crop. Example: a 3000x1000 source for 600x400
		// gives ratios 5 and 2, sample size 2, about 1500x500. Ratios at or below zero, as after a
		// failed bounds pass, clamp to 1.
		int wRatio = w / width;
		int hRatio = h / height;
		int sampleSize = Math.min(wRatio, hRatio);
		sampleSize = (sampleSize<1) ? 1 : sampleSize;
		
		options.inJustDecodeBounds = false;   //actual decode
		options.inSampleSize = sampleSize;  
		try
		{
			instream = context.getContentResolver().openInputStream(Uri.parse(fileName));
			bitmap = BitmapFactory.decodeStream(instream, null, options);   
			instream.close();
		}
		catch (Exception e) {
		}
		// A failed decode leaves bitmap null and null is returned; the crop below can also return
		// null under memory pressure.
		if (bitmap != null) {
			int w2 = bitmap.getWidth();
			int h2 = bitmap.getHeight();
			EPLog.i("Utils.loadPhotoIntoDrawable", "File subsampled size: " + w2 + ", " + h2);
			// crop it to the aspect ratio we need. 
			if (bitmap != null) {
				bitmap = cropToAspectRatio(bitmap, width, height);
			}
		}
		return bitmap;

	}

	// return new cropped Bitmap, or null
	public static Bitmap cropToAspectRatio(Bitmap bitmap, int width, int height) {
		// The caller gives up the input bitmap. Whenever a cropped or scaled copy is made, the
		// input is recycled, even when the crop fails and null comes back. Only the return value
		// may be used afterwards.
		Bitmap retval = null;
		if ((width < 0) || (height < 0)) {
			EPLog.e("Utils.cropToAspectRatio", "Asking for bad size: " + width + ", " + height);
			return null;
		}
		int nXCrop=0;
		int nYCrop=0;
		float bwidth = bitmap.getWidth();
		float bheight = bitmap.getHeight();
		//
		// If the area is very close to what we want, just return the original.
		//
		final float fudge = (float) 1.0;
		// If width and height together differ from the target by less than one pixel, the input
		// comes back as is, neither recycled nor scaled; a 600x400 bitmap for a 600x400 target is
		// one case.
		if ((Math.abs(bwidth - width) + Math.abs(bheight - height)) < fudge) {
			return bitmap;
		}
		float newwidth, newheight;
		float ratio;
		//
		// Compare the current aspect ratio against our canvas
		//
		ratio = bwidth * height / (width * bheight);
		//
		// Crop either the sides or top/bottom. The math is the same, we've
		// simply inverted the aspect ratio for the top/bottom case.
		//
		try
		{
			Bitmap bitmap2;
			if (ratio > 1) {
				//
				// Crop the sides
				//
				newwidth = (width * bheight) / height;
				newheight = bheight;
				// The cast applies to the difference before halving, so the offset uses integer
				// division: a difference of 751.0 gives 375.
				nXCrop = (int) (bwidth - newwidth) / 2;
				bitmap2 = Utils.createSizedBitmap(bitmap, nXCrop, nYCrop, (int) newwidth, (int) newheight);
			} else {
				//
				// Crop the top/bottom
				//
				newheight = (height * bwidth) / width;
				newwidth = bwidth;
				nYCrop = (int) (bheight - newheight) / 2;
				bitmap2 = Utils.createSizedBitmap(bitmap, nXCrop, nYCrop, (int) newwidth, (int) newheight);
			}

			// The identity test stops the source from being recycled when the crop call returns
			// the same object.
			if (bitmap != bitmap2) {
				bitmap.recycle();
			}
			if (bitmap2 == null) {
				return null;
			}
			// Same identity guard for the scaling step: the cropped bitmap is recycled only when a
			// separate scaled copy was made.
			retval = Bitmap.createScaledBitmap(bitmap2, width, height, true);
			if (retval != bitmap2) {
				bitmap2.recycle();
			}
		}
		catch (Exception e) {
			// Exceptions and OutOfMemoryError both end in null, so callers see a single failure
			// signal.
			return null;
		}
		catch (OutOfMemoryError m) {
			return null;
		}
		return retval;
	}
	
	// attempt to create a cropped bitmap, catching out of memory errors
	// and passing null in that case.
	private static Bitmap createSizedBitmap(Bitmap source, int x, int y,
			int width, int height) {
		Bitmap result = null;
		try {
			// Only OutOfMemoryError becomes null here; a bad region still throws, and
			// cropToAspectRatio catches that.
			result = Bitmap.createBitmap(source, x, y, width, height);
		} catch (OutOfMemoryError e) {
			return null;
		}
		return result;
	}


	public static Bitmap getContactPhoto(Context context, long personID, int maxDimension)
	{
		// Delegates to the ContactAccessor singleton; maxDimension is passed through unchanged.
		return ContactAccessor.getInstance().getContactPhoto(context, personID, maxDimension);
	}
	
	public static boolean callIsUp(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// If the telephony service is missing, the default true stands, so a call counts as active
		// when the state cannot be read. A NullPointerException from getCallState reports no call
		// instead. Both off-hook and ringing count as active.
		boolean isCallActive =true;
		if (phoneMgr != null) {
			try {
				int state = phoneMgr.getCallState();
				if ((state == TelephonyManager.CALL_STATE_OFFHOOK) ||
				    (state == TelephonyManager.CALL_STATE_RINGING)) {
					isCallActive=true;
				} else {
					isCallActive=false;
				}
			} catch(NullPointerException e) {
				isCallActive=false;
			}
		}
		return isCallActive;
	}
	
	
	public static void showUnlockRingo(Context context) {
		Intent i = new Intent(context, UnlockRingo.class);
		context.startActivity(i);
	}


	public static boolean showSMSPrefs(Context context) {
		Intent i = new Intent(context, NotificationSettings.class);
		((Activity)context).startActivityForResult(i, ACTIVITY_SHOW_SMS_PREFS);
		return true;
	}


	/**
	 * @param context
	 * the activity that owns the popup
	 * @return boolean
	 * returns true if the reminder has already been seen
	 */
	public static boolean showSilentSmsReminder(Context context) {
		boolean shownAlready = false; 

		// The reminder activity starts only while the pref says it has not been shown, and nothing
		// in this method marks it as shown. The same Activity cast as in showSMSPrefs applies.
		shownAlready = Prefs.getSilentSmsReminderPref(context);
		if (!shownAlready) {
			Intent i = new Intent(context, SilentSmsReminder.class);
			((Activity)context).startActivityForResult(i, ACTIVITY_SMS_REMINDER);
		}
		return shownAlready;
	}

	public static void ShowDeviceFullToast(Context context, String text) {
		int duration = Toast.LENGTH_LONG;
		StringBuilder sb = new StringBuilder();
		sb.append(text);
		// The fixed sentence is appended after a leading space, so text should end as a complete
		// sentence; the toast uses LENGTH_LONG.
		sb.append(" Plese make space on your device and try again.");
		String toastText = sb.toString();
		Toast myToast = Toast.makeText(context, toastText, duration);
		myToast.show();
	}
	
	// Files selected like this, from the sd card, have URIs beginning "content://media/external/audio/media"
	public static boolean isExternalMediaUri(Uri uri) {
		// Check whether uri starts with the external contents.
		boolean isExternal = false;
		isExternal = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, uri.getLastPathSegment()).equals(uri);
		return isExternal;
 	}
		
	public static void markToneAs(Context context, Uri soundUri, String mediaType) {
		if (soundUri == null) {
			return;
		}
		// Default-ringtone URIs and anything that is not a direct external audio item are left
		// untouched, and toneMarkedAs uses the same two guards.
		if (Utils.isDefaultRingtone(soundUri)) {
			// we should not be setting flags on tones that are public
			// in the first place, but we do.
			// Shouldn't even come in here for settings on the default ringtone but it happens.
			return;

		}
		if (!isExternalMediaUri(soundUri)) {
			// we should not be setting flags on built in tones.
			// Shouldn't even come in here but it happens.
			return;

		}
		EPLog.i(TAG, "markToneAs with uri " + soundUri.toString());
		ContentResolver resolver = context.getContentResolver();
		try {
			// Writes "1" to the caller-named column and to IS_ALARM in a single update. A provider
			// that rejects the update, or any other failure, is only logged.
			ContentValues values = new ContentValues(2);
			values.put(mediaType, "1");
			values.put(MediaStore.Audio.Media.IS_ALARM, "1");
			resolver.update(soundUri, values, null, null);
		} catch(UnsupportedOperationException e)  {
			EPLog.e(TAG, "UnsupportedOperationException - couldn't set ringtone flag for tone " + soundUri);
		} catch(Exception e) {
			EPLog.e(TAG, "couldn't set ringtone flag for tone " + soundUri);
		}
	}

	public static boolean toneMarkedAs(Context context, Uri soundUri, String mediaType) {
		if (soundUri == null) {
			return false;
		}
		if (Utils.isDefaultRingtone(soundUri)) {
			// we should not be setting flags on tones that are public
			// in the first place, but we do.
			// Shouldn't even come in here for settings on the default ringtone but it happens.
			return false;

		}
		if (!isExternalMediaUri(soundUri)) {
			// we should not be setting flags on built in tones.
			// Shouldn't even come in here but it happens.
			return false;

		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cur;
		// Reports true only when a row exists and both the caller-named column and IS_ALARM read
		// exactly "1", the pair markToneAs writes. A null value in either column gives false.
		boolean marked = false;
		String []cols = new String[2];
		cols[0] = mediaType;
		cols[1] = MediaStore.Audio.Media.IS_ALARM;
		cur = resolver.query(soundUri, cols, null, null, null);
		if (cur != null) {
			int toneFlagIdx = cur.getColumnIndex(mediaType);
		    int isAlarmIdx = cur.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
			if (cur.moveToFirst()) {
				String toneFlag = cur.getString(toneFlagIdx);
				String isAlarmFlag = cur.getString(isAlarmIdx);
				cur.close();
				if ((toneFlag != null) && (isAlarmFlag != null)) {
					marked = ( (toneFlag.equals("1")) && (isAlarmFlag.equals("1")));
				}
			} else {
				cur.close();
			}
		}
		return marked;
	}	
	
	
 	static public String normaliseDefaultRingtoneUriString(Uri newUri) {
 		String uriString;
 		
        // Maps null to "", so the usage row for the default ringtone never stores null.
        if (newUri == null) {
        	uriString = "";
        } else {
        	uriString = newUri.toString();
        }
        return uriString;
	}
	
 	public static void setActualDefaultRingtone(Context context, Uri newUri) {
 		
 		// Changes only the TYPE_RINGTONE default. A failure is logged under a fixed tag and
 		// swallowed, so callers get no sign of it.
 		try {
 			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
 		} catch(Exception e) {
 			String msg = "OnPickResult for ";
 			if (newUri != null) {
 				msg += newUri.toString();
 			} else {
 				msg += "null";
 			}
 			EPLog.e("DefaultRingtoneControls", msg, e);
 		}
 	}
	
	
	public static String titleForRingtoneUri(Context context, Uri soundUri, int ringtoneType, boolean useCache) {
		String titleStr;
		// For a null uri, TYPE_RINGTONE reads "Default" and every other type reads "Silent".
		// Default URIs read "Default"; all others go through titleForRingtone with history off.
		if (soundUri == null) {
			titleStr = (ringtoneType != RingtoneManager.TYPE_RINGTONE) ? "Silent" : "Default";
		} else if (Utils.isDefaultRingtone(soundUri)) {
			titleStr = "Default";
		} else {
			titleStr = Utils.titleForRingtone(context, soundUri, false, useCache);
		}
		return titleStr;
	}

	
	// Return title of the ringtone, or
	// "Silent" (for a null uri),
	// "Unknown Tone" (if it can't be found),
	// "SD Card Not Available",
	// or null if we weren't able to locate the title.
 	static public String titleForRingtone(Context context, Uri uri, boolean addHistory, boolean useCache) {
 		
        String title = null;
        
        // An empty cached title counts as a miss, so a cached "" never comes back.
        if ((uri != null) && (useCache)) {
        	title = mRingtoneTitleHash.get(uri.toString());
        }

        if ((title == null) || (title.equals("")) ){ 
        	if (uri == null) {
        		title = "Silent"; // in case we were not passed the 'silent' uri.
        	} else {

    	        Uri fileUri = getFileUriForContentUri(context, uri);

    	        // The mount check runs only for "/external/" content URIs that resolve to a file
    	        // path. On an unmounted card the title becomes "SD Card Not Available" and a
    	        // TONE_ERROR history call is made with the addHistory flag. The ringtone is then
    	        // not loaded.
    	        if (contentUriIsExternal(uri) && (fileUri != null)) {
    	            // external media - check that we have SD Card accesible
    	            boolean SDCardMounted = isSDCardContainingFileMounted(context, fileUri.getPath());
    	            // Tone is on SDCard but SD card is not accesible.
    	            if (!SDCardMounted) {
    	                Prefs.mHistory.addHistory(addHistory, Prefs.HistoryRecord.TONE_ERROR, "The tone is on your SD card, which is not available.\n");
    	        		title =  "SD Card Not Available";
    	            }
    	        }
    	        if ((title == null) || (title.equals(""))) {
	        		// A URI whose ringtone cannot be loaded is dropped from the cache and reported
	        		// as "Unknown Tone". A title of "Unknown ringtone" makes a history call and is
	        		// not cached, so the next call tries again. Any other non-null title is cached
	        		// under the URI string.
	        		EPRingtone playingRingtone = getRingtoneSafe(context, uri);
	        		if (playingRingtone == null) {
	                    Prefs.mHistory.addHistory(addHistory, Prefs.HistoryRecord.TONE_ERROR, "Your chosen tone is missing (" + uri.toString() + ").\n");
	        			mRingtoneTitleHash.remove(uri.toString());
	        			title = "Unknown Tone";
	        		} else {
	        			title = playingRingtone.getTitle(context);
	        			if (title != null) {
	        				if (title.equals("Unknown ringtone")) {
	                            Prefs.mHistory.addHistory(addHistory, Prefs.HistoryRecord.TONE_ERROR, "The media player failed to start.\n");
	        				} else {
	        					mRingtoneTitleHash.put(uri.toString(), title);
	        				}
	        			}
	        		}
    	        }
        	}
        }
		return title;
	}
 	
	// Return a ringtone, or null. 
	public static EPRingtone getRingtoneSafe(Context context, Uri uri) {
		return EPRingtone.getRingtone(context, uri);
	}

 	public static boolean isMediaContentUri(Uri uri) {
 		String host = uri.getHost();
 		String scheme = uri.getScheme();
 		return ((host != null) && (scheme != null) && (host.equalsIgnoreCase("media")) && (scheme.equalsIgnoreCase("content")));
 	}
	
 	public static boolean isDefaultRingtone(Uri uri) {
 		boolean isDefault = false;
 		// Any exception from RingtoneManager is logged and the answer is false.
 		try {
 			isDefault = RingtoneManager.isDefault(uri);
 		} catch (Exception e) {
 			EPLog.e("Utils", "isDefaultRingtone", e);
 		}
 		return isDefault;
 	}
 	
 	public static Uri getDefaultRingtoneUri(int type) {
 		Uri uri = null;
 		// Exceptions are logged and give null; callers must handle a null default URI.
 		try {
 			uri = RingtoneManager.getDefaultUri(type);
 		} catch (Exception e) {
 			EPLog.e("Utils", "getDefaultRingtoneUri", e);
 		}
 		return uri;
 	}
 	
	public static Uri getActualDefaultRingtoneUri(Context context, int type) {
		Uri uri = null;
		// Exceptions are logged and give null, the same value a cleared system setting would
		// produce here.
		try {
			uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		} catch(Exception e) {
			EPLog.e(TAG, "getActualDefaultRingtoneUri", e);
		}
		return uri;
	}
	
	
 	static public void setDefaultRingtoneUsage(Context context, Uri newUri) {

        String uriString = normaliseDefaultRingtoneUriString(newUri);

        // Stores the normalised string under TYPE_DEFAULT_RINGTONE with a null second argument, so
        // a null newUri is stored as "".
        MediaUsageTable.putUsage(context, MediaUsageTable.TYPE_DEFAULT_RINGTONE, null, uriString);

 	}
 	

	// The silent sound we use is a content uri
	static public void setSilentToneUri(Uri uri) {
		// Static and shared by all callers; this is the value MakeSilentUriConcrete and
		// MakeSilentUriAbstract convert to and from.
		mSilentToneUri = uri;
	}

	static public Uri getSilentToneUri() {
		return mSilentToneUri;
	}

	
	// Silent can be specified as a null uri. 
	// Make it concrete.
	public static Uri MakeSilentUriConcrete(Uri incoming) {
		if (incoming == null) {
			return getSilentToneUri();
		} else {
			return incoming;
		}
	}
	
	// If it's the silent uri, convert it to abstract. 
	public static Uri MakeSilentUriAbstract(Uri incoming) {
		// The inverse of MakeSilentUriConcrete. When no silent URI has been set, every non-null
		// URI passes through unchanged, since equals against null is false.
		if (incoming == null) {
			return null;
		}
		if (incoming.equals(getSilentToneUri())) {
			incoming = null;
		}
		return incoming;
	}

	
	// Check whether uri is the silence content uri, or points to a 'silent' file.
	static public boolean uriForSilence(Context context, String uriStr) {
		boolean isSilent = false;
		// uriStr must be non-null; an empty string means silence. Once a silent URI is set, only
		// an exact string match counts. Before that, the URI is resolved to an existing file, and
		// a path ending in "Silent.mid" counts as silent.
		if (uriStr.length() == 0) {
			isSilent = true;
		} else if (mSilentToneUri != null) {
    		isSilent = uriStr.equals(getSilentToneUri().toString());
    	} else {
    		Uri silentFileUri = getExistingFileUriForContentUri(context, Uri.parse(uriStr));
    		if (silentFileUri == null) {
    			isSilent = false;
    		} else {
        		String silentFileName = silentFileUri.toString();
        		if (silentFileName.endsWith("Silent.mid")) {
        			isSilent = true;
        		}
    		}
    	}
		return isSilent;
	}
	
	// is this default, null uri, or 'system default'
	// null can be sent in and means default text tone
	static public boolean uriForDefault(String uriStr) {
		boolean isDefault = false;
		// A null string counts as default; anything else is parsed and passed to
		// isDefaultRingtone.
		if (uriStr == null) {
			isDefault = true;
		} else {
			Uri uri = Uri.parse(uriStr);
			isDefault = isDefaultRingtone(uri);
		}
		return isDefault;
	}
	
    static public boolean contentUriIsExternal(Uri uri) {
    	boolean contentUriIsExternal = false;
    	if (uri != null) {
    	String path_string = uri.getPath();
    		if (path_string != null) {
    			// The path needs more than 10 characters, so "/external/audio/media/7" gives true,
    			// while "/external/" alone or "/internal/audio/media/7" gives false.
    			if (path_string.length() > 10) {
    				if (path_string.substring(0,10).compareTo("/external/") == 0) {
    					contentUriIsExternal = true;
    				}
    			}
    		}
    	}
    	return contentUriIsExternal;
    }
    
    static boolean fileUriIsInternal(String fileUriStr) {
    	// A plain prefix test on the string form of the URI; the file is never touched.
    	return fileUriStr.startsWith("file:///system/");
    }
    
    // Return true if testing the file's existence results in a FileNotFound style error. 
    // If so, this is probably an SD card that is no longer mounted. 
    static boolean isExternalFileMissing(Context context, Uri uri) {
    	// The file is opened and closed only to test it. Only a FileNotFoundException whose
    	// message ends in "(No such file or directory)" counts as missing. Other open failures,
    	// such as permission errors, and any other IOException report not missing.
    	boolean isMissing = false;
    	File file = new File(uri.getPath());
    	try {
    		FileInputStream fis = new FileInputStream(file);
    		fis.close();
    	} catch(FileNotFoundException e) {
    		String msg = e.getMessage();
    		if (msg != null) {
    			if (msg.endsWith("(No such file or directory)")) {
    				isMissing = true;
    			}
    		}
    	} catch(IOException e) {
    		isMissing = false;
    	}
    	return isMissing;
    }

    // Try creating a file in the same folder as the passed uri, to see if we can do it.
    static boolean isExternalFolderContainingFileAccesible(Uri uri) {
    	boolean accessible = true;
    	String filePath = uri.getPath();
    	String fileName = uri.getLastPathSegment();
    	// The folder is the path minus its last segment, so "/sdcard/Ringtones/a.mp3" is tested
    	// with "/sdcard/Ringtones/test.txt". A file of that name there is overwritten and then
    	// deleted, and any IOException means not accessible.
    	String newPath = filePath.substring(0, filePath.length()-fileName.length());
    	newPath += "test.txt";
    	File testFile = new File(newPath);
		try {
	    	FileWriter fw = new FileWriter(testFile);
	    	fw.write("A test string");
	    	fw.flush();
	    	fw.close();
	    	testFile.delete();
		} catch(IOException e) {
			accessible = false;
		}
    	return accessible;
    }
    
    // Given a file uri and a base uri, return null if the baseuri does not contain the file; otherwise
    // return the base uri with the media store id of the file appended.  
    // Uris that are not file uris are returned unchanged.
    static Uri getContentUriForFileUri(Context context, Uri uri, Uri baseUri) {
    	Uri contentUri = null;
    	if (uri == null) {
    	} else if (uri.getScheme() == null) {
    		contentUri = uri;
    	} else if (uri.getScheme().equals("file") == false) {
    		contentUri = uri;
    	} else {
            // Unlike oldgetContentUriForFileUri, the file does not have to exist: its absolute
            // path is matched against the caller's baseUri, and no match gives null.
            File file = new File(uri.getPath());

            String path = file.getAbsolutePath();

            contentUri = getContentUriForFileUriInternals(context, path, baseUri);
    	}
    	return contentUri;
    }
    
    // Old version of getContentUriForFileUri that fetches a base uri to match the file, and then checks it. 
    static Uri oldgetContentUriForFileUri(Context context, Uri uri) {
    	Uri contentUri = null;
    	if (uri == null) {
    	} else if (uri.getScheme() == null) {
    		contentUri = uri;
    	} else if (uri.getScheme().equals("file") == false) {
    		contentUri = uri;
    	} else {
            File file = new File(uri.getPath());
            // A missing file returns null without any query, and the table to search is chosen
            // from the path itself.
            if (file.exists()) {
                String path = file.getAbsolutePath();
                Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(path);
                contentUri = getContentUriForFileUriInternals(context, path, baseUri);
            }
    	}
    	return contentUri;
    }
    
    static Uri getContentUriForFileUriInternals(Context context, String path, Uri baseUri) {
        Uri contentUri = null;
        
        // DATA is matched with LIKE, so backslashes are doubled first and then % and _ are escaped
        // to stay literal: "/sdcard/my_tone.mp3" becomes "/sdcard/my\_tone.mp3". When several rows
        // match, the first row's _ID wins, giving baseUri plus "/" plus the id.
        Cursor c = context.getContentResolver().query(
                baseUri,
                new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
                MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'",
                new String[] { path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") },
                null);
        if (c != null) {
            if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                long id = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
                c.close();
                contentUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
            }
        }
        return contentUri;
    }

    // Return the media store uri for the passed file uri, searching external and then internal media stores
    // or null if it's not found
    static Uri getContentUriForFileUriLoose(Context context, Uri uri) {
    	Uri contentUri = null;
    	if (uri != null) { 
    		EPLog.i(TAG, String.format("getContentUriForFileUriLoose() - passed uri of %s ", uri.toString()));
    		if (uri.getScheme() == null) {
    			// uris that are not file uris are returned unchanged.
    			contentUri = uri;
    		} else if (uri.getScheme().equals("file") == false) {
    			// uris that are not file uris are returned unchanged.
    			contentUri = uri;
    		} else {
    			File file = new File(uri.getPath());
    			if (file.exists()) {
    				String path = file.getAbsolutePath();
    				// Exact path matches in the external and then the internal table come before
    				// the name-only matches in the same order. A same-named file in another folder
    				// is used only when no exact row exists. A file that does not exist returns
    				// null.
    				Uri baseExternalUri = MediaStore.Audio.Media.getContentUri("external");
    				Uri baseInternalUri = MediaStore.Audio.Media.getContentUri("internal");
    				contentUri = getContentUriForFileUriInternals(context, path, baseExternalUri);
    				if (contentUri == null) {
    					contentUri = getContentUriForFileUriInternals(context, path, baseInternalUri);
    					if (contentUri == null) {
    						contentUri = getContentUriForFileUriInternalsLoose(context, uri, baseExternalUri);
    						if (contentUri == null) {
    							contentUri = getContentUriForFileUriInternalsLoose(context, uri, baseInternalUri);
    						}
    					}
    				}
    			}
    		}
    	}
    	return contentUri;
    }
    
    // Accept a match based on lastPathSegment only.
    static Uri getContentUriForFileUriInternalsLoose(Context context, Uri uri, Uri baseUri) {
    	// Reads every row of baseUri and returns the first whose DATA file name equals the uri's
    	// last path segment. A query exception is logged and gives null.
    	Uri contentUri = null;

        Cursor c=null;
        try {
	        c = context.getContentResolver().query(
	        		baseUri,
	                new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },

	        		null,

	        		null,
	                null);
        } catch(Exception e) {
        	EPLog.e(LOSING_TONES_TAG, "getContentUriForFileUriInternalsLoose - exception for URI " + baseUri.toString(), e );
        }
        if (c == null) {
        } else if (c.getCount() == 0) {
            c.close();
        } else if (c.moveToFirst()) {
            do {
        		String path;
            	int col_idx;
                col_idx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (col_idx < 0) {
                	// continue inside a do-while jumps to the moveToNext condition, so rows with
                	// no DATA column or value are skipped and the scan goes on.
                	continue;
                }
                path = c.getString(col_idx);
                if (path == null) {
                	continue;
                }
                String pathLastSegment;
        		// "/sdcard/media/audio/ringtones/bell.ogg" gives "bell.ogg"; a path with no
        		// separator is compared whole.
        		int separatorIndex=path.lastIndexOf(File.separator);
        		if (separatorIndex == -1) {
        			pathLastSegment = path;
        		} else {
        			separatorIndex++; // leave the separator out.
        			pathLastSegment = path.substring(separatorIndex);
        		}
        		// compare strings from the media content contains.
    			if (pathLastSegment.equals(uri.getLastPathSegment())) {
    				long id = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
    				contentUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
    				break;
    			}
            } while (c.moveToNext());
        	c.close();
        }
    	return contentUri;
    }
    
 
    // Get a file:// uri for a content:// uri
    static Uri getFileUriForContentUri(Context context, Uri uri) {
    	// Builds a file URI from the DATA column of the first row without checking that the file
    	// exists. A null uri, a failed query, no rows or a null DATA value give null.
    	Uri fileUri = null;
    	if (uri != null) { 
            String path=null;
            Cursor c=null;
            try {
                c = context.getContentResolver().query(
                		uri,
                        new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
                		null, null, null);
            } catch(Exception e) {
            	EPLog.e(LOSING_TONES_TAG, "getFileUriForContentUri - exception for URI " + uri.toString(), e );
            }
            if (c == null) {
            } else if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
            	c.close();
            	if (path != null) {
            		File file = new File(path);
            		fileUri = Uri.fromFile(file);
            	}
            }
    	}
    	return fileUri;
    }
    

    // Get a file:// uri for a content:// uri, or null if it does not exist. 
    static Uri getExistingFileUriForContentUri(Context context, Uri uri) {
    	
    	// Same lookup as getFileUriForContentUri, but it gives null when the file is absent, and
    	// any exception while reading the cursor is swallowed.
    	Uri fileUri = null;
    	if (uri != null) { 
            String path=null;
            Cursor c=null;

            try {
                c = context.getContentResolver().query(
                		uri,
                        new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
                		null, null, null);
            } catch(Exception e) {
            	EPLog.e(LOSING_TONES_TAG, "getContentUriForFileUriInternalsLoose - exception for URI " + uri.toString(), e );
            }
            try {
	    	    if (c == null) {
		        } else if (c.getCount() == 0) {
		            c.close();
		        } else {
		            c.moveToFirst();
		            path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
		        	c.close();
		        	if (path != null) {
		        		File file = new File(path);
		        		if (file.exists()) {
		        			fileUri = Uri.fromFile(file);
		        		} 
		        	}
		        }
        	} catch(Exception e) {
	        }
    	}
    	return fileUri;
    }
    
    
    /**
     * Given a content uri, attempts to grab the title, album, artist and data path from it and return them in content values.
     * Does not attempt to confirm the content is an audio file, just grabs the data. 
     * Returns true if we grabbed the file's fields. Note that the title, album and artist fields may be empty.
     * Returns false if we couldn't find the content, it has no data path, or the file at the data path does not exist. 
     */
    static boolean getValuesForExistingContentUri(Context context, Uri uri, ContentValues values) {
    	
    	boolean success;
    	if (uri == null) {
    		success = false;
    	} else {
            Cursor c=null;
            try {
                // A null projection loads every column, so tables without ARTIST, ALBUM or TITLE
                // are handled by the index checks below, and the missing fields become "".
                c = context.getContentResolver().query(uri,
                		null,
                		null, null, null);
            } catch(Exception e) {
            	EPLog.e(LOSING_TONES_TAG, "getValuesForExistingContentUri - exception for URI " + uri.toString(), e );
            }
            if (c == null) {
            	success = false; 
            } else if (c.getCount() == 0) {
            	success = false; 
                c.close();
            } else {
            	// A row alone is not enough: success is withdrawn below when there is no DATA path
            	// or the file is missing, and in that case values gets nothing.
            	success = true; // we'll take all attempts from now on.
                c.moveToFirst();
                String path=null, title=null, artist=null, album=null;
            	int col_idx;
                col_idx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (col_idx >=0) {
                	path = c.getString(col_idx);
                } else {
                	EPLog.i(TAG, String.format("getValuesForExistingContentUri - content uri %s has no DATA col", uri));
                }
                if (path != null) {
                	col_idx = c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                	if (col_idx >= 0) {
                		artist = c.getString(col_idx);
                	}
            		if (artist == null) {
            			artist = "";
            		}
                	col_idx = c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                	if (col_idx >= 0) {
                		album = c.getString(col_idx);
                	}
            		if (album == null) {
            			album = "";
            		}
                	col_idx = c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                	if (col_idx >= 0) {
                		title = c.getString(col_idx);
                	}
            		if (title == null) {
            			title = "";
            		}

                }
            	c.close();

	        	if (path == null) {
	        		success = false;
	        	} else {
	        		// to do - test writable?
	        		File file = new File(path);
	        		if (!file.exists()) {
	        			success = false;
	        		} else {
	        			values.put("file_uri", Uri.fromFile(file).toString());
	        			values.put(MediaStore.MediaColumns.TITLE, title);
	        			values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
	        			values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
	        		}
	        	}
            }
    	}
    	return success;
    }



    static public boolean extraForExistingUriNotContentScheme(Intent intent) {
    	boolean existingUriNotContent = false;
    	if (intent != null) {
    		if (intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI)) {
    			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI); 
    			if (uri != null) {
    				String scheme = uri.getScheme();
    				if (scheme == null) {
    					existingUriNotContent = true;
    				} else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT) == false) {
    					existingUriNotContent = true;
    				}
    			}
    		}
    	}
    	return existingUriNotContent;
    }


	public static String getAppName(Context pContext) {
	    PackageManager lPackageManager = pContext.getPackageManager();           
	    ApplicationInfo lApplicationInfo = null;
	    try {
	        lApplicationInfo = lPackageManager.getApplicationInfo(pContext.getApplicationInfo().packageName, 0);
	    } catch (final PackageManager.NameNotFoundException e) {
	    }
	    // Falls back to "Unknown" when this package's ApplicationInfo cannot be found.
	    return (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
	}
    
    // write a home grown description of the phone
    static public StringBuffer getPlatformDescription(Context context) {
    	
    	// Each field is appended in its own try, so one failing property does not drop the rest.
    	// The output is lines of the form "KEY {value}" and ends with a newline.
    	StringBuffer buf = new StringBuffer();
    	
    	try {
        	buf.append("MODEL {" + Build.MODEL + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nVERSION.RELEASE {" +Build.VERSION.RELEASE + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nVERSION.INCREMENTAL {" +Build.VERSION.INCREMENTAL + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nVERSION.SDK {" +Build.VERSION.SDK + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nBOARD {" +Build.BOARD + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nBRAND {" +Build.BRAND + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nDEVICE {" +Build.DEVICE + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nPRODUCT {" +Build.PRODUCT + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nPACKAGE {" + context.getPackageName() + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\nNAME {" + Utils.getAppName(context) + "}");
    	} catch(Exception e) {
    	}
    	try {
    	buf.append("\n");
    	} catch(Exception e) {
    	}
    	

    	return buf;
    }
    
    
    // Tones are hidden on the list for the SCH-I500 model on SDK 7.
    static boolean hideTonesOnList() {
    	String deviceDescription = "";
    	try {
        	deviceDescription += Build.MODEL;
    	}
    	catch (Exception e) {}

    	// True only when the SDK level is exactly 7 and the model equals the one string compared
    	// here; both values are logged on every call.
    	boolean hide = ((Integer.parseInt(Build.VERSION.SDK) == 7) && deviceDescription.equals("SCH-I500")); 
    	EPLog.i(TAG, "hideTonesOnList - model " + deviceDescription + " sdk " + Build.VERSION.SDK);
    	return hide;
    }
    
    // Check the pref for coloured LED support.
    public static boolean hasNoColourLedSupport(Context context) {
    	// Inverts the stored pref; the fixed model list in modelHasNoColourLedSupport is a
    	// separate check.
    	return (!Prefs.getHasColoredLed(context));
    }

    // Models known not to support coloured notification LEDs
    public static boolean modelHasNoColourLedSupport(Context context) {
        // Exact, case-sensitive comparisons against Build.MODEL; a model reported with different
        // spacing or case is not matched.
        return (
                   (Build.MODEL.equals("MB200")) ||
                   (Build.MODEL.equals("HTC Tattoo")) ||
                   (Build.MODEL.equals("HTC Hero")) ||
                   (Build.MODEL.equals("HERO200")) ||
                   (Build.MODEL.equals("T-Mobile G2 Touch"))
               );
    }

    // The SPH-M900 does not have an LED at all.
    public static boolean hasNoLedSupport() {
    	return Build.MODEL.equals("SPH-M900");
    }
    

    static boolean isSamsung() {
    	// Exact, case-sensitive brand comparison; a brand string in another case gives false.
    	return (Build.BRAND.equals("Samsung"));
    }
    
    static boolean isHtc() {
    	return false;
    }

    static String ringtonesDirectoryForManufacturer() {
        String dir;
        // Chooses a fixed path by brand without checking that it exists.
        if (isSamsung()) {
        	dir = "/sdcard/Sounds";
        } else if (isHtc()) {
        	dir = "/sdcard/media/Ringtones";
        } else {
        	dir = "/sdcard/media/audio/ringtones";
        }
        return dir;
    }
    

    static String ringtonesDirectory() {
        // check for existence.
        // Samsung first
        String dir = "/sdcard/Sounds";
        // The three candidate folders are tried in a fixed order and the first that exists wins.
        // If none exists, the brand-based path is returned even though it is not there.
        if (!directoryExists(dir)) {
        	dir = "/sdcard/media/Ringtones";
        	if (!directoryExists(dir)) {
        		dir = "/sdcard/media/audio/ringtones";
        		if (!directoryExists(dir)) {
        			// directory is not there
                	// determine manufacturer and use his directory
        			dir = ringtonesDirectoryForManufacturer();
        		}
        	}
        }
        return dir;
    }
    
    static String notificationsDirectory() {
    	// Delegates to the VersionedUtils singleton.
    	String dir = VersionedUtils.getInstance().notificationsDirectory();
        return dir;
    }

    
    public static void copyFile(File from, File to) {
        // The output file is opened before the input, so a missing source still creates or
        // truncates the destination. Both streams close through try-with-resources. Errors are
        // logged, not rethrown, so callers cannot tell a failed copy from a good one.
        try (FileOutputStream os = new FileOutputStream(to);
                FileInputStream input = new FileInputStream(from)) {
            byte[] buffer = new byte[1000];
            int readsize;
            while ((readsize = input.read(buffer)) > 0) {
                os.write(buffer, 0, readsize);
            }
            return;
        } catch (FileNotFoundException e1) {
        	Log.e("com.zallalix.ringo.Utils", "File copy exception", e1);
        } catch (Exception e) {
        	Log.e("com.zallalix.ringo.Utils", "File copy exception", e);
        }
    }

    /**
     * Copy the end of a file only - up to a certain number of bytes.
     */
    public static void copyFileEnd(File from, File to, long maxBytes) {
        try (FileOutputStream os = new FileOutputStream(to);
                FileInputStream input = new FileInputStream(from)) {
            long fileLength = from.length();
            // fileOffset is the number of leading bytes to skip; it is clamped at 0 when the file
            // is shorter than maxBytes, so the whole file is copied.
            long fileOffset = fileLength - maxBytes;
            if (fileOffset < 0) {
            	fileOffset = 0;
            }
            
            byte[] buffer = new byte[1000];
            int readsize;
            while ((readsize = input.read(buffer)) > 0) {
            	// Trace: a 2500-byte file with maxBytes 1200 starts at offset 1300. The first
            	// 1000-byte read leaves 300 and writes nothing. The second reaches -700, so skip
            	// is 300 and 700 bytes are written. The last 500-byte read gives skip 0, writing
            	// 1200 bytes in all.
            	fileOffset -= readsize;
            	if (fileOffset < 0) {
            		// only the bytes of this read that lie past the offset
            		int skip = (int) Math.max(0, fileOffset + readsize);
            		os.write(buffer, skip, readsize - skip);
            	}
            }
            return;
        } catch (FileNotFoundException e1) {
        	Log.e("com.zallalix.ringo.Utils", "File copy exception", e1);
        } catch (Exception e) {
        	Log.e("com.zallalix.ringo.Utils", "File copy exception", e);
        }
    }
    
    static boolean directoryExists(String dir) {
        boolean exists = false;
        File targetDir = new File(dir);
        // exists() is true for a plain file as well, so a file at that path also counts as an
        // existing directory.
        if (targetDir.exists()) {
            exists = true;
        }
            
        return exists;
    }
    
    public static String listReceivers(Context context, Intent intent) {
    	String text="";
        PackageManager packageManager = context.getPackageManager();
        // Each receiver adds its package name, its priority and Integer.MAX_VALUE minus that
        // priority; priority 999 shows 2147482648. Entries with neither activityInfo nor
        // serviceInfo show "--".
        List<ResolveInfo> broadCastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
        for (int i = 0; i < broadCastReceivers.size(); i++) {
        	ResolveInfo p = broadCastReceivers.get(i);
        	String name = "--";
        	if (p.activityInfo != null) {
        		name = p.activityInfo.packageName;
        	} else if (p.serviceInfo != null) {
        		name = p.serviceInfo.packageName;
        	}
        	text = text + String.format("\n      %s   \tpriority %d (max priority - %d), ", name, p.priority, Integer.MAX_VALUE - p.priority);
    	}
    	return text;
    }
    
    public static String installedSmsApps(Context context) {
    	// Builds a report of SMS receivers, then receivers of MMS WAP pushes for the MMS MIME
    	// type, then installed packages whose names contain any of the three substrings, each
    	// followed by ", ".
    	String text = "\nSMS receivers: ";
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        text+=listReceivers(context, intent);
        text += "\nMMS receivers: ";
        intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        intent.setType("application/vnd.wap.mms-message");
        text+=listReceivers(context, intent);
        
        text+="\nSMS apps: ";
        List packages = context.getPackageManager().getInstalledPackages(
                                        PackageManager.GET_ACTIVITIES 
                                        | PackageManager.GET_RECEIVERS 
                                        | PackageManager.GET_INTENT_FILTERS
                                        | PackageManager.GET_META_DATA);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = (PackageInfo) packages.get(i);
            if (p != null) {
            	String name = p.packageName;
            	if (name.contains("sms") || name.contains("handcent") || name.contains("ringo")) {
            		text+= name + ", ";
            	}
            } 
        }

    	text +="\n";
    	return text;
    }
    
    // is gosms installed
    public static boolean hasGoSms(Context context) {
    	return hasPackageContaining(context, "com.jb.gosms");
    }

    public static boolean hasHandcent(Context context) {
    	return hasPackageContaining(context, "handcent");
    }

    /**
     * Case-sensitive substring test on package names; it returns true at the first match.
     */
    public static boolean hasPackageContaining(Context context, String nameSubString) {
        final PackageManager packageManager = context.getPackageManager();
        List packages = packageManager.getInstalledApplications(0);
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo app = (ApplicationInfo) packages.get(i);
            if (app != null) {
            	final String name = app.packageName;
            	if (name.contains(nameSubString)) {
            		return true;
            	} 
            } 
        }
    	return false;
    }
    
    
    public static void logResolveInfoList(List<ResolveInfo> infoList) {
    	
    	// Logs one line per entry, prefixed by its index; an entry's intent filter, if any, is
    	// logged first.
    	for(int i=0; i<infoList.size(); i++) {
    		ResolveInfo r = infoList.get(i);
    		IntentFilter filter = r.filter;
    		if (filter != null) {
    			EPLog.i("logResolveInfoList - filter: ", filter.toString());
    		}
    		String text = "";
    		text += i;
    		text += " : ";
    		if (r.activityInfo != null) {
    			text += "ActivityInfo ";
        		text += "Name: ";
        		text += r.activityInfo.name;
        		text += " packageName: ";
    			text += r.activityInfo.packageName;
    		}
    		if (r.serviceInfo != null) {
    			text += "serviceInfo ";
        		text += "Name: ";
        		text += r.serviceInfo.name;
        		text += "packageName: ";
    			text += r.serviceInfo.packageName;
    		}
    		EPLog.i("logResolveInfoList", text);
    	}
    }
    
	public static void logIntentActivities(Context context, String packageName, String intentFilter) {
		EPLog.i("logIntentActivities","start");
	    PackageManager pm = context.getPackageManager();
	    Intent mainIntent = new Intent();
	    // The intentFilter argument is used as a class name, making the intent explicit, so the
	    // query returns at most that one activity.
	    mainIntent.setClassName(packageName, intentFilter);
	    List<ResolveInfo> resolves = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    Utils.logResolveInfoList(resolves);
	}


	/**
	 * For each package it logs the activities and receivers, and logActivities makes one activity
	 * query per component, so on a full device this means many package manager calls.
	 */
	public static void logPackages(Context context) {
		EPLog.i("logPackages","start");
        List packages = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_ACTIVITIES 
                | PackageManager.GET_RECEIVERS 
                | PackageManager.GET_INTENT_FILTERS
                | PackageManager.GET_META_DATA);
		for (int i = 0; i < packages.size(); i++) {
		    PackageInfo p = (PackageInfo) packages.get(i);
		    if (p != null) {
		        EPLog.i("logPackages - package ",p.packageName); 
		        ApplicationInfo ai = p.applicationInfo;
		        EPLog.i("LogPackages", "  Application name " + ai.name);
		        Bundle metadata;
		        metadata = ai.metaData;
		        if (metadata != null) {
		            EPLog.i("LogPackages metadata ", metadata.toString());
		        	EPLog.i("LogPackages metadata keys ", metadata.keySet().toString());
		        }
		        EPLog.i("LogPackages","  Activities");
		        ActivityInfo[] activities = null;
		        activities = p.activities;
		        Utils.logActivities(context, p.packageName, activities);
		        EPLog.i("LogPackages","  Receivers");
		        ActivityInfo[] receivers = p.receivers;
		        Utils.logActivities(context, p.packageName, receivers);
		    }
		}
	}
	
	public static void logActivities(Context context, String packageName, ActivityInfo[] activities) {
      	 Bundle metadata;

			// A null array is handled by the loop condition, so packages without activities or
			// receivers log nothing here.
			for (int j=0; (activities != null) && (j<activities.length); j++) {
		        ActivityInfo activity = activities[j];
		        if (activity != null) {
		            EPLog.i("LogPackages",  "  Activity name " + activity.name + " class " + activity.getClass().getName());
			        metadata = activity.metaData;
			        if (metadata != null) {
			            EPLog.i("LogPackages metadata ", metadata.toString());
			        	EPLog.i("LogPackages metadata keys ", metadata.keySet().toString());
			        }
		            logIntentActivities(context, packageName, activity.name);
		        }
			}
	}
	
	public static void logCursor(Context context, Cursor cursor) {
		int colCount;
		// Logs only column indexes and names, never row data, and leaves the cursor position as it
		// was.
		colCount = cursor.getColumnCount();
		for (int i=0; i<colCount; i++) {
			EPLog.i("logCursor", "Col " + String.valueOf(i) + " - " + cursor.getColumnName(i));
		}
	}
	
	// Look up Context.getExternalFilesDir by reflection; returns null if it is not available.
	public static File getExternalFilesDir(Context context, String type) {
		// Any failure to find or invoke the method gives null; otherwise the result is whatever
		// the context returns for that type.
		Method method = null;
		try {
			method = context.getClass().getMethod("getExternalFilesDir", String.class);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		if (method != null) {
			try {
				return (File) method.invoke(context, type);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return null;
	}
	
    public static void logMountedVolumes(Context context) {
        // Returns at once unless extraMountTableLogging is set; otherwise it logs each
        // /proc/mounts line wrapped in << and >>.
        if (!extraMountTableLogging) {
            return;
        }
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufReader.readLine()) != null) {
            	EPLog.i(LOSING_TONES_TAG, "<<" +  line + ">>");
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (bufReader != null) {
                try {
                	bufReader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String[] getStorageDirectories(Context context){
        //TODO add code to remove paths of usb devices
        ArrayList<String> DirList = new ArrayList<String>();
        BufferedReader bufReader = null;
        String newSamsungSDcard = "/storage/extSdCard";
        // Stays null if /proc/mounts cannot be opened or read, and isSDCardContainingFileMounted
        // treats a null result as not mounted.
        String[] result = null;
        try{
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufReader.readLine()) != null) {
                // Only lines that mention vfat, /mnt or /storage are parsed, and the second
                // space-separated token is the mount point. "/dev/fuse /storage/sdcard1 fuse rw 0
                // 0" gives "/storage/sdcard1", which is kept because it is a fuse line with none
                // of the excluded markers.
                if(line.contains("vfat") || line.contains("/mnt") || line.contains("/storage") ){
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String mount_point = tokens.nextToken(); //mount point
                    // The primary external storage path is skipped during the scan and appended
                    // once afterwards, only when ToneImporter reports that card as available.
                    if(mount_point.equals(Environment.getExternalStorageDirectory().getPath())){ //this are the standard way apps are able to access Storage
                    	// We handle it automaticaly
                    }else{
                    	//for samsung galaxy s3 external storage
                        if(line.contains("/dev/block/vold") || line.contains("/dev/fuse")){
                            if(!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")){
                                if(!DirList.contains(mount_point)){
                                    DirList.add(mount_point);
                                }
                            }
                        }else if (mount_point.equals(newSamsungSDcard) && (!DirList.contains(newSamsungSDcard))) {
                        	DirList.add(newSamsungSDcard);
                        }
                    }
                }
            }
            if (ToneImporter.isPrimarySDCardAvailable()) {
            	DirList.add(Environment.getExternalStorageDirectory().getPath());
            }
            // keep only readable directories that exist
            ArrayList<String> editedList = new ArrayList<String>();
            for (int i = 0; i < DirList.size(); i++) {
            	String dir = DirList.get(i);
            	File f = new File(dir);
            	if (f.exists() && f.canRead() && f.isDirectory()) {
            		editedList.add(dir);
            	}
            }
            result = new String[editedList.size()];
            for (int i = 0; i < editedList.size(); i++) {
            	result[i] = editedList.get(i);
            }
        }catch(FileNotFoundException e){
        }catch(IOException e){
        } finally {
            if (bufReader != null) {
                try {
                	bufReader.close();
                }
                catch (IOException e) {
                }
            }
        }
        
    	// sort the array so the longer strings are first in the array.
        if (result != null) {
        	// Longest paths first, so a nested mount point comes before its parent. The sort is
        	// stable, so paths of equal length keep their scan order.
        	Arrays.sort(result, new StringLengthComparator());
        }

    	Prefs.getMasterStorageDirectoryList(context, result);

        return result; 
    }
    
    /**
     * Returns a positive value when a is shorter, so "/storage/sdcard1" sorts before
     * "/mnt/sdcard".
     */
    static class StringLengthComparator implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            final int alen = a.length();
            final int blen = b.length();
            return (alen < blen) ? 1 : ((alen == blen) ? 0 : -1);
        }
    }
        
    public static boolean canonicalFileExists(String uriStr) {
    	boolean exists = false;
    	// The string is parsed as a URI and its path canonicalised, which follows symbolic links,
    	// before the existence test. A canonicalisation failure is logged and gives false.
    	Uri uri = Uri.parse(uriStr);
    	File file = new File(uri.getPath());
    	try {
    		String path = file.getCanonicalPath();
    		file = new File(path);
    		exists = file.exists();
    	} catch(Exception e) {
    		EPLog.e(LOSING_TONES_TAG, "canonicalFileExists - failed to canonicalise " + uriStr, e);
    	}
    	
    	return exists;
    }
    
    public static String getFileMountPath(Context context, String absolutePath) {
    	String mountPath = null;
    	ArrayList<String> masterDirs = Prefs.getMasterStorageDirectoryList(context, null);
    	String emulatedPath = "/storage/emulated/0"; 
    	String emulatedAltPath = "/storage/emulated/legacy";
    	// The first master directory that is a raw string prefix of the path wins, so the list
    	// order decides between overlapping entries. A path under "/storage/emulated/legacy" maps
    	// to "/storage/emulated/0/" when that is a master directory. Results always end in "/",
    	// and no match gives null.
    	for (int i=0; (i < masterDirs.size()) ; i++) {
    		String masterPath = masterDirs.get(i);
    		if (absolutePath.startsWith(masterPath)) {
					mountPath = masterPath + "/";
					break;
    		} else if (masterPath.equals(emulatedPath) && (absolutePath.startsWith(emulatedAltPath))) {
				mountPath = emulatedPath + "/";
				break;
    		}
    	}
    	return mountPath;
    }
    
    public static boolean isSDCardContainingFileMounted(Context context, String filePath) {
    	boolean mounted = true; // default to true - if we can't find out, we're probably fine, and if not, we'll find out elsewhere!
    	Uri uri;
    	try {
    		uri = Uri.parse(filePath);
    	} catch(NullPointerException e) {
    		// uri.parse(null) throws nullpointerException. But it probably meanst that we have the default ringtone.  
    		return true;
    	}
    	String decodedPath = uri.getPath();
    	if (decodedPath == null) {
    		// Null can be sent in if we have the default ringtone! 
    		mounted = true;
    	} else {
    		// The canonical path is mapped to a saved master directory, which counts as mounted
    		// only if it is among the current readable mount points. Example:
    		// "/storage/sdcard1/Ringtones/a.mp3" with master "/storage/sdcard1", and that mount
    		// listed, gives "/storage/sdcard1/" on both sides, so the result is true.
    		String[] mountPoints = Utils.getStorageDirectories(context); 
    		if (mountPoints == null) {
    			mounted = false; // ** per comment above, we should probably default this to true, on error - or at least when getStorageDirectories() can't find the mount table. 
    		} else {
    			boolean matchFound = false;
    			File file = new File(decodedPath);
    			try {
    				decodedPath = file.getCanonicalPath();
    			} catch(Exception e) {
    				return false;
    			}
    			String fileMountPath = getFileMountPath(context, decodedPath);
    			// A path under no master directory leaves matchFound false, so the card is
    			// reported as unmounted.
    			if (fileMountPath != null) {
	    			for (int i=0; i<mountPoints.length; i++) {
	    				if (mountPoints[i] != null) {
		    				file = new File(mountPoints[i]);
		    				String mpath = file.getPath();
		    				// The trailing "/" makes the mount point comparable with the form
		    				// getFileMountPath returns.
		    				mpath += "/";
		    				if (fileMountPath.equals(mpath)) {
		    					matchFound = true;
		    					break;
		    				}
	    				}
	    			}
    			}
    			if (matchFound == true) {
    				mounted = true;
    			} else {
    				mounted = false;
    			}
    		}
    	}
    	return mounted;
    }
    

}
