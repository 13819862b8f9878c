package com.renvinor.jaelani;

final class Audio485386_TagsListener implements MetadataListener {
   final Audio485386 audio;
   final AudioItem item;

   Audio485386_TagsListener(Audio485386 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown.
      audio.removeDialog(Audio485386.DIALOG_GETTING_TRACK_INFO);
      audio.stopBlink();
      audio.trackInfoTitle = item.title;
      // A null result still opens the dialog, with empty artist, album and year.
      if(metadata != null) {
         audio.trackInfoArtist = metadata.artist;
         audio.trackInfoAlbum = metadata.album;
         audio.trackInfoYear = metadata.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      // The shoutcast field is always cleared here, whatever the metadata holds.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // Runs after every field is assigned, so it sees this item's values.
      audio.refreshPlaybackUi();
      audio.showingTrackInfo = true;
      audio.stopRefreshAnimation();
      audio.showDialog(Audio485386.DIALOG_TRACKINFO);
   }
}
