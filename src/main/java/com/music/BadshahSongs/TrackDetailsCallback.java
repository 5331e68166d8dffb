/*
 * Runs when a track-details lookup finishes. It closes the progress dialog, clears the activity's
 * infoTask and copies the item's title and description, plus the tags found, into the activity's
 * track-info fields. It then opens the track-info dialog. The shoutcast text and the scroll
 * position are cleared, so that part of the dialog starts blank and at the top.
 */
package com.music.BadshahSongs;

/**
 * Fills the activity's track-info fields for item, then shows the track info dialog.
 */
final class TrackDetailsCallback implements InfoCallback {
   final Audio501878 activity;
   final AudioItem item;

   TrackDetailsCallback(Audio501878 audio501878, AudioItem item) {
      this.activity = audio501878;
      this.item = item;
   }

   @Override
   public final void onTrackDetails(TrackDetails trackDetails) {
      this.activity.removeDialog(Audio501878.PROGRESS_DIALOG_ID);
      this.activity.infoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // Null details blank the artist, album and year, so values from an earlier track do not
      // remain.
      if(trackDetails != null) {
         this.activity.trackInfoArtist = trackDetails.artist;
         this.activity.trackInfoAlbum = trackDetails.album;
         this.activity.trackInfoYear = trackDetails.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      // All fields and the showingTrackInfo flag are set before the dialog is shown.
      this.activity.showingTrackInfo = true;
      // pendingItem is cleared together with the showingTrackInfo flag, before the dialog opens.
      this.activity.pendingItem = null;
      this.activity.showDialog(Audio501878.TRACK_INFO_DIALOG_ID);
   }
}
