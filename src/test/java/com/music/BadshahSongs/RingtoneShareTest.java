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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RingtoneShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AppHost host;
    private Audio501878 activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost(app);
        activity = Robolectric.buildActivity(Audio501878.class).setup().get();
        host.settle();
        final IntentFilter filter = new IntentFilter("com.music.BadshahSongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.music.BadshahSongs.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.music.BadshahSongs.SetRingtoneService.", ""));
            }
        }, filter);
    }

    /** Long-presses the row and picks the context menu entry with that title, if offered. */
    private List<String> choose(final int row, final int title) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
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

    private static void pressOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void chooseItem(final int group, final int index) {
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Uri alarm() {
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void alarmSoundFromTheRowMenuIsACopyOfTheTrack() throws Exception {
        choose(1, R.string.audio_context_menu_alarm_sound);
        host.settle();

        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
        try (Cursor row = app.getContentResolver().query(alarm(), new String[]{"title", "is_alarm"}, null, null, null)) {
            row.moveToFirst();
            assertEquals("Track Two", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        assertArrayEquals(app.getAssets().open("Audio501878/playlist_0/track2.mp3").readAllBytes(),
                app.getContentResolver().openInputStream(alarm()).readAllBytes());
    }

    @Test
    public void aTrackThatIsNoAssetEndsInError() {
        choose(3, R.string.audio_context_menu_alarm_sound);
        host.settle();

        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertNull(alarm());
    }

    @Test
    public void refusalsToastAndStartNothing() {
        choose(4, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        chooseItem(3, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, choose(0, R.string.audio_context_menu_ringtone).indexOf("Set as ringtone"));
        chooseItem(1, 0);
        assertEquals("A ringtone needs phone service", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void permissionResultsDecideWhetherTheSoundIsSet() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        final String[] permissions = {WRITE_EXTERNAL_STORAGE};
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(Audio501878.SET_SOUND_ALARM, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(Audio501878.SET_SOUND_ALARM, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        // After a refusal the rationale comes first; its OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(1, R.string.audio_context_menu_alarm_sound);
        pressOk();
        assertEquals(Audio501878.SET_SOUND_ALARM, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(Audio501878.SET_SOUND_ALARM, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        final AudioItem item = shadowOf(app).getNextStartedService()
                .getParcelableExtra("com.music.BadshahSongs.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Track Two", item.title);
    }

    @Test
    public void writeSettingsScreenComesFirstWhenSettingsAreLocked() {
        final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_notification_sound);
        pressOk();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(app).getNextStartedService()
                .getIntExtra("com.music.BadshahSongs.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackToasts() {
        choose(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track Three", sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to " + ActivityNames.getName(activity, 0), sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
