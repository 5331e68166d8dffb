/*
 * Drives the launcher activity through setup and visible, then lets AppHost settle the services it
 * starts. It reads the toolbar, the list rows and the player controls into one text summary,
 * prints it, and renders the decor view into a PNG. The assertions check the title, a five-item
 * playlist whose first row is Track One, and idle controls with no track and 0:00 times.
 */
package com.music.BadshahSongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its launcher does, writes target/start-screen.png and prints what the screen
 * shows. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startShowsPlaylistAndControls() throws Exception {
        // The host is built before the activity starts so the activity's binds reach the real
        // service instances.
        final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        final ActivityController<Audio501878> controller = Robolectric.buildActivity(Audio501878.class);
        final Audio501878 activity = controller.setup().visible().get();
        // settle runs after setup so that the work queued by service starts has finished before
        // the screen is read.
        host.settle();

        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final StringBuilder screen = new StringBuilder("Toolbar: " + toolbar.getTitle() + "\n");
        // Only rows that have been laid out are children, so the loop lists what is on screen, not
        // the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('\n');
        }
        screen.append("Controls: ").append(text(activity, R.id.track_title)).append(" | ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append(" | shuffle ").append(shown(activity, R.id.indicator_shuffle))
                .append(", play ").append(shown(activity, R.id.play))
                .append(", repeat ").append(shown(activity, R.id.indicator_repeat)).append('\n');
        System.out.print(screen);

        final View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the w360dp-h640dp-xhdpi qualifiers, and NATIVE graphics
        // mode makes the draw produce real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(activity.getString(R.string.Audio501878_activity_title), toolbar.getTitle().toString());
        assertEquals(5, list.getAdapter().getItemCount());
        // The summary serves as the failure message; > 0 holds because the text begins with the
        // toolbar line.
        assertTrue(screen.toString(), screen.indexOf("Row 1: Track One") > 0);
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
    }

    private static String text(final Audio501878 activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String shown(final Audio501878 activity, final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
