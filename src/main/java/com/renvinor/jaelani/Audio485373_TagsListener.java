package com.renvinor.jaelani;

final class Audio485373_TagsListener implements MetadataListener {
	final Audio485373 audio;
	final AudioItem item;

	Audio485373_TagsListener (Audio485373 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata info) {
		// Both old dialogs go before the track info view is rebuilt, so nothing stale stays on
		// screen.
		audio.removeDialog(3);
		// The fetch is over: like showTrackInfo, nothing is left pending for a recreated screen.
		audio.pendingTrackInfoTask = null;
		audio.pendingItem = null;

		audio.stopTitleBlink();

		// Show track info
		audio.trackInfoTitle = item.title;
		// Missing info leaves artist, album and year empty rather than null. Title and description
		// always come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields must be set before this update, and the update must run before the dialog is
		// shown.
		audio.updatePlaybackUi();
		audio.showingTrackInfo = true;
		audio.hideRefreshItem();

		// Show the dialog!
		audio.showDialog(2);
	}
}
