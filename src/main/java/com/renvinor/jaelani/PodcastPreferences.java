package com.renvinor.jaelani;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
public class PodcastPreferences {
	/**
	 * The player type stored by name under PLAYER_TYPE, or STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
