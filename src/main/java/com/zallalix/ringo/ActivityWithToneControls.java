/*
 * Implemented by activities so a tone row can silence all previews at once.
 */
package com.zallalix.ringo;

/**
 * An activity holding tone rows; a row asks it to stop every preview before it plays or picks.
 */
public interface ActivityWithToneControls {
	void stopTones();
}
