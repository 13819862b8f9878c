package com.renvinor.jaelani;

/**
 * Listener bound to one item, so the track that resolves is shown against that item.
 */
final class Audio485375$16 implements DownloadHelper.DownloadListener {
   final Audio485375 this$0;
   final AudioItem val$item;

   Audio485375$16(Audio485375 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onPathResolved(String content, int resultCode) {
      // Only result codes -3 and -1 store the content in lastBadHtml; any other code leaves it
      // unchanged.
      if(resultCode == -3 || resultCode == -1) {
         this.this$0.lastBadHtml = content;
      }

   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      this.this$0.showTrackInfoDialog(this.val$item, metadata);
   }
}
