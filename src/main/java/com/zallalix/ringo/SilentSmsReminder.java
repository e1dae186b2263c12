/*
 * Shows the silent SMS reminder, with the Go SMS and Handcent explanation texts visible only when
 * Utils detects each app. The "don't tell me again" checkbox is written to the preference on every
 * pause, and the OK button just closes the screen.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.nullwire.trace.ExceptionHandler;

public class SilentSmsReminder extends Activity implements android.view.View.OnClickListener {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this);        

        setContentView(R.layout.silent_sms_reminder);
        findViewById(R.id.GoSmsExplanationText).setVisibility(Utils.hasGoSms(this)?View.VISIBLE:View.GONE);
        findViewById(R.id.HandcentExplanationText).setVisibility(Utils.hasHandcent(this)?View.VISIBLE:View.GONE);

        Button t = (Button)findViewById(R.id.SilentOkButton);
        t.setOnClickListener(this);
    }
    
    /**
     * The preference follows the box, so unchecking it again before leaving clears it.
     */
    public void CheckTheBoxState()
    {
    	CheckBox notAgain = (CheckBox)findViewById(R.id.DontTellMeAgainCheckBox);
    	Prefs.setSilentSmsReminderPref(this, notAgain.isChecked());
    }
    
    public void onPause()
    {
    	// Saving on each pause records the box however the screen is left, by OK or by Back.
    	CheckTheBoxState();
		super.onPause();
    }
    
	@Override
	public void onClick(View v) {
		// Always returns RESULT_CANCELED with an empty intent, whatever the checkbox says.
		Intent resultIntent = new Intent();
        setResult(/* resultCode */ Activity.RESULT_CANCELED, resultIntent);
        finish();
	}
}
