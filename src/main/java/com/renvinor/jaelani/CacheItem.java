package com.renvinor.jaelani;

/**
 * What the download cache knows about one track location: whether its file is cached, the name of
 * that file in the cache directory, the cache or playback state and the saved resume position.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public boolean cached;
	public String filename;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * A new item that is not cached, has no file and is in state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
