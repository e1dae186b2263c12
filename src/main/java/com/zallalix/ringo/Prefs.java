/*
 * Wraps the default SharedPreferences in static getters and setters, and adds helpers that drive
 * the AudioManager, the Vibrator and NotificationService for vibrate settings and previews.
 * Feature switches are boolean prefs keyed "SKU" plus a name, and the "all" key grants each one. A
 * cached list of storage directories is mirrored to the numbered keys "storageDirectories0",
 * "storageDirectories1" and so on, and is reached through the synchronized
 * getMasterStorageDirectoryList. Trial state lives in the static mExpired flag, which
 * checkForExpiry or setIsUnlockedPref must set before isExpired reads it. A static HistoryRecord
 * holds the text parts of the latest message.
 */
package com.zallalix.ringo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/*
 * Manages shared prefs, plus routines for checking version/trial restrictions
 * and the message history.
 */
public class Prefs {
	/**
	 * Gates logMasterStorageDirectoryList; while this is false that method returns at once.
	 */
	static final boolean logThisFile = false;

	static final String TAG = "com.zallalix.ringo.Prefs";
	
	public Prefs() {
	}
	
	/**
	 * Produces a line such as "\n  SMSPopup:\tOn"; a missing key reads as false and so shows
	 * "Off".
	 */
	public static String logBoolPref(Context context, String prefName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bool = sp.getBoolean(prefName, false);
		return "\n  " + prefName + ":\t" + (bool ? "On" : "Off");		
	}

	/**
	 * A missing key is shown as the literal text "null".
	 */
	public static String logStringPref(Context context, String prefName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return "\n  " + prefName + ":\t" + sp.getString(prefName, "null");		
	}

