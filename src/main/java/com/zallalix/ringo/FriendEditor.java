/*
 * Lets the user edit the notification settings of one contact, identified by the launching
 * intent's data URI: ringtone, SMS tone, LED colour, vibrate pattern, send-to-voicemail flag and
 * contact photo. onCreate queries that contact into a managed cursor and closes the screen if no
 * row comes back; otherwise it hands the cursor and URI to the tone controls and builds a settings
 * wrapper from the URI's last segment. A content observer, registered in onResume and unregistered
 * in onPause, requeries the cursor when contacts change and closes the screen if the row is gone.
 * Spinner and checkbox changes are written through the wrapper or the contact accessor, then
 * previewed. Picked tones and photos return through onActivityResult.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.onelouder.adlib.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity owns the people cursor and shares it with the ringtone controls; stopTones silences
 * both tone controls before any preview and on pause, and both controls are unbound in onDestroy.
 */
public class FriendEditor extends Activity implements ActivityWithToneControls {
    private final static String TAG = "com.zallalix.ringo.FriendEditor";
    
    /**
     * Contact URI from the launching intent; its last path segment is both the friend id for the
     * settings wrapper and a Long for the sharers lookup, so a non-numeric segment makes
     * Long.valueOf throw in onCreate.
     */
    Uri mTargetUri;
    
    Cursor mPeopleCursor;    //Cursor used for getting person record and nothing else    
    /**
     * Column indexes are resolved once in onCreate and stay valid only while the projection built
     * there is unchanged.
     */
    int mNameColId;
    int mSendToVoicemailColId;
    
    FriendRingToneControls mRingtoneControls;
	FriendSMSToneControls mSMSToneControls;
	EpLedSpinner mLedModeSpinner;
	Spinner mVibeModeSpinner;
    
    AudioManager mAudioManager;
    private FriendSettingsWrapper mFriendSettingsWrapper;
    /**
     * Null until onCreate passes the empty-cursor check, and set back to null when reDoQuery
     * closes the screen, so onResume and onPause then skip the register and unregister calls.
     */
    PersonContentObserver mContentObserver = null;
    
    protected long mAdTimestamp = 0;
    protected AdView mAdView;
	private ContactPhotoButton mImage;
	private long mPersonId;
	String mPersonName;
	/**
	 * Holds the reversed number key when the accessor has that column, or otherwise the loaded
	 * contact's phone number as returned; it stays null when no contact loads, and that null is
	 * passed to the SMS controls and to every preview.
	 */
	String mReversedNumber;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		ExceptionHandler.register(this);
		FlurryAgent.onEvent("FriendEditor - OnCreate", null);
		
		mTargetUri = getIntent().getData();
		
		String[] cols;
		
		// The number-key column is added to the projection only when the accessor defines one; the
		// same null check further down decides whether to read it from this cursor or load the
		// contact.
		if ( ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY != null ){
		    cols = 
		    	new String[] { 
		                ContactAccessor.getInstance().People_ID, 
		                ContactAccessor.getInstance().People_NAME, 
		                ContactAccessor.getInstance().People_CUSTOM_RINGTONE, 
		                ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL,
		                ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY,
		            
		    	};
		} else {
		    cols = 
		    	new String[] { 
		                ContactAccessor.getInstance().People_ID, 
		                ContactAccessor.getInstance().People_NAME, 
		                ContactAccessor.getInstance().People_CUSTOM_RINGTONE, 
		                ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL,
		    	};		    
		}
		
		    
		mPeopleCursor = getContentResolver().query(mTargetUri, cols, null, null, null);
	    // A managed cursor follows the activity lifecycle, so the code never closes it itself.
	    startManagingCursor(mPeopleCursor);

	    // Returning here, before setContentView, leaves the views, the observer and the settings
	    // wrapper unset.
	    if ((mPeopleCursor == null) || !mPeopleCursor.moveToFirst()) {
	    	EPLog.e("onCreate", "failed movetoFirst, closing");
	        finish();
	        return;
	    }
	    
