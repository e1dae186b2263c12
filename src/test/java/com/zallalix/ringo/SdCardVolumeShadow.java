/*
 * Replaces MediaStore.getVolumeName in tests: a path under the external storage directory reports
 * the primary external volume, and any other path the internal one.
 */
package com.zallalix.ringo;

import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Robolectric has no storage volumes, so MediaStore puts every file on the internal volume; on
 * the phone, a file on the SD card is on the primary external volume.
 */
@Implements(MediaStore.class)
public class SdCardVolumeShadow extends ShadowMediaStore {

	@Implementation
	protected static String getVolumeName(File path) {
		boolean onSdCard = path.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
		return onSdCard ? MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_INTERNAL;
	}
}
