package com.renvinor.jaelani;

/**
 * Download listener bound to a single item; each result goes back to the outer class with that
 * item.
 */
final class Audio485401_StatusPageListener implements DownloadHelper.DownloadListener {
	private final AudioItem item;

	Audio485401_StatusPageListener(Audio485401 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFetchFailed(String uri, int resultCode) {
		// Only the codes that mean no usable status page carry a URL to keep.
		if (resultCode != DownloadHelper.RESULT_NOT_STATUS_PAGE && resultCode != DownloadHelper.RESULT_IO_ERROR) {
			return;
		}
		audio.lastBadUrl = uri;
	}

	private final Audio485401 audio;
}