	    // mHandler is a field initializer, which runs at construction before onCreate, so it is
	    // already set when the observer is built.
	    mContentObserver = new PersonContentObserver(mHandler);
	    
        setContentView(R.layout.friend_editor_controls);
    	mRingtoneControls = (FriendRingToneControls)findViewById(R.id.FriendRingToneControls);
    	mSMSToneControls = (FriendSMSToneControls)findViewById(R.id.FriendSMSToneControls);
    	mLedModeSpinner = (EpLedSpinner)findViewById(R.id.friend_led_spinner);
    	mVibeModeSpinner = (Spinner)findViewById(R.id.friend_vibemode_spinner);
    	// The ringtone controls get the shared cursor; the SMS controls get only the URI here and
    	// the phone number further down.
    	mRingtoneControls.setPeopleCursor(mPeopleCursor);
    	mRingtoneControls.setTargetUri(mTargetUri);
    	mSMSToneControls.setTargetUri(mTargetUri);
    	
    	mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mNameColId = mPeopleCursor.getColumnIndex(ContactAccessor
                .getInstance().People_NAME);
        mSendToVoicemailColId = mPeopleCursor.getColumnIndex(ContactAccessor
                .getInstance().People_SEND_TO_VOICEMAIL);
        
    	
    	String friendId = mTargetUri.getLastPathSegment();
    	// The wrapper must exist before the two spinner setups, which read the stored LED colour
    	// and vibrate mode from it.
    	mFriendSettingsWrapper = new FriendSettingsWrapper(this, getBaseContext(), friendId, false /*isDefaultEntity*/, true /* legacyMode */);
    	initLedModeSpinner();
    	initVibeModeSpinner();
    	
    	
    	// updateIgnoreCheckbox requeries and moves the cursor to its first row, so the person id
    	// and name reads below see that row.
    	updateIgnoreCheckbox();
    	
        CheckBox ignoreCheckBox = (CheckBox) findViewById(R.id.friend_ignore_check_box);
        ignoreCheckBox.setOnClickListener(mIgnoreListener);
        
