/*
 * Lets the user enter an unlock code. onCreate shows the trial status and wires the OK button. The
 * click handler checks the typed code with Prefs, then either saves the unlocked pref and closes,
 * or shows a toast and stays open.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

/**
 * Shown when the trial has expired: a good unlock code unlocks Ringo and closes the screen, a
 * wrong one is refused and the screen stays.
 */
public class UnlockRingo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		setContentView(R.layout.unlock_ringo);
		((TextView) findViewById(R.id.TrialStatusText)).setText(Prefs.getTrialStatusString(this));
		findViewById(R.id.UnlockOkButton).setOnClickListener(mOKListener);
	}

	View.OnClickListener mOKListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The code is read when OK is pressed, so whatever is in the field at that moment is
			// what gets checked.
			String code = ((EditText) findViewById(R.id.UnlockCodeEditText)).getText().toString();
			if (Prefs.isGoodUnlockCode(UnlockRingo.this, code)) {
				Prefs.setIsUnlockedPref(UnlockRingo.this, true);
				finish();
			} else {
				Toast.makeText(UnlockRingo.this, "That unlock code is not right.", Toast.LENGTH_LONG).show();
			}
		}
	};
}
