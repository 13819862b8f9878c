package com.renvinor.jaelani;

/**
 * Hears the tags that AssetMetadataTask or HttpTrackInfoTask read, on the main thread.
 */
public interface MetadataListener {
	/** @param metadata never null; a file that can't be read has no tags */
	void onInfoLoaded(TrackMetadata metadata);
}
