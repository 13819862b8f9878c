package com.renvinor.jaelani;

/**
 * Fallback that opens the info dialog with only the item's title and description; every other
 * field is empty.
 */
final class Audio485375_TrackInfoWithoutTags implements Runnable {
   final Audio485375 audio;
   final AudioItem item;

   Audio485375_TrackInfoWithoutTags(Audio485375 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.resetBlink();
      // Here the dialog is prepared before the fields are assigned, the reverse of the metadata
      // listener's order.
      audio.stopRefreshSpinner();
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
}
