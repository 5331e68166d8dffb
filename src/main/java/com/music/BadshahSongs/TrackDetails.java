/*
 * Plain holder for the track tags that InfoCallback.onTrackDetails receives; each field stays null
 * until its producer sets it.
 */
package com.music.BadshahSongs;

/**
 * Artist, album and year tags of a track.
 */
final class TrackDetails {
    String artist, album, year;
}
