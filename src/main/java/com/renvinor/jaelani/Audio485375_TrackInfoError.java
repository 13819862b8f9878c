package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485375_TrackInfoError implements Runnable {
   final Audio485375 audio;

   Audio485375_TrackInfoError(Audio485375 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      // Closes dialog 3 and shows a long toast; no track info fields are touched.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
