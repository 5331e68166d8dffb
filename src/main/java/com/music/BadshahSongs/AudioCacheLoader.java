/*
 * Handles one cache-file load per intent on the IntentService worker thread, so loads queue one
 * after another. The outcome reaches callers only through the local broadcast. The
 * MERGE_AND_DELETE flag is passed through untouched, for the receiver to act on.
 */
package com.music.BadshahSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files directory, registers the map under
 * that name with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file
 * name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = "com.music.BadshahSongs.AudioCacheLoader.broadcast.LOADED";
        try {
            // A map is registered only on success. On either failure nothing is registered, and
            // only the broadcast action differs.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            action = "com.music.BadshahSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.music.BadshahSongs.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is false when the request lacks it.
        broadcast.putExtra("com.music.BadshahSongs.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.music.BadshahSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
