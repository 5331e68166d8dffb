/*
 * Drives the long-press menu of playlist rows in Audio501878 to set alarm, notification and
 * ringtone sounds and to share a track. Results are checked where the system keeps them: the
 * default sound URIs from RingtoneManager, the content resolver rows behind those URIs, toasts,
 * and the services and activities started. setUp grants the storage permission and mounts external
 * storage, and the refusal tests then remove one of these at a time. choose() goes through the
 * menu as shown; chooseItem() goes straight to onContextItemSelected, which also reaches entries
 * the menu leaves out.
 */
package com.music.BadshahSongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RingtoneShareTest {
    /**
     * Prefix of the extra keys on the intent that starts the ringtone service; RINGTONE_TYPE and
     * AUDIO_ITEM are appended to it below.
     */
    private static final String SERVICE = "com.music.BadshahSongs.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio501878 activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost(app);
        activity = Robolectric.buildActivity(Audio501878.class).setup().get();
        host.settle();
    }

    private View row(final int index) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so each row
        // asked for must be on the tall 1000dp screen this class is configured with.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks the context menu entry with that title, if offered; returns the entries. */
    private List<String> choose(final int row, final int title) {
        row(row).performLongClick();
        // The row's context menu is read as the latest AlertDialog, and each label is taken
        // through the list adapter's toString. The wanted entry is clicked by its position, so a
        // title the menu lacks clicks nothing, and the returned list shows that it was absent.
        final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.add(menu.getAdapter().getItem(i).toString());
        }
        if (entries.contains(activity.getString(title))) {
            menu.performItemClick(null, entries.indexOf(activity.getString(title)), 0);
        }
        return entries;
    }

    private void chooseItem(final int group, final int index) {
        // RoboMenuItem(index) sets the item id; together with the group id, it reaches
        // onContextItemSelected as a real menu choice would.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Confirmation dialogs are support-library AlertDialogs, unlike the context menu in choose();
     * idling the main looper runs whatever the OK click posted.
     */
    private static void pressOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending request as the system's permission screen does. */
    private void answerPermission(final int result) {
        // The intent started for the permission request is answered with the extras the permission
        // screen returns: parallel arrays of names and results, here one name and the given
        // result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private Uri alarm() {
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void alarmSoundFromTheRowMenuIsACopyOfTheTrack() throws Exception {
        // Row 1 is Track Two, whose asset file is copied. The resolver row behind the new default
        // alarm must carry that title and the alarm flag, and its bytes must equal the asset's.
        choose(1, R.string.audio_context_menu_alarm_sound);
        host.settle();

        try (Cursor row = app.getContentResolver().query(alarm(), new String[]{"title", "is_alarm"}, null, null, null)) {
            row.moveToFirst();
            assertEquals("Track Two", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        assertArrayEquals(app.getAssets().open("Audio501878/playlist_0/track2.mp3").readAllBytes(),
                app.getContentResolver().openInputStream(alarm()).readAllBytes());

        // A link that can't be read (nothing serves it) fails and leaves the alarm as it was.
        final Uri before = alarm();
        choose(3, R.string.audio_context_menu_alarm_sound);
        host.settle();
        assertEquals(before, alarm());
    }

    @Test
    public void notificationSoundFromALinkIsACopyOfTheServedFile() throws Exception {
        final byte[] song = "ID3 served from this machine".getBytes();
        // Row 3's link is expected to point at this fixed address and path; the alarm test relies
        // on nothing serving that same link.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/track4.mp3", e -> {
            e.sendResponseHeaders(200, song.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        try {
            choose(3, R.string.audio_context_menu_notification_sound);
            host.settle();
        } finally {
            // The server stops before any assertion, so the copy must be complete once
            // host.settle() returns; stopping in finally frees the port even when choose throws.
            server.stop(0);
        }
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{"_display_name", "is_notification"}, null, null, null)) {
            row.moveToFirst();
            // The display name is the file name taken from the link's path.
            assertEquals("track4.mp3", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        assertArrayEquals(song, app.getContentResolver().openInputStream(sound).readAllBytes());
    }

    @Test
    public void refusalsToastAndStartNothing() {
        // Each refusal shows its reason as a toast: row 4 is a live stream, and the choice sent
        // straight with group 3 and item 9 is expected to find no track.
        choose(4, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        chooseItem(3, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // Without phone service the menu leaves out the ringtone entry, so choose() clicks nothing
        // and its label's index is -1; the choice sent directly must still be refused.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, choose(0, R.string.audio_context_menu_ringtone).indexOf("Set as ringtone"));
        chooseItem(1, 0);
        assertEquals("A ringtone needs phone service", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        // None of the refusals above may start the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void permissionResultsDecideWhetherTheSoundIsSet() {
        final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        final String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        // WRITE_SETTINGS is set to errored through app ops. Choosing a notification sound then
        // asks for confirmation, and OK opens the system screen for that setting for a result
        // instead of starting the service.
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_notification_sound);
        pressOk();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the mode is allowed, the settings screen's result is delivered, and the service
        // must start for the notification type chosen earlier.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                shadowOf(app).getNextStartedService().getIntExtra(SERVICE + "RINGTONE_TYPE", -1));

        // Storage permission: refused, then asked again through the rationale and granted.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_alarm_sound);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // getNextStartedService removes the intent it returns, so this null shows only that the
        // denial started nothing.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(1, R.string.audio_context_menu_alarm_sound);
        // While a rationale is due, nothing is requested until the rationale dialog's OK is
        // pressed.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pressOk();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // The service receives the chosen row's AudioItem as a parcelable extra; row 1 is Track
        // Two.
        final AudioItem item = shadowOf(app).getNextStartedService().getParcelableExtra(SERVICE + "AUDIO_ITEM");
        assertEquals("Track Two", item.title);
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackToasts() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track is refused with a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        choose(2, R.string.audio_context_menu_share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing from a row's menu sends that row's title in the text, here row 2.
        assertEquals("Listening to Track Three", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Each data source lasts one second and prepares at once, so tapping row 0 starts it. The
        // options menu share then names the playing track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(0).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track One", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
