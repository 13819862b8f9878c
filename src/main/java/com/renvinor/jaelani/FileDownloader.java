package com.renvinor.jaelani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. Each broadcast
 * carries the request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back to
 * AudioCacheService. The CANCEL action is handled in onStartCommand, so it reaches a running
 * download.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.renvinor.jaelani.FileDownloader.action.CANCEL";
	private static final String EXTRA = "com.renvinor.jaelani.extra.";
	/**
	 * Locations whose download is cancelled. The CANCEL intent is queued as well, behind the
	 * download it cancels, and removes the mark when its turn comes.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(from);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// The body goes to a side file first, so a failed download leaves no partial file behind.
		File part = new File(file.getPath() + ".part");
		broadcastManager.sendBroadcast(newBroadcast(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				throw new IOException("File exists: " + file);
			}
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// Compared without parameters, so "text/html; charset=utf-8" counts as text/html.
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type: " + type);
			}
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled.contains(from) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// At most two progress reports a second.
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						broadcastManager.sendBroadcast(newBroadcast(intent, "PROGRESS")
								.putExtra(EXTRA + "PROGRESS_BYTES", bytes)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled.contains(from)) {
				part.delete();
				broadcastManager.sendBroadcast(newBroadcast(intent, "CANCELLED"));
			} else if (!part.renameTo(file)) {
				throw new IOException("Cannot write " + file);
			} else {
				broadcastManager.sendBroadcast(newBroadcast(intent, "DOWNLOADED"));
			}
		} catch (IOException e) {
			part.delete();
			broadcastManager.sendBroadcast(newBroadcast(intent, "ERROR")
					.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent newBroadcast(Intent request, String event) {
		Intent intent = new Intent("com.renvinor.jaelani.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
