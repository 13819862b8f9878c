package com.renvinor.jaelani;

final class Audio485401$18 implements Runnable {
	Audio485401$18(Audio485401 grandparent, AudioItem item) {
		this.audio = grandparent;
		this.item = item;
	}

	/**
	 * Fallback without track info: only title and description come from the item, and every other
	 * field is blanked.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();

		audio.stopRefreshAnimation();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updatePlayerUi();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final AudioItem item;
	private final Audio485401 audio;
}
