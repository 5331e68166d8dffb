/*
 * Exercises the playlist manager service, both through the activity's lifecycle and through load
 * and cancel intents sent directly, and reads the status it stores. setUp records every manager
 * broadcast in seen; seen(...) asserts the exact sequence since the last check and then clears it.
 * In the first test, a first start expands and saves, and each stop saves. Each later start loads
 * and then saves. Once the in-memory playlist is dropped, only the saved file restores it. The
 * direct tests check the status a load reports for missing, stale and unreadable files, and for a
 * load cancelled while still queued.
 */
package com.music.BadshahSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." or "broadcast." and a name.
     */
    private static final String PREFIX = Audio501878_PlaylistManager.actionPrefix();
    private static final String FILE = "Audio501878_playlist.json";
    /**
     * When present, its value is appended after a colon in seen.
     */
    private static final String STATUS = "com.music.BadshahSongs.PlaylistManager.extra.STATUS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getFilesDir(), FILE);
    /** Each manager broadcast as "NAME" or "NAME:STATUS". */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.resetBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(STATUS);
                // Strips the prefix and the 10 characters of "broadcast.". For example, PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                seen.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private void seen(String... expected) {
        assertEquals(Arrays.asList(expected), seen);
        seen.clear();
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsWithCurrentTrack() throws Exception {
        final AppHost host = new AppHost(app);
        final ActivityController<Audio501878> first = Robolectric.buildActivity(Audio501878.class).setup().visible();
        host.settle();
        // With no file yet, the load reports NOT_FOUND, and the playlist is then expanded and
        // saved to the file.
        seen("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(file.exists());

        ((RecyclerView) first.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        // The tapped row 2 becomes the current track, which later saves carry.
        host.settle();
        first.pause().stop();
        host.settle();
        seen("PLAYLIST_SAVED");
        first.restart().start().resume();
        host.settle();
        seen("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        first.pause().stop().destroy();
        host.settle();
        seen("PLAYLIST_SAVED");

        // As in a new process: only the saved file carries the playlist.
        Audio501878_PlaylistManager.setCurrentPlaylist(null);
        final AppHost next = new AppHost(app);
        Robolectric.buildActivity(Audio501878.class).setup().visible();
        next.settle();
        seen("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        // The index chosen by the tap survived in the saved file.
        assertEquals(2, Audio501878_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        assertEquals(PlaylistStatus.SAVED, Audio501878_PlaylistManager.readStatus(app));
    }

    private ServiceController<Audio501878_PlaylistManager> manager() {
        return Robolectric.buildService(Audio501878_PlaylistManager.class).create();
    }

    private static Intent load() {
        final Intent intent = new Intent(PREFIX + "action.LOAD", null, RuntimeEnvironment.getApplication(),
                Audio501878_PlaylistManager.class);
        return intent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", FILE);
    }

    private void assertLoadStatus(PlaylistStatus status) {
        // A fresh manager each time, on its first start command; AppHost.idle lets the load run.
        manager().withIntent(load()).startCommand(0, 1);
        AppHost.idle();
        seen("PLAYLIST_NOT_LOADED:" + status);
        assertEquals(status, Audio501878_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        assertLoadStatus(PlaylistStatus.NOT_FOUND);

        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "name").build()).save(app, FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 90,000,000 ms is 25 hours; moving the saved timestamp that far back makes the load
        // report STALE.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertLoadStatus(PlaylistStatus.STALE);

        // The file is no longer JSON, so the load reports ERROR_LOADING.
        Files.write(file.toPath(), "{not json".getBytes("UTF-8"));
        assertLoadStatus(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelStopsPendingLoad() throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "name").build()).save(app, FILE);
        final ServiceController<Audio501878_PlaylistManager> manager = manager();
        ShadowLooper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The worker looper is the one whose thread name contains the manager's class name.
            if (looper.getThread().getName().contains("Audio501878_PlaylistManager")) {
                worker = shadowOf(looper);
            }
        }
        // Pausing the worker keeps the load queued, so the cancel below arrives before it runs.
        worker.pause();
        manager.withIntent(load()).startCommand(0, 1);
        // CANCEL is sent as a second start command, with start id 2.
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 2);
        worker.unPause();
        AppHost.idle();
        // The queued load reports CANCELLED_LOADING as an ERROR broadcast instead of a result.
        seen("ERROR:CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio501878_PlaylistManager.readStatus(app));
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilExpanded() {
        final AppHost host = new AppHost(app);
        final Audio501878 activity = Robolectric.buildActivity(Audio501878.class).setup().visible().get();
        host.settle();
        // Drops the start-up broadcasts so only those caused by the refresh are checked.
        seen.clear();
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // The refresh action view stays expanded while the expansion runs and collapses once it
        // ends.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        seen("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void expansionEndingAfterTheScreenStopsReachesThePlayer() {
        final AppHost host = new AppHost(app);
        final ActivityController<Audio501878> screen = Robolectric.buildActivity(Audio501878.class).setup().visible();
        host.settle();
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        // Refresh is chosen, and then the screen stops before the expansion has settled.
        screen.get().onOptionsItemSelected(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        screen.pause().stop();
        host.settle();
        // The expanded playlist still reached the player after the screen stopped: the player
        // holds the same object as the manager's current playlist.
        assertSame(Audio501878_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }
}
