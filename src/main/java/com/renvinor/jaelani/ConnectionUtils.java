package com.renvinor.jaelani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand. AudioCacheService hands over the
 * application context when it is created; the cache directory is taken from it too.
 */
public final class ConnectionUtils {
	/* package protected */ static Context context;

	/* package protected */ static void init(Context context) {
		ConnectionUtils.context = context.getApplicationContext();
	}

	/**
	 * True while the active network is connected.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True while the active network is a connected Wi-Fi network.
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
