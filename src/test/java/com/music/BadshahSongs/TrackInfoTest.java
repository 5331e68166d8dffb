/*
 * Each lookup is chosen through onContextItemSelected with a RoboMenuItem of group 6, the group
 * that choose() uses for Track info. The dialog's text views are read through text(), which
 * reports a hidden view as "(hidden)", so an assertion shows what was hidden rather than stale
 * text. The stream test serves a status reply from a local HttpServer and points row 4 at it, then
 * looks again after the server has stopped. parse() is also tested directly. The last test
 * recreates the activity while a lookup never ends.
 */
package com.music.BadshahSongs;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Track info from the row context menu: asset tags, live-stream status, and the status reply's parsing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Dialog text that spans lines is joined with the platform line separator, so the expected
     * strings use it too.
     */
    private static final String NL = System.lineSeparator();

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // Background work runs at once on the calling thread; results still pass through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        final Audio501878 activity = Robolectric.buildActivity(Audio501878.class).setup().get();
        host.settle();

        // Row 0's tags fill every field; they are joined with | so that one assertion checks them
        // all.
        Dialog dialog = choose(activity, 0);
        assertEquals("Tone One", text(dialog, R.id.title_text));
        assertEquals("Test Artist|Test Album|2024|A short tone", text(dialog, R.id.artist_text) + "|"
                + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.year_text) + "|"
                + text(dialog, R.id.description_text));
        // The stream status view is hidden for a track that is not a live stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Port 0 lets the system pick a free port, which is read back to build row 4's address.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Fields in order: current listeners, status, peak, max, unique listeners, bitrate,
            // then the song title. The title keeps its comma, so it takes the rest of the line.
            final byte[] body = "<html><body>3,1,9,100,2,128,Band - Song, Part 2</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Row 4's item is changed in place through the adapter, so the lookup asks this server,
        // whose status page sits at /7.html under that base address.
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(4).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            dialog = choose(activity, 4);
        } finally {
            // choose() has already idled the looper by the time the server stops, so the dialog
            // already holds the reply.
            server.stop(0);
        }
        // The station name, a blank line, then the song. Status 1 shows as Online, and the counts
        // 3, 2, 9, 100 and 128 come straight from the reply.
        assertEquals("Local Radio" + NL + NL + "Band - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        // With the server gone, the lookup gets no status: only the station name remains, both
        // status views are hidden, and the description shows again.
        dialog = choose(activity, 4);
        assertEquals("Local Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void parseReadsStatusReplyAndRejectsOthers() {
        // Upper-case tags and spaces around the title do not matter: the title is trimmed and
        // &amp; is decoded.
        final TrackInfo info = TrackInfo.parse("<HTML><body>5,0,7,50,4,64, A, B &amp; C </body></html>");
        assertEquals("5 0 7 50 4 64 A, B & C", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
        // A body that is not the number list, and a bare list with a non-number third field, both
        // give the shared empty instance itself, checked by identity.
        assertSame(TrackInfo.empty(), TrackInfo.parse("<html><body>Invalid resource</body></html>"));
        assertSame(TrackInfo.empty(), TrackInfo.parse("1,1,x,100,1,128,Song"));
    }

    @Test
    public void lookupRestoredWhileThePlaylistLoadsShowsTheTrack() {
        final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        final ActivityController<Audio501878> controller = Robolectric.buildActivity(Audio501878.class).setup();
        host.settle();
        // The lookup never ends, so its progress dialog is open when the screen rotates.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        final RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        // Row 0's lookup starts, but the executor now drops every task, so the lookup never ends.
        controller.get().onContextItemSelected(item);
        // The new screen asks the manager for the playlist again and restores the dialog before
        // it arrives; Robolectric keeps no managed dialog across recreation, so it is shown anew.
        controller.recreate().get().showDialog(3);
        AppHost.idle();
        // The dialog shown anew must show row 0's track once the playlist arrives.
        assertEquals("Track One", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Chooses Track info on a row and returns the dialog shown once the lookup is done. */
    private static Dialog choose(final Audio501878 activity, final int row) {
        // Robolectric prepares a managed dialog only when it creates it (Android does on every
        // show), so the track info dialog of the previous choice is removed first.
        activity.removeDialog(2);
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        AppHost.idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing and hold title_text, so a progress dialog left open by a
        // lookup that never finished fails here.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        return dialog;
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }
}
