/*
 * Callback through which a lookup hands back its TrackDetails.
 */
package com.music.BadshahSongs;

/**
 * Receives the tag details read for a track.
 */
interface InfoCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
