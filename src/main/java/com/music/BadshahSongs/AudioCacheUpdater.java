/*
 * Applies one late download result per intent on its worker thread: it finds the map by file name,
 * marks the item and writes the whole map back. When the map is registered, everyone holding it
 * sees the change at once. Otherwise the file is loaded, changed and saved without being
 * registered. Receivers get every extra of the request back, so they can match the result to its
 * download.
 */
package com.music.BadshahSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download finished under a cache file that is no longer the current one: the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file) gets KEY as downloaded and merged at
 * PATH and is saved. SAVED or ERROR echoes every extra of the request. It is started as a
 * foreground service, so it holds the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0xCAC2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra("com.music.BadshahSongs.extra.KEY");
        String action = "com.music.BadshahSongs.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // result is ERROR.
                map = AudioCacheMap.load(this, fileName);
            }
            // The path is set before the status, so a status listener on a registered map already
            // sees the new path.
            map.setItemPath(key, intent.getStringExtra("com.music.BadshahSongs.extra.PATH"));
            // AudioService reads the merged flag before playing a link from its cached file.
            map.setMerged(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException | IllegalArgumentException e) {
            action = "com.music.BadshahSongs.AudioCacheUpdater.broadcast.ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, KEY and PATH included.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
