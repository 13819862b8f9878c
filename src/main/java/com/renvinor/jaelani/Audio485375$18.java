package com.renvinor.jaelani;

/**
 * Fallback that opens the info dialog with only the item's title and description; every other
 * field is empty.
 */
final class Audio485375$18 implements Runnable {
   final Audio485375 this$0;
   final AudioItem val$item;

   Audio485375$18(Audio485375 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetBlink();
      // Here the dialog is prepared before the fields are assigned, the reverse of the metadata
      // listener's order.
      this.this$0.stopRefreshSpinner();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updatePlayerUi();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
