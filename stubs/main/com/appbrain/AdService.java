// Stand-in for the AppBrain ad SDK's ad service: no ad is shown; the requests are counted.
package com.appbrain;

import android.content.Context;

public class AdService {
	public int interstitialsRequested;

	public boolean showInterstitial(Context context) {
		interstitialsRequested++;
		return false;
	}
}
