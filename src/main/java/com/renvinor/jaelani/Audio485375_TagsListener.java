package com.renvinor.jaelani;

final class Audio485375_TagsListener implements MetadataListener {
   final Audio485375 audio;
   final AudioItem item;

   Audio485375_TagsListener(Audio485375 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown.
      audio.removeDialog(3);
      audio.resetBlink();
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
      audio.updatePlayerUi();
      audio.showingTrackInfo = true;
      audio.stopRefreshSpinner();
      audio.showDialog(2);
   }
}
