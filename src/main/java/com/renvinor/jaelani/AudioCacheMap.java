package com.renvinor.jaelani;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.renvinor.jaelani.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: maps a track's location to its CacheItem. It is kept in an app-private
 * JSON file by AudioCacheSaver and read back by AudioCacheLoader; the saver reads it on its own
 * thread while the service changes it, hence the concurrent map.
 */
public class AudioCacheMap {
	/**
	 * A shared map that stays empty; AudioCacheService replaces it before recording anything.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Told whether the file at path to, cached for location from, was deleted.
	 */
	public interface DeleteResultListener {
		void onDeleteResult(String from, String to, boolean success);
	}

	public CacheStatusListener statusListener;
	public DeleteResultListener deleteListener;
	private final Map<String,CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem find(String key) {
		return key != null ? items.get(key) : null;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean contains(String key) {
		return find(key) != null;
	}

	/**
	 * An unknown location gives an empty item.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String key) {
		CacheItem item = find(key);
		return item != null && item.cached;
	}

	public CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * Every call is reported to statusListener.
	 */
	public void setStatus(String key, CacheState status) {
		obtain(key).state = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public void setCached(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	public void setFilename(String key, String filename) {
		obtain(key).filename = filename;
	}

	public void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/**
	 * The directory that holds the downloaded files: "audio" in the app's cache directory, so the
	 * system may remove them when space runs low.
	 */
	public String getCacheDirectory() {
		return new File(ConnectionUtils.context.getCacheDir(), "audio").getPath();
	}

	/**
	 * A new, unique file name for a download of the location, keeping the extension of its URL.
	 */
	public String generateFilename(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
	}

	/**
	 * The full path of the location's file in the cache directory, or "" when it has none. A key
	 * that is not in the map is taken as a file name, since the screens pass CacheItem.filename.
	 */
	public String getFilePath(String key) {
		CacheItem item = find(key);
		String filename = item != null ? item.filename : key;
		return filename != null && filename.length() > 0 ? new File(getCacheDirectory(), filename).getPath() : "";
	}

	/**
	 * Brings the entries of other into this map; where both know a location, the entry of other
	 * wins unless only this map's entry is cached. When both are cached under different files,
	 * this map's file is deleted and the result told to deleteListener.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
			final String key = entry.getKey();
			CacheItem item = entry.getValue();
			CacheItem mine = items.get(key);
			if (mine != null && mine.cached) {
				if (!item.cached) {
					continue;
				}
				if (mine.filename != null && !mine.filename.equals(item.filename)) {
					final String path = getFilePath(key);
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onFileDeleted(boolean success) {
							if (deleteListener != null) {
								deleteListener.onDeleteResult(key, path, success);
							}
						}
					}).execute(path);
				}
			}
			items.put(key, item);
		}
	}

	/**
	 * Reads a map from the app-private file; a missing file throws FileNotFoundException.
	 */
	/* package protected */ static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.cached = value.getBoolean("cached");
			item.filename = value.optString("filename", null);
			item.state = CacheState.valueOf(value.getString("state"));
			item.progress = value.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Writes the map to the app-private file, replacing it.
	 */
	/* package protected */ void save(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("filename", item.filename)
					.put("state", item.state.name()).put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
