/*
 * Checks Playlist without any screen: the index that next and previous return under each repeat
 * mode, the walk through a shuffle order, a save and load round trip through PlaylistLoader, and
 * loads that fail or are cancelled. Every playlist comes from build(), which runs a
 * PlaylistExpander over the same five tracks, so the expected indices run from 0 to 4.
 */
package com.music.BadshahSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The title, description and type arrays are shorter than the five tracks; the load test
     * expects item 2, given the third type, to load as a live stream, and item 4, past the titles,
     * to have an empty title.
     */
    private static Playlist build(int current, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.setTracks(new String[]{"a.mp3", "http://localhost/b.mp3", "http://localhost/live", "d.mp3", "e.mp3"},
                new String[]{"A", "B"}, new String[]{"dA"}, new String[]{"asset", "link", "stream"});
        expander.currentIndex = current;
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        expander.folder = "Audio501878/playlist_0";
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // A null repeat mode at index 4, the last of five: both kinds of advance give -1 and the
        // cursor stays at 4.
        final Playlist off = build(4, null, null);
        assertEquals(-1, off.next(Playlist.Advance.COMPLETED));
        assertEquals(-1, off.next(Playlist.Advance.MANUAL));
        assertEquals(4, off.getCurrentIndex());
        // Previous from 0 also gives -1 without moving, which the next call shows by giving 1.
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());
        assertEquals(1, off.next(Playlist.Advance.COMPLETED));

        final Playlist one = build(4, null, Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK only a completed track repeats; a manual next wraps from 4 to 0, and
        // previous then wraps from 0 back to 4.
        assertEquals(4, one.next(Playlist.Advance.COMPLETED));
        assertEquals(0, one.next(Playlist.Advance.MANUAL));
        assertEquals(4, one.previous());

        final Playlist all = build(4, null, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, all.next(Playlist.Advance.COMPLETED));
        assertEquals(4, all.previous());

        // With no current track (-1), next starts at the first track and previous at the last, 4.
        final Playlist none = build(-1, null, null);
        assertEquals(0, none.next(Playlist.Advance.MANUAL));
        none.setCurrentIndex(-1);
        assertEquals(4, none.previous());
    }

    @Test
    public void shuffledPlaylistFollowsShuffleOrderFromCurrentTrack() {
        final Playlist p = build(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        final ArrayList<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        assertEquals(3, (int) p.shuffleOrder.get(0));
        // The order begins with track 3, so under OFF nothing comes before it and previous gives
        // -1; next and previous then move along the order, not along the indices.
        assertEquals(-1, p.previous());
        assertEquals((int) p.shuffleOrder.get(1), p.next(Playlist.Advance.MANUAL));
        assertEquals(3, p.previous());
        // Under ALL_TRACKS, previous from the head of the order wraps to its last entry.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals((int) p.shuffleOrder.get(4), p.previous());
    }

    @Test
    public void saveAndLoadKeepTracksCursorAndModes() throws IOException {
        final Playlist p = build(2, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // position and album are set on the built playlist, so the round trip covers values the
        // expander did not supply.
        p.position = 1234;
        p.items.get(0).album = "Album";
        new Playlist.PlaylistLoader(p).save(context, "t.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        // A fresh loader reads the file by name and must end DONE with a positive timestamp; the
        // Playlist constructor then takes everything from that loader.
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        assertTrue(loader.timestamp > 0);
        final Playlist q = new Playlist(loader, context);
        assertEquals(p.items, q.items);
        assertEquals(AudioItem.Type.LIVE_STREAM, q.getItem(2).type);
        assertEquals("", q.getItem(4).title);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(1234, q.position);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(p.folder, q.folder);
        assertTrue(q.isSameAs(p));
    }

    @Test
    public void loadFailuresAndCancelling() throws IOException {
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // One loader meets both failures: a missing file gives FileNotFoundException, and a file
        // in getFilesDir that is there but is not JSON gives a plain IOException and leaves the
        // state FAILED.
        assertThrows(FileNotFoundException.class, () -> loader.load(context, "missing.json"));
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("{not json".getBytes("UTF-8"));
        }
        final IOException e = assertThrows(IOException.class, () -> loader.load(context, "bad.json"));
        assertFalse(e instanceof FileNotFoundException);
        assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);

        final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(build(0, null, null));
        cancelled.save(context, "c.json");
        // The state is set to CANCELLED before load, and load must keep it so, although the file
        // was just saved and is valid.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "c.json");
        assertTrue(cancelled.isCancelled());

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
