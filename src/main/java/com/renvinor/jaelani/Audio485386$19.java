package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485386$19 implements Runnable {
   final Audio485386 this$0;

   Audio485386$19(Audio485386 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Closes dialog 3 and shows a long toast; no track info fields are touched.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
