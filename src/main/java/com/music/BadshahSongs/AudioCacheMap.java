/*
 * Holds the state of every downloaded or downloading track in an access-ordered LinkedHashMap, so
 * reading or touching an item makes it the youngest. Setters create a blank item for an unknown
 * key, so touching any key can evict the eldest once the map is past capacity. save and load use
 * the same field order, so both must change together. The directory is a static shared by all
 * maps, while capacity and listeners belong to each instance.
 */
package com.music.BadshahSongs;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by download URI, least recently used first. Past its capacity the eldest item
 * is dropped and its file deleted. AudioCacheSaver and AudioCacheLoader write and read a map as a
 * file in the app's files directory on their worker threads, so every access is synchronized.
 * Cached files go to one directory for all maps, set by setDirectory.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(@NonNull String uri, @NonNull String path, boolean isSuccess);
    }

    /**
     * With capacity 0, the first put makes the size 1, which is past capacity, so that item is
     * dropped at once and this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Empty until setDirectory runs, and createItemPath builds every path from it, so it must be
     * set first.
     */
    private static String directory = "";

    /**
     * Set by the owner after construction; while it is null, status changes go unheard.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, @Nullable DeleteListener listener) {
        deleteListener = listener;
        // The third argument true gives access order: get and put move an entry to the end, so the
        // head is always the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. Example: with capacity 2, putting a third key gives
                // size 3, so the eldest entry is removed.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().fileName;
                // Items never given a path own no file, so they are dropped without a delete or a
                // listener call.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as a successful delete.
                    boolean isSuccess = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), path, isSuccess);
                    }
                }
                // The entry is removed even when deleting its file failed, and the listener's flag
                // is then the only record of that.
                return true;
            }
        };
    }

    /**
     * Sets the directory that cached files are created in.
     */
    static void setDirectory(@NonNull File cacheDirectory) {
        directory = cacheDirectory.getAbsolutePath();
    }

    @NonNull String getDirectory() {
        return directory;
    }

    /**
     * An absent key returns CacheItem.empty() without being added, while a present key is moved to
     * the young end.
     */
    synchronized @NonNull CacheItem getItem(@Nullable String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // The entry of the key, created when there is none
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem("", CacheItem.CacheStatus.NONE, false, 0, 0);
            // This put runs removeEldestEntry, so merely creating an item can delete another
            // item's file.
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(@Nullable String key) {
        return items.containsKey(key);
    }

    /**
     * Loaded here only means the map holds an entry, whatever its status.
     */
    boolean isItemLoaded(@Nullable String key) {
        return hasItem(key);
    }

    @NonNull CacheItem.CacheStatus getStatus(@Nullable String key) {
        return getItem(key).status;
    }

    /**
     * The statusListener hears of the change only when the status differs from the old one.
     */
    synchronized void setStatus(@Nullable String key, @NonNull CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        // Setting the same status twice is silent, so listeners see each change once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                // The listener runs while this map's lock is held, so it must not wait on another
                // thread that needs this map.
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setSize(@Nullable String key, int size) {
        item(key).size = size;
    }

    synchronized void setSizeAndStatus(@Nullable String key, int size, @NonNull CacheItem.CacheStatus status) {
        item(key).size = size;
        // The size is stored before setStatus, so a listener reacting to the status already sees
        // the new size.
        setStatus(key, status);
    }

    synchronized void setMerged(@Nullable String key, boolean isMerged) {
        item(key).merged = isMerged;
    }

    synchronized void setPosition(@Nullable String key, int position) {
        item(key).position = position;
    }

    @NonNull String getItemPath(@Nullable String key) {
        return getItem(key).fileName;
    }

    synchronized void setItemPath(@Nullable String key, @NonNull String path) {
        item(key).fileName = path;
    }

    /**
     * A path in the cache directory named after the last segment of the URI. When that file
     * exists or belongs to another key, "-1", "-2", ... is put before the extension.
     */
    synchronized @NonNull String createItemPath(@NonNull String key) {
        // Example: for a key whose last segment is song.mp3, D/song.mp3 is tried first, then
        // D/song-1.mp3, then D/song-2.mp3, and so on.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // The test dot > 0 keeps a name with only a leading dot whole: .mp3 has no extension split
        // off and becomes .mp3-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(directory, name).getPath();
        for (int i = 1; !isFree(path, key); i++) {
            path = new File(directory, base + "-" + i + extension).getPath();
        }
        return path;
    }

    // A path is free for the key when it is the key's own, or nobody's and not an existing file
    private boolean isFree(String path, String key) {
        String owner = getItemKey(path);
        // A path held by another key is never reused, even when its file is gone, and a path
        // nobody owns is free only while nothing is on disk there.
        return owner.length() > 0 ? owner.equals(key) : !new File(path).exists();
    }

    /**
     * A linear scan; when two items share a path, the eldest wins. Iterating entrySet is not an
     * access, so the order stays the same.
     */
    synchronized @NonNull String getItemKey(@NonNull String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().fileName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Takes in the other map's items that this map lacks, and those whose file is in place there
     * (merged or downloaded) but not here.
     */
    synchronized void mergeFrom(@NonNull AudioCacheMap other) {
        // The other map is locked too, so its items cannot change during the copy.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem own = items.get(entry.getKey());
                // Example: own item NONE and not merged, other item merged, so the other's copy
                // replaces it; when both are cached, the own item is kept.
                if (own == null || (isCached(item) && !isCached(own))) {
                    // A new CacheItem keeps the two maps from sharing a mutable item, and the put
                    // can evict this map's eldest items.
                    items.put(entry.getKey(),
                        new CacheItem(item.fileName, item.status, item.merged, item.size, item.position));
                }
            }
        }
    }

    private static boolean isCached(CacheItem item) {
        return item.merged || item.status == CacheItem.CacheStatus.DOWNLOADED;
    }

    /**
     * Writes the items, eldest first, to the named file in the app's files directory.
     */
    synchronized void save(@NonNull Context context, @NonNull String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier file. writeUTF throws an IOException for a string over
        // 65535 encoded bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            // The write follows access order, so a reload puts items back in the same
            // least-recently-used order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.merged);
                out.writeInt(item.size);
                out.writeInt(item.position);
            }
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException, a damaged one
     * IOException or IllegalArgumentException.
     */
    static @NonNull AudioCacheMap load(@NonNull Context context, @NonNull String fileName) throws IOException {
        // The loaded map has the default capacity, so a file holding more items than that evicts
        // the earliest ones read and deletes their files, just as puts do at run time.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of 0 or below reads no items, and a file cut short throws EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                // Arguments are read in order: key, path, status, merged, size, position
                map.items.put(in.readUTF(), new CacheItem(in.readUTF(),
                    CacheItem.CacheStatus.valueOf(in.readUTF()), in.readBoolean(), in.readInt(), in.readInt()));
            }
        }
        return map;
    }
}
