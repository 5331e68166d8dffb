package com.music.BadshahSongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio501878$19 implements Runnable {
   final Audio501878 activity;

   Audio501878$19(Audio501878 audio501878) {
      this.activity = audio501878;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
