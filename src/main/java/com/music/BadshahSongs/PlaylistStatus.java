/*
 * States of loading, expanding and saving a playlist: in progress, done, failed or cancelled.
 */
package com.music.BadshahSongs;

/**
 * What the playlist manager is doing or last did with the playlist.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
