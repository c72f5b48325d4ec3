/*
 * Exposes the generated styleable array under a fixed name for the views that read it.
 */
package com.beltetra;

/**
 * Styleable arrays read by the library-style views.
 */
public final class ResourceIds {

	public static final class StyleableIds {
		/** Index 0 is the scrim drawable (attr insetForeground). */
		public static int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
