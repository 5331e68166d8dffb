package com.music.BadshahSongs;

/**
 * Shows track info for item using only its title and description. The other fields are blanked so
 * no earlier track's values remain.
 */
final class Audio501878$18 implements Runnable {
   final AudioItem item;
   final Audio501878 activity;

   Audio501878$18(Audio501878 audio501878, AudioItem item) {
      this.activity = audio501878;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      Audio501878.access$5300(this.activity);
      Audio501878.access$5500(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio501878.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
