/*
 * Drives AudioService directly through onStartCommand with play intents and listens to its local
 * state and error broadcasts. setUp makes every data source last 1000 ms and prepare at once. So
 * one idle of the main looper finishes preparation, and idling 1000 ms reaches completion. Each
 * broadcast becomes one string in received, and tests compare the exact sequence. Playlists are
 * built from asset file names, which are passed as both of the first two track arrays.
 */
package com.music.BadshahSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String INDEX = "com.music.BadshahSongs.extra.TRACK_INDEX";
    /**
     * One entry per broadcast: the error message when there is one, otherwise the state extra.
     */
    private final List<String> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source the player is given lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        final IntentFilter filter = new IntentFilter("com.music.BadshahSongs.broadcast.STATE_CHANGED");
        filter.addAction("com.music.BadshahSongs.broadcast.ERROR");
        // All of an intent's categories must be in the filter for it to match, so DEFAULT is
        // listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String error = intent.getStringExtra("com.music.BadshahSongs.extra.ERROR_MESSAGE");
                received.add(error != null ? error : intent.getStringExtra("com.music.BadshahSongs.extra.STATE"));
            }
        }, filter);
    }

    private static Playlist playlist(final String id, final String... files) {
        // The third track array is all empty strings, every type is "asset", and all tracks share
        // the folder set below.
        final String[] empty = new String[files.length];
        final String[] types = new String[files.length];
        Arrays.fill(empty, "");
        Arrays.fill(types, "asset");
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Songs");
        expander.folder = "Audio501878/playlist_0";
        return expander.addTracks(files, files, empty, types).build();
    }

    private void play(final Playlist playlist, final int index) {
        service.setPlaylist(playlist);
        // Flags 0, start id 1. The main looper is then idled so that zero-delay preparation and
        // its broadcasts finish before any assertion.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        // Cleared first so that only broadcasts from completion are seen; 1000 ms is the track
        // duration set in setUp.
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playPreparesThenPlaysTheAssetTrack() {
        play(playlist("a", "track1.mp3", "track2.mp3"), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), received);
        assertEquals("track2.mp3", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void completionReplaysUnderOneTrackAndStopsAfterTheLastTrackUnderOff() {
        final Playlist playlist = playlist("a", "track1.mp3", "track2.mp3");
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(playlist, 0);
        // Under ONE_TRACK, completion prepares and plays the same track again, and the index stays
        // 0.
        playToEnd();
        assertEquals(Arrays.asList("Preparing", "Playing"), received);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Index 1 is the last of two tracks, so under OFF completion only reports Stopped and the
        // position becomes -1.
        play(playlist, 1);
        playToEnd();
        assertEquals(Arrays.asList("Stopped"), received);
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackThatCannotBeOpenedStopsWithError() {
        play(playlist("a", "missing.mp3"), 0);

        // For a missing asset, Stopped arrives before the error message formatted with the file
        // name.
        assertEquals(Arrays.asList("Stopped",
                service.getString(R.string.error_unable_to_play_track, "missing.mp3")), received);
    }

    @Test
    public void playForAnUnloadedPlaylistLoadsItThenPlays() {
        // The load intent travels as a PendingIntent inside a play request for playlist "b", which
        // the service does not have.
        final Intent load = Audio501878_PlaylistManager.createLoadIntent(service, "Audio501878_playlist.json");
        final Intent request = new Intent(service.getPlayAction()).putExtra(INDEX, 1)
                .putExtra("com.music.BadshahSongs.extra.PLAYLIST_ID", "b")
                .putExtra("com.music.BadshahSongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(request, 0, 1);
        // Instead of playing, the service starts the load and stays stopped until the playlist
        // arrives.
        assertEquals(load.getAction(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Delivering playlist "b" resumes the pending request, which plays index 1.
        AudioService.onPlaylistLoaded(playlist("b", "track1.mp3", "track2.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals("track2.mp3", service.getNowPlayingText());
    }
}
