package com.renvinor.jaelani;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
public class TrackMetadata {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the retriever's data source, then releases the retriever. A data source
	 * that could not be set gives no tags.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return metadata;
	}
}