        final int peopleColIndex =  mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().People_ID);
        mPersonId = mPeopleCursor.getLong(peopleColIndex);
        mImage = (ContactPhotoButton)findViewById(R.id.friend_image);
        mImage.setClickable(true);
        mImage.setPersonId(mPersonId);
    		
        TextView name = (TextView)findViewById(R.id.friend_name_text_view);
        mPersonName = mPeopleCursor.getString(mNameColId);
        name.setText(mPersonName);
        mRingtoneControls.setPersonName(mPersonName);
        
        if ( ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY != null ){
            String numberKey = mPeopleCursor.getString(mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY));
            // With a number key present, the number comes from the cursor and is reversed; the
            // else branch loads the whole contact instead.
            mReversedNumber = FriendFinder.reverseNumber(numberKey);            		    
        } else {
        
            // extract the phone number from the contact
            ContactInfo contact;
            contact = ContactAccessor.getInstance().loadContact(getContentResolver(), mTargetUri );
            
            if ( contact != null ){
                mReversedNumber = contact.getPhoneNumber();
            }
        }
        
        mSMSToneControls.setTargetPhone( mReversedNumber );
        mSMSToneControls.setPersonName(mPersonName);
    	
    	if ( Prefs.getIsDisabledByUpgrade(this) ){
    		View v = findViewById(R.id.disabled_by_upgrade_text_view);
    		v.setVisibility(View.VISIBLE);
    	}
    	
    	// The sharers link is shown only when at least one other person shares this contact's
    	// number; a null list hides it the same way as an empty one.
    	final ArrayList<ContactAccessorSdk5.NumberUsage> sharers = 
    		ContactAccessor.getInstance().personsSharingNumberWithPerson(this, Long.valueOf(mTargetUri.getLastPathSegment()));
    	
    	TextView sharersText = (TextView)findViewById(R.id.number_sharers_text); 
    	sharersText.setOnClickListener(mSharersButtonListener);
    	if ((sharers == null) || (sharers.size() == 0) ){
    		sharersText.setVisibility(View.GONE);
    	} else {
    		sharersText.setVisibility(View.VISIBLE);
    	}
    	
    	Button BuyFeaturesButton = ((Button)findViewById(R.id.BuyFeaturesButton)); 
    	BuyFeaturesButton.setOnClickListener(mBuyFeaturesButtonListener);
    	
    	
    	
    	
    	// So we always get given the thing to change on
    	mRingtoneControls.requestFocus();
    	// The ad view is created last; onPause and onDestroy check it for null, onResume calls it
    	// directly.
    	mAdView = DefaultTabControls.createAdView(this);
    }
    
    /**
     * Hides the spinner when the device lacks LED support or the LED SKU pref is off; otherwise
     * chooses the mono or colour title list and selects the stored colour. It runs from both
     * onCreate and onResume, so the adapter and listener are rebuilt on every resume.
     */
    private void initLedModeSpinner() {
    	String[] ledModeTitles;
    	if (Utils.hasNoLedSupport() || !Prefs.getSkuLed(this) ) {
    		mLedModeSpinner.setVisibility(View.INVISIBLE);
    	} else {
    		mLedModeSpinner.setVisibility(View.VISIBLE);
    		if (Utils.hasNoColourLedSupport( this )){
        		ledModeTitles = getResources().getStringArray(R.array.ledcolour_mono_items_with_default);    			
    		} else {
        		ledModeTitles = getResources().getStringArray(R.array.ledcolour_items_with_default);
    		}
    		int ledColour = mFriendSettingsWrapper.getLedColour();
    		
    		// Clamps a stored colour past the end to the last entry: with 5 titles a stored 7
    		// becomes 4, which updateLedColour then writes back. Values below zero are not
    		// clamped.
    		if (ledColour >= ( ledModeTitles.length - 1 )) {
    			ledColour = ledModeTitles.length - 1;
    		}
    		
    		List<String> mLedModeTitles = new ArrayList<String>();
    		for (int i = 0; i < ledModeTitles.length; i++) {
    			mLedModeTitles.add(ledModeTitles[i]);  
    		}
    		ArrayAdapter<String> ledModeAdapter = new ArrayAdapter<String>(this, R.layout.ep_spinner_dropdown, mLedModeTitles);
    		ledModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		mLedModeSpinner.setAdapter(ledModeAdapter);
    		mLedModeSpinner.setPrompt("LED Blinking Mode");
    		mLedModeSpinner.setOnItemSelectedListener(ledSpinnerListener);
    		// When the spinner later reports this selection, updateLedColour finds it equal to the
    		// stored value and returns false, so setting up the spinner plays no preview.
    		updateLedColour(ledColour);    		
    	}
    }
    
    /**
     * Same pattern as the LED spinner, gated only by the vibrate SKU pref; the stored mode is used
     * as the item position without clamping.
     */
    private void initVibeModeSpinner() {
    	if ( !Prefs.getSkuVibrate(this)) {
    		mVibeModeSpinner.setVisibility(View.INVISIBLE);
    	} else {
    		mVibeModeSpinner.setVisibility(View.VISIBLE);
    		final int vibeMode = mFriendSettingsWrapper.getVibeMode();
    		final ArrayAdapter<CharSequence> vibeModeAdapter = ArrayAdapter.createFromResource(this, R.array.friend_vibe_mode_items, R.layout.ep_spinner_dropdown);
    		vibeModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		mVibeModeSpinner.setAdapter(vibeModeAdapter);
    		mVibeModeSpinner.setOnItemSelectedListener(vibeSpinnerListener);
    		mVibeModeSpinner.setPrompt("Vibrate pattern");
    		updateVibeMode(vibeMode);
    	}
    }
    
    
    /**
     * Calls reDoQuery on the handler's thread when contact data changes, then refreshes the
     * ringtone name shown by the controls.
     */
    private class PersonContentObserver extends ContentObserver {
    	public PersonContentObserver(Handler h){
    		super(h);
    	}
    	
        public boolean deliverSelfNotifications() {
            return false;
        }

        public void onChange(boolean selfChange) {
        	// Self changes are skipped, so only changes made outside this observer trigger a
        	// requery. reDoQuery may have finished the activity before updateRingtoneName runs.
        	if (!selfChange) {
        		FriendEditor.this.reDoQuery();
        		if ( mRingtoneControls != null ){
        			mRingtoneControls.updateRingtoneName();
        		}
        	}
        }
    }
    
    /**
     * Turns on the "notifyinstatusbar" preference with a toast when it is off and does nothing
     * when it is already on. commit writes synchronously. Only the LED spinner calls it.
     */
    private void enableStatusBarNotifications() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	boolean notifyInStatusBar = prefs.getBoolean("notifyinstatusbar", false);
    	if (!notifyInStatusBar) {
    		Toast toast = Toast.makeText(FriendEditor.this, "Turning on status bar notifications", Toast.LENGTH_LONG);
    		toast.show();
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("notifyinstatusbar", true);
    		editor.commit();
    	}
    }
    
    /**
     * Requeries and repositions at the first row, which every later cursor read relies on. An
     * empty result or any exception unregisters and drops the observer, then closes the screen.
     */
    private void reDoQuery() {
    	try {
    		mPeopleCursor.requery();
    		if (!mPeopleCursor.moveToFirst()) {
    			EPLog.e("reDoQuery", "failed movetoFirst, closing");
    			if (mContentObserver != null) {
    				getContentResolver().unregisterContentObserver(mContentObserver);
    			}
    			mContentObserver = null;
    	        finish();
    		}
    	} catch (Exception e ) {
			EPLog.e("reDoQuery", "exception, closing", e);
			if (mContentObserver != null) {
				getContentResolver().unregisterContentObserver(mContentObserver);
			}
			mContentObserver = null;
	        finish();
    	}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
	    if (mContentObserver != null) {
	    	// Observes the whole people content URI including descendants, not just this contact's
	    	// URI.
	    	getContentResolver().registerContentObserver(ContactAccessor.getInstance().People_CONTENT_URI, true, mContentObserver);
	    }
	    
    	// Rebuilding the spinners here picks up SKU pref or stored-setting changes made while the
    	// screen was paused.
    	initLedModeSpinner();
    	initVibeModeSpinner();
	    mSMSToneControls.startObservingFriendChanges();
        mAdView.resume();

    }
        
    @Override
    protected void onPause() {
    	super.onPause();	
	    // Mirrors onResume; tones are stopped so nothing keeps playing once the screen is paused.
	    if (mContentObserver != null) {
	    	getContentResolver().unregisterContentObserver(mContentObserver);
	    }
        mSMSToneControls.stopObservingFriendChanges();
        stopTones();
        if ( mAdView != null ) {
        	mAdView.pause();
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.setCaptureUncaughtExceptions(false);
    	// The analytics session opened here is closed in onStop.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	EPLog.i("ringo", "onStart");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
	private Handler mHandler = new Handler();

    
    /**
     * Controls are unbound after super.onDestroy and then nulled; stopTones checks for null, so a
     * later call does nothing.
     */
    @Override
    protected void onDestroy() {
    	if ( mAdView != null ) {
    		mAdView.destroy();
    	}
    	mContentObserver = null;
        super.onDestroy();
        if ( mRingtoneControls != null ){
        	mRingtoneControls.unbind();
        }
        if ( mSMSToneControls != null ){
        	mSMSToneControls.unbind();
        }
    	mRingtoneControls = null;
    	mSMSToneControls = null;
    	mAudioManager = null;
    }
        
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
	/**
	 * Writes the choice to the wrapper and moves the spinner only when each differs, always
	 * recolours the spinner, and reports whether the stored value changed. Example: stored 2 and
	 * the user picks 3 gives a write of 3 and true, so the listener previews; picking 2 again
	 * returns false.
	 */
	private boolean updateLedColour(final int colourChoice) {
		final int oldChoice = mFriendSettingsWrapper.getLedColour();
        if (colourChoice != oldChoice) {
        	mFriendSettingsWrapper.setLedColour(colourChoice);
        }

        int oldSelection = mLedModeSpinner.getSelectedItemPosition();
    	if (oldSelection != colourChoice) {
    		mLedModeSpinner.setSelection(colourChoice);
    	}
    	// The spinner colour follows the choice, also when the user has already moved the selection.
    	mLedModeSpinner.setColor(Prefs.getRgbForColourChoice(this, colourChoice));
    	return (oldChoice != colourChoice);
    }
	
	/**
	 * Same as updateLedColour without the recolouring; returns true only when the stored vibrate
	 * mode changed.
	 */
	private boolean updateVibeMode(final int vibeMode) {
		final int oldChoice = mFriendSettingsWrapper.getVibeMode(); 
        if (vibeMode != oldChoice) {
        	mFriendSettingsWrapper.setVibeMode(vibeMode);
        }
        int oldSelection = mVibeModeSpinner.getSelectedItemPosition();
        if (oldSelection != vibeMode) {
        	mVibeModeSpinner.setSelection(vibeMode);
        }
        return (oldChoice != vibeMode);
    }
	    
    /**
     * The checkbox shows send-to-voicemail as stored; any nonzero value means ignored, and a
     * failed read counts as not ignored. The ringtone controls are disabled while the contact is
     * ignored.
     */
    private void updateIgnoreCheckbox() {
    	int ignore;
    	boolean ignoreBool;

    	// The requery is needed because the click listener writes the flag through the content
    	// resolver, and the cursor would otherwise still hold the old value.
    	reDoQuery();

        try {
            ignore = mPeopleCursor.getInt(mSendToVoicemailColId);
        	ignoreBool = (ignore != 0);
        } catch (Exception e) {
        	ignoreBool = false;
        	ignore = 0;
        	e.getMessage();
        }
        
        final CheckBox ignoreCheckBox = (CheckBox) findViewById(R.id.friend_ignore_check_box);
        ignoreCheckBox.setChecked(ignoreBool);

        mRingtoneControls.setEnabled(!ignoreBool);
    }
    
    
    /**
     * PICK_IMAGE is a picked image to crop, CROP_IMAGE the cropped file, and PICK_AND_CROP_IMAGE
     * a cropped bitmap in the extras. A cancelled silent-SMS reminder reopens the SMS tone picker.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if (resultCode == Activity.RESULT_OK) {
	        // The first switch runs only for RESULT_OK. Picked tones go back to the controls that
	        // launched the picker, and each photo change ends by resetting the photo button's
	        // person id.
	        switch (requestCode) {
		        case Utils.ACTIVITY_SET_RINGTONE:
		        	mRingtoneControls.OnPickResult(data);
		        	break;
		        case Utils.ACTIVITY_SET_SMSTONE:
	        		mSMSToneControls.OnPickResult(data);
		        	break;
		        case Utils.PICK_IMAGE:
		        	
		        	if (resultCode != RESULT_CANCELED) {
		        		// Tries the generic crop action first and then a named vendor crop
		        		// component; when neither resolves, the picked image is stored uncropped.
		        		Intent i = new Intent("com.android.camera.action.CROP");
		        		i.setData(data.getData());
		        		List<ResolveInfo> cropperActivities = getPackageManager().queryIntentActivities(i, 1 /* flags */);
		        		if (cropperActivities.isEmpty()) {
		        			i = new Intent("com.motorola.camera.action.CROP");
		        			i.setClassName("com.motorola.camera", "com.motorola.camera.CropImage");
		        			i.setData(data.getData());
		        			cropperActivities = getPackageManager().queryIntentActivities(i, 1 /* flags */);
		        		}
		        		if (cropperActivities.isEmpty()) {
		        			storePhoto(data.getDataString());
		        			mImage.setPersonId(mPersonId);
		        		} else {
		        			// Motorola / Google crop intent
		            		i.putExtra("noFaceDetection", false);
		            		// Asks for a 96 by 96 result with equal aspect ratio, scaled.
		            		i.putExtra("outputX", 96);
		            		i.putExtra("outputY", 96);
		            		i.putExtra("aspectX", 96);
		            		i.putExtra("aspectY", 96);
		            		i.putExtra("scale", true);
	
		            		// Creates a private MediaStore image row to act as the crop output. If
		            		// the insert throws, or returns null so that toString throws, a toast
		            		// is shown and nothing further happens.
		            		final ContentValues values = new ContentValues();
		            		values.put(Images.Media.TITLE, "Ringo Cropped Contact Image");
		            		values.put(Images.Media.BUCKET_ID, "Ringo_Cropped_Contact_Image");
		            		values.put(Images.Media.BUCKET_DISPLAY_NAME, "Ringo Cropped Contact Image");
		            		values.put(Images.Media.IS_PRIVATE, 1);
		            		String uriString = null;
		            		try {
		            			uriString = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values).toString();
		            		} catch (Exception e ){
		            			Utils.ShowDeviceFullToast(this, "Failed to save image.");
		            		}
		            		if (uriString != null) {
		            			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(uriString) );
		            			try {
		            				// A successful crop comes back as CROP_IMAGE; if the cropper
		            				// cannot start, the whole picked image is stored instead.
		            				startActivityForResult(i, Utils.CROP_IMAGE);
		            			} catch (Exception e) {
		            				EPLog.i(TAG, "Failed to launch cropper - just use the whole image");
		            				storePhoto(data.getDataString());
		            				mImage.setPersonId(mPersonId);
		            			}
		            		}
		        		}
		        	}
		        	break;
		        case Utils.CROP_IMAGE:
		        	if (resultCode != RESULT_CANCELED) {
		        		// The cropped image's URI arrives as a string in the result's action; the
		        		// photo is stored from it first, and its MediaStore row is deleted only
		        		// afterwards.
		        		if (data != null && data.getAction() != null) {
		    	        	storePhoto(data.getAction());
		    	        	// delete the cropped bit off the sdcard
		        			final Uri uriToDelete = Uri.parse(data.getAction());
		        			getContentResolver().delete(uriToDelete, "", null);
		            		mImage.setPersonId(mPersonId);
		        		}
		        	}
		        	break;
		        case Utils.PICK_AND_CROP_IMAGE:
		        	if (resultCode == RESULT_CANCELED) {
		        		EPLog.i(TAG, "RESULT_CROP_IMAGE - RESULT_CANCELED" );
		        		break;
		        	}
		        	if (data == null){
		        		EPLog.i(TAG, "No data - can't save" );
		        		break;
		        	}
		        	if (data.getExtras() == null) {
		        		EPLog.i(TAG, "No extra - can't save" );
		        		break;
		        	}
		        	// The crop result for PICK_AND_CROP_IMAGE arrives as a bitmap under the "data" extra.
		        	// Each missing piece ends the case without saving.
		        	final Bitmap bitmap = data.getExtras().getParcelable("data");
		        	if( bitmap == null ){
		        		EPLog.i(TAG, "No bitmap - can't save" );
		        		break;
		        	}
		        	EPLog.i(TAG, "Storing pick & cropped photo from bitmap");
		        	ContactAccessor.getInstance().storePhoto(this, bitmap, mPersonId);
	        		mImage.setPersonId(mPersonId);
		        	break;
	        }
	    } else if (resultCode == RESULT_CANCELED) {
	        switch (requestCode) {
	        case Utils.ACTIVITY_SMS_REMINDER:
	        	mSMSToneControls.showSmsTonePicker( this );
	        	break;
	        }
        }
    }


	/**
	 * Both photo helpers act on the person id read from the cursor in onCreate.
	 */
	private void storePhoto(String imageUri) {
		ContactAccessor.getInstance().storePhoto(this, imageUri, mPersonId);		
	}
	
	private void removePhoto() {
		ContactAccessor.getInstance().removePhoto(this, mPersonId);		
	}
	
    /**
     * Null-safe, so it can run during pause, from listeners, or after onDestroy has dropped the
     * controls.
     */
    public void stopTones(){
    	if ( mSMSToneControls != null ){
    		mSMSToneControls.stopTone();
    	}
    	if ( mRingtoneControls != null ){
    		mRingtoneControls.stopTone();
    	}
    	
    }
    
    
    public boolean onCreateOptionsMenu(Menu menu) {
        populateMenu(menu);
        return true;
    }
    
    private void populateMenu(Menu menu){
    	MenuInflater inflater = new MenuInflater(this);
    	inflater.inflate(R.menu.friend_editor_menu, menu);
    }
    
    /**
     * Add is shown only when the contact has no picture; Change and Delete only when it has one.
     * The null checks let the menu resource omit any of these items.
     */
    public boolean onPrepareOptionsMenu(Menu menu){
    	boolean hasPhoto = mImage.hasContactPicture();
    	
    	MenuItem m = menu.findItem(R.id.AddContactPictureMenuId);
    	if ( m != null ){
    		m.setVisible(!hasPhoto);
    	}
    	
    	m = menu.findItem(R.id.ChangeContactPictureMenuId);
    	if ( m != null ){
    		m.setVisible(hasPhoto);
    	}
    	
    	m = menu.findItem(R.id.DeleteContactPictureMenuId);
    	if ( m != null ){
    		m.setVisible(hasPhoto);
    	}
		return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        return applyMenuChoice(item);
    }
    
    /**
     * Returns false for ids it does not handle, so the framework can process them; Add and Change
     * both open the same picker.
     */
    private boolean applyMenuChoice(MenuItem item) {
    	
    	boolean handled = true;
    	
    	switch (item.getItemId()) {
	        case R.id.HelpMenuId:
	        	onHelp();
	            break;
	        case R.id.DeleteContactPictureMenuId:
	        	removePhoto();
	        	mImage.setPersonId(mPersonId);
	        	break;
	        case R.id.AddContactPictureMenuId:
	        case R.id.ChangeContactPictureMenuId:
	            mImage.pickPicture();
	            break;
	        case R.id.EditContactMenuId:
	        	onEditContact();
	        	break;
	        default:
	        	handled = false;
	    }
    	return handled;
    }
    
	private void onEditContact() {
		// Opens the contact URI itself with a view intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, mTargetUri);
		startActivity(intent);
	}
	
    private void onHelp(){
    	Intent i = new Intent(this, HelpDialog.class);
    	startActivity(i);
    }
    
	View.OnClickListener mSharersButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Opens the shared-number list for this contact, passing the same contact URI with an
			// edit action.
			Intent i = new Intent(android.content.Intent.ACTION_EDIT);
			i.setClass(FriendEditor.this, SharedNumberListActivity.class );
			i.setData(mTargetUri);
			startActivity(i);

		}
	};
	
	View.OnClickListener mBuyFeaturesButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			Intent i = new Intent(FriendEditor.this, PurchaseActivity.class );
			startActivity(i);

		}
	};

	/** Listen for notification-type updates from the spinner */
	private AdapterView.OnItemSelectedListener ledSpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView parent, View v, int position, long id) {
			// Runs only when the stored colour changed: status bar notifications are turned on,
			// tones stop, and an LED preview plays for the contact's number.
			if (updateLedColour(position)) {				
				enableStatusBarNotifications();
				stopTones();
				Prefs.previewNotification(parent.getContext(), mReversedNumber, "led");					
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	};

	/** Listen for vibemode changes */
	private AdapterView.OnItemSelectedListener vibeSpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView parent, View v, int position, long id) {
			// Same as the LED listener but without touching the status bar preference.
			if (updateVibeMode(position)) {
				stopTones();
				Prefs.previewNotification(parent.getContext(), mReversedNumber, "vibeMode");
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	};
	
	View.OnClickListener mIgnoreListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The checkbox's new state becomes 1 or 0 for the send-to-voicemail column, written
			// through the accessor for this contact and its related contacts.
			int val = ((CheckBox)v).isChecked()? 1: 0;
			stopTones();
			
			ContentValues values = new ContentValues();
			values.put(ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL, val);

			ContactAccessor.getInstance()
				.doUpdateForRelatedContacts(FriendEditor.this,
						mTargetUri, values, null, null);
	
			// Rereading from the provider makes the checkbox and ringtone controls show the stored
			// value rather than the click state.
			updateIgnoreCheckbox();
		}
	};
}
