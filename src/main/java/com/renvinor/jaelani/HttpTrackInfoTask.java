/*
 * Reads the tags of a remote audio file in doInBackground with a MediaMetadataRetriever, then
 * onPostExecute hands them to the MetadataListener.
 */
package com.renvinor.jaelani;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
	private final MetadataListener listener;

	public HttpTrackInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A URL that cannot be opened is only logged, so TrackMetadata.read still runs and the
			// listener still hears onInfoLoaded.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return TrackMetadata.read(retriever);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onInfoLoaded(metadata);
	}
}
