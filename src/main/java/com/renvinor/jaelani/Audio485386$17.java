package com.renvinor.jaelani;

final class Audio485386$17 implements MetadataListener {
   final Audio485386 this$0;
   final AudioItem val$item;

   Audio485386$17(Audio485386 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onInfoLoaded(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.stopBlink();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still opens the dialog, with empty artist, album and year.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is always cleared here, whatever the metadata holds.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // Runs after every field is assigned, so it sees this item's values.
      this.this$0.refreshPlaybackUi();
      this.this$0.showingTrackInfo = true;
      this.this$0.stopRefreshAnimation();
      this.this$0.showDialog(2);
   }
}
