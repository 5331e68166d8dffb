/*
 * Saves one registered cache map per intent on the IntentService worker thread, so saves never
 * overlap. The map is found by file name in AudioCacheService, so it must be registered before the
 * save is requested. Success or failure is reported only by a local broadcast carrying the file
 * name. createNotification is shared with AudioCacheUpdater, so both show the same foreground
 * notification.
 */
package com.music.BadshahSongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * directory and broadcasts SAVED or ERROR with the file name. It is started as a foreground
 * service, so it holds the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0xCAC1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static @NonNull Notification createNotification(@NonNull Context context) {
        // The notification has no content text, only the app's name as title and a system download
        // icon, and its timestamp is hidden.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Called before any disk work, since a service started in the foreground must call
        // startForeground promptly.
        startForeground(NOTIFICATION_ID, createNotification(this));
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = "com.music.BadshahSongs.AudioCacheSaver.broadcast.SAVED";
        try {
            AudioCacheService.getCache(fileName).save(this, fileName);
        } catch (IOException e) {
            action = "com.music.BadshahSongs.AudioCacheSaver.broadcast.ERROR";
        }
        // Passing true also removes the notification, and this happens before the broadcast on
        // both outcomes.
        stopForeground(true);
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
