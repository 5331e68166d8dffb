/*
 * Mutable record for one cache entry whose public fields callers change in place; one shared empty
 * instance stands for a missing entry.
 */
package com.music.BadshahSongs;

import android.support.annotation.NonNull;

/**
 * One entry of the audio cache: the path of the file a URI is cached in, its status, whether that
 * file is in place (merged), its size and the playback position kept for it.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Every miss gets this same object, so writing to its public fields would change what all
     * later misses see.
     */
    private static final CacheItem EMPTY = new CacheItem("", CacheStatus.NONE, false, 0, 0);

    public @NonNull String fileName;
    public @NonNull CacheStatus status;
    public boolean merged;
    public int size;
    public int position;

    /**
     * The constructor is package-private, so code outside the package gets instances only through
     * empty().
     */
    CacheItem(@NonNull String fileName, @NonNull CacheStatus status, boolean merged, int size, int position) {
        this.fileName = fileName;
        this.status = status;
        this.merged = merged;
        this.size = size;
        this.position = position;
    }

    /**
     * The shared item returned for keys that have no entry; it is never changed.
     */
    static @NonNull CacheItem empty() {
        return EMPTY;
    }
}
