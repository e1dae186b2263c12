/*
 * Gives a lazily created shared instance whose method returns the path of external storage's
 * public notifications directory.
 */
package com.zallalix.ringo;

import android.os.Environment;

/**
 * Storage locations that depend on the platform version.
 */
public class VersionedUtils {
	private static VersionedUtils sInstance;

	public static VersionedUtils getInstance() {
		// Created on the first call and reused after that.
		if (sInstance == null) {
			sInstance = new VersionedUtils();
		}
		return sInstance;
	}

	/**
	 * The shared notifications directory of external storage, where SMS tones are kept.
	 */
	String notificationsDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getPath();
	}
}
