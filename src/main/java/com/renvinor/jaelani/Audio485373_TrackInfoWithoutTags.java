/*
 * Runnable that fills the screen's track-info fields from the item alone, with blank artist,
 * album, year and shoutcast, then refreshes the playback UI, marks track info as showing and shows
 * dialog 2 after removing dialog 3.
 */
package com.renvinor.jaelani;

final class Audio485373_TrackInfoWithoutTags implements Runnable {
	final Audio485373 audio;

	final AudioItem item;

	Audio485373_TrackInfoWithoutTags (Audio485373 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// ----------------------------------------------------------------------
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.hideRefreshItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updatePlaybackUi();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
