/*
 * Runs the main screen: the default ringtone and SMS tone controls, a ringer-mode spinner, buttons
 * that start other activities, and an ad view. onCreate builds two broadcast receivers that
 * refresh the tone names. onResume registers them and refreshes both names directly, and onPause
 * unregisters them, so these calls must stay paired. Tone pickers launched by the controls return
 * through onActivityResult, which dispatches on request code. The spinner writes the chosen mode
 * to AudioManager, and updateRingerMode reads the system state back to reselect the matching entry
 * and refresh the controls' enables.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.onelouder.adlib.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultTabControls extends Activity implements ActivityWithToneControls {
	/**
	 * Set to this activity in onCreate; the click listeners use it to build intents for the
	 * activities they start.
	 */
	Context mContext;
	AudioManager mAudioManager;
	
	protected AdView mAdView;
	// Ad display timestamp
	protected long mAdTimestamp = 0;

	DefaultRingToneControls mRingtoneControls;
	DefaultSMSToneControls mSMSToneControls;

	
	/**
	 * These match the request codes handled in onActivityResult. The silent-SMS reminder's code is
	 * handled separately there and reopens the SMS tone picker on both OK and cancel.
	 */
	protected final static int ACTIVITY_SET_RINGTONE = 1;
	protected final static int ACTIVITY_SET_SMSTONE = 2;
	
	/**
	 * Broadcast actions that, while this activity is resumed, make the matching control redisplay
	 * its tone name.
	 */
	public final static String DEFAULT_SMS_TONE_CHANGE = "com.zallalix.ringo.smstonechange";
	public final static String DEFAULT_RING_TONE_CHANGE = "com.zallalix.ringo.ringtonechange";


	/**
	 * Created in onCreate but registered only between onResume and onPause, so broadcasts sent
	 * while paused are not seen; onResume's direct name refresh covers those.
	 */
	BroadcastReceiver mDefaultSMSToneUriChangeBroadcastRx;
	IntentFilter mDefaultSMSToneUriChangeBroadcastIntentFilter;
	BroadcastReceiver mDefaultRingToneUriChangeBroadcastRx;
	IntentFilter mDefaultRingToneUriChangeBroadcastIntentFilter;
	
	final static String TAG = "DefaultTabControls";

	private Spinner spnModes;
	/**
	 * Backs the spinner; its order fixes the positions 0 to 3 that spnModesListener and
	 * updateRingerMode map to ringer modes.
	 */
	private List<String> allModes;
	private ArrayAdapter<String> aspnModes;

	@Override
	protected void onCreate(Bundle icicle) {
		// Order matters: position 0 is ring and vibrate, 1 ring only, 2 silent and 3 vibrate only,
		// and both the listener and updateRingerMode depend on it.
		String[] modes = {"Ring & Vibrate", "Ring Only", "Silent", "Vibrate Only"};
		
		super.onCreate(icicle);
		
		setContentView(R.layout.default_tab_controls);
		
		ExceptionHandler.register(this);
		FlurryAgent.onEvent("DefaultTabControls - OnCreate", null);
		
		// Prefs are initialised before any control reads them in onResume.
		Prefs.setInitialPrefs(getBaseContext());
		
		mDefaultSMSToneUriChangeBroadcastRx
        = new BroadcastReceiver() {
	                @Override public void onReceive(Context context, Intent intent) {
	                	if (mSMSToneControls != null)
	                		mSMSToneControls.updateSmsToneName();
	            }
	    };
	    
	    mDefaultSMSToneUriChangeBroadcastIntentFilter = new IntentFilter();
		mDefaultSMSToneUriChangeBroadcastIntentFilter.addAction(DEFAULT_SMS_TONE_CHANGE);

	    mDefaultRingToneUriChangeBroadcastRx
        = new BroadcastReceiver() {
	        @Override public void onReceive(Context context, Intent intent) {
	        	if (mRingtoneControls != null)
	        		mRingtoneControls.updateRingtoneName();
	    }
	    };
	    
	    mDefaultRingToneUriChangeBroadcastIntentFilter = new IntentFilter();
		mDefaultRingToneUriChangeBroadcastIntentFilter.addAction(DEFAULT_RING_TONE_CHANGE);	    

		mContext = this;
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The casts assume the layout declares these ids with these view classes; a mismatch
		// throws ClassCastException here.
		mRingtoneControls = (DefaultRingToneControls)findViewById(R.id.DefaultRingToneControls);
		mSMSToneControls = (DefaultSMSToneControls)findViewById(R.id.DefaultSMSToneControls);

		spnModes = (Spinner) findViewById(R.id.ringer_mode_spinner);
		allModes = new ArrayList<String>();
		for (int i = 0; i < modes.length; i++)
			allModes.add(modes[i]);
		
		aspnModes = new ArrayAdapter<String>(this, R.layout.ep_spinner_dropdown, allModes);
		aspnModes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Add the adapter to our spinner control.
		spnModes.setAdapter(aspnModes);
		spnModes.setPrompt("Ringer Mode");
		spnModes.setOnItemSelectedListener(spnModesListener);
		// Called after the control fields are set, so the initial selection also updates their
		// enables; the listener is already attached at this point.
		updateRingerMode();

        Button settingsButton = (Button) findViewById(R.id.SettingsButton);
        settingsButton.setOnClickListener(mSettingsListener);

        Button BuyFeaturesButton = (Button)findViewById(R.id.BuyFeaturesButton);
        BuyFeaturesButton.setOnClickListener(mBuyFeaturesButtonListener);

        Button getRingoProButton = (Button)findViewById(R.id.GetRingoProButton);
        getRingoProButton.setOnClickListener(mGetRingoProListener);

        Button getPhoneFaceButton = (Button)findViewById(R.id.GetPhoneFaceButton);
        getPhoneFaceButton.setOnClickListener(mGetPhoneFaceListener);
        
        // The notice is shown only when Prefs reports the app was disabled by an upgrade;
        // otherwise the view keeps its layout visibility.
        if(Prefs.getIsDisabledByUpgrade(this)) {
        	View v = findViewById(R.id.disabled_by_upgrade_text_view);
        	v.setVisibility(View.VISIBLE);
        }
        
        mAdView = createAdView(this);
        
	}

	/**
	 * Returns null when the layout has no adview, which onPause and onDestroy check for. The
	 * listener only logs each ad event.
	 */
	static AdView createAdView(Activity activity) {
		
		AdView.setProductInfo(activity, "ringolite");
		AdView adView = (AdView)activity.findViewById(R.id.adview);
		
		if(adView != null) {
			adView.setListener(new AdView.AdViewListener() {
				
				public void onSetTargetParams(AdView view, HashMap<String, String> params) {
					EPLog.d(TAG, "onSetTargetParams called");
				}

				public void onAdRequested(AdView adview) {
					EPLog.d(TAG, "onAdRequested");
				}

				public void onAdReceived(AdView adview) {
					EPLog.d(TAG, "onAdReceived");
				}

				public void onAdRequestFailed(AdView adview, int errorcode,
						String errormessage) {
					EPLog.d(TAG, "onAdRequestFailed");
				}

				public boolean onAdClicked(AdView adview, String url) {
					EPLog.d(TAG, "onAdClicked called");
					return false;
				}
			});
		}
    	return adView;
	}

    // If the menu is opened it takes the focus off the app.
    // Make sure we stop sounds playing when we do.
	@Override
	protected void onPause()
	{
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // these calls must stay paired with the registrations in onResume.
        this.unregisterReceiver(this.mDefaultSMSToneUriChangeBroadcastRx);		
        this.unregisterReceiver(this.mDefaultRingToneUriChangeBroadcastRx);
		super.onPause();
		stopTones();
		if (mAdView != null)
			mAdView.pause();		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		this.registerReceiver(this.mDefaultSMSToneUriChangeBroadcastRx, this.mDefaultSMSToneUriChangeBroadcastIntentFilter);
		this.registerReceiver(this.mDefaultRingToneUriChangeBroadcastRx, this.mDefaultRingToneUriChangeBroadcastIntentFilter);
		// Names are refreshed directly because change broadcasts sent while paused were missed;
		// for the SMS tone this also resolves a stored default alias into a concrete URI.
		this.mSMSToneControls.updateSmsToneName();
    	this.mRingtoneControls.updateRingtoneName();

    	try {
    		getPackageManager().getPackageInfo(getPackageName(), 0);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	mAdView.resume();
	}
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The controls are unbound and the fields nulled, so stopTones, updateRingerMode and the
		// receivers skip them afterwards.
		mRingtoneControls.unbind();
		mSMSToneControls.unbind();
		mRingtoneControls = null;
		mSMSToneControls = null;
		if (mAdView != null)
			mAdView.destroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private AdapterView.OnItemSelectedListener spnModesListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView parent, View v, int position, long id) {

			// Each position sets the ringer mode plus both notification and ringer vibrate
			// settings. For example, position 3 gives RINGER_MODE_VIBRATE with both vibrate types
			// on, which updateRingerMode maps back to 3.
			switch (position) {
				case 0:
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
					break;
				case 1:
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
					break;
				case 2:
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
					break;
				case 3:
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
					break;
			}
			// Rereads the system state, so the spinner shows what AudioManager actually applied
			// and the controls' enables follow the new mode.
			updateRingerMode();
		}

		public void onNothingSelected(AdapterView parent) {
			
		}
	};	

	View.OnClickListener mSettingsListener = new View.OnClickListener() {
		public void onClick(View v) {
	        
	    	Intent i = new Intent(mContext, NotificationSettings.class);
	    	startActivity(i);
	    	
	    }
	};

	View.OnClickListener mBuyFeaturesButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
	        
	    	Intent i = new Intent(mContext, PurchaseActivity.class);
	    	startActivity(i);
	    	
	    }
	};

	View.OnClickListener mGetRingoProListener = new View.OnClickListener() {
		public void onClick(View v) {
	        
	    	Intent i = new Intent(mContext, GetRingoPro.class);
	    	startActivity(i);
	    	
	    }
	};

	View.OnClickListener mGetPhoneFaceListener = new View.OnClickListener() {
		public void onClick(View v) {
	        
	    	Intent i = new Intent(mContext, GetPhoneFace.class);
	    	startActivity(i);
	    	
	    }
	};
	
	View.OnClickListener mPopupListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Perform action on clicks
        	
        	Boolean checked = false;
            // Assumes the clicked view is a CheckBox; the value is committed synchronously to the
            // default shared preferences under SMSPopup.
            if (((CheckBox) v).isChecked()) {
            	checked = true;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("SMSPopup", checked);
    		prefsEditor.commit();

        }
    };
	
	private void updateRingerMode() {
		int ringerMode = mAudioManager.getRingerMode();
		// Only the ringer vibrate setting is read: in normal mode it separates position 0 from 1,
		// and the silent and vibrate modes ignore it.
		int currentVibraterSetting = mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

		Spinner spinner = (Spinner) findViewById(R.id.ringer_mode_spinner);

		switch(ringerMode) {
		
		case AudioManager.RINGER_MODE_SILENT:
			spinner.setSelection(2);			
			break;
			
		case AudioManager.RINGER_MODE_NORMAL:
			// Example: normal mode with ringer vibrate on selects 0; any other vibrate setting,
			// including only-when-silent, selects 1.
			if (currentVibraterSetting == android.media.AudioManager.VIBRATE_SETTING_ON) {
				spinner.setSelection(0);
			} else {
				spinner.setSelection(1);			
			}
			break;
			
		case AudioManager.RINGER_MODE_VIBRATE:
			spinner.setSelection(3);			
			
			break;
		}
		// Enables are refreshed after every mode change, including the initial call from onCreate.
		if(mRingtoneControls != null)
			mRingtoneControls.updateEnables();
		if(mSMSToneControls != null)
			mSMSToneControls.updateEnables();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		// Results other than OK and cancel are ignored, and a cancelled tone picker leaves the
 		// stored tone unchanged.
 		if (resultCode == RESULT_OK) {
			
 			switch (requestCode) {
			case Utils.ACTIVITY_SMS_REMINDER:
				mSMSToneControls.showDefaultSmsTonePicker(this);
				break;
			// Picker results go to the control that launched them, keyed by the request code
			// passed to launchTonePicker.
			case ACTIVITY_SET_RINGTONE:
				mRingtoneControls.OnPickResult(data);
				break;
			case ACTIVITY_SET_SMSTONE:
				mSMSToneControls.OnPickResult(data);
				break;
			}
 		}
 		else if (resultCode == Activity.RESULT_CANCELED) {
 			switch (requestCode) {
 			case Utils.ACTIVITY_SMS_REMINDER:
				mSMSToneControls.showDefaultSmsTonePicker(this);
 			}
 		}
	}

	/**
	 * The null checks allow calls after onDestroy has cleared the control fields.
	 */
	public void stopTones() {
		if (mSMSToneControls != null)
			mSMSToneControls.stopTone();
		if (mRingtoneControls != null)
			mRingtoneControls.stopTone();
	}

}
