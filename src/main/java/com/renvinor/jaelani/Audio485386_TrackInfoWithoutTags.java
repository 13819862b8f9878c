package com.renvinor.jaelani;

/**
 * Fallback that opens the info dialog with only the item's title and description; every other
 * field is empty.
 */
final class Audio485386_TrackInfoWithoutTags implements Runnable {
   final Audio485386 audio;
   final AudioItem item;

   Audio485386_TrackInfoWithoutTags(Audio485386 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio485386.DIALOG_GETTING_TRACK_INFO);
      audio.stopBlink();
      // Here the dialog is prepared before the fields are assigned, the reverse of the metadata
      // listener's order.
      audio.stopRefreshAnimation();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshPlaybackUi();
      audio.showingTrackInfo = true;
      audio.showDialog(Audio485386.DIALOG_TRACKINFO);
   }
}
