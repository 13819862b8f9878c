package com.renvinor.jaelani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME on its worker thread into a new AudioCacheMap, registers it
 * with AudioCacheService.putCacheMap and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR,
 * each with FILENAME and MERGE_AND_DELETE. A load still running when the service is destroyed is
 * cancelled.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.renvinor.jaelani.extra.";
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				// Registered before the broadcast, since the receiver fetches it by name.
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.renvinor.jaelani.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		broadcastManager.sendBroadcast(broadcast);
	}
}
