/*
 * The launcher activity registers the exception handler, runs the expiry check, sets the log file
 * path and starts the media watchdog service when enabled. It then adds three tabs, each hosting
 * its own activity.
 */
package com.zallalix.ringo;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.nullwire.trace.ExceptionHandler;

/**
 * The launcher: tabs Defaults, Contacts and Get Tones.
 */
public class ringo extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);

		// Prefs.isExpired only reports what this check finds.
		Prefs.checkForExpiry(this);
		EPLog.setLogFilePath(this);
		if (Utils.enableMediaWatchdog()) {
			startService(new Intent(this, MediaWatchdogService.class));
		}

		TabHost tabHost = getTabHost();
		// Tabs appear in the order added, and each tab's content is an activity started from its
		// intent.
		tabHost.addTab(tabHost.newTabSpec("defaults").setIndicator("Defaults")
				.setContent(new Intent(this, DefaultTabControls.class)));
		tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("Contacts")
				.setContent(new Intent(this, FriendsFastTabList.class)));
		tabHost.addTab(tabHost.newTabSpec("tones").setIndicator("Get Tones")
				.setContent(new Intent(this, GetRingtones.class)));
	}
}
