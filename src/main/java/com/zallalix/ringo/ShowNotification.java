/*
 * Shows an incoming SMS or MMS with the sender's name, photo and body, and can show it over the
 * keyguard when the "powerup" preference is set. Touching the message or pressing View sets
 * mWantToLaunchMessaging; Close clears it. Every one of these paths stops the tone through
 * NotificationService and then goes through exitKeyguard. exitKeyguard either runs doButtonAction
 * at once or asks the system to dismiss the keyguard and waits for onKeyguardExitResult.
 * doButtonAction then opens the messaging app or just finishes. Notifications that arrive while
 * the screen is up come in through onNewIntent and turn the display into a same-sender or
 * multi-sender summary.
 */
package com.zallalix.ringo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;

import java.util.List;

public class ShowNotification extends Activity implements View.OnTouchListener, KeyguardManager.OnKeyguardExitResult {
    View mView;
    TextView mSenderText;
    TextView mBodyText;
    /**
     * Sender of the message on screen. It becomes null once a second sender arrives, which keeps
     * every later message in the multi-sender branch.
     */
    String mSender = null;
	String mBody = null;
	String mMessageType = null;
	/**
	 * Set once a second sender arrives; it makes launchMessaging skip opening a single thread.
	 */
	Boolean mMultipleSenders = false;
	ImageView mPhoto;
	/**
	 * A value of -1 hides the photo in showSenderPhoto.
	 */
	long mPersonId = -1;
	/**
	 * Sent with each tone cancel; it stays at the preview id until an intent supplies
	 * notificationId.
	 */
	int mNotificationId = NotificationService.previewNotificationId;
    /**
     * Guards launchMessaging so repeated touches or callbacks start the messaging app only once.
     */
    private boolean mLaunchedMessaging = false;
    /**
     * Read by doButtonAction once the keyguard is dealt with: true opens messaging, false just
     * closes.
     */
    private boolean mWantToLaunchMessaging = false;
	/**
	 * Non-null only while this activity holds the keyguard disabled; each path that releases it
	 * re-enables the lock and clears the field.
	 */
	KeyguardManager.KeyguardLock mKeyguardLock;
	FriendFinder mFriendFinder;
	
	/**
	 * Close stops the tone and dismisses the screen without opening messaging.
	 */
	View.OnClickListener mCloseListener = new View.OnClickListener() {
        public void onClick(View v) {
        	mWantToLaunchMessaging = false;
        	stopTone();
        	exitKeyguard();
        }
    };

    /**
     * View takes the same steps but ends in opening messaging, which may first need the user to
     * unlock.
     */
    View.OnClickListener mViewMsgListener = new View.OnClickListener() {
        public void onClick(View v) {
    		EPLog.i("launchMessaging", "mViewMsgListener");
        	mWantToLaunchMessaging = true;
        	stopTone();
        	exitKeyguard();
    		EPLog.i("launchMessaging", "mViewMsgListener done");
        }
    };
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ExceptionHandler.register(this, false);
    	EPLog.i("ShowNotification", "onCreate");
    	setContentView(R.layout.show_notification_controls);
    	
