package com.renvinor.jaelani;

/**
 * Download listener bound to a single item; each result goes back to the outer class with that
 * item.
 */
final class Audio485401$16 implements DownloadHelper.DownloadListener {
	private final AudioItem item;

	Audio485401$16(Audio485401 grandparent, AudioItem item) {
		this.audio = grandparent;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onPathResolved(String newUrl, int copyLinkResultCode) {
		// Only status codes -3 and -1 carry a value to keep.
		if (copyLinkResultCode != -3 && copyLinkResultCode != -1) {
			return;
		}
		audio.lastHtml = newUrl;
	}

	private final Audio485401 audio;
}
