/*
 * Turns the flash LED on and off through the camera's torch mode and holds the camera between
 * turnOnFlash and turnOffFlash. The three entry points are synchronized on the object and share
 * that one held camera.
 */
package com.zallalix.ringo;

import android.hardware.Camera;

import java.util.List;

/**
 * Used from SDK 5: switches the camera's flash LED through its torch mode. The camera is held
 * only while the flash is on.
 */
class FlashControl5 extends FlashControl {
	static final String TAG = "FlashControl5";

	private Camera mCamera;

	@Override
	synchronized boolean canControlFlash() {
		// Borrows a camera when none is held and releases it after reading the modes, so a check
		// never leaves the camera open.
		Camera camera = (mCamera != null) ? mCamera : openCamera();
		if (camera == null) {
			return false;
		}
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		if (camera != mCamera) {
			camera.release();
		}
		return (modes != null) && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	@Override
	synchronized void turnOnFlash() {
		if (mCamera == null) {
			// Opens the camera again after every turnOffFlash, because that call releases the
			// camera and clears the field.
			mCamera = openCamera();
		}
		if (mCamera != null) {
			setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mCamera.startPreview();
		}
	}

	@Override
	synchronized void turnOffFlash() {
		if (mCamera != null) {
			setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void setFlashMode(String mode) {
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(mode);
		mCamera.setParameters(parameters);
	}

	/**
	 * Returns null when there is no camera or another app holds it.
	 */
	private static Camera openCamera() {
		try {
			return Camera.open();
		} catch (RuntimeException e) {
			EPLog.e(TAG, "Camera.open failed", e);
			return null;
		}
	}
}
