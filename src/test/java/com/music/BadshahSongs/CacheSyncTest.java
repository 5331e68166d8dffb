/*
 * Registers a cache map holding one DOWNLOADED track whose file exists and one merged track whose
 * file is missing. It then runs the activity, whose cache sync checks both paths. The sync runs
 * asynchronously, so the test polls up to 100 times, 10 ms apart, until track1 turns merged. The
 * map is unregistered before the assertions so the registration ends even on failure. Track1 keeps
 * DOWNLOADED and becomes merged, while track2 loses merged.
 */
package com.music.BadshahSongs;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The activity's cache sync, run when it binds the cache service, checks the cached files of its
 * tracks on storage.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {

    @Test
    public void syncMarksPresentDownloadsMergedAndMissingFilesNot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A real temp file stands for the present download, and appending ".gone" gives a path
        // with no file.
        final File present = File.createTempFile("track", ".mp3");
        final AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setItemPath("track1.mp3", present.getAbsolutePath());
        cache.setStatus("track1.mp3", CacheItem.CacheStatus.DOWNLOADED);
        cache.setItemPath("track2.mp3", present.getAbsolutePath() + ".gone");
        cache.setMerged("track2.mp3", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        final ActivityController<Audio501878> controller = Robolectric.buildActivity(Audio501878.class).setup();
        host.settle();
        // The playlist is in now: the next start binds the cache service again and syncs.
        controller.pause().stop().restart().start().resume();
        for (int i = 0; i < 100 && !cache.getItem("track1.mp3").merged; i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);

        assertTrue(cache.getItem("track1.mp3").merged);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus("track1.mp3"));
        assertFalse(cache.getItem("track2.mp3").merged);
    }
}
