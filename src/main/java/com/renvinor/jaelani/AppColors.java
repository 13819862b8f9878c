package com.renvinor.jaelani;

import android.content.Context;

/**
 * The app's accent colour and the name the share text falls back to.
 */
public final class AppColors {
	private AppColors() {
	}

	/**
	 * The theme's accent colour.
	 */
	public static int getAccentColor(Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
	}

	/**
	 * The app's name, shown when a share text has no track to name. Every accent colour gives the
	 * same name.
	 */
	public static String getAppName(Context context, int accentColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
