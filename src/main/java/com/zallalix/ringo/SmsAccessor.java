/*
 * Picks an SMS-parsing implementation from the platform API level the first time it is asked for
 * one, then caches it. Below level 4 this is SmsAccessor3, and otherwise SmsAccessor4. Both
 * subclasses use the shared filters here to drop one fixed sender number and bodies that match two
 * push patterns.
 */
package com.zallalix.ringo;

import android.content.Intent;
import android.os.Build;

import java.util.Vector;

public abstract class SmsAccessor {
	
	private static SmsAccessor sInstance;
	public static SmsAccessor getInstance() {
		if (sInstance == null) {
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			EPLog.i("SmsAccessor", "instatiating for SDK " + String.valueOf(sdkVersion));
			String className;
			if (sdkVersion < 4) { //older versions of SDK use SmsAccessor3
				className = "com.zallalix.ringo.SmsAccessor3";
			} else { //newer versions of SDK use SmsAccessor4
				className = "com.zallalix.ringo.SmsAccessor4";
			}
			try {
				// Loading by name means only the chosen subclass is loaded. Any reflection failure
				// becomes an IllegalStateException.
				Class<? extends SmsAccessor> clazz = Class.forName(className).asSubclass(SmsAccessor.class);
				sInstance = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}
	
	//returns number of unpacked messages
	public abstract int unpackMessages(Intent intent, Vector<String> senders, Vector<String> bodies);
	
	public boolean isNumberToIgnore(String originatingAddress){
		if ((originatingAddress != null ) && (originatingAddress.equals("9016"))){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if the body starts with the first prefix, or starts with the second prefix and
	 * also contains the marker; a null body returns false.
	 */
	public boolean isRecognisedEmailPush(String msgBody){
		boolean walkedLikeAnEmail = false;
	
		if (msgBody != null){
			if (msgBody.startsWith("VZWNMN:")){
				walkedLikeAnEmail = true;
			} else if (msgBody.startsWith("FRM:") && msgBody.contains("MSG:x-ibm-push:")){
				walkedLikeAnEmail = true;
			}
		}
		return walkedLikeAnEmail;
	}
	
}
