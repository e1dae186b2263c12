/*
 * Shows the Pro upsell screen from the get_ringo_pro layout. onCreate logs an analytics event,
 * wires the market button to open the Pro app's market listing, and wires the OK button to close
 * the activity.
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

public class GetRingoPro extends Activity {
	
    /**
     * Finishing returns the user to whichever screen started this one.
     */
    View.OnClickListener mOKListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
        	finish();
        }
    };

    View.OnClickListener mRingoLinkListener = new View.OnClickListener () {
    	@Override
        public void onClick(View v) {
    		// The event is logged before the launch, so it is counted even when no market app can
    		// open the link.
    		FlurryAgent.onEvent("GetRingoPro - Going to Market", null);
        	Intent intent = new Intent(Intent.ACTION_VIEW, 
        			Uri.parse(
        		"market://details?id=com.zallalix.ringopro"));

        	// With no app that handles market links, startActivity throws
        	// ActivityNotFoundException; the catch drops it and the click does nothing more.
        	try {
        		startActivity(intent);
        	} catch (Exception ex) {
        	}
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.get_ringo_pro);

        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		FlurryAgent.onEvent("GetRingoPro - OnCreate", null);
        
        if (sdkVersion >= 4) {
            TextView ProFeaturesText = (TextView) findViewById(R.id.ProFeaturesText);
            CharSequence text = ProFeaturesText.getText();
            ProFeaturesText.setText(text);
        }
        
        Button marketButton = (Button) findViewById(R.id.RingoInMarketButton);
        marketButton.setOnClickListener(mRingoLinkListener);
        Button okButton = (Button) findViewById(R.id.SilentOkButton);
        okButton.setOnClickListener(mOKListener);
    }
}
