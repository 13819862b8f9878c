/*
 * Callback for a track's metadata fetch: it clears the screen's pending-fetch state and busy
 * indicators, copies the title and description from the item and the artist, album and year from
 * the metadata, then refreshes the player UI and shows dialog 2.
 */
package com.renvinor.jaelani;

final class Audio485401_TagsListener implements MetadataListener {
	Audio485401_TagsListener(Audio485401 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		// The fetch is over: like showTrackInfo, nothing is left pending for a recreated screen.
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.stopBlinking();

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updatePlayerUi();

		audio.showingTrackInfo = true;

		audio.stopRefreshAnimation();

		audio.showDialog(2);
	}

	private final AudioItem item;
	private final Audio485401 audio;
}
