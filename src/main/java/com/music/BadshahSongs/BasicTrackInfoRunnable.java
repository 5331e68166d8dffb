/*
 * Finishes a track info lookup on the activity: it closes the progress dialog, clears the lookup
 * references, fills the track info fields from one AudioItem and opens the track info dialog.
 */
package com.music.BadshahSongs;

/**
 * Shows track info for item using only its title and description. The other fields are blanked so
 * no earlier track's values remain.
 */
final class BasicTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio501878 activity;

   BasicTrackInfoRunnable(Audio501878 audio501878, AudioItem item) {
      this.activity = audio501878;
      this.item = item;
   }

   @Override
   public final void run() {
      // The progress dialog is removed before the track info dialog is shown.
      this.activity.removeDialog(Audio501878.PROGRESS_DIALOG_ID);
      this.activity.infoTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The scroll offset starts over at 0 for the new text.
      this.activity.trackInfoScrollY = 0;
      // The flag is set before showDialog, so it is already true while the dialog is built.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio501878.TRACK_INFO_DIALOG_ID);
   }
}
