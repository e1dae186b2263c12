/*
 * Receives incoming SMS and MMS broadcasts and turns each message into a status notification and,
 * when the user's preferences allow, a popup screen. SMS broadcasts are unpacked and handled at
 * once. For an MMS, an alarm sends a DELAYED_MMS broadcast back to this receiver, which looks in
 * the MMS inbox and schedules another try if the message is not there yet. Notifications and
 * popups are launched through AlarmManager pending intents set 2 s ahead. The "powerup" preference
 * makes the popup path also hold a full wake lock that a timer releases after 10 s.
 */
package com.zallalix.ringo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.nullwire.trace.DefaultExceptionHandler;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SmsIntentReceiver extends BroadcastReceiver {
	
	static final String TAG = "com.zallalix.ringo.SmsIntentReceiver";
	
	/**
	 * Delay in milliseconds that triggerDelayedAppLaunch gives its Timer before
	 * NotificationDelayer runs.
	 */
	static final int NOTIFICATION_DELAY=4000;
	/**
	 * Created by each powerUp call; its single task releases mWakeLock 10 s later.
	 */
	Timer mPowerTimer;
	/**
	 * Screen wake lock held by powerUp; null whenever none is held, which cancelWakeLock relies
	 * on.
	 */
	PowerManager.WakeLock mWakeLock=null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		EPLog.i ("SmsIntentReceiver", "onReceive");
		
		try
		{
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock	autoReleasingWakeLock =	
				powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmsIntentReceiver.onReceive");
			// The timed acquire releases itself after 6000 ms, so the CPU stays up while the
			// alarms below are set without needing a matching release call.
			autoReleasingWakeLock.acquire(6000);	// ensure awake for at least 5 secs
			EPLog.i("SmsIntentReceiver", "onReceive got autoreleasing wakelock (5s)");
			
			String action = intent.getAction();
			// The action checks are independent ifs, so an intent whose action matches none of
			// them is simply ignored.
			if (action.equals("android.provider.Telephony.SMS_RECEIVED"))
				handleSms(context, intent);
			
			if (action.equals("com.zallalix.ringo.DELAYED_MMS"))
			{
				EPLog.i("SmsIntentReceiver", "onReceive got DELAYED_MMS");
				handleDelayedMms(context, intent);
			}
			
			if (action.equals("com.zallalix.ringo.SHOW_NAG_NOTIFICATION"))
			{
				String sender = intent.getStringExtra("sender");
				String body = intent.getStringExtra("body");
				String mType = intent.getStringExtra("messageType");
				// With no extra the arrival date is 0, which also makes the notification id 0 in
				// triggerAlarmedAppLaunch.
				long messageArrivalDate = intent.getLongExtra("messageArrivalDate", 0); // get message ArrivalDate from intent, or zero if not found
				// Runs the full launch again with nag set to true, so each nag also adds another
				// history entry.
				triggerAppLaunch(context, sender, body, mType, messageArrivalDate, true);
			}
			
			if (action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
				// Only MMS notifications among WAP pushes are passed on.
				if (intent.getType().equals("application/vnd.wap.mms-message")) {
					// probably MMS, adding this check for safety.
					EPLog.i("SmsIntentReceiver", "onReceive got WAP_PUSH_RECEIVED");
					handleMms(context, intent);
				}
			}
		}
		catch (Throwable ex)
		{
			EPLog.e("SmsIntentReceiver", "onReceive exeption:", ex);
			DefaultExceptionHandler.recordException(ex);
		}
	}

	private void powerUp(Context context)
	{
		EPLog.i("SmsIntentReceiver", "PowerUp starts");
			
		// Wake up 
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		// Releases any lock held from an earlier call before the field is replaced, so a second
		// message does not leave the first lock held.
		cancelWakeLock();
		// ACQUIRE_CAUSES_WAKEUP makes the acquire turn the screen on rather than only keeping it
		// on.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.zallalix.ringo");
		mWakeLock.acquire();
		EPLog.i("powerUp", "mWakeLock.acquire");
		
		mPowerTimer = new Timer();

		mPowerTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				EPLog.i("powerUp", "Timer expired");
				cancelWakeLock();
			}
			}, 10000);
		EPLog.i("powerUp", "Started timer");
	}

	private void cancelWakeLock()
	{
		if ((mWakeLock != null))
		{
			try
			{
				EPLog.i("powerUp", "cancelWakeLock - mWakeLock.release");
				// A lock that is already released makes release throw, which the empty catch
				// absorbs.
				mWakeLock.release();
			}
			catch (Exception e)
			{
				// do nothing - a wake lock that was already released
				// is not a problem
			}
			// Cleared in every case so that the next call, including the timer's, sees no lock and
			// does nothing.
			mWakeLock = null;
		}
	}
	
	private void triggerAppLaunch(Context context, String sender, String body, String mType, long messageArrivalDate, boolean nag)
	{
			
		// The fallback text is used only in the history line; the raw sender, possibly null or
		// empty, is what gets passed on. Example: a null sender with type "sms" records "You
		// received an sms from an unknown number."
		String niceSender= sender;
		if ((niceSender == null) || (niceSender.length()==0)) niceSender = "an unknown number";
		
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "You received an " + mType + " from " + niceSender + ".\n");
		
		triggerAlarmedAppLaunch(context, sender, body, mType, messageArrivalDate, nag);
	}

	/**
	 * Schedules NotificationDelayer on a new Timer thread, so triggerImmediateAppLaunch runs
	 * NOTIFICATION_DELAY ms later outside the broadcast thread.
	 */
	void triggerDelayedAppLaunch(Context context, String sender, String body, String mType)	{
		Timer timer = new Timer();

		EPLog.i("SmsIntentReceiver", "triggerDelayedAppLaunch - setting timer");
		timer.schedule(new NotificationDelayer(context, sender, body, mType), NOTIFICATION_DELAY);
	}
	
	
	private void triggerAlarmedAppLaunch(Context context, String sender, String body, String mType, long messageArrivalDate, boolean nag) {
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Delay in milliseconds from now until both alarms fire.
		long time=2000;
	
    	//---get the POP UP preference value---
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	Boolean popup = prefs.getBoolean("SMSPopup", false);
    	Boolean powerup = prefs.getBoolean("powerup", false);
 
    	// Add Notification
    	EPLog.i("SmsIntentReceiver", "triggerImmediateAppLaunch - doing notification intent");
    	Intent notifyIntent = new Intent("com.zallalix.ringo.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION");
    	notifyIntent.setClassName("com.zallalix.ringo", "com.zallalix.ringo.NotificationService");
		// Keeps only the low 32 bits of the arrival time; both intents carry the same id.
		int notificationId = (int)messageArrivalDate;
    	notifyIntent.putExtra("sender", sender);
    	notifyIntent.putExtra("body", body);
    	notifyIntent.putExtra("messageType", mType);
    	notifyIntent.putExtra("messageArrivalDate", messageArrivalDate);
    	notifyIntent.putExtra("isNag", nag);
    	notifyIntent.putExtra("notificationId", notificationId);
    	Random generator = new Random();
    	// A fresh random request code makes each PendingIntent distinct, so alarms for two
    	// messages arriving close together do not share or replace one another.
    	int requestID = generator.nextInt();
     	PendingIntent pendingNotifyIntent = PendingIntent.getService(context, requestID, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
     	// ELAPSED_REALTIME_WAKEUP fires even while the device sleeps, starting NotificationService
     	// 2000 ms from now.
     	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pendingNotifyIntent);
    	
    	if (popup) {
			EPLog.i("SmsIntentReceiver", "triggerAppLaunch - doing popup intent");	
			// Turns the screen on before the popup activity is launched.
			if (powerup) powerUp(context);
			
    		// Add Popup

        	Intent popupIntent = new Intent("com.zallalix.ringo.SHOW_NOTIFICATION");
        	popupIntent.setClass(context, ShowNotification.class);	// it carries the sender and the message
        	// Needed because the activity is started from outside an activity context.
        	popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	popupIntent.putExtra("sender", sender);
        	popupIntent.putExtra("body", body);
        	popupIntent.putExtra("messageType", mType);     	
        	popupIntent.putExtra("messageArrivalDate", messageArrivalDate);
        	popupIntent.putExtra("isNag", nag);
        	popupIntent.putExtra("notificationId", notificationId);
        	requestID = generator.nextInt();
         	PendingIntent pendingPopupIntent = PendingIntent.getActivity(context, requestID, popupIntent, PendingIntent.FLAG_ONE_SHOT);
         	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pendingPopupIntent);
    		
    	} else
    	{
			EPLog.i("SmsIntentReceiver", "triggerAppLaunch - not doing popup intent");
    	}
  	}
	
	/**
	 * Starts the notification service and, if enabled, the popup directly instead of through
	 * alarms. The notification intent carries only sender and type, and the popup gets no arrival
	 * date, nag flag or notification id.
	 */
	private void triggerImmediateAppLaunch(Context context, String sender, String body, String mType) {
		
		//---get the POP UP preference value---
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	Boolean popup = prefs.getBoolean("SMSPopup", false);
    	Boolean powerup = prefs.getBoolean("powerup", false);
 
    	// Add Notification
    	EPLog.i("SmsIntentReceiver", "triggerImmediateAppLaunch - doing notification intent");
    	Intent notifyIntent = new Intent("com.zallalix.ringo.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION");
    	notifyIntent.setClassName("com.zallalix.ringo", "com.zallalix.ringo.NotificationService");
    	notifyIntent.putExtra("sender", sender);
    	notifyIntent.putExtra("messageType", mType);
    	
    	// Started with a copy of notifyIntent.
    	context.startService(new Intent(notifyIntent));
    	
    	if (popup) {
			EPLog.i("SmsIntentReceiver", "triggerAppLaunch - doing popup intent");
			
			if (powerup) powerUp(context);
			
    		// Add Popup

        	Intent popupIntent = new Intent("com.zallalix.ringo.SHOW_NOTIFICATION");
        	popupIntent.setClass(context, ShowNotification.class);	// it carries the sender and the message
        	popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	popupIntent.putExtra("sender", sender);
        	popupIntent.putExtra("body", body);
        	popupIntent.putExtra("messageType", mType);     	    
    		context.startActivity(new Intent(popupIntent));
    		
    	} else
    	{
			EPLog.i("SmsIntentReceiver", "triggerAppLaunch - not doing popup intent");
    	}
  	}
	
	private void handleSms(Context context, Intent intent)
	{
		EPLog.i("SmsIntentReceiver", "handleSms start");
		
		// ignore incoming messages while a call is up
		if (Utils.callIsUp(context))
		{
			EPLog.i("SmsIntentReceiver", "handleSms - call is up");
			return;
		}

		if (Prefs.getIsDisabledByUpgrade(context))
		{
			EPLog.i("SmsIntentReceiver", "getIsDisabledByUpgrade - ignoring this message");
			return;
		}
		
 	    Vector<String>	senderList = new Vector<String>();
 	    Vector<String>	bodyList = new Vector<String>();
 	    
		
		// The telephony manager is used only to log the SIM operator.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			EPLog.i("com.zallalix.ringo.SmsIntentReceiver", "SIM operator " + tm.getSimOperator() + " : " + tm.getSimOperatorName());
		}
 	    // Fills the two vectors in parallel, index k of one matching index k of the other, and
 	    // returns how many entries were added.
 	    int numMessages = SmsAccessor.getInstance().unpackMessages(intent, senderList, bodyList);
 	    for (int k=0; k<numMessages; k++)
 	    {
 	    	EPLog.i("SmsIntentReceiver", "calling triggerappLaunch");
			// Each message gets the wall-clock time at this point as its arrival date, which also
			// sets its notification id.
			triggerAppLaunch(context, senderList.elementAt(k), bodyList.elementAt(k), "sms", new Date().getTime(), false);
 	    } 	    
		
		EPLog.i("SmsIntentReceiver", "finished");
	}
	
	private void handleMms(Context context, Intent intent)
	{
		// ignore incoming messages while a call is up
		if (Utils.callIsUp(context))
		{
			return;
		}

		// make sure we're not disabled by upgrade
		if (Prefs.getIsDisabledByUpgrade(context))
		{
			return;
		}
		
		// Makes the first inbox lookup 200 ms from now with a lookup count of zero.
		triggerDelayedMms(context, 200, 0);	// short interval should be enough.
	}
	
	private void triggerDelayedMms(Context context, long time, int count)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// After time ms the alarm sends DELAYED_MMS back to this receiver, and onReceive passes it
		// to handleDelayedMms with the number of lookups made so far.
		
		EPLog.i("SmsIntentReceiver", "triggerDelayedMmsHandle - doing notification intent");
    	// The intent names no component, so it reaches this receiver through the DELAYED_MMS
    	// action.
    	Intent notifyIntent = new Intent("com.zallalix.ringo.DELAYED_MMS");
    	notifyIntent.putExtra("count", count);
    	Random generator = new Random();
    	int requestID = generator.nextInt();
     	PendingIntent pendingNotifyIntent = PendingIntent.getBroadcast(context, requestID, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
     	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pendingNotifyIntent);

	}
	
	private void handleDelayedMms(Context context, Intent intent)
	{		
		MmsMessage msg = null;
		// Number of lookups already made; the first alarm carries 0.
		int count = intent.getIntExtra("count", 0);
		final int MMS_RETRY = 5;
		final int MMS_RETRY_PAUSE = 2000;
		
		// in some situations were we haven't received other messages, the MMS might not be in
		// the database yet. Retry if we don't find it after a pause, through another alarm, so
		// that the main thread never waits.
		if (count < MMS_RETRY)
		{
			msg = SmsIntentReceiver.getNewestUnreadMmsDetails(context);
			if (msg != null)
			{
				EPLog.i("SmsIntentReceiver","Found MMS in database");				
				// The MMS subject stands in for the message body.
				triggerImmediateAppLaunch(context, msg.getSender(), msg.getSubject(), "mms");						
			}
			else
			{
				EPLog.i("SmsIntentReceiver","Not found MMS in database, going round again");
				count++;
				triggerDelayedMms(context, MMS_RETRY_PAUSE, count);
			}
		}
	}
	
    /**
     * Returns the sender and subject of the newest unread row in the MMS inbox, or null when the
     * query fails, returns no cursor, or finds no unread rows.
     */
    public static MmsMessage getNewestUnreadMmsDetails(Context context)
    {
    	MmsMessage msg=null;
        Cursor cursor = null;
        String MMS_READ_COLUMN = "read";
        final String UNREAD_CONDITION = MMS_READ_COLUMN + " = 0";
        final String SORT_ORDER = "date DESC";
        
        try
        {
            cursor = context.getContentResolver().query(Utils.MMS_INBOX_CONTENT_URI,
                    new String[] { "_id", "thread_id", "date",
                    "sub", "sub_cs" }, UNREAD_CONDITION, null, SORT_ORDER);
        }
        catch (Exception ex)
        {
        	EPLog.e("com.zallalix.ringo.SmsIntentReceiver", "Failed to query MMS inbox", ex);
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Column 0 is "_id", used to look up the sender address; column 3 is "sub".
                    String from = getMmsFrom(context, cursor.getLong(0));
                    String subject = cursor.getString(3);
                    msg = new MmsMessage(from, subject);
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        
		return msg;
    }
    
    /**
     * Reads the sender address from the message's "addr" sub-table.
     */
    public static String getMmsFrom(Context context, long message_id) {
        String message_id_string = String.valueOf(message_id);
        Uri.Builder builder = Utils.MMS_CONTENT_URI.buildUpon();

        builder.appendPath(message_id_string).appendPath("addr");

        // type 137 is the "from" address
        Cursor cursor = context.getContentResolver().query(
            builder.build(), new String[] {
                "address", "contact_id", "charset", "type"
            }, "type=137", null,
            null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // When no cursor or no matching row is returned, the platform's localized "unknown" name
        // is returned instead of null.
        return context.getString(android.R.string.unknownName);
    }

    /**
     * TimerTask that holds a message's details and runs triggerImmediateAppLaunch on the Timer's
     * thread when the delay expires.
     */
    private class NotificationDelayer extends TimerTask{
		Context mContext;
		String mSender, mBody, mType;
		
		NotificationDelayer(Context context, String sender, String body, String type)
		{
			super();
			mContext = context;
			mSender = sender;
			mBody = body;
			mType = type;
		}
		
		public void run() 
		{
			EPLog.i("SmsIntentReceiver", "NotificationDelayer - timer triggered");
			
			triggerImmediateAppLaunch(mContext, mSender, mBody, mType);
		}
	}

}
