/*
 * Runs the help screen. onCreate fills the history and media watchdog answers from Prefs and wires
 * buttons to close the screen and to open the Pro upsell, the problem report and what's-new
 * screens, and the market listing. It then hides items by platform level and by which messaging
 * apps are installed. Each click listener is a field, so onCreate only attaches it. The market
 * listeners log the event or launch the listing and drop any failure to start.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

public class HelpDialog extends Activity {
	
    /**
     * Opens ProblemReportActivity with ACTION_EDIT; this listener is attached only on SDK levels
     * above 8.
     */
    View.OnClickListener mSendMediaWatchdogLogButtonListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
    		Intent i = new Intent(Intent.ACTION_EDIT);
    		i.setClass(HelpDialog.this, ProblemReportActivity.class);
    		startActivity(i);
        }
    };

    View.OnClickListener mWhatsNewTextListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
    		Intent i = new Intent(Intent.ACTION_EDIT);
    		i.setClass(HelpDialog.this, WhatsNewActivity.class);
    		startActivity(i);
        }
    };

    View.OnClickListener mOKListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
        	finish();
        }
    };

    View.OnClickListener mGetRingoProListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
        	// Uses the clicked view's context to start GetRingoPro, the upsell screen that has its
        	// own market link.
        	startActivity(new Intent(v.getContext(), GetRingoPro.class));
        }
    };

    View.OnClickListener mEPLinkListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
        	Intent i = new Intent(Intent.ACTION_VIEW, 
        			Uri.parse(
        		"market://search?q=pub:Example%20Publisher"));

        	try {
        		startActivity(i);
        	} catch (Exception ex) {
        	}
        }
    };

    View.OnClickListener mRingoLinkListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
    		// Logged before the launch, so the event counts even if no market app can open the
    		// link.
    		FlurryAgent.onEvent("Ringo In Market - Going to Market", null);
        	Intent i = new Intent(Intent.ACTION_VIEW, 
        			Uri.parse(
        		"market://details?id=com.zallalix.ringo"));

        	try {
        		startActivity(i);
        	} catch (Exception ex) {
        	}
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this);
        
        setContentView(R.layout.help_dialog);

        TextView historyText = (TextView) findViewById(R.id.HelpHistoryAnswer);
        // Reads the history text from the static Prefs.mHistory, which has to be set before this
        // screen opens.
        historyText.setText(Prefs.mHistory.getHistoryText());
        
        Button getRingoProButton = (Button) findViewById(R.id.GetRingoProButton);
        getRingoProButton.setOnClickListener(mGetRingoProListener);
        
        Button okButton = (Button) findViewById(R.id.HelpOKButton);
        okButton.setOnClickListener(mOKListener);
        
        // Build.VERSION.SDK holds the API level as a string; parsing it gives a number such as 8,
        // which decides which items stay visible.
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        
        // At level 8 and below, the media scramble question and answer, the watchdog button and
        // the market button are hidden, and the watchdog button gets no listener.
        if (sdkVersion <= 8) {
            //hide these on froyo and earlier
            TextView mediaScrambleQuestion = (TextView) findViewById(R.id.MediaScrambleQuestion);
            mediaScrambleQuestion.setVisibility(View.GONE);
            TextView mediaScrambleAnswer = (TextView) findViewById(R.id.MediaScrambleAnswer);
            mediaScrambleAnswer.setVisibility(View.GONE);
            
            Button watchdogButton = (Button) findViewById(R.id.SendMediaWatchdogLogButton);
            watchdogButton.setVisibility(View.GONE);

            TextView ringoInMarketButton = (TextView) findViewById(R.id.RingoInMarketButton);
            ringoInMarketButton.setVisibility(View.GONE);
        } else {
        	//its > 8	
            Button watchdogButton = (Button) findViewById(R.id.SendMediaWatchdogLogButton);
            watchdogButton.setOnClickListener(mSendMediaWatchdogLogButtonListener);
        }
        
        //hide go sms and handcent text if those apps are not installed
        findViewById(R.id.GoSmsExplanationText).setVisibility(Utils.hasGoSms(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.HandcentExplanationText).setVisibility(Utils.hasHandcent(this) ? View.VISIBLE : View.GONE);
        
        TextView mediaWatchdogText = (TextView) findViewById(R.id.MediaWatchdogAnswer);
        // The watchdog status from Prefs is shown on every SDK level, unlike the watchdog button.
        mediaWatchdogText.setText(Prefs.getMediaWatchdogStatus(this));
        
        TextView whatsNewText = (TextView) findViewById(R.id.whats_new_text);
        whatsNewText.setOnClickListener(mWhatsNewTextListener);
        
        // The market listener is attached on every level, but at level 8 and below the button is
        // already hidden, so it cannot be clicked there.
        Button marketButton = (Button) findViewById(R.id.RingoInMarketButton);
        marketButton.setOnClickListener(mRingoLinkListener);
    }
}
