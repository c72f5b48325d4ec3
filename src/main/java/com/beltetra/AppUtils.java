/*
 * Static helpers that read the accent colour from a context's theme and the app's label from its
 * application info; the class cannot be instantiated.
 */
package com.beltetra;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * App-wide values the screens read.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * The accent colour (colorAccent) of the context's theme; -1 when the theme sets none.
	 */
	public static int getAccentColor(Context context) {
		// Index 0 of the one-element array is colorAccent; the array is recycled once it has been
		// read.
		TypedArray values = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	/**
	 * The app's name (its label), as the screens put it into the "listening to" share text. That
	 * text is plain, so the screen's accent colour is not part of it.
	 */
	public static String getAppName(Context context, int accentColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
