package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485375$19 implements Runnable {
   final Audio485375 this$0;

   Audio485375$19(Audio485375 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Closes dialog 3 and shows a long toast; no track info fields are touched.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
