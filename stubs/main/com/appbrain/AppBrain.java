// Stand-in for the AppBrain ad SDK: its remote settings give the defaults asked for and no ad is
// shown; an interstitial request is only counted.
package com.appbrain;

import android.content.Context;

public class AppBrain {
	private static final AppBrainSettings SETTINGS = new AppBrainSettings();
	private static final AdService ADS = new AdService();

	/**
	 * Does nothing, unlike AppBrain, which starts its SDK here.
	 */
	public static void init(Context context) {
	}

	public static AppBrainSettings getSettings() {
		return SETTINGS;
	}

	public static AdService getAds() {
		return ADS;
	}
}
