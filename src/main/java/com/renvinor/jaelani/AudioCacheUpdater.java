package com.renvinor.jaelani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renvinor.jaelani.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one. SET_DOWNLOADED
 * marks KEY as cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the file's, else a new one), saves that map to its file and broadcasts SAVED,
 * CANCELLED or ERROR with all the extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.renvinor.jaelani.extra.";
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.renvinor.jaelani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setCached(key, true);
			map.setFilename(key, new File(path).getName());
			map.setStatus(key, CacheState.DOWNLOADED);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				map.save(this, filename);
				result = "SAVED";
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.renvinor.jaelani.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		broadcastManager.sendBroadcast(broadcast);
	}
}
