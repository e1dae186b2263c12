/*
 * Picks a flash implementation by SDK level on first use and caches it in sInstance for later
 * calls. Subclasses report whether the flash can be controlled and switch it on or off.
 */
package com.zallalix.ringo;

import android.os.Build;

abstract class FlashControl {
	static FlashControl sInstance=null;
	
	public static FlashControl getInstance() {
		if (sInstance == null) {
			// Build.VERSION.SDK holds the SDK level as a string, so it is parsed; below 5
			// FlashControl4 is chosen, otherwise FlashControl5, and it is loaded by name.
			final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			EPLog.i("FlashControl","instatiating for SDK " + String.valueOf(sdkVersion));
			final String className;
			if (sdkVersion < 5) {
				className = "com.zallalix.ringo.FlashControl4";
			} 
			else {
				className = "com.zallalix.ringo.FlashControl5";
			}
			try 
			{
				Class<? extends FlashControl> clazz = 
					Class.forName(className).asSubclass(FlashControl.class);
				sInstance = clazz.newInstance();
			} 
			catch (Exception e) 
			{
				// Any reflection failure is rethrown unchecked, so getInstance either returns an
				// instance or throws.
				throw new IllegalStateException(e);
			} 
		}
		
		return sInstance;
	}
	
	abstract boolean canControlFlash();
	abstract void turnOffFlash();
	abstract void turnOnFlash();
}
