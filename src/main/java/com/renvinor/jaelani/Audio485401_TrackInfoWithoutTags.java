/*
 * Runnable that opens the track info dialog from the item alone, with the title and description
 * set and the artist, album, year and shoutcast fields blank, for use when no tags are read.
 */
package com.renvinor.jaelani;

final class Audio485401_TrackInfoWithoutTags implements Runnable {
	Audio485401_TrackInfoWithoutTags(Audio485401 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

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
