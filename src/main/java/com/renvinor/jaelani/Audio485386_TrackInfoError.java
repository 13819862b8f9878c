package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485386_TrackInfoError implements Runnable {
   final Audio485386 audio;

   Audio485386_TrackInfoError(Audio485386 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio485386.DIALOG_GETTING_TRACK_INFO);
      // Closes dialog 3 and shows a long toast; no track info fields are touched.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
