/*
 * Lets a test write a vibrate setting through AudioManager and read it back: setVibrateSetting
 * stores it per vibrate type and getVibrateSetting returns it.
 */
package com.zallalix.ringo;

import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager keeps no vibrate settings; this one keeps them, as the phone does.
 */
@Implements(AudioManager.class)
public class VibrateSettingsShadow extends ShadowAudioManager {
	private final Map<Integer, Integer> mSettings = new HashMap<Integer, Integer>();

	@Implementation
	protected void setVibrateSetting(int vibrateType, int vibrateSetting) {
		mSettings.put(vibrateType, vibrateSetting);
	}

	@Implementation
	protected int getVibrateSetting(int vibrateType) {
		// A type that was never set reads as VIBRATE_SETTING_OFF; a later set for the same type
		// replaces the earlier value.
		return mSettings.getOrDefault(vibrateType, AudioManager.VIBRATE_SETTING_OFF);
	}
}
