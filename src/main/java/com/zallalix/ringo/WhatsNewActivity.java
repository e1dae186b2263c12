/*
 * Shows the app's version name from Prefs and closes when the OK button is pressed.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class WhatsNewActivity extends Activity {

	/**
	 * As a field initializer, the listener already exists when onCreate attaches it.
	 */
	View.OnClickListener mOKListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new);
		((TextView) findViewById(R.id.WhatsNewVersionText)).setText("Ringo version " + Prefs.getVersionName(this));
		findViewById(R.id.SilentOkButton).setOnClickListener(mOKListener);
	}
}
