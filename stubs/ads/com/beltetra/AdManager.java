package com.beltetra;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ads and does nothing, so
 * that the screens' ad calls run. The ad layout stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would load an ad into the screen's ad layout (R.id.contentAdLayout); does nothing here.
	 */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would refresh the ads when a screen comes back (onRestart); does nothing here.
	 */
	public static void refresh() {
	}
}
