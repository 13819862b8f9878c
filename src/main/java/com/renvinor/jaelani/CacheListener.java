package com.renvinor.jaelani;

/**
 * Marks a component that keeps the download cache (AudioCacheService).
 */
public interface CacheListener {
}
