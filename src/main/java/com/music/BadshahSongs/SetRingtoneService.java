package com.music.BadshahSongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm sound: the asset is
 * copied to the shared folder of that sound type, registered with the media store and made the
 * default of the type. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String action = "com.music.BadshahSongs.SetRingtoneService.ERROR";
        try {
            final AudioItem item = intent.getParcelableExtra("com.music.BadshahSongs.SetRingtoneService.AUDIO_ITEM");
            final String folder = intent.getStringExtra("com.music.BadshahSongs.SetRingtoneService.AUDIO_FOLDER");
            final int type = intent.getIntExtra("com.music.BadshahSongs.SetRingtoneService.RINGTONE_TYPE", -1);
            if (!item.isAsset()) {
                throw new IOException("Not an asset: " + item.uri);
            }
            final File file = copyAsset(folder + "/" + item.uri, getDirectory(type));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            action = "com.music.BadshahSongs.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the sound", e);
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The shared folder of a RingtoneManager type; any other type throws IllegalArgumentException.
     */
    private static File getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            case RingtoneManager.TYPE_ALARM:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies the asset into the directory under the asset's file name, replacing an older copy.
     */
    private File copyAsset(final String assetPath, final File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        final File file = new File(directory, new File(assetPath).getName());
        try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Adds the file to the media store as a sound of the given type, dropping any older row for
     * the same path first, and returns the new row's URI.
     */
    private Uri register(final File file, final String title, final int type) throws IOException {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Media store refused " + path);
        }
        return uri;
    }
}
