package com.renvinor.jaelani;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder for the playback service, holding only the state enum the playlist uses.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
