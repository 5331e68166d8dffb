/*
 * Holds only ResultListener; onResult receives the parsed TrackInfo, and onStatus receives a URL
 * with a code.
 */
package com.music.BadshahSongs;

/**
 * Holds the listener type through which a live stream's status lookup reports back.
 */
final class TrackInfoFetcher {

    /** Receives the lookup result, and the status of a request to the given url. */
    interface ResultListener {
        void onResult(TrackInfo trackInfo);

        void onStatus(String url, int requestCode);
    }
}
