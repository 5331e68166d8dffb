/*
 * Declares the per-item operations on the download cache, together with a listener for status
 * changes, so callers work with keys and paths rather than with a map.
 */
package com.music.BadshahSongs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The item accessors of the audio cache, keyed by download URI. AudioCacheService implements them
 * over its current AudioCacheMap.
 */
public interface AudioCacheApi {
    /**
     * Receives the key and the new status each time an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheStatus status);
    }

    /**
     * Never null, per its annotation, even for a null or unknown key.
     */
    @NonNull CacheItem getItem(@Nullable String key);

    void setItemStatus(@Nullable String key, @NonNull CacheItem.CacheStatus status);

    void setItemSize(@Nullable String key, int size);

    void setItemSizeAndStatus(@Nullable String key, int size, @NonNull CacheItem.CacheStatus status);

    void setItemMerged(@Nullable String key, boolean isMerged);

    void setItemPosition(@Nullable String key, int position);

    boolean isItemLoaded(@Nullable String key);

    boolean hasItem(@Nullable String key);

    @NonNull String getItemPath(@Nullable String key);

    /**
     * The reverse lookup, from a cached file path back to its URI key.
     */
    @NonNull String getItemKey(@NonNull String path);
}
