package com.music.BadshahSongs;

/**
 * Receives the track-info lookup result for one item and passes it, with that item, to
 * Audio501878.access$3300.
 */
final class Audio501878$16 implements TrackInfoFetcher.ResultListener {
   final AudioItem item;
   final Audio501878 activity;

   Audio501878$16(Audio501878 audio, AudioItem item) {
      super();
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo trackInfo) {
      Audio501878.access$3300(this.activity, this.item, trackInfo);
   }

   @Override
   public final void onStatus(String url, int requestCode) {
      // Only statuses -3 and -1 store the url in lastHtml; all other statuses are ignored.
      if(requestCode == -3 || requestCode == -1) {
         this.activity.lastHtml = url;
      }

   }
}
