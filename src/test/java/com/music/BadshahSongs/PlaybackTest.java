/*
 * Launches the activity with the real services behind AppHost and checks what the screen shows as
 * the user taps rows, pause, next, the seek bar and the stop menu. Every click or start is
 * followed by host.settle. Time passes only through idleFor on the main looper, so clock readings
 * are exact. The media provider in setUp gives 3:20 tracks and makes the row-3 link fail; the
 * second test expects that failure as the service's error text in the title.
 */
package com.music.BadshahSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Plays the shipped playlist from the screen, as a user does, with the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio501878 activity;

    @Before
    public void setUp() {
        // Every source lasts 3:20 and prepares at once; the link of row 3 fails as soon as it
        // plays, as an unreachable URL does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200000, 0);
            if (source.equals(DataSource.toDataSource("http://localhost:8080/track4.mp3"))) {
                // The error fires 1 ms into playback, with MEDIA_ERROR_IO as its extra.
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        host = new AppHost(RuntimeEnvironment.getApplication());
    }

    private void start(final Intent intent) {
        activity = Robolectric.buildActivity(Audio501878.class, intent).setup().visible().get();
        host.settle();
    }

    private void click(final View view) {
        view.performClick();
        host.settle();
    }

    private void advance(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(final int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void autoPlayTapPauseNextSeekAndStop() {
        // AutoPlayTrack 0 starts the first track as the screen opens.
        start(new Intent(RuntimeEnvironment.getApplication(), Audio501878.class).putExtra("AutoPlayTrack", 0));
        assertEquals("Track One", text(R.id.track_title));

        click(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1));
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // 200,000 ms is shown as 3:20.
        assertEquals("3:20", text(R.id.time_total));
        advance(2000);
        assertEquals("0:02", text(R.id.time_current));

        click(activity.findViewById(R.id.pause));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        advance(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));

        click(activity.findViewById(R.id.next));
        assertEquals("Track Three", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The change is reported as coming from the user at 65,000 ms, which is shown as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        host.settle();
        assertEquals("1:05", text(R.id.time_current));
        advance(2000);
        assertEquals("1:06", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
    }

    @Test
    public void linkThatFailsToPlayShowsTheServiceError() {
        start(null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling and settling first lets position 3 be laid out, because a position with no
        // bound row has no view holder.
        list.scrollToPosition(3);
        host.settle();
        click(list.findViewHolderForAdapterPosition(3).itemView);
        // 100 ms runs past the error scheduled at 1 ms.
        advance(100);

        // The title shows the service's error text naming Track Four, and the service ends
        // stopped.
        assertEquals(activity.getString(R.string.error_unable_to_play_track, "Track Four"), text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertTrue(host.service(AudioService.class).isStopped());
    }
}
