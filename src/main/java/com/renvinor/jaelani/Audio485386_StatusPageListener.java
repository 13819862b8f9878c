package com.renvinor.jaelani;

/**
 * Listener bound to one item, so the track that resolves is shown against that item.
 */
final class Audio485386_StatusPageListener implements DownloadHelper.DownloadListener {
   final Audio485386 audio;
   final AudioItem item;

   Audio485386_StatusPageListener(Audio485386 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onFetchFailed(String uri, int resultCode) {
      // Only the codes that mean no usable status page store the URL in lastBadUrl; any other
      // code leaves it unchanged.
      if(resultCode == DownloadHelper.RESULT_NOT_STATUS_PAGE || resultCode == DownloadHelper.RESULT_IO_ERROR) {
         audio.lastBadUrl = uri;
      }

   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      audio.showTrackInfo(item, metadata);
   }
}
