/*
 * Each test starts a fresh Audio501878 through start() and reads the state back from what the
 * screen shows: the repeat indicator's drawable resource and tint, toasts, the options menu's
 * checked items and, for playback, the AudioService reached through AppHost. Modes are changed by
 * indicator taps or options menu items. The restart test expects them to be kept from one activity
 * instance to the next.
 */
package com.music.BadshahSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shuffle and repeat modes as a user meets them: indicator taps, options menu, restart, playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShuffleRepeatTest {
    private AppHost host;

    @Before
    public void setUp() {
        // Every data source the player is given lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new AppHost(RuntimeEnvironment.getApplication());
    }

    private ActivityController<Audio501878> start() {
        final ActivityController<Audio501878> controller = Robolectric.buildActivity(Audio501878.class);
        controller.setup().visible();
        host.settle();
        return controller;
    }

    private static int icon(final Audio501878 activity) {
        // getCreatedFromResId names the drawable resource the indicator now shows, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void repeatTapsCycleIconAndToastsBackToOff() {
        final Audio501878 activity = start().get();
        final ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // The tint while repeat is off; the icon alone cannot tell off from repeat all.
        final Object offTint = repeat.getColorFilter();
        final List<String> seen = new ArrayList<>();
        final List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            seen.add(ShadowToast.getTextOfLatestToast());
            icons.add(icon(activity));
            // Only the first tap's tint is compared with off here; the final assertion shows that
            // the third tap brings the off tint back.
            if (i == 0) {
                assertNotEquals(offTint, repeat.getColorFilter());
            }
        }
        assertEquals(Arrays.asList(activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)), seen);
        // Repeat all and off share one icon, so after the third tap only the tint, checked next,
        // shows that repeat is off.
        assertEquals(Arrays.asList(R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp), icons);
        assertEquals(offTint, repeat.getColorFilter());
    }

    @Test
    public void menuChoicesSurviveRestartAndShowChecked() {
        final ActivityController<Audio501878> first = start();
        // Both modes are chosen from the first activity's options menu, and that activity is then
        // destroyed; the next one must show both with no new input.
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        first.pause().stop().destroy();

        final Audio501878 activity = start().get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity));
        final Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so that the checked states are refreshed from
        // the current modes before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // Tapping the shuffle indicator turns shuffle off, and the menu, prepared again, must
        // follow.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void nextUnderShuffleFollowsShuffleOrder() {
        final Audio501878 activity = start().get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        final ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        final Object offTint = shuffle.getColorFilter();
        // Shuffle goes on while row 1 plays; the toast and a tint that differs from the off tint
        // confirm it.
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        final AudioService service = host.service(AudioService.class);
        // A copy taken now; the loop must reproduce it exactly, so the order has to stay fixed
        // while the tracks play.
        final List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);

        // The tapped track leads the new order; each next plays the following entry.
        final List<Integer> played = new ArrayList<>(Arrays.asList(1));
        // One press of next for each remaining entry: order.size() - 1 presses, each settled and
        // checked to be playing.
        for (int i = 1; i < order.size(); i++) {
            activity.findViewById(R.id.next).performClick();
            host.settle();
            assertTrue(service.isPlaying());
            played.add(service.getPlaylist().getCurrentIndex());
        }
        assertEquals(order, played);
    }
}
