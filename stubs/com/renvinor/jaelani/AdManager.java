package com.renvinor.jaelani;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that loads a banner into a screen's ad layout. The service is not
 * part of this program, so this shows no ad and the layout stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	/**
	 * Loads the banner into the layout; the layout may be null.
	 */
	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	/**
	 * Forgets the loaded banner, so the next loadAd loads a new one.
	 */
	public static void reset() {
	}
}
