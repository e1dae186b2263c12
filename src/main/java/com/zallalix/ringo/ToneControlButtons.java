/*
 * A compound widget that shows a label, a preview button that toggles between play and stop, and a
 * button that opens a tone picker. The host must be an Activity that implements
 * ActivityWithToneControls, because both click listeners cast to it so that every tone can be
 * stopped before this control acts. Preview plays an EPRingtone and polls it every 100 ms on a
 * Handler, switching the button back to play once playback ends. Enable state is worked out only
 * in updateEnables, from mEnabled and the ringer mode.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// -- A class for displaying a label, a play/stop preview button and a tone picker button

public class ToneControlButtons extends LinearLayout{
	
	private PickerButton mPickButton;
	private EpImageButton mPlayButton;
	private TextView mLabel;
	private String mPhoneNumber="";
	private Uri mUri;
	protected RingtoneManager mManager;
	protected String mPersonName=null;
	/**
	 * Stored by its setter.
	 */
	int mContactPriority=0;
	/**
	 * Compared with TYPE_NOTIFICATION on preview to pick the history text and to swap a default
	 * Uri for the saved SMS tone.
	 */
	int mToneType;
	Activity mActivity;
	/**
	 * Called by the local pick listener after tones are stopped; it must be set before the pick
	 * button is clicked.
	 */
	View.OnClickListener mPickClickListenerRemote;
	
	private Handler mHandler = new Handler();
	boolean mButtonInPlayState = false;	// true means the play image is shown
	boolean mEnabled = true;			// general state of the control
	EPRingtone mRingtone;

   public ToneControlButtons(Activity activity) {
	   super(activity);   
	   initialise(activity);
   }
   
   public ToneControlButtons(Context context, AttributeSet attrs) {
	   super(context, attrs);
	   // Inflation from XML assumes the context is an Activity; the cast throws otherwise.
	   initialise((Activity)context);
   }
   
   private void initialise(Activity activity)
   {
		mActivity = activity;
		setOrientation(VERTICAL);
	   // The layout is attached to this view, which lets the findViewById calls below find its
	   // buttons and label.
	   activity.getLayoutInflater().inflate(R.layout.picker_button_layout, this, true);
	   mPlayButton = (EpImageButton)findViewById(R.id.PreviewButton);
	   mPickButton = (PickerButton)findViewById(R.id.PickerButton);
	   mLabel = (TextView)findViewById(R.id.Label);

	   mPlayButton.setOnClickListener(mPlayClickListener);
	   mPickButton.setOnClickListener(mPickClickListenerLocal);
	   
	   // start with the play image shown
	   mButtonInPlayState = true;
	   mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_up));
	   // Makes the content description match the play image.
	   configurePlayStopButton();	
   }
   
   /**
    * Drops references held by the control. Because mRingtone is cleared too, a later stopTone does
    * nothing and so never reaches the cleared handler, and a polling run already queued stops
    * reposting once it sees the null handler.
    */
   public void unbind()
   {
	   mActivity = null;   
	   mRingtone = null;
	   mHandler = null;
	   mManager = null;	
   }
   
	/**
	 * Returns true after showing the unlock screen when the app has expired, so the caller can
	 * skip its action.
	 */
	public boolean handleExpiry()
	{
   		if (Prefs.isExpired(getContext()))
   		{
   			Utils.showUnlockRingo(getContext());
   			return true;
   		}
   		else
   			return false;
	}
   
	public void launchTonePicker(Intent i, int requestCode)
	{
		// The app's own picker is used only when the pick-music option is available; otherwise the
		// system picker is used.
		boolean pickMusicAvailable = Prefs.getSkuPickMusic(getContext());
		if (pickMusicAvailable)
		{
			launchEPTonePicker(i, requestCode);
		}
		else
		{
			launchSystemTonePicker(i, requestCode);	
		}
	}
   
	public void launchEPTonePicker(Intent i, int requestCode)	
	{
		i.setClassName("com.zallalix.ringo", "com.zallalix.ringo.PickRingtone");
		mActivity.startActivityForResult(i, requestCode);
   	}
	
 	public void launchSystemTonePicker(Intent i, int requestCode)	
	{
		// Bitwise OR of both types, so the system picker lists ringtones and notification sounds
		// together.
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION);

   		if (Utils.extraForExistingUriNotContentScheme(i))
   		{
   			// The existing-URI extra is removed when Utils reports that it is not a content-scheme
   			// Uri, so the picker opens without a preselection.
   			i.removeExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
   		}
		
   		try
   		{
   			mActivity.startActivityForResult(i, requestCode);
   		}
   		catch (Exception e)
   		{
   			// If the activity cannot be started, the error is only logged and no picker appears.
   			EPLog.e("ToneControlButtons", "launchTonePicker", e);   			
   		}
   	}
   
   public void stopTone()
   {
	   if ((mRingtone != null))
	   {
			// Pending polls are removed first so that mTimerTask cannot toggle the button a second
			// time after this stop.
			mHandler.removeCallbacks(mTimerTask);
		   if (mRingtone.isPlaying())
		   {
			   mRingtone.stop();
		   }
		   mRingtone = null;
		   // Runs only when a tone was held, returning the button to its play image.
		   togglePlayStopButton();
	   }
   }
   
   public void setLabelText(String Text)
   {
	    mLabel.setText(Text);
   }
   
   public void setToneType(int toneType)
   {
	    mToneType = toneType;
   }
   
   public void setPickButtonOnClickListener(View.OnClickListener listener)
   {
	    mPickClickListenerRemote = listener;
   }
   
   public void setPickButtonText(String Text)
   {
	    mPickButton.setText(Text);
   }
   
   public void setPlayButtonPhoneNumber(String number)
   {
	   mPhoneNumber = number;
   }
   
   /**
    * Sets the text of the pick button, as setPickButtonText does.
    */
   public void setPlayButtonText(String Text)
   {
	   mPickButton.setText(Text);
   }
   
   public void setPersonName(String personName)
   {
	   mPersonName = personName;
   }
   
   public void setContactPriority(int contactPriority)
   {
	   mContactPriority = contactPriority;
   }
   
   public void setPlayButtonUri(Uri uri)
   {
	   mUri = uri;
	   updateEnables();
   }

   public void updateEnables()
   {   
	   // This is the only function that modifies the control enable state!
	   
	   if (mEnabled)
	   {
		  mPickButton.setEnabled(true);
		  
		  boolean enableOverall = true;
		  AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

		  // Preview is enabled only in normal ringer mode; in silent or vibrate mode the play
		  // button is disabled while picking stays enabled.
		  enableOverall = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	   
		  mPlayButton.setEnabled(enableOverall);
	   }
	   else
	   {
		   mPickButton.setEnabled(false);
		   mPlayButton.setEnabled(false);
	   }
   }
   
   @Override
   public void setEnabled(boolean b)
   {
	   mEnabled = b;
	   updateEnables();
   }
   
   /**
    * Draws the image for the opposite state, flips the flag, and then lets configurePlayStopButton
    * redraw from the flipped flag, so the image and the flag end up matching.
    */
   private void togglePlayStopButton()
   {
	   if (mButtonInPlayState)
	   {
		   // update to stop in - set button image
		   mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_button_up));
		   mPlayButton.setContentDescription("Stop");
	   }
	   else
	   {
		   // update to play in - set button image
		   mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_up));
		   mPlayButton.setContentDescription("Play");
	   }
	   
	   mButtonInPlayState = !mButtonInPlayState;
	   
	   configurePlayStopButton();
   }
   
   private void configurePlayStopButton()
   {
	   if (!mButtonInPlayState)
	   {
		   // update to stop in - set button image
		   mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_button_up));
		   mPlayButton.setContentDescription("Stop");
	   }
	   else
	   {
		   // update to play in - set button image
		   mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_up));
		   mPlayButton.setContentDescription("Play");
	   }
   }

   View.OnClickListener mPlayClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		   
		   // save required state and change enables before any stops / starts
		   boolean wereWePlaying = !mButtonInPlayState;
			if (mActivity != null)
				((ActivityWithToneControls)mActivity).stopTones();
		   	   
		   if (!wereWePlaying)
		   {
			   if (mToneType == RingtoneManager.TYPE_NOTIFICATION)
			   {
				   Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "You previewed an SMS tone.\n");
				   
				   if (Utils.isDefaultRingtone(mUri))
				   {
					   // A default Uri is replaced with the stored SMS tone so that preview plays
					   // the tone actually in use.
					   mUri = Prefs.getSmsTonePref(mActivity);
				   }
			   }
			   else
			   {
				   Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "You previewed a ringtone.\n");
			   }
			   
		      if (mUri != null)
			  {
		    	  mRingtone = Utils.getRingtoneSafe(mActivity, mUri);
		    	
				  if ((mRingtone != null) && mRingtone.makePlayable(mActivity))
		  		  {
					  mRingtone.play();
					  togglePlayStopButton();
					  
					  // poll until playback ends
						mHandler.postDelayed(mTimerTask, 100);
		      	    } else {
		      	    	mRingtone = null;	// nothing plays, so a later stop has nothing to toggle
		      	    }
			  }	   
	   	   }
	   }
   };
	
private Runnable mTimerTask = new Runnable() {
	public void run()
	{
		boolean bServiceStillRunning=false;
		
		// Polling continues while the button shows play, no tone is held, or the tone is still
		// playing; only a held tone that has stopped, with the stop image shown, ends the loop.
		if (mButtonInPlayState || (mRingtone == null) || mRingtone.isPlaying())
		{
			bServiceStillRunning=true;
		}
		
		if (bServiceStillRunning)
		{			
			if (mHandler != null)
			{
				mHandler.postDelayed(mTimerTask, 100);
			}
		}
		else
		{
			// Clearing the tone before the toggle means a later stopTone finds nothing to stop and
			// does not toggle the button again.
			mRingtone = null;
      	    togglePlayStopButton();
		}
	}
	};
	   
  View.OnClickListener mPickClickListenerLocal = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	   
	    	if (mActivity != null)
	    		((ActivityWithToneControls)mActivity).stopTones();
	    	
	    	// Forwards the click to the host's listener only after all tones have been stopped.
	    	mPickClickListenerRemote.onClick(v);
	    }
  };	    
}
