package com.renvinor.jaelani;

// =======================================================================
final class Audio485373$16
implements DownloadHelper.DownloadListener {
	final Audio485373 audio;

	final AudioItem item;

	Audio485373$16 (Audio485373 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// ---------------------------------------------------------------------
	@Override
	public final void onMetadata (StreamMetadata result) {
		// A successful download is handed to the activity together with the item it was started
		// for.
		audio.getTrackInfo(item, result);
	}

	// ---------------------------------------------------------------------
	@Override
	public final void onPathResolved (String html, int status) {
		// Only these two error codes keep the returned text
		if (status != -3 && status != -1) {
			return;
		}
		audio.lastHtml = html;
	}
}
