/*
 * Download listener tied to one Audio485373 screen and AudioItem: received metadata is shown for
 * that item, and a failed fetch with either of two result codes stores the URI in
 * audio.lastBadUrl.
 */
package com.renvinor.jaelani;

// =======================================================================
final class Audio485373_StatusPageListener
implements DownloadHelper.DownloadListener {
	final Audio485373 audio;

	final AudioItem item;

	Audio485373_StatusPageListener (Audio485373 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// ---------------------------------------------------------------------
	@Override
	public final void onMetadata (StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	// ---------------------------------------------------------------------
	@Override
	public final void onFetchFailed (String uri, int resultCode) {
		// Only these two codes mean that the URL has no usable status page
		if (resultCode != DownloadHelper.RESULT_NOT_STATUS_PAGE && resultCode != DownloadHelper.RESULT_IO_ERROR) {
			return;
		}
		audio.lastBadUrl = uri;
	}
}