	/**
	 * Builds a multi-line diagnostic text: the SMSPopup setting, then current and maximum volume
	 * for the notification, ringer and system streams, for example "Notification volume 5 / 7".
	 */
	public static String logPrefsString(Context context) {		
		String str = "\nRingo settings: ";

		str += logBoolPref(context, "SMSPopup");

		str += "\n\nSystem settings: ";

		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);		
		str += String.format("\nNotification volume %d / %d",
				audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 
				audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		str += String.format("\nRinger volume %d / %d",
				audio.getStreamVolume(AudioManager.STREAM_RING), 
				audio.getStreamMaxVolume(AudioManager.STREAM_RING));
		str += String.format("\nSystem volume %d / %d",
				audio.getStreamVolume(AudioManager.STREAM_SYSTEM), 
				audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));		
		str += "\n\n";
		return str;
	}

	/**
	 * Reads each setting with its default and writes it back, so after the commit every listed key
	 * exists; keys that are already set keep their values. The never-silent minimums default to
	 * one below the stream maximum, so a ringer maximum of 7 stores 6.
	 */
	public static void setInitialPrefs(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		String sLedColour = sp.getString("ledcolour", "0");
		String sPlayTime = sp.getString("playtime", "30000");
		String sNagTime = sp.getString("nagtime", "0");
		
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);		
		int ringMaxVol = audio.getStreamMaxVolume( AudioManager.STREAM_RING );
		int minCall = sp.getInt("neversilentmincall", ringMaxVol - 1);
		int notificationMaxVol = audio.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION );
		int minSms = sp.getInt("neversilentminsms", notificationMaxVol - 1);
		boolean bNotify = sp.getBoolean("notifyinstatusbar", true);
		boolean bSmsPopup = sp.getBoolean("SMSPopup", false);
		
		String sAnnounceCallsText = sp.getString("announceCallsText", "Call from");
		String sAnnounceTextsText = sp.getString("announceTextsText", "Message from");
		String sAnnounceCallsUnknownText = sp.getString("announceCallsUnknownText", "unknown caller");
		String sAnnounceTextsUnknownText = sp.getString("announceTextsUnknownText", "unknown sender");
				
		// Write the values back so that the defaults are stored
		SharedPreferences.Editor e = sp.edit();

		e.putString("ledcolour", sLedColour);
		
		e.putString("playtime", sPlayTime);
		e.putString("nagtime", sNagTime);
		e.putBoolean("notifyinstatusbar", bNotify);
		e.putBoolean("SMSPopup", bSmsPopup);

		e.putInt("neversilentmincall", minCall);
		e.putInt("neversilentminsms", minSms);

		e.putString("announceCallsText", sAnnounceCallsText);
		e.putString("announceTextsText", sAnnounceTextsText);
		e.putString("announceCallsUnknownText", sAnnounceCallsUnknownText);
		e.putString("announceTextsUnknownText", sAnnounceTextsUnknownText);
		
		// storage directories
		Utils.getStorageDirectories(context);

		// commit writes synchronously, so the defaults are stored by the time this method returns.
		e.commit();				
	}

	/**
	 * Aligns the ringer and notification vibrate settings with the ringer mode. Silent turns both
	 * off and vibrate turns both on. Normal applies "callvibrate" to the ringer and "textvibrate"
	 * to notifications, and a missing key counts as off. Any other mode leaves both settings
	 * unchanged.
	 */
	public static void fixDeviceVibrateSettings(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
	    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
	    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
	    	
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
	    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
	    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
	    	
		} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			// honour the vibrate preference settings			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean bCallVibrate = sp.getBoolean("callvibrate", false);
			Boolean bTextVibrate = sp.getBoolean("textvibrate", false);
			
			if (bCallVibrate == false)
		    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
			else
		    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			if (bTextVibrate == false)
		    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
			else
		    	audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
		}			
	}
	
	/**
	 * Pattern timings in milliseconds: start at once, vibrate for 1200, then pause for 400.
	 */
	static final public long[] defaultRingPattern = {0, 1200, 400}; // wait, vibrate, pause
	
	static void previewCallVibrate(Context context) {
		Vibrator vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of -1 plays the pattern once instead of looping.
		vib.vibrate(defaultRingPattern, -1);
	}
	
	// This is used for previewing notifications, not for real notifications.
	static void previewNotification(Context context, String sender, String restrictToSeconds) {
		// Sends an explicit intent to NotificationService with isPreview set and
		// NotificationService.previewNotificationId as the id, so that stopPreviewNotification can
		// cancel the same preview.
		EPLog.d(TAG, "previewNotification");

        // Start sms notification intent
        Intent smsNotifyIntent = new Intent("com.zallalix.ringo.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION"); 
        smsNotifyIntent.setClassName("com.zallalix.ringo", "com.zallalix.ringo.NotificationService");
        smsNotifyIntent.putExtra("isPreview", true);
        smsNotifyIntent.putExtra("sender", sender);
        smsNotifyIntent.putExtra("notificationId", NotificationService.previewNotificationId);
        
        // When restrictToSeconds is null the restrictedPreviewType extra is left out entirely.
        if (restrictToSeconds != null)
        	smsNotifyIntent.putExtra("restrictedPreviewType", restrictToSeconds);

        context.startService(new Intent(smsNotifyIntent));				
	}
	
	static void stopPreviewNotification(Context context) {		
		EPLog.d(TAG, "stopPreviewNotification");
        // The cancel request goes to the same service and also carries isPreview, which pairs it
        // with previewNotification.
        Intent smsCancelIntent = new Intent("com.zallalix.ringo.CANCEL_SMS_NOTIFICATION");        
        smsCancelIntent.setClassName("com.zallalix.ringo", "com.zallalix.ringo.NotificationService");
        smsCancelIntent.putExtra("isPreview", true);
        context.startService(new Intent(smsCancelIntent));				
	}	
	
	
	// ----------------------------------------------------------------------------
	// LED

	public static boolean getHasColoredLed(Context context) {
		return getBooleanPref(context, "hasColoredLed");
	}
	
	public static void setHasColoredLed(Context context, Boolean val) {		
		setBooleanPref(context, "hasColoredLed", val);
	}

	/**
	 * Maps a colour choice to an ARGB value. A choice of 1 means no LED (black). A choice of 0
	 * uses the stored "ledcolour" index, but only when the LED feature is enabled; otherwise the
	 * result is black. Any other value is a spinner position one above the index, so a choice of 3
	 * gives index 2, which is red.
	 */
	public static int getRgbForColourChoice(Context context, int iColour) {
		int ColourIndex = 0;
			
		if (iColour == 1)
			ColourIndex = 0; // no LED
			
		else if (iColour == 0) {
			if (Prefs.getSkuLed(context)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				String ColourS = sp.getString("ledcolour", "0");
				// Integer.valueOf throws NumberFormatException if the stored string is not an
				// integer.
				ColourIndex = Integer.valueOf(ColourS);
			}
		}
			
		// Use the spinner choice (-1 because the spinner choices are +1)
		else
			ColourIndex =  iColour - 1;

		int RGBColour;
		switch (ColourIndex) {
		case 0:
			RGBColour = Color.BLACK; // 0 = no LED colour	
			break;
		case 1:
			RGBColour = Color.GREEN; // 1 = Green
			break;
		case 2:
			RGBColour = Color.RED; // 2 = Red
			break;
		case 3:
			RGBColour = Color.BLUE; // 3 = Blue
			break;
		case 4:
			RGBColour = Color.MAGENTA; // 4 = Magenta
			break;
		case 5:
			RGBColour = Color.YELLOW; // 5 = Yellow
			break;
		case 6:
			RGBColour = 0xFF2AD5D5; // 6 = Cyan
			break;
		// Any index outside 0 to 6 falls back to red; for example, a choice of 9 gives index 8.
		default:
			RGBColour = Color.RED;
		}

		return RGBColour;
	}

	
	// ----------------------------------------------------------------------------
	// Tones & volumes

	public static Uri getSmsTonePref(Context context) 
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as "none" and maps to the default notification tone from Utils. An
		// empty string, which setSmsTonePref stores for a null URI, returns null. Any other text
		// is parsed as a URI.
		String ringtoneUri = sp.getString("ringtoneUri", "none");

		Uri notificationUri = null;
		if (ringtoneUri != null && ringtoneUri.compareTo("") != 0) {
			if (ringtoneUri.compareTo("none") == 0) 
				notificationUri = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
			else 	
				notificationUri = Uri.parse(ringtoneUri);
		}

		return notificationUri;
	}

	static void setSmsTonePref(Context context, Uri notificationUri) 
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

        String mStrNotificationUri;
        // A null URI is stored as "", which getSmsTonePref turns back into null instead of the
        // default tone.
        if (notificationUri != null)
        	mStrNotificationUri = notificationUri.toString();
        else
        	mStrNotificationUri = "";       
 		editor.putString("ringtoneUri", mStrNotificationUri);
 		 		
 		editor.commit();
	}

	/**
	 * Cached union of every storage directory seen so far, kept sorted with
	 * Utils.StringLengthComparator; it stays null until it is first loaded from prefs.
	 */
	private static ArrayList<String> masterStorageDirectoryList = null;

	/**
	 * Merges new directories into the cache and adds only those not already present, so duplicates
	 * in the input are added once. Prefs are rewritten only when something was added.
	 */
	private static void refreshMasterStorageDirectoryList(Context context, String[] newStorageDirectoryList) {
		// Refresh the list
		if (masterStorageDirectoryList == null)
			fillMasterStorageDirectoryList(context);
		
		boolean bChanged = false;
		int x;
		for (x=0; x<newStorageDirectoryList.length; x++) {
			String s = newStorageDirectoryList[x];
			if (masterStorageDirectoryList.contains(s) == false) {
				masterStorageDirectoryList.add(s);
				bChanged = true;
			}
		}
		// Sorting runs even when nothing was added, so each entry's index depends on the
		// comparator order.
		Collections.sort(masterStorageDirectoryList, new Utils.StringLengthComparator());

		// Write changes out to prefs file
		if (bChanged) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			// Every entry is rewritten at its sorted index from 0 to size-1. The list only grows
			// after loading, so every previously stored index is overwritten.
			for (int x1=0; x1<masterStorageDirectoryList.size(); x1++) {
				String pref = String.format("storageDirectories%d", x1);
				editor.putString(pref, masterStorageDirectoryList.get(x1));
			}
			editor.commit();
		}
	}
	
	/**
	 * Rebuilds the cache from "storageDirectories0" upward and stops at the first missing or empty
	 * key, so any entry after a gap is not loaded.
	 */
	private static void fillMasterStorageDirectoryList(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		masterStorageDirectoryList = new ArrayList<String>();
		String s;
		
		// Read entries until the first missing one
		for (int x=0; ; x++) {
			String pref = String.format("storageDirectories%d", x);
			s = sp.getString(pref, "");
			if (s.length() > 0)
				masterStorageDirectoryList.add(s);				
			else
				return;
		}
	}
	
	
	/**
	 * Debug dump of the cache; it does nothing while logThisFile is false.
	 */
	private static void logMasterStorageDirectoryList() {
		if (logThisFile == false)
			return;
		
		if (masterStorageDirectoryList == null)
			EPLog.d(TAG, "  list is null");
		else {
			for (int x=0; x<masterStorageDirectoryList.size(); x++) {
				// The header is printed just before the first entry, so an empty list logs
				// nothing.
				if (x == 0)
					EPLog.d(TAG, "Master directory list for shared media watchdog");
				EPLog.d(TAG, "  "+masterStorageDirectoryList.get(x));
			}
		}
	}
	
	/**
	 * Synchronized on the Prefs class, so concurrent callers cannot interleave the merge and the
	 * lazy load of the shared static list. It returns the cached list object itself, so a caller
	 * that changes it changes the cache.
	 */
	public synchronized static ArrayList<String> getMasterStorageDirectoryList(Context context, String[] newStorageDirectoryList) {
		// May be called with newStorageDirectoryList = null,
		// just to fetch the master list.
		if (newStorageDirectoryList != null)
			refreshMasterStorageDirectoryList(context, newStorageDirectoryList);
		
		// Needed when the method is called with null before any refresh, because otherwise only
		// the refresh loads the list.
		if (masterStorageDirectoryList == null)
			fillMasterStorageDirectoryList(context);
		
		logMasterStorageDirectoryList();

		return masterStorageDirectoryList;
	}

	
	// -------------------------------------------------------------
	// SKUs
	
	static final String SKU_ALL =   		"all";
	/**
	 * Each name becomes a pref key through getSku and setSku as "SKU" plus the name, for example
	 * "SKUled".
	 */
	static final String SKU_RINGO_PRO =   	"ringopro";	
	static final String SKU_PICK_MUSIC =  	"pickmusic";
	static final String SKU_VIBRATE =   	"vibrate";
	static final String SKU_LED = 			"led";
	static final String SKU_ANNOUNCE = 		"announce";	
	static final String SKU_NAG =   		"nag";
	static final String SKU_CONTACT_PRIORITY = "contactpriority";


	// Records whether Ringo Pro is installed and returns that.
	public static boolean getIsDisabledByUpgrade(Context context) {
		// Every call also stores the result in "hasBeenSuperceded", so that pref reflects the most
		// recent check.
		if (isRingoProInstalled(context)) {
			setHasBeenSupercededPref(context, true);
			return true;
		}
		else
			setHasBeenSupercededPref(context, false);

		return false;
	}


	/**
	 * Treats the package as installed when PackageManager can resolve an explicit broadcast to its
	 * PreferenceWorker with action GET_PREF; no matching receiver means false.
	 */
	static public boolean isRingoProInstalled(Context context) {
		android.content.pm.PackageManager packageManager = context.getPackageManager();
		
		// Ringo Pro is installed if its preference receiver can be resolved
		Intent queryIntent = new Intent();
		queryIntent.setClassName("com.zallalix.ringopro", "com.zallalix.ringopro.PreferenceWorker");
		queryIntent.setAction("com.zallalix.ringopro.GET_PREF");
		List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(queryIntent, 0);

		return broadcastReceivers.size() > 0;				
	}
	
	
	// ----------------------------------------------------------------------------

	public static boolean getSkuPickMusic(Context context) {
		// Each feature getter below is true if its own SKU flag or the "all" flag is set.
		return getSku(context, SKU_PICK_MUSIC) || getSku(context, SKU_ALL); 	
	}
	public static boolean getSkuVibrate(Context context) {
		return getSku(context, SKU_VIBRATE) || getSku(context, SKU_ALL); 	
	}
	public static boolean getSkuLed(Context context) {
		return getSku(context, SKU_LED) || getSku(context, SKU_ALL); 	
	}
	public static boolean getSkuAnnounce(Context context) {
		return getSku(context, SKU_ANNOUNCE) || getSku(context, SKU_ALL); 	
	}
	public static boolean getSkuNag(Context context) {
		return getSku(context, SKU_NAG) || getSku(context, SKU_ALL); 	
	}
	public static boolean getSkuContactPriority(Context context) {
		return getSku(context, SKU_CONTACT_PRIORITY) || getSku(context, SKU_ALL); 	
	}
	public static boolean getSkuAll(Context context) {
		return getSku(context, SKU_ALL);
	}

	/**
	 * A missing key reads as false, so a feature is off until setSku enables it.
	 */
	public static boolean getSku(Context context, String skuName) {
		String prefName = "SKU" + skuName;
		return getBooleanPref(context, prefName);
	}

	public static void setSku(Context context, String skuName, boolean enabled) {
		String prefName = "SKU" + skuName;
		setBooleanPref(context, prefName, enabled);
	}

	
	// ----------------------------------------------------------------------------
	public static boolean getHasBeenSupercededPref(Context context) {
		return getBooleanPref(context, "hasBeenSuperceded");
	}
	
	public static void setHasBeenSupercededPref(Context context, Boolean val) {		
		setBooleanPref(context, "hasBeenSuperceded", val);
	}

	/**
	 * Finds the volume to play at so a stream is never quieter than a stored minimum. The ring
	 * stream uses "neversilentmincall" and every other stream uses "neversilentminsms"; each
	 * defaults to the maximum minus 1. For example, with a maximum of 7, no pref and a current
	 * volume of 3, the result is 6; with a current volume of 7, it is 7.
	 */
	static int neverSilentVolume(Context context, int streamType) {		
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);		
		int maxVolume = audio.getStreamMaxVolume(streamType);
		int currentVolume = audio.getStreamVolume(streamType);

		// Default is the max volume, less 1
		maxVolume--;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (streamType == AudioManager.STREAM_RING)
			maxVolume = sp.getInt("neversilentmincall", maxVolume);
		else
			maxVolume = sp.getInt("neversilentminsms", maxVolume);

		if (currentVolume >= maxVolume)
			return currentVolume;
		else
			return maxVolume;
	}
	
	// ----------------------------------------------------------------------------
	// Warn on silent mode		

	public static boolean getSilentSmsReminderPref(Context context) {
		return getBooleanPref(context, "silentSmsReminder");
	}

	public static void setSilentSmsReminderPref(Context context, Boolean val) {		
		setBooleanPref(context, "silentSmsReminder", val);
	}

	
	// ----------------------------------------------------------------------------

	public static boolean getCopiedInitialTonesPref(Context context) {
		return getBooleanPref(context, "copiedInitialTones");
	}

	public static void setCopiedInitialTonesPref(Context context, Boolean val) {		
		setBooleanPref(context, "copiedInitialTones", val);
	}

	
	// ----------------------------------------------------------------------------
	// More Generic Prefs
	
	public static boolean getBooleanPref(Context context, String prefName) {
		// Shared by the named boolean wrappers; a missing key reads as false.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bPref = sp.getBoolean(prefName, false);
		return bPref;
	}

	/**
	 * val must be non-null, because it is unboxed for putBoolean; commit writes synchronously.
	 */
	public static void setBooleanPref(Context context, String prefName, Boolean val) {		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
 		editor.putBoolean(prefName, val);
		editor.commit();
	}

	public static boolean getIsUnlockedPref(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bPref = sp.getBoolean("isUnlocked", false);
		return bPref;
	}
	
	/**
	 * Also stores the current build number as "unlockVersion" and sets mExpired to the opposite of
	 * val, so isExpired changes without another checkForExpiry.
	 */
	public static void setIsUnlockedPref(Context context, Boolean val) {		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
 		editor.putBoolean("isUnlocked", val);
 		
 		// Remember the build this was set on.
 		editor.putInt("unlockVersion", getBuildNumber(context));
 		
		editor.commit();
		mExpired = !val;
	}

	/**
	 * Returns 0 when no trial has been started, which checkForExpiry treats as "not started".
	 */
	public static long getTrialStartPref(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long bPref = sp.getLong("trialStart", 0);
		return bPref;
	}
	
	public static void setTrialStartPref(Context context, long val) {		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
 		editor.putLong("trialStart", val);
		editor.commit();
	}

	
	public static long getInitialiseMediaUsagePref(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when the key has never been written.
		long bPref = sp.getLong("initialiseMediaUsage", 0);
		return bPref;
	}
	
	public static void setInitialiseMediaUsagePref(Context context, long val) {		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
 		editor.putLong("initialiseMediaUsage", val);
		editor.commit();
	}
	

	// ----------------------------------------------------------------------------

	public static void setMediaWatchdogStatus(Context context, String sInteresting, String sRoutine) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		if (sInteresting != null) {
			Date d = new Date();
			String sWriteValue = d.toLocaleString() + " : " + sInteresting;
 			editor.putString("mediaWatchdogStatusInteresting", sWriteValue);
		}
		if (sRoutine != null) {
			Date d = new Date();
			String sWriteValue = d.toLocaleString() + " : " + sRoutine;
 			editor.putString("mediaWatchdogStatusRoutine", sWriteValue);
		}
		
		editor.commit();
	}

	/**
	 * If both parts are equal, one copy is returned. If the interesting part is empty, the routine
	 * part is returned. Otherwise the result is the interesting part, a newline, then the routine
	 * part. When both are empty the result is "".
	 */
	public static String getMediaWatchdogStatus(Context context) {	
		// Construct the result by adding the interesting and routine results,
		// however, don't double up the single-line routine result.
		String sInteresting = getMediaWatchdogStatusInteresting(context);
		String sRoutine = getMediaWatchdogStatusRoutine(context);
		
		if (sInteresting.equals(sRoutine) == false) {
			// If there is an interesting result, put the routine one on a new line
			if (sInteresting.length() == 0)
				sInteresting = sRoutine;
			else
				sInteresting += "\n" + sRoutine;
		}
		
		return sInteresting;		
	}

	public static String getMediaWatchdogStatusInteresting(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String s = sp.getString("mediaWatchdogStatusInteresting", "");
		return s;
	}
	
	public static String getMediaWatchdogStatusRoutine(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String s = sp.getString("mediaWatchdogStatusRoutine", "");
		return s;
	}

	// ----------------------------------------------------------------------------
	// History of the most recent message

	public static class HistoryRecord		
	{
		/**
		 * Slot indexes into mParts; getHistoryText joins the slots in this order, and NUM_PARTS
		 * sets the array size.
		 */
		public static final int SENDER = 0;
		public static final int SENDER_LOOKUP = 1;
		public static final int TONE_LOOKUP = 2;
		public static final int TONE_ERROR = 3;
		public static final int ANNOUNCEMENT = 4;
		public static final int NUM_PARTS = 5;
		
		public void clear() {
			for (int x=0; x<NUM_PARTS; x++)
				mParts[x] = null;
		}
		
		public String[] mParts =  new String[NUM_PARTS];
				
		/**
		 * Concatenates the non-null parts in index order with no separator. It shows a placeholder
		 * when every part is null or empty.
		 */
		public String getHistoryText() {
			String sResult = "";

			for (int x=0; x<NUM_PARTS; x++)				
				if (mParts[x] != null)
					sResult += mParts[x];

			if (sResult.length() == 0)
				sResult = "You haven't received any messages recently.";
		
			return sResult;
		}

		/**
		 * Does nothing unless bActionToHistory is true. A SENDER entry starts a new record by
		 * calling clear(), which acts on this instance, while the write goes to the shared
		 * Prefs.mHistory. Each slot keeps the first text written after a clear, and later writes
		 * to it are ignored. section must be from 0 to 4, or the array access throws.
		 */
		public void addHistory(boolean bActionToHistory, int section, String text) {
			if (bActionToHistory) {
				// Just before adding sender history, initialise all the parts.
				if (section == SENDER) {
					clear();
				}

				if (Prefs.mHistory.mParts[section] == null)
					Prefs.mHistory.mParts[section] = text;
			}
		}
	};
	
	/**
	 * The single shared record that message handling fills through addHistory.
	 */
	public static HistoryRecord mHistory = new HistoryRecord();
	
	// ----------------------------------------------------------------------------
	// Trial mode
	private static boolean mExpired = false; 

	/**
	 * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
	 */
	public static long trialLength() {
		final long oneDay = 86400000; //24*60*60*1000;
		return 7 * oneDay;
	}
	
	/**
	 * Sets mExpired. A free build stores an unlock and clears the flag, and so does an existing
	 * unlock. Otherwise the first call, which sees a trialStart of 0, starts the trial now. The
	 * trial expires when elapsed time exceeds trialLength or is negative because the clock is set
	 * before the start.
	 */
	public static void checkForExpiry(Context context) {
		if (isFreeBuild()) {
			setIsUnlockedPref(context, true);
			mExpired = false;
			return;
		}
		
		boolean bIsUnlocked = getIsUnlockedPref(context);
		if (bIsUnlocked) {
			mExpired = false;
			return;
		}

		// get the trial start.
		long trialStart = getTrialStartPref(context);
		if (trialStart < 1) {
			// trial not started - do it now
			trialStart = System.currentTimeMillis();
			setTrialStartPref(context, trialStart);
		} 
		// else check if trial expired
		
		long elapsed = System.currentTimeMillis() - trialStart;
		// For example, an elapsed time of 8 days is over 7, so the trial is expired; an elapsed
		// time of 6 days is not.
		if (elapsed < 0  ||  elapsed > trialLength())
			mExpired = true;
		else
			mExpired = false;
	}
	
	/**
	 * Counts whole days left, because integer division rounds toward zero, and clamps the result
	 * at 0. For example, 2.5 days elapsed leaves 4.5 days, which gives 4. If no trial has started,
	 * trialStart is 0, so elapsed is huge and the result is 0.
	 */
	public static long daysRemainingInTrial(Context context) {
		long trialStart = getTrialStartPref(context);
		long elapsed = System.currentTimeMillis() - trialStart;
		final long oneDaysExtra = 24*60*60*1000;
		long daysLeft = (trialLength() - elapsed) / oneDaysExtra;
		
		if (daysLeft < 0)
			daysLeft = 0;
		
		return daysLeft;
	}
	
	
	/**
	 * Returns the flag last set by checkForExpiry or setIsUnlockedPref, and false before either
	 * has run.
	 */
	public static boolean isExpired(Context context) {
		return mExpired;
	}
	
	/**
	 * Case-insensitive comparison against a fixed code.
	 */
	public static boolean isGoodUnlockCode(Context context, String entry) {
		// The hard-coded unlock code
		return entry.compareToIgnoreCase("051281") == 0;
	}
	
	public static boolean isFreeBuild() {
		// Because this returns true, checkForExpiry stores an unlock and clears expiry on every
		// call.
		return true;
	}
	
	public static boolean isMarketplaceBuild() {
		return true;
	}

	public static String getTrialStatusString(Context context) {
		// The checks run in order; since isMarketplaceBuild returns true, the result is "".
		if (isMarketplaceBuild())
			return "";
		else if (isFreeBuild())
			return "Free version";
		else if (isExpired(context))
			return "Your free trial has expired";
		else if (getIsUnlockedPref(context) == true)
			return "Unlocked";
		else
			return "Your free trial has " + daysRemainingInTrial(context) + " days remaining";		
	}

    public static String getVendorNameFromModuleDescription() {
        return "vendor";
    }

    public static String getVendorUrlFromModuleDescription() {
    	return "http://vendor.example";
    }

    /**
     * Reads versionName for this app's own package and returns "" if the lookup throws
     * NameNotFoundException.
     */
    public static String getVersionName(Context context)
    {
    	String sVersion = "";
        try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    sVersion = packageInfo.versionName;		    
		} catch (PackageManager.NameNotFoundException e) {
			EPLog.e("getVersionName", "Package name not found", e);
		}
	    return sVersion;
	}
	
    /**
     * Reads versionCode for this app's own package and returns 0 on failure; setIsUnlockedPref
     * stores this value.
     */
    public static int getBuildNumber(Context context) {
    	int iBuild = 0;
    	try {
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		iBuild = packageInfo.versionCode;		    
    	} catch (PackageManager.NameNotFoundException e) {
    		EPLog.e("getBuildNumber", "Package name not found", e);
    	}
    	return iBuild;
	}
	
}
