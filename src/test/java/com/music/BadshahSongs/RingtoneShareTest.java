package com.music.BadshahSongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private Application app;
    private Audio501878 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Audio501878.class).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
    }

    private void idle() {
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void choose(final int row, final int title) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(activity.getString(title))) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
        idle();
    }

    private void choose(final int group, final int index, final boolean unused) {
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void alarmSoundIsACopyOfTheTrack() throws Exception {
        choose(1, R.string.audio_context_menu_alarm_sound);
        final Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        final ShadowContentResolver.InsertStatement row =
                shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertTrue(alarm.toString().startsWith(row.getUri().toString()));
        assertTrue(row.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        final InputStream asset = app.getAssets().open("Audio501878/playlist_0/track2.mp3");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = asset.read(); b != -1; b = asset.read()) {
            bytes.write(b);
        }
        assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(
                Paths.get(row.getContentValues().getAsString(MediaStore.MediaColumns.DATA))));
    }
}
