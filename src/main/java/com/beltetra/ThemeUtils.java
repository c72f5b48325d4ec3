/*
 * Static helpers that each read one attribute from a context's theme: either a style resource to
 * wrap a context in, or a colour with a fallback. Every lookup obtains a one-entry TypedArray and
 * recycles it before returning, so callers hold nothing afterwards.
 */
package com.beltetra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme (R.attr.toolbar_theme) and its colours for the player controls.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource a theme attribute refers to, e.g. the style of R.attr.toolbar_theme; 0 when the
	 * context's theme does not set the attribute.
	 */
	public static int getAttributeResourceId(Context context, int attrId) {
		// Index 0 is attrId, the only attribute requested. Every obtainStyledAttributes call must
		// be followed by recycle.
		TypedArray values = context.obtainStyledAttributes(new int[] { attrId });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/**
	 * The context with the theme laid over its own.
	 */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour (android:textColorPrimary) of the context's theme.
	 */
	public static int getTextColor(Context context) {
		// Falls back to black when the theme defines no primary text colour.
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The colour of the theme's icons (colorControlNormal); fallbackColor when the theme sets none.
	 */
	public static int getIconTintColor(Context context, int fallbackColor) {
		return getColor(context, R.attr.colorControlNormal, fallbackColor);
	}

	private static int getColor(Context context, int attrId, int fallbackColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attrId });
		int color = values.getColor(0, fallbackColor);
		values.recycle();
		return color;
	}
}
