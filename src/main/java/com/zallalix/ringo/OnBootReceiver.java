package com.zallalix.ringo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the boot notification and starts the media watchdog if it is enabled.
 *
 */

public class OnBootReceiver extends BroadcastReceiver {

    // Manage BOOT completed, used to start the media watchdog

    @Override
    public void onReceive(Context context, Intent intent) {

    	// The flag is read on every boot. When it is off, this receiver starts nothing.
    	if (Utils.enableMediaWatchdog() == false) {
    		return;
    	}

    	context.startService(new Intent(context, MediaWatchdogService.class));
    }   
}
