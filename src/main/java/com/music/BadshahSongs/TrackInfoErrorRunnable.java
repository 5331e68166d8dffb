/*
 * removeDialog, unlike dismissDialog, also drops the cached dialog, so the next showDialog builds
 * a new one.
 */
package com.music.BadshahSongs;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
   final Audio501878 activity;

   TrackInfoErrorRunnable(Audio501878 audio501878) {
      this.activity = audio501878;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio501878.PROGRESS_DIALOG_ID);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
