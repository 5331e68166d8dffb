package com.music.BadshahSongs;

/**
 * Fills the activity's track-info fields for item, then shows dialog 2.
 */
final class Audio501878$17 implements InfoCallback {
   final Audio501878 activity;
   final AudioItem item;

   Audio501878$17(Audio501878 audio501878, AudioItem item) {
      this.activity = audio501878;
      this.item = item;
   }

   @Override
   public final void onTrackDetails(TrackDetails trackDetails) {
      this.activity.removeDialog(3);
      Audio501878.access$5300(this.activity);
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
      Audio501878.access$5100(this.activity);
      // All fields and the showingTrackInfo flag are set before showDialog(2) is called.
      this.activity.showingTrackInfo = true;
      Audio501878.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