    	mView = findViewById(R.id.show_notification_scroll_view);
    	mSenderText = (TextView) findViewById(R.id.show_notification_sender);
    	mBodyText = (TextView) findViewById(R.id.show_notification_body);
    	mPhoto = (ImageView) findViewById(R.id.show_notification_photo);
    	mView.setOnTouchListener(this);
    	Button closeButton = (Button) findViewById(R.id.close_box_button);
    	closeButton.setOnClickListener(mCloseListener);
    	Button viewButton = (Button) findViewById(R.id.view_msg_button);
    	viewButton.setOnClickListener(mViewMsgListener);
    	setupFromIntent(this.getIntent(), true);
    }
    
	/**
	 * Last step of every path through exitKeyguard and onKeyguardExitResult.
	 */
	private void doButtonAction() {
		if (mWantToLaunchMessaging)
			launchMessaging();
		else
			finish();
	}

	/**
	 * Disables the keyguard only while it is up; when it is not, no lock is held and later steps
	 * act at once.
	 */
	private void UnlockKeyguard() {
			if (mKeyguardLock != null) {
				EPLog.i("UnlockKeyguard", "already unlocked");
				return;
			}

	        KeyguardManager kg = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	        if (kg.inKeyguardRestrictedInputMode()) {
	        	mKeyguardLock = kg.newKeyguardLock("com.zallalix.ringo.ShowNotification");
	        	
	        	EPLog.i("UnlockKeyguard", "calling disableKeyguard");
		    	mKeyguardLock.disableKeyguard(); // deprecated call, any better way?
	        } else {
	        	EPLog.i("UnlockKeyguard", "not in restricted mode");
	        	mKeyguardLock = null;
	        }
	}

	/**
	 * Three cases. With no lock held, it acts now. With the keyguard up and messaging wanted, it
	 * asks the system to dismiss it securely and acts in onKeyguardExitResult. With the keyguard
	 * up and closing, it re-enables it so the device stays locked, then closes.
	 */
	private void exitKeyguard() {
		if (mKeyguardLock != null) {
	        KeyguardManager kg = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	        if (kg.inKeyguardRestrictedInputMode()) {
	        	if (mWantToLaunchMessaging) {
	        		EPLog.i("exitKeyguard", "exitKeyguardSecurely");
	        		// The outcome arrives later in onKeyguardExitResult; nothing else happens here
	        		// until then.
	        		kg.exitKeyguardSecurely(this);
	        	}
	        	else {
	        		// Don't unlock, but let this screen go away.
	        		mKeyguardLock.reenableKeyguard();
	        		mKeyguardLock = null;
	        		doButtonAction();
	        	}
			} else {
				// Not restricted, as when our own lock has disabled the keyguard: it is re-enabled.
				EPLog.i("exitKeyguard", "keyguard gone away - doing button action");
	        	cleanUpKeyguard();
        		doButtonAction();
			}
		} else {
			EPLog.i("exitKeyguard", "Never got keyguard - doing button action");
			doButtonAction();
		}
	}
	

    // KeyguardManager.OnKeyguardExitResult callback
	public void onKeyguardExitResult(boolean success) {
		// The held lock is re-enabled whether or not the user unlocked, so this path never leaves
		// the keyguard disabled; on failure the screen stays up.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
		mKeyguardLock = null;
		if (success) {
			EPLog.i("onKeyguardExitResult", "User dismissed keyguard, doing button action");
    		doButtonAction();
		} else {
			EPLog.i("onKeyguardExitResult", "User didn't dismiss keyguard, doing nothing");
		}
	}


	private void cleanUpKeyguard() {
		if (mKeyguardLock != null) {
			EPLog.i("cleanUpKeyguard", "reenabling keyguard");
			mKeyguardLock.reenableKeyguard();
    		mKeyguardLock = null;
    	}
	}
	/**
	 * isItNew is true from onCreate and false from onNewIntent; only intents with the
	 * SHOW_NOTIFICATION action change anything.
	 */
	private void setupFromIntent(Intent intent, Boolean isItNew) {
		if (intent == null || intent.getAction() == null)
			return;
		
		if (intent.getAction().equals("com.zallalix.ringo.SHOW_NOTIFICATION")) {
			// Releasing any earlier lock first makes UnlockKeyguard re-check the keyguard rather
			// than return early on the old lock.
			cleanUpKeyguard();
			// The "powerup" preference, default false, decides whether the screen is shown over
			// the keyguard.
			Boolean powerup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("powerup", false);
	        if (powerup) {
	        	EPLog.i("ShowNotification", "setupFromIntent - powering up");

	    		UnlockKeyguard();
	        } else {
	        	EPLog.i("ShowNotification", "setupFromIntent - not powering up");
	        }
	        
	        mMessageType = intent.getStringExtra("messageType");
	        mNotificationId = intent.getIntExtra("notificationId", NotificationService.previewNotificationId);
	        // Only the exact type "mms" gets the MMS title; null or any other type counts as SMS.
	        if (mMessageType != null && mMessageType.equals("mms")) {
	        	setTitle("Ringo: New MMS Message");	        	
	        } else {
	        	setTitle("Ringo: New SMS Message");
	        }

	        	
	        
			if (isItNew) {
				EPLog.i("ShowNotification", "setupFromIntent - it's new");
				setContentForSingleMessage(intent);
			}
			else {
				// A matching sender keeps the contact lookup from the first message and shows the
				// newest body. Any other sender, or mSender already null, switches to a generic
				// multi-sender view with no photo.
				if (mSender != null && 
					mSender.compareTo(intent.getStringExtra("sender")) == 0) {
					EPLog.i("ShowNotification", "setupFromIntent - it's from same sender");
					setContentForMultipleMessagesFromSameGuy(intent);
				}
				else {
					EPLog.i("ShowNotification", "setupFromIntent - it's from a different sender");
					mSenderText.setText("Multiple People");
					mBodyText.setText("You have new messages.");
					mSender = null;
					mPhoto.setVisibility(View.GONE);
					mMultipleSenders = true;
				}
			}
		}
	}

	private void setContentForSingleMessage(Intent intent) {
		mSender = intent.getStringExtra("sender");
		mBody = intent.getStringExtra("body");
		mSenderText.setText(mSender);
		mBodyText.setText(mBody);
    	// The finder is kept for setContentForMultipleMessagesFromSameGuy, which reuses its name
    	// instead of looking the sender up again.
    	mFriendFinder = new FriendFinder(true, this, mSender);
    	mPersonId = mFriendFinder.getPersonId();
		showSenderPhoto();
		// Replaces the raw sender string set above with the name the finder resolved.
		mSenderText.setText(mFriendFinder.getPersonName());
	}
	
	private void setContentForMultipleMessagesFromSameGuy(Intent intent) {
		mSender = intent.getStringExtra("sender");
		mBody = intent.getStringExtra("body");
		mSenderText.setText(mSender);
		mBodyText.setText("Multiple messages, most recent:\n\n" + mBody);
		// mPersonId still holds the id found for the first message, which matches because the
		// sender is the same.
		showSenderPhoto();
		mSenderText.setText(mFriendFinder.getPersonName());
	}
	
	/**
	 * A photo shows only when a contact id was found and Utils returned a bitmap; otherwise the
	 * view is hidden so no earlier photo stays.
	 */
	private void showSenderPhoto() {
		if (mPersonId == -1) {
			mPhoto.setVisibility(View.GONE);
		}
		else {
			Bitmap bitmap = Utils.getContactPhoto(this, mPersonId, 0);
			if (bitmap != null) {
				mPhoto.setImageBitmap(bitmap);
				mPhoto.setVisibility(View.VISIBLE);
			} else {
				mPhoto.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	EPLog.i("ShowNotification", "onNewIntent");
    	setupFromIntent(intent, false);
	}
	

	public boolean isIntentChoiceAvailable(Context context, String dataStr) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataStr));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 1);
    } 

	/**
	 * Tries up to four ways to open messaging and stops at the first whose startActivity does not
	 * throw. First the inbox's top thread, only for a single sender when Utils finds one; then
	 * ACTION_MAIN with the mms-sms type; then ACTION_VIEW of the conversations type; then, on
	 * KitKat or later, the default SMS app's launch intent. newTask adds FLAG_ACTIVITY_NEW_TASK.
	 * Returns whether any launch started.
	 */
	@TargetApi(19)
	public static boolean launchMessaging(Context context, boolean multipleSenders, String messageType, boolean newTask) {
		boolean started = false;
		String threadUri = Utils.getInboxTopThreadUri(context, messageType);
		
		if (!multipleSenders && threadUri != null) {
			try {
	    		EPLog.i("ShowNotification", "launchMessaging trying top thread URI" + threadUri);
	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(threadUri));
				if (newTask)
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	context.startActivity(intent);
		    	started = true;
			}
			catch(Exception e) {
	    		EPLog.e("ShowNotification", "Exception launching messaging", e);
			}
		}

		if (!started) {
			try {
	    		EPLog.i("ShowNotification", "launchMessaging trying ACTION_MAIN vnd.android-dir/mms-sms");
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setType("vnd.android-dir/mms-sms");
				if (newTask)
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
	        	started = true;
			}
			catch(Exception e) {
	    		EPLog.e("ShowNotification", "Exception launching messaging", e);
			}
		}
	    if (!started) {
			try {
	    		EPLog.i("ShowNotification", "launchMessaging trying ACTION_VIEW vnd.android-dir/mms-sms/conversations");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms/conversations");
				if (newTask)
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				started = true;
			}
			catch(Exception e) {
	    		EPLog.e("ShowNotification", "Exception launching messaging", e);
			}
		}

	    if (!started && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	try {
				String defaultSpackageName = Telephony.Sms.getDefaultSmsPackage(context);
		    	// A null default package skips this last attempt, so started stays false.
		    	if (defaultSpackageName != null) {
		    		EPLog.i("ShowNotification", "launchMessaging trying default package");

					String defaultPkg = Telephony.Sms.getDefaultSmsPackage(context);
		    		PackageManager pm = context.getPackageManager();
		    	    Intent intent = pm.getLaunchIntentForPackage(defaultPkg);
		    	    // getLaunchIntentForPackage returns null for a package with no launcher
		    	    // activity; started then stays false.
		    	    if (intent != null) {
		    	    	if (newTask)
		    	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	    	context.startActivity(intent);
		    	    	started = true;
		    	    }
		    	}	    		
		    	else {
		    		EPLog.i("ShowNotification", "launchMessaging - no default package");
		    	}
	    	}
		    catch(Exception e) {
	    		EPLog.e("ShowNotification", "Exception launching default SMS package", e);
		    }
	    }

	    if (!started) {
	    	EPLog.i("ShowNotification", "That didn't work");
	    }
		
		return started;
	}

	@SuppressLint("NewApi")
	private void launchMessaging() {
    	if (!mLaunchedMessaging && mMessageType != null) { 
    		launchMessaging(this, mMultipleSenders, mMessageType, true);
    		mLaunchedMessaging = true;
    		stopTone();
    		finish();
    	}
	}

	/**
	 * Any touch event on the message area, including each event of one gesture, counts as a
	 * request to open messaging; returning true consumes it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		mWantToLaunchMessaging = true;
		stopTone();
		exitKeyguard();
		return true;
	}
	
	/**
	 * Asks NotificationService, named explicitly, to cancel the tone for this notification's id.
	 */
	private void stopTone() {
		Intent notify = new Intent("com.zallalix.ringo.CANCEL_SMS_NOTIFICATION");
		notify.setClassName("com.zallalix.ringo", "com.zallalix.ringo.NotificationService");
		notify.putExtra("notificationId", mNotificationId);
		startService(new Intent(notify));
	}

	protected void onStop() {
    	EPLog.i("ShowNotification", "onStop");
    	super.onStop();
    	// Leaving the screen by any route ends the tone, while onPause below leaves it playing.
    	stopTone();
	}
	
	protected void onPause() {
    	EPLog.i("ShowNotification", "onPause - not stopping tone");
    	super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
    	EPLog.i("ShowNotification", "onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EPLog.i("ShowNotification", "onResume");
	}

	@Override
	protected void onDestroy() {
		// Re-enables the keyguard if it is still held, so destroying the screen never leaves it
		// disabled.
		cleanUpKeyguard();
		super.onDestroy();
	}
}
