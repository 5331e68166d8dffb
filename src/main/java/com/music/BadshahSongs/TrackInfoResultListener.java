/*
 * Ties one item to the activity's lookup callbacks: onResult shows the info for that item, and
 * onStatus records the reported URL in the activity's lastHtml for selected codes.
 */
package com.music.BadshahSongs;

/**
 * Receives the track-info lookup result for one item and passes it, with that item, to
 * Audio501878.showTrackInfo.
 */
final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
   final AudioItem item;
   final Audio501878 activity;

   TrackInfoResultListener(Audio501878 audio, AudioItem item) {
      super();
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo trackInfo) {
      this.activity.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onStatus(String url, int requestCode) {
      // Only statuses -3 and -1 store the url in lastHtml; all other statuses are ignored.
      if(requestCode == -3 || requestCode == -1) {
         this.activity.lastHtml = url;
      }

   }
}
