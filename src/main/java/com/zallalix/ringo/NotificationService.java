/*
 * Shows SMS-style alerts as system notifications, driven by intents that reach processIntent
 * through onStart or the bind callbacks. A SHOW request reads the sender's per-contact settings
 * and records a CurrentNotification entry for the id. For priority contacts it raises the ringer,
 * and for real messages it starts a content observer on the thread and a nag alarm. It then builds
 * and posts the notification, with a kill timer and an optional flash timer. Each entry is torn
 * down by cancelNotification, which cancels the posted notification, its timers, observer and nag;
 * cancelKillTimer also drops the id from the priority set, restoring the saved ringer state once
 * that set empties. Entries, timers and the priority set are service fields touched from the main
 * thread, an AsyncTask and Timer threads.
 */
package com.zallalix.ringo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.nullwire.trace.DefaultExceptionHandler;
import com.zallalix.ringo.FriendSettingsProvider.FriendSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	/**
	 * Per-id bookkeeping for one shown notification: the message and thread URIs the observer
	 * watches, when watching began, whether it is a preview, and the observer itself so it can be
	 * unregistered on cancel.
	 */
	private class CurrentNotification {
		String mLatestMessageUri = null;  // note, this the most recent message, not necessarily the one just arrived
		String mThreadUri = null;
		int mNotificationId;
		/**
		 * Set when the observer is registered and read by handleSmsChangeNotification's two-second
		 * guard; stays 0 for previews and entries with no observer.
		 */
		long mNotificationStartTime = 0;
		boolean mIsPreview;
		SmsObserver smsObserver; 
	}
	
	/**
	 * Active entries. Lookups, adds and the removal scan lock on the list itself, but the cancel
	 * paths remove entries without that lock. Because addCurrentNotificationForId clears any entry
	 * with the same id before adding, each id normally has one entry.
	 */
	List<CurrentNotification> mCurrentNotifications = new ArrayList<CurrentNotification>();
	
	/**
	 * Matches are first copied out under the lock and cancelled afterwards, because
	 * cancelNotification removes from this same list and removing during the for-each would throw
	 * ConcurrentModificationException.
	 */
	void removeCurrentNotificationForId(int notificationId) {
		EPLog.i(TAG,"removeCurrentNotificationForId " + notificationId);
		List<CurrentNotification> remover = new ArrayList<CurrentNotification>();
		synchronized(mCurrentNotifications) {
			for( CurrentNotification n : mCurrentNotifications ) {
				if( n.mNotificationId == notificationId ) {
					remover.add(n);
				}
			}
		}
		for( CurrentNotification n : remover ) {
			cancelNotification(n);
		}
	}
	
	/**
	 * Replaces rather than duplicates: any earlier entry for the id is fully cancelled
	 * (notification, timers, observer, nag) before the new one is added and returned for the
	 * caller to fill in.
	 */
	CurrentNotification addCurrentNotificationForId(int notificationId) {
		EPLog.i(TAG,"addCurrentNotificationForId " + notificationId);
		removeCurrentNotificationForId(notificationId);
		CurrentNotification currentNotification = new CurrentNotification();
		currentNotification.mNotificationId = notificationId;
		synchronized(mCurrentNotifications) {
			mCurrentNotifications.add(currentNotification);
		}
		return currentNotification;
	}

	/**
	 * Returns the first entry with this id, or null. registerSmsObserverTask uses the identity of
	 * the result to tell whether its entry is still current.
	 */
	CurrentNotification currentNotificationForId(int notificationId) {
		synchronized(mCurrentNotifications) {
			for( CurrentNotification n : mCurrentNotifications ) {
				if( n.mNotificationId == notificationId ) {
					return n;
				}
			}
		}
		return null;
	}

    /**
     * Fetches the newest inbox message and thread URIs for the message type off the main thread,
     * then registers the observer back on the main thread in onPostExecute. The observer's Handler
     * is therefore created on the main looper, and its callbacks arrive there.
     */
    public class registerSmsObserverTask extends AsyncTask<Void, Void, Integer> {
    	
    	NotificationService mContext;
    	String mMessageType;
    	CurrentNotification mCurrentNotification;
    	
    	public registerSmsObserverTask(NotificationService context, String messageType, CurrentNotification currentNotification) {
    		mContext = context;
    		mMessageType = messageType;
    		mCurrentNotification = currentNotification;
    	}
    	
    	protected void onPreExecute() 
{} 
    	protected Integer doInBackground(Void... params) {
        	// Any observer left from an earlier registration of this entry is dropped before the
        	// URIs are replaced, so at most one observer per entry is live.
        	mContext.unregisterSmsObserver(mCurrentNotification);
        	mCurrentNotification.mLatestMessageUri = Utils.getInboxTopMessageUri(mContext, mMessageType);
        	mCurrentNotification.mThreadUri = Utils.getInboxTopThreadUri(mContext, mMessageType);
        	return 1;
    	}

        protected void onPostExecute(Integer result) {
        	// An entry cancelled or replaced meanwhile gets no observer.
        	if( mMessageType != null && mContext.currentNotificationForId(mCurrentNotification.mNotificationId) == mCurrentNotification ) {
            	mContext.registerSmsObserver(mMessageType, mCurrentNotification);
        	}
        }
    }

    

    /**
     * Watches the message thread URI. Every change, including changes to descendants, asks
     * handleSmsChangeNotification whether the tracked message has been read.
     */
    public class SmsObserver extends ContentObserver {
    	
        CurrentNotification mCurrentNotification;
        
        public SmsObserver(Handler handler, CurrentNotification currentNotification) {
            super(handler);
            mCurrentNotification = currentNotification;
        }

        public void onChange(boolean selfChange) {
        	handleSmsChangeNotification(mCurrentNotification);
            super.onChange(selfChange);
        }
    }
    
    
    /**
     * Starts the two-second guard clock even when no observer can be registered. Without both URIs
     * nothing is watched, so the entry is left to the kill timer, the delete intent or an explicit
     * cancel.
     */
    private void registerSmsObserver(String messageType, CurrentNotification currentNotification) {

    	currentNotification.mNotificationStartTime = System.currentTimeMillis(); 
    	
    	if( currentNotification.mLatestMessageUri != null && currentNotification.mThreadUri != null ) {
	        
	        currentNotification.smsObserver = new SmsObserver(new Handler(), currentNotification);
	    
	        ContentResolver contentResolver = getContentResolver();
	        // The second argument is true, so changes to descendant URIs of the thread also
	        // trigger onChange.
	        contentResolver.registerContentObserver(Uri.parse(currentNotification.mThreadUri), true, currentNotification.smsObserver);
	        
	        EPLog.i(TAG,"registering sms observer on :" + currentNotification.mThreadUri);
    	}
    	else {
    		currentNotification.smsObserver = null;
    		EPLog.i(TAG,"no message URI - didn't register sms observer");
    	}	
    	
    }

    private void unregisterSmsObserver(CurrentNotification currentNotification) {

    	// Only a registered observer is removed. A failure from the resolver is swallowed, and the
    	// field is cleared in either case, so calling this twice is harmless.
    	if( currentNotification.smsObserver != null ) {
    		EPLog.i(TAG,"unregistering sms observer");
    		try { 
    			ContentResolver contentResolver = getContentResolver();
    			contentResolver.unregisterContentObserver(currentNotification.smsObserver);
    		} catch (Exception e) {}
    		currentNotification.smsObserver = null;
    	}

    }

    private void handleSmsChangeNotification(CurrentNotification currentNotification) {
    	// On some devices, a change is immediately issued, even though the sms has not yet been marked as read.
    	if( (System.currentTimeMillis() - currentNotification.mNotificationStartTime) >= 2000 ) {	// so, dont act on changes occuring within 2 seconds of notification
	        if( currentNotification.mLatestMessageUri != null  ) {
	            if( Utils.getInboxMessageIsRead(this, currentNotification.mLatestMessageUri) ) {
	            	EPLog.i(TAG,"handleSmsChangeNotification - message is read - calling cancelNotification");
	            	// Reading the message elsewhere dismisses the alert through the same cancel
	            	// path used for user dismissal.
	            	cancelNotification(currentNotification);
	            }
	            else {
	            	EPLog.i(TAG,"handleSmsChangeNotification - message is not read");
	            }
	        }
	        else {
            	EPLog.i(TAG,"handleSmsChangeNotification - no URI");
	        }
    	}
    }
    
    /**
     * Cancels the nag alarm and then every entry with this id. The index only advances past
     * entries that are kept: cancelNotification removes the matched entry, which shifts the next
     * one into the same index.
     */
    private void cancelNotification(int notificationId, boolean thisCancelIsforPreview) {
    	EPLog.i(TAG,"cancelNotification for id " + notificationId);
    	EPLog.i(TAG,"cancelNotification(int, boolean) - cancelling nag for " +notificationId);
    	cancelNag(notificationId);
    	for( int i = 0 ; i < mCurrentNotifications.size() ; ) {
    		CurrentNotification n = mCurrentNotifications.get(i);
    		EPLog.i(TAG,"  id " + n.mNotificationId);
    		if( n.mNotificationId == notificationId ) {
    			cancelNotification(n);
    		}
    		else {
    			i++;
    		}
    	}
    }

    
    /**
     * Teardown for one entry. The system notification, kill timer (and with it the priority ringer
     * state) and flash timer are always stopped. Previews have no observer or nag, so those two
     * are only undone for real messages. The entry is removed from the list last.
     */
    private void cancelNotification(CurrentNotification currentNotification) {

    	EPLog.i(TAG,"cancelNotification()");
    	
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        mNM.cancel(currentNotification.mNotificationId);
        cancelKillTimer(currentNotification.mNotificationId);
        cancelFlashTimer(currentNotification.mNotificationId);
 
        if( !currentNotification.mIsPreview ) {
        	unregisterSmsObserver(currentNotification);
        	EPLog.i(TAG,"cancelNotification(CurrentNotification)  - cancelling nag for " + currentNotification.mNotificationId);
        	cancelNag(currentNotification.mNotificationId);
        }
        
        mCurrentNotifications.remove(currentNotification);
    }
    
    private void cancelAllNotifications() {
    	
    	EPLog.i(TAG,"cancelAllNotifications()");
    	// Each cancel removes index 0, so the loop ends when the list is empty. The null check
    	// stops an endless loop if a null entry were ever present, since it would never be
    	// removed.
    	while( mCurrentNotifications.size() > 0 ) {
    		CurrentNotification n = mCurrentNotifications.get(0);
    		if( n == null ) { 
    			break;
    		}
    		else {
    			cancelNotification(n);
    		}
    	}

		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Clears any posted notifications this service has that no longer have a matching entry.
        mNM.cancelAll();

    }

    
    private void launchMessaging(String sender, String messageType) {

		ShowNotification.launchMessaging(this,  false, messageType, true);
    }
    
    private void startNagTimer(int notificationId, String sender, String body, String messageType, long messageArrivalDate) {
    	
    	EPLog.i(TAG,"startNagTimer - cancelling previous nag");
    	// The alarm is keyed by notificationId, so a newer message with the same id resets the nag
    	// rather than adding a second one.
    	cancelNag(notificationId);	// any previous nag for this message type

    	long durationMins = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if( Prefs.getSkuNag(this) ) {	
			String nagtimeS = prefs.getString("nagtime", "0");
			// The preference is stored as a string of minutes. Example: "5" gives 5 * 60 * 1000 =
			// 300000 ms. A non-numeric value throws here, and the exception is caught by
			// processIntent's catch.
			durationMins = Integer.valueOf(nagtimeS);
		}
		
		if( durationMins == 0 ) {
	    	EPLog.i(TAG,"startNagTimer - no duration, not starting");
		}
		else {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			long durationMillis = durationMins * 60*1000;

			Intent notifyIntent = new Intent("com.zallalix.ringo.SHOW_NAG_NOTIFICATION");
			// Sent to this app's receiver only, since it carries the sender and the message.
			notifyIntent.setClass(this, SmsIntentReceiver.class);
			notifyIntent.putExtra("sender", sender);
			notifyIntent.putExtra("body", body);
			notifyIntent.putExtra("messageType", messageType);
			notifyIntent.putExtra("messageArrivalDate", messageArrivalDate);
			notifyIntent.putExtra("notificationId", notificationId);
			// The request code is the notification id and FLAG_UPDATE_CURRENT is set, so each id
			// has one alarm PendingIntent whose extras are refreshed with the latest message.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
	    	EPLog.i(TAG,"startNagTimer - scheduling for "+durationMillis+" mS time");
			// Elapsed-realtime timing is unaffected by wall-clock changes, and the WAKEUP variant
			// fires even while the device sleeps.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + durationMillis, pendingIntent);
		}
    }

    private void cancelNag(int notificationId) {
    	
    	EPLog.i(TAG,"cancelNag - cancelling "+notificationId);

		Intent notifyIntent = new Intent("com.zallalix.ringo.SHOW_NAG_NOTIFICATION");
		notifyIntent.setClass(this, SmsIntentReceiver.class);
		// PendingIntent matching ignores extras, so this bare intent with the same action, receiver
		// and request code matches the alarm set in startNagTimer.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if( pendingIntent != null ) {
			// this cancels a matching pending intent
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
    }

    

	/**
	 * Fills the three vibrate flags from the current state, checked in order. An active call turns
	 * all three off. Vibrate ringer mode turns all three on. Silent mode turns all off. Normal
	 * mode allows vibration, lets the "textvibrate" preference decide whether to vibrate, and
	 * never forces it.
	 */
	public void getVibrate(Context context) {

		// Preferences come from this service's base context, while the ringer mode is read through
		// the context passed in.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		AudioManager am =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		int ringerMode = am.getRingerMode();
		
		if( Utils.callIsUp(this) ) {
			mMayVibrate = false;
			mShouldVibrate = false;
			mMustVibrate = false;
		}
		else if( ringerMode == AudioManager.RINGER_MODE_VIBRATE ) {
			mMayVibrate = true;
			mShouldVibrate = true;
			mMustVibrate = true;
		}
		else if( ringerMode == AudioManager.RINGER_MODE_SILENT ) {
			// No sound, no vibrate, no nothing.
			mMayVibrate = false;
			mShouldVibrate = false;
			mMustVibrate = false;
		}
		else {
			Boolean textvibe = prefs.getBoolean("textvibrate", false);
			mMayVibrate = true;
			mShouldVibrate = textvibe;
			mMustVibrate = false;
		}

	}

	/**
	 * Returns a vibration timing array in milliseconds of alternating wait and vibrate spans, as
	 * the notification vibrate API takes it. Any mode outside 0 to 6 falls back to pattern 0.
	 * Example: modes -1 and 9 both give {200, 100, 200, 100}. Mode 1 is {0}, which waits 0 ms and
	 * never vibrates.
	 */
	long[] vibePatternForMode(int vibeMode) {
		
		long[][] patterns = new long [][] { 
		    {200, 100, 200, 100},
		    {0},
		    {200, 100},
		    {200, 100, 200, 100},
		    {600, 200, 600, 200, 600, 200, 600, 200, 600, 200},
		    {200, 100, 300, 100, 400, 1000, 200, 100, 300, 100, 400, 1000, 200, 100, 300, 100, 400, 1000},
		    {500, 100, 500, 100, 500, 100}
		};
		
		long[] ret = patterns[0];
		if( vibeMode >= 0 && vibeMode < patterns.length ) {
			ret = patterns[vibeMode];
		}
		return ret;
	}
	
	public boolean vibePatternShouldRepeat( int vibeMode ) {
		// Only mode 6 among the defined patterns repeats. Modes above 6 also return true here,
		// even though vibePatternForMode gives them pattern 0.
		return( vibeMode >= 6 );
	}
	
	/**
	 * These three flags are written by getVibrate just before showNotification reads them, so they
	 * only hold for the notification being built.
	 */
	private boolean mMayVibrate;	// Set based upon global settings
	private boolean mShouldVibrate;	// Set based upon user preferences (for vibrate - not ringtone) and global settings
	/**
	 * Set only in vibrate ringer mode. It stops a "no vibration" choice (mode 1) from preferences
	 * from silencing the alert when the phone relies on vibration alone.
	 */
	private boolean mMustVibrate;
    private NotificationManager mNM;

    /**
     * Shared across requests: each SHOW intent overwrites it, and startKillTimer reads it when the
     * notification is posted. A restricted preview plays for 10 seconds instead of the "playtime"
     * preference.
     */
    private boolean mUseRestrictedPreviewTime = false;

    /**
     * Ringer mode and notification-stream volume captured by addPriority before raising them, and
     * put back by subtractPriority when the last recorded priority id ends.
     */
    int mSavedRingerMode;
    int mSavedRingerVolume;
    /**
     * Ids whose arrival actually changed the ringer mode or volume. At most one id enters at a
     * time, because addPriority only acts while the set is empty.
     */
    Set<Integer> mPriorityNotifications = new HashSet<Integer>();

    /**
     * Builds and posts the notification. The sound, vibration, lights, flash, tap action and
     * delete action each depend on call state, preferences, the preview flag and the contact's
     * overrides. After posting it starts the kill timer that ends playback.
     */
    private void showNotification(int notificationId, boolean isPreview, int contactPriority, String sender, String body, String messageType, Uri toneUri, int friendLedColour, int vibeMode) {
    	
    	EPLog.i(TAG,"showNotification");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean notifyInStatusBar =	prefs.getBoolean("notifyinstatusbar", false);

        if( isPreview ) {
        	// Previews never use the status-bar style, so they always get the empty-content,
        	// launch-activity variant below.
        	notifyInStatusBar = false;
        }
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Tapping the notification also removes it from the status bar.
        builder.setAutoCancel(true);

      	if( contactPriority == FriendSettings.CONTACT_PRIORITY_PRIORITY ) {
      		builder.setPriority(Notification.PRIORITY_MAX);
      	}

      	
        if( Utils.callIsUp(this) ) {
        	
        	// While a call is up, the vibrate pattern is played directly rather than through the notification.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] onCallPattern = vibePatternForMode(2);
            // A repeat index of -1 plays the short pattern 2 once, without looping.
            v.vibrate(onCallPattern, -1);
            
            // With no sound on the notification, nothing plays over the call audio.
            builder.setSound(null);          
            EPLog.i(TAG,"showNotification starting notify - on call, so no sound");
        }
        else {
        	String msg = "showNotification starting notify with tone uri ";
        	if( toneUri != null ) {
        		msg += toneUri.toString();
        	}
        	else {
        		msg += "null";
        	}
        	EPLog.i(TAG,msg);
            Utils.logRingtone(this, toneUri);
            builder.setSound(toneUri);
        }

        // Must run before the vibrate block, which reads the flags this sets.
        getVibrate(this);
		
    	// Vibrate mode (actually a vibrate pattern)
		if( mShouldVibrate ) {
			
			if( vibeMode == 0 )	{	// A setting of 0 means use whatever's in the preferences
				if( Prefs.getSkuVibrate(this) ) {
		        	String vibeS = prefs.getString("vibemode", "0");
		        	// A contact-level vibeMode of 0 defers to the "vibemode" preference, but only
		        	// when the vibrate feature is enabled. Otherwise it stays 0, which selects the
		        	// default pattern.
		        	vibeMode = Integer.valueOf(vibeS);
				}
				if( vibeMode == 1 && mMustVibrate ) {
					// Example: with the ringer in vibrate mode and the preference at 1 ({0}, no
					// vibration), the mode becomes 0, so {200, 100, 200, 100} plays instead.
					vibeMode = 0;
				}
	    	}
			
	        long[] pattern = vibePatternForMode(vibeMode);
		
	        builder.setVibrate(pattern);
	        if( vibePatternShouldRepeat(vibeMode) && !Utils.callIsUp(this) ) {	// Avoid repeating vibe at the sound of a call
	        	// An ongoing notification cannot be swiped away, so a repeating pattern keeps
	        	// going until the kill timer or an explicit cancel ends it.
	        	builder.setOngoing(true);
	        }
		}
		
		// LED	
		int argb = Prefs.getRgbForColourChoice(this, friendLedColour);
		// A colour of 0 or black means no lights, and therefore no flash timer either. Lights
		// blink 200 ms on and 200 ms off.
		if( argb != 0 && argb != Color.BLACK ) {
			builder.setLights(argb, 200, 200);
			if( Prefs.getSkuLed(this) && prefs.getBoolean("flashWithLed", false) ) {
				startFlashTimer(prefs, argb, notificationId);
			}
		}
		
		String content = "";
		int icon = 0;
		PendingIntent contentIntent = null;
		
		// The status-bar style shows "sender : body" with the app icon, and a tap routes back to
		// this service to cancel and open messaging. The other style leaves the text empty and the
		// icon 0, and a tap opens the app's main activity.
		if( notifyInStatusBar ) {

			icon = R.drawable.icon;

			if( sender != null ) {
				content += sender;
			}
			// The separator is added only after a non-empty sender. Example: sender "Ann" with
			// body "hi" gives "Ann : hi", while a null sender gives just "hi".
			if( content.length() > 0 ) {
				content += " : ";
			}
			if( body != null ) {
				content += body;	
			}
		
			Intent launchIntent = new Intent();
			launchIntent.setClassName("com.zallalix.ringo", "com.zallalix.ringo.NotificationService");
			launchIntent.setAction("com.zallalix.ringo.LAUNCH_MESSAGING");
			launchIntent.putExtra("sender", sender);
			launchIntent.putExtra("messageType", messageType);
			launchIntent.putExtra("notificationId", notificationId);
			Random random = new Random();		
			int requestID = random.nextInt();
			// A random request code keeps this PendingIntent distinct from those of other
			// notifications. With flag 0, an intent that matched an existing one would reuse it
			// along with its stale extras, such as another notification's id.
			contentIntent = PendingIntent.getService(this, requestID, launchIntent, 0);	// 0 = no flags

		}
		else {
			Intent launchIntent = new Intent();
			launchIntent.setClassName("com.zallalix.ringo", "com.zallalix.ringo.ringo");
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Random random = new Random();		
			int requestID = random.nextInt();
			contentIntent = PendingIntent.getActivity(this, requestID, launchIntent, 0);	
		}

		builder.setContentIntent(contentIntent);
		builder.setContentTitle(getText(R.string.service_start_arguments_label));
		builder.setContentText(content);
		builder.setSmallIcon(icon);

		Intent deleteIntent = new Intent();
		deleteIntent.setClassName("com.zallalix.ringo", "com.zallalix.ringo.NotificationService");
		deleteIntent.setAction("com.zallalix.ringo.CANCEL_SMS_NOTIFICATION");
		deleteIntent.putExtra("notificationId", notificationId);
		Random random = new Random();		
		int requestID = random.nextInt();
		PendingIntent deletePendingIntent = PendingIntent.getService(this, requestID, deleteIntent, 0);
		// Dismissing the notification sends CANCEL_SMS_NOTIFICATION with this id back to
		// processIntent, which tears down the entry's timers, observer and nag.
		builder.setDeleteIntent(deletePendingIntent);
        
		
        // LAUNCH THE NOTIFICATION!!!
		
		EPLog.i(TAG,"showNotification - starting the notification");
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		try {
			// A failure to post is logged but does not stop the kill timer from being started
			// below.
			mNM.notify(notificationId, notification);
		}
		catch( Exception e ) {
			EPLog.e(TAG,"showNotification - got exception from mNm.notify ",e);
		}

		startKillTimer(prefs, notification, notificationId);		
		EPLog.i(TAG,"showNotification - back from starting the notification");

    }


    /**
     * The duration is in milliseconds: 10000 for a restricted preview, otherwise the "playtime"
     * preference (default "30000", 30 seconds). A value of 0 leaves the notification and its sound
     * to run until cancelled another way. Registering the timer through addKillTimer cancels any
     * older timer for the same id.
     */
    void startKillTimer(SharedPreferences prefs, final Notification notification, final int notificationId) {

    	int duration;
    	
    	if( mUseRestrictedPreviewTime ) {
    		duration = 10000;
    	}
    	else {
    		String durationS = prefs.getString("playtime", "30000");
    		duration = Integer.valueOf(durationS);
    	}
    	
    	if( duration == 0 ) {
    		EPLog.i(TAG,"showNotification - killTimer - duration == 0, not starting cancel timer");
    	}
    	else {
    		EPLog.i(TAG,"showNotification - killTimer - starting cancel timer: " + String.valueOf(duration));
    		Timer killTimer = new Timer();
    		addKillTimer(notificationId, killTimer);

    		killTimer.schedule(new TimerTask() {
    			@Override
    			public void run() { 
    				// This runs on the Timer's own thread, not the main thread.
    				handleKillTimer(notification, notificationId);
    			}
    		}, duration);
    	}
    }

    	
    private void handleKillTimer(Notification notification, int notificationId) {

    	// Cancels the notification at the end of its desired time and, when notifying in the status bar,
    	// reinstates it without sound.
    	
    	EPLog.i(TAG,"handleKillTimer - cancelling the notification");

    	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	mNM.cancel(notificationId);
        // This also calls subtractPriority, so the end of a priority alert's playing time restores
        // the saved ringer mode and volume.
        cancelKillTimer(notificationId);
        cancelFlashTimer(notificationId);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean notifyInStatusBar =	prefs.getBoolean("notifyinstatusbar", false);
        if( notifyInStatusBar ) {
        	// The same Notification object is reposted with its sound and vibration removed, so it
        	// stays in the status bar silently.
        	notification.sound = null;
        	notification.vibrate = null;
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        	try {
        		nm.notify(notificationId, notification);
        	}
        	catch( Exception e ) {
        		EPLog.e(TAG,"handleKillTimer - got exception from mNm.notify ",e);
        	}
        	EPLog.i(TAG,"handleKillTimer - back from reissuing the notification without the sound");
        }
    }   
    
    
    /**
     * Per-id timers. They are only accessed through the synchronized add and cancel methods, which
     * share this service instance's lock.
     */
    Map<Integer,Timer> mKillTimers = new HashMap<Integer, Timer>();
    Map<Integer,Timer> mFlashTimers = new HashMap<Integer, Timer>();
    
    /**
     * A newer timer for the same id replaces the older one, and the older one is cancelled so it
     * cannot cut the new notification short.
     */
    private synchronized void addKillTimer(int notificationId, Timer timer) {
    	Timer t = mKillTimers.get(notificationId);
    	if( t != null ) {
    		t.cancel();
    	}
    	mKillTimers.put(notificationId, timer);
    }
    
    private synchronized void cancelKillTimer(int notificationId) {
    	// The priority set is updated under this method's lock, which addPriority also takes.
    	subtractPriority(notificationId);
    	Timer t = mKillTimers.get(notificationId);
    	if( t != null ) {
    		t.cancel();
    	}
    	mKillTimers.remove(Integer.valueOf(notificationId));
    }
    
    
    
    /**
     * Fires at once and then every 1000 ms until cancelFlashTimer or a newer flash timer for the
     * id cancels it.
     */
    void startFlashTimer(SharedPreferences prefs, final int ledcolour, final int notificationId) {
    	
    	Timer flashTimer = new Timer();
    	addFlashTimer(notificationId, flashTimer);
    	
    	flashTimer.schedule(new TimerTask() {
    		@Override
    		public void run() { 
    			handleFlashTimer(ledcolour, notificationId);
    		}
    	}, 0, 1000);
    }
    
    
    /**
     * Each tick turns the flash on and schedules a one-shot timer that turns it off 200 ms later,
     * then cancels itself so its thread ends. The result is a 200 ms pulse every second.
     */
    private void handleFlashTimer(int ledcolour, int notificationId) {   
    	
    	EPLog.i(TAG,"handleFlashTimer");
    	FlashControl.getInstance().turnOnFlash();

    	final Timer t = new Timer();
    	t.schedule(new TimerTask() {
    		@Override
    		public void run() { 
    	    	FlashControl.getInstance().turnOffFlash();
    	    	t.cancel();
    		}
    	}, 200);

    }
    
    
    private synchronized void addFlashTimer(int notificationId, Timer timer) {
    	Timer t = mFlashTimers.get(notificationId);
    	if( t != null ) {
    		t.cancel();
    	}
    	mFlashTimers.put(notificationId, timer);
    }
    
    private synchronized void cancelFlashTimer(int notificationId) {
    	Timer t = mFlashTimers.get(notificationId);
    	if( t != null ) {
    		t.cancel();
    	}
    	// Turning the flash off here covers the case where a 200 ms pulse is still lit when the
    	// timer stops.
    	FlashControl.getInstance().turnOffFlash();
    	mFlashTimers.remove(Integer.valueOf(notificationId));
    }
    
    
    private synchronized void addPriority(int notificationId) {
    	
    	// ringer mode stuff
		boolean changed = false;
    	// Only the first priority notification saves and raises the state. While another is
    	// recorded, the current raised state is simply kept.
    	if( mPriorityNotifications.size() == 0 ) {

        	EPLog.i(TAG,"got first priority notification, turning up volume");

        	AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			
			mSavedRingerMode = audioManager.getRingerMode();
			int newMode = AudioManager.RINGER_MODE_NORMAL;
			if( newMode != mSavedRingerMode ) {
				changed = true;
				audioManager.setRingerMode(newMode);
			}
    	
			int streamType = AudioManager.STREAM_NOTIFICATION;
			// The target volume for the notification stream comes from Prefs.neverSilentVolume.
			// The volume is only raised, never lowered: a current volume at or above the target is
			// left as is.
			int max = Prefs.neverSilentVolume(this, streamType);
			mSavedRingerVolume = audioManager.getStreamVolume(streamType);
			if( mSavedRingerVolume < max ) {
				audioManager.setStreamVolume(streamType, max, 0); // no flags - don't want to play tone
				changed = true;
			}
    	}
    	// An id is recorded only if something was actually changed. Example: with the ringer
    	// already normal and the volume already at the target, nothing is recorded, and its cancel
    	// restores nothing.
    	if( changed ) {
    		mPriorityNotifications.add(notificationId);
    	}
    }
    
    private void subtractPriority(int notificationId) {

        // Only a recorded id triggers a restore, and only once the set becomes empty. Volume is
        // restored before the ringer mode.
        if( mPriorityNotifications.remove(notificationId) ) {
        	if( mPriorityNotifications.size() == 0 ) {
        		
        		EPLog.i(TAG,"stopped last priority notification, turning down volume");
        		
                AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				int streamType = AudioManager.STREAM_NOTIFICATION;
        		audioManager.setStreamVolume(streamType, mSavedRingerVolume, 0);   // no flags - don't want to play tone
				audioManager.setRingerMode(mSavedRingerMode);
				
        	}
        }
    }
    
    
    
    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class NotificationServiceBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
		EPLog.i(TAG,"onBind");
        // Bind, rebind and unbind intents are all handed to processIntent, so an action can arrive
        // through any of them as well as through onStart.
        processIntent(intent);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
		EPLog.i(TAG,"onRebind");
        processIntent(intent);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
		EPLog.i(TAG,"onUnbind");
        processIntent(intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    EPLog.i(TAG, "onConfigurationChanged");
    }
    
    
    @Override
    public void onCreate() {
    	super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        EPLog.i(TAG,"onCreate");
    }

    @Override
    public void onDestroy() {

    	// Tears down every tracked entry first, then also the default preview id in case its
    	// posted notification or kill timer outlived the entry list.
    	cancelAllNotifications();

		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(previewNotificationId);
        cancelKillTimer(previewNotificationId);
        FlashControl.getInstance().turnOffFlash();

        EPLog.i(TAG,"onDestroy");
    }
	
    @Override
    public void onLowMemory() {
		EPLog.i(TAG,"onLowMemory");
		super.onLowMemory();
	}

    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
        processIntent(intent);
		EPLog.i(TAG,"onStart");
    }


    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new NotificationServiceBinder();

    /**
     * Dispatches on the action. Intents with no action are ignored, and any throwable is recorded
     * rather than allowed to crash the service. A missing "notificationId" extra defaults to the
     * preview id for every action.
     */
    void processIntent(Intent intent) {
    	if( intent == null || intent.getAction() == null ) {
    		return;
    	}
    	
    	try {
    		EPLog.i(TAG,"processIntent");
    		if( intent.getAction().compareTo("com.zallalix.ringo.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION") == 0 ) {
    			
    			String sender = intent.getStringExtra("sender");
	            boolean isPreview = intent.getBooleanExtra("isPreview", false);
	        	String body = intent.getStringExtra("body");
	         	String messageType = intent.getStringExtra("messageType");
	         	long messageArrivalDate = intent.getLongExtra("messageArrivalDate", 0);
	            int notificationId = intent.getIntExtra("notificationId", previewNotificationId);
	            boolean isNag = intent.getBooleanExtra("isNag", false);
	            
	            EPLog.i(TAG,"got SHOW_SYSTEM_SMS_STYLE_NOTIFICATION");
	            if( isNag ) {
	            	EPLog.i(TAG,"it's a nag");
	            }
	            else {
	            	EPLog.i(TAG,"not a nag");
	            }
	            	
	            FriendFinder f = new FriendFinder(true, this, sender);
		    	String personName = f.getPersonName();
		    	
		    	// The contact-priority handling runs only when that feature is enabled.
		    	if( Prefs.getSkuContactPriority(this) ) {
		    		// Ignored contacts get no notification at all. Priority contacts raise the
		    		// ringer before showing.
		    		if( f.getContactPriority() == FriendSettings.CONTACT_PRIORITY_IGNORE ) {
		            	EPLog.i(TAG,"got CONTACT_PRIORITY_IGNORE, ignoring");
		    			return;
		    		}
		    		else if( f.getContactPriority() == FriendSettings.CONTACT_PRIORITY_PRIORITY ) {
		            	EPLog.i(TAG,"got CONTACT_PRIORITY_PRIORITY");
		            	// An earlier entry for this id is cancelled first: its cancel restores the
		            	// saved ringer and volume, which must not undo the raise for this message.
		            	removeCurrentNotificationForId(notificationId);
		    			addPriority(notificationId);
		    		}
		    	}
	            
		        SharedPreferences prefs =
		            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	           	Uri toneUri = f.getSmsToneUri();
	            int ledColour = f.getLedColour();
	            // When the LED or vibrate feature is not enabled, the contact's override is
	            // zeroed: a vibeMode of 0 then falls back to the default pattern in
	            // showNotification.
	            if( !Prefs.getSkuLed(this) ) {
	            	ledColour = 0;
            	}
	            int vibeMode = f.getVibeMode();
	            if( !Prefs.getSkuVibrate(this) ) {
	            	vibeMode = 0;
            	}
		    	
	           	// This replaces any earlier entry for the id, including its observer, nag and
	           	// timers, before the new notification is configured.
	           	CurrentNotification currentNotification = addCurrentNotificationForId(notificationId); 
	           	currentNotification.mIsPreview = isPreview;
	           	String preview = intent.getStringExtra("restrictedPreviewType");	// null or one of {led, vibeMode, tone}
	            
	           	// A restricted preview isolates one effect. "led" silences the tone and sets
	           	// vibeMode 1 ({0}), "vibeMode" silences the tone and sets the colour choice to 1,
	           	// and "tone" sets both the colour choice and vibeMode to 1.
	           	if( isPreview ) {
	           		if( preview == null ) {
	           			EPLog.i(TAG,"it'sa regular (unrestricted) preview");
	           			mUseRestrictedPreviewTime = false;
	           			
	           		}
	           		else {
	           			EPLog.i(TAG,"it's a preview");
		           		mUseRestrictedPreviewTime = true;
	           		
	           			if( preview.equals("led") ) {
	           				toneUri = null;
	               			vibeMode = 1;
	           			}
	           			else if( preview.equals("vibeMode") ) {
	           				toneUri = null;
	           				ledColour = 1;
	           			}
	           			else if( preview.equals("tone") ) {
	           				ledColour = 1;
	           				vibeMode = 1;
	           			}
	           		}
	           	}
	           	else {
	           		mUseRestrictedPreviewTime = false;
	                if( messageType != null ) {
	                	// Only real messages with a message type get read tracking and nagging.
	                	// Previews and untyped messages rely on the kill timer or a user cancel.
	                	new registerSmsObserverTask(this, messageType, currentNotification).execute();
	                	startNagTimer(notificationId, sender, body, messageType, messageArrivalDate);
	                }
	                else {
		            	EPLog.i(TAG,"it's not a preview but it has no message type");
	                }
	           	}
	            
	            showNotification(notificationId, isPreview, f.getContactPriority(), personName, body, messageType, toneUri, ledColour, vibeMode);
	        }                
	       	else if( intent.getAction().compareTo("com.zallalix.ringo.LAUNCH_MESSAGING") == 0 ) {
    			EPLog.i(TAG,"got LAUNCH_MESSAGING");
	            String sender = intent.getStringExtra("sender");
	            String messageType = intent.getStringExtra("messageType");
	            int notificationId = intent.getIntExtra("notificationId", previewNotificationId);
	            // The entry and its nag are cleared before messaging is opened, so the alert stops
	            // once the user acts on it.
	            cancelNotification(notificationId, false);
	            launchMessaging(sender, messageType);
	        }
	       	else if( intent.getAction().compareTo("com.zallalix.ringo.CANCEL_SMS_NOTIFICATION") == 0 ) {
    			EPLog.i(TAG,"got CANCEL_SMS_NOTIFICATION");
	        	boolean thisCancelIsforPreview = intent.getBooleanExtra("isPreview", false);
	            int notificationId = intent.getIntExtra("notificationId", previewNotificationId);
	        	// Reached from the notification's delete intent and from callers that ask for a
	        	// cancel. Every entry for the id is torn down together with its nag alarm.
	        	cancelNotification(notificationId, thisCancelIsforPreview);
	        }
    	} catch( Throwable e ) {
    		DefaultExceptionHandler.recordException(e);
    	}
    }

    /**
     * Used as the log tag by every EPLog call in this service.
     */
    static final String TAG = "com.zallalix.ringo.NotificationService";
    static final boolean logThisFile = true;			// Which is to say that the logging is desired and enabled in the code.
    
    // Unique Identification Number for the Notification. We use it on Notification start, and to cancel it.
    static final int previewNotificationId = R.string.app_name;
    
}
