/*
 * Flash control chosen below SDK 5: it reports no flash control, and its on and off calls do
 * nothing.
 */
package com.zallalix.ringo;

class FlashControl4 extends FlashControl {

	@Override
	boolean canControlFlash() {
		return false;
	}

	@Override
	void turnOnFlash() {
	}

	@Override
	void turnOffFlash() {
	}

}
