/*
 * Screen that recommends another app: one button opens a search for it in the app store, and the
 * other closes the screen. Opening the screen and leaving for the store are each logged as a
 * FlurryAgent event.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;

public class GetPhoneFace extends Activity {

	View.OnClickListener mOKListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener mPhoneFaceLinkListener = new View.OnClickListener() {
		public void onClick(View v) {
			FlurryAgent.onEvent("GetPhoneFace - Going to Market", null);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=PhoneFace"));
			// When no app can open the store link, the exception is dropped and the screen stays
			// open.
			try {
				startActivity(intent);
			} catch (Exception ex) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_phone_face);
		FlurryAgent.onEvent("GetPhoneFace - OnCreate", null);
		findViewById(R.id.PhoneFaceInMarketButton).setOnClickListener(mPhoneFaceLinkListener);
		findViewById(R.id.SilentOkButton).setOnClickListener(mOKListener);
	}
}
