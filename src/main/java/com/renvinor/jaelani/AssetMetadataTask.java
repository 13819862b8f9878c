package com.renvinor.jaelani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, opened by the caller, and closes it.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final MetadataListener listener;

	public AssetMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		TrackMetadata metadata = TrackMetadata.read(retriever);
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onInfoLoaded(metadata);
	}
}
