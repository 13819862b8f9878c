package com.renvinor.jaelani;

/**
 * Told of each status change of a location in an AudioCacheMap.
 */
public interface CacheStatusListener {
	void onStatusChanged(String from, CacheItem.CacheState status);
}
