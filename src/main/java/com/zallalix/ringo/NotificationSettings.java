/*
 * Shows the notification preference screen from an XML resource, prunes several categories and
 * preferences from it, and keeps the remaining summaries and enabled states in step with the
 * stored values. onResume refreshes the labels and then starts listening for preference changes,
 * and onPause stops listening, so onSharedPreferenceChanged only runs while the screen is in the
 * foreground. Each change refreshes every label again, and certain keys then adjust the device
 * vibrate settings or play an LED, vibration or call preview through Prefs. The Prefs getSku
 * checks decide which preferences stay enabled.
 */
package com.zallalix.ringo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

/**
 * Manage notification settings, LED and vibration
 *
 */
public class NotificationSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/** Called when the activity is first created. */

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this);
        // Loads the full preference tree; the block below then removes entries from it by key.
        addPreferencesFromResource(R.layout.notification_preferences);

        {
            PreferenceCategory announcerCategory = (PreferenceCategory)getPreferenceScreen().findPreference("announcerCategory");
            PreferenceCategory phoneCategory = (PreferenceCategory)getPreferenceScreen().findPreference("phoneCategory");
            PreferenceCategory smsAlertCategory = (PreferenceCategory)getPreferenceScreen().findPreference("smsAlertCategory");

    	    // With the announcer category gone, the announce text preferences can no longer be
    	    // found, which is why updateEditTextPrefLabel checks for null.
    	    getPreferenceScreen().removePreference(announcerCategory);

    		Preference escalatingRing = getPreferenceScreen().findPreference("escalatingRing");
    		Preference vibrateThenRing = getPreferenceScreen().findPreference("vibrateThenRing");
    		// These are removed from their own category, because removePreference on a group only
    		// removes its direct children.
    		phoneCategory.removePreference(escalatingRing);
    		phoneCategory.removePreference(vibrateThenRing);
    		
    		Preference neversilentmincall = getPreferenceScreen().findPreference("neversilentmincall");
    		Preference neversilentminsms = getPreferenceScreen().findPreference("neversilentminsms");
    		phoneCategory.removePreference(neversilentmincall);
    		getPreferenceScreen().removePreference(neversilentminsms);

    		Preference playtime = getPreferenceScreen().findPreference("playtime");
    		getPreferenceScreen().removePreference(playtime);

    		Preference powerup = getPreferenceScreen().findPreference("powerup");
    		Preference hideBody = getPreferenceScreen().findPreference("hideBody");
    		Preference notifyOnCall = getPreferenceScreen().findPreference("notifyOnCall");
    		smsAlertCategory.removePreference(powerup);
    		smsAlertCategory.removePreference(hideBody);
    		smsAlertCategory.removePreference(notifyOnCall);
        }

    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Labels are refreshed before registering, so the summaries match any values that changed
    	// while the screen was paused.
    	updateLabels();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();        
    	// Unregistering here pairs with the registration in onResume.
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.v("NotificationSettings::onPreferenceChanged", key);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Labels are refreshed before any preview, so the summaries already show the new value.
		updateLabels();

		if (key.equals("hasColoredLed")) {
			boolean c = sharedPreferences.getBoolean("hasColoredLed", false);
			// The warning toast appears only when the option is switched on, not when it is
			// cleared.
			if (c == true) { 
			    CharSequence text = "Checking this lets Ringo try to set the LED color.\n\nThis only works on some phones!";
			    int duration = Toast.LENGTH_LONG;
				
			    Toast toast = Toast.makeText(this, text, duration);
			    toast.show();
			}
		}
		
		// Either vibrate key, compared without regard to case, makes Prefs re-apply the device
		// vibrate settings.
		if ((key.compareToIgnoreCase("callvibrate") == 0) || 
			(key.compareToIgnoreCase("textvibrate") == 0)) {
			Prefs.fixDeviceVibrateSettings(this);
		}
		
		if (key.equals("callvibrate")) {
			// A call vibration preview plays only when the option has just been turned on.
			if (prefs.getBoolean("callvibrate", false) == true) {
			    Prefs.previewCallVibrate(this);
			}	
		}
		
		if (key.equals("ledcolour") || key.equals("flashWithLed")) {
		    Prefs.previewNotification(this,"", "led");
		}

		// A vibration preview plays when the mode changes, or when text vibration is switched on.
		if (key.equals("vibemode") || (key.equals("textvibrate") ) && prefs.getBoolean("textvibrate", false) == true) {
			Prefs.previewNotification(this, "", "vibeMode");
		}
	}
	
	public void onStop(SharedPreferences sharedPreferences,
			String key) {
		Log.v("NotificationSettings::onStop", key);
	}

	private void updateEditTextPrefLabel(String prefName) {
        EditTextPreference p = (EditTextPreference)getPreferenceScreen().findPreference(prefName);
        if (p != null) {
            // Wraps the current text in double quotes for the summary, so Hello is shown as
            // "Hello".
            String t = "\"" + p.getText() + "\"";
            p.setSummary(t);
        }
	}
	
	private void updateLabels() {
		Preference nagtime = getPreferenceScreen().findPreference("nagtime");
		// Each of these preferences is enabled only when the matching Prefs getSku check allows
		// it.
		nagtime.setEnabled(Prefs.getSkuNag(this));
		
		Preference hasColoredLed = getPreferenceScreen().findPreference("hasColoredLed");
		Preference ledcolour = getPreferenceScreen().findPreference("ledcolour");
		Preference flashWithLed = getPreferenceScreen().findPreference("flashWithLed");
		hasColoredLed.setEnabled(Prefs.getSkuLed(this));
		ledcolour.setEnabled(Prefs.getSkuLed(this));
		flashWithLed.setEnabled(Prefs.getSkuLed(this));
		
		updateEditTextPrefLabel("announceCallsText");
		updateEditTextPrefLabel("announceCallsUnknownText");
		updateEditTextPrefLabel("announceTextsText");
		updateEditTextPrefLabel("announceTextsUnknownText");

		ListPreference ledPreference = (ListPreference)getPreferenceScreen().findPreference("ledcolour");
		CheckBoxPreference coloredLedPreference  = (CheckBoxPreference)getPreferenceScreen().findPreference("hasColoredLed");

		// The LED colour is stored as a numeric string, defaulting to 0 (off). A stored value that
		// is not a number makes Integer.valueOf throw a NumberFormatException.
		String ledS = getPreferenceScreen().getSharedPreferences().getString("ledcolour", "0");
		int led = Integer.valueOf(ledS);
            
		String label = "";

		// Without a coloured LED, only 0 (off) and 1 (white) apply. A higher stored choice, such
		// as 4 for pink, is clamped to 1 and written back through setValue so that it matches the
		// mono list.
		if (coloredLedPreference.isChecked() == false) {
			if (led > 1)  {
			    led = 1;
			    ledPreference.setValue(String.valueOf(led));
			}
			switch (led) {
    		    case 0:
    		    	label = "Off";
    		    break;
    		    case 1:
			    	label = "white";
    		    break;
    		}
		} else {
		    // Values outside 0 to 6 leave the label empty.
		    switch (led) {
    		     case 0:
    		    	label = "Off";
    		    break;
    		    case 1:
	    		    label = "green";
    		    break;
    		    case 2:
	    		    label = "red"; 
    		    break;
    		    case 3:
	    		    label = "blue";
    		    break;
    		    case 4:
	    		    label = "pink";
    		    break;
    		    case 5:
	    		    label = "orange";
    		    break;
    		    case 6:
    		    	label = "white";
    		    break;
    		}
    	}
		
		// Make the LED selection list item read different
		
        if (coloredLedPreference.isChecked() == false) {
            ledPreference.setEntries(R.array.ledcolour_mono_items);
            ledPreference.setEntryValues(R.array.ledcolour_mono_values);
   		} else {
            ledPreference.setEntries(R.array.ledcolour_items);
            ledPreference.setEntryValues(R.array.ledcolour_values);
        }

   		CheckBoxPreference notifyinstatusbar  = (CheckBoxPreference)getPreferenceScreen().findPreference("notifyinstatusbar");
        
   		// The status bar requirement takes priority over the chosen colour when the summary is
   		// built.
   		if (notifyinstatusbar.isChecked() == false) {
			ledPreference.setSummary("Blink LED when notified (requires 'Notify in Status Bar')");
   		} else if (led > 0) {
			ledPreference.setSummary("LED blinks " + label + " when a new message arrives");
		} else {
			ledPreference.setSummary("LED does not blink when a message arrives");
		}
   		
   		// The flash option is disabled and explained whenever FlashControl reports that the camera
   		// LED cannot be controlled.
   		if (FlashControl.getInstance().canControlFlash() == false) {
   			CheckBoxPreference flashWithLedPreference = (CheckBoxPreference)getPreferenceScreen().findPreference("flashWithLed");
   			flashWithLedPreference.setSummary("Your phone does not allow control of the camera LED");
   			flashWithLedPreference.setEnabled(false);
   		} 
   			
   		Preference callvibrate = getPreferenceScreen().findPreference("callvibrate");
   		Preference textvibrate = getPreferenceScreen().findPreference("textvibrate");
   		ListPreference vibePreference  = (ListPreference)getPreferenceScreen().findPreference("vibemode");

   		callvibrate.setEnabled(Prefs.getSkuVibrate(this));
   		textvibrate.setEnabled(Prefs.getSkuVibrate(this));
   		vibePreference.setEnabled(Prefs.getSkuVibrate(this));

   		// The stored mode is shifted down by one before the labels are looked up. The default 4
   		// becomes 3, which reads an Enthusiastic, and stored values 0 and 1 both become 0, which
   		// reads Off.
   		String vibeS = getPreferenceScreen().getSharedPreferences().getString("vibemode", "4");
		int vibe = Integer.valueOf(vibeS);
		if (vibe > 0)
			vibe--;
            
		label = "";
        
		switch (vibe) {
   		    case 0:
  		    	label = "Off";
   		    break;
   		    case 1:
  	    		label = "a Discreet";
   		    break;
   		    case 2:
  	    		label = "a Classic"; 
   		    break;
   		    case 3:
  	    		label = "an Enthusiastic";
   		    break;
   		    case 4:
  	    		label = "a Frenzied";
   		    break;
   		    case 5:
	    		label = "a Relentless";
   		    break;
		}
				
   		if (vibe > 0) {
  			// The label already carries its article, giving for example Phone vibrates in a
  			// Classic style.
  			vibePreference.setSummary("Phone vibrates in " + label + " style");
  		} else {
  			vibePreference.setSummary("Phone does not vibrate when a message arrives");
  		}

		ListPreference nagPreference = (ListPreference)getPreferenceScreen().findPreference("nagtime");
		// The summary shows the readable entry for the stored nag time rather than its raw value.
		nagPreference.setSummary(nagPreference.getEntry());
	}
  	
}
