package com.renvinor.jaelani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the music controls: the toolbar theme the app theme names, and the icon and
 * text colours taken from it.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour the context's theme gives the attribute, or 0 when the theme has none.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource (such as a style) the context's theme gives the attribute, or 0 when absent.
	 */
	public static int getAttrResId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * The context with the style laid over its theme.
	 */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of the (themed) context: the colour of icons and texts on the
	 * toolbar.
	 */
	public static int getPrimaryColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour muted by the theme's disabled alpha, for controls that are off.
	 */
	public static int getSecondaryColor(Context themed, int color) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return (color & 0xffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
	}
}
