/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * the asset folder and the sound type from the extras and builds the media-store flags.
 * getDirectory then picks the shared folder, and store copies the audio there through copy. The
 * broadcast action starts as ERROR and becomes RINGTONE_SET only after the default sound is set,
 * so any exception on the way leaves ERROR to be sent.
 */
package com.music.BadshahSongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm sound: the asset, or
 * the file that a link names, is copied to the shared folder of that sound type, registered with
 * the media store and made the default of the type. Broadcasts RINGTONE_SET when done, ERROR on
 * any failure.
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
            // -1 is used when the extra is absent; getDirectory then throws
            // IllegalArgumentException, which is caught below as a RuntimeException.
            final int type = intent.getIntExtra("com.music.BadshahSongs.SetRingtoneService.RINGTONE_TYPE", -1);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For a valid type exactly one of the three flags is true, so the row is listed only
            // as that kind of sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getDirectory is evaluated before store opens any stream, so an invalid type fails
            // before anything is downloaded or written.
            final Uri uri = store(item, folder, getDirectory(type), values);
            if (uri == null) {
                throw new IOException("The media store refused " + item.uri);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.music.BadshahSongs.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the sound", e);
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The shared directory of a RingtoneManager type; any other type throws
     * IllegalArgumentException.
     */
    private static String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies the asset, or the file that the link serves, under its file name into the shared
     * directory and adds it to the media store; returns the new row, or null when the media store
     * refused it. From Android 10 the media store creates the file and the copy is written
     * through it; before, the file is written first and registered by its path.
     */
    private Uri store(final AudioItem item, final String folder, final String directory,
                      final ContentValues values) throws IOException {
        // Example: an asset uri of "songs/one.mp3" gives one.mp3, and a link ending in /one.mp3
        // gives the same name; assets are opened under the folder extra.
        final String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream()) {
            // On Android 10 and later the row is inserted first, with DISPLAY_NAME and
            // RELATIVE_PATH, and the bytes go through the stream the resolver opens for it. When
            // insert returns null, nothing is copied and null is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                return uri;
            }
            // On earlier versions the public directory is created if missing, the file is written
            // there, and its path goes into DATA before the insert.
            final File parent = Environment.getExternalStoragePublicDirectory(directory);
            final File file = new File(parent, name);
            // isDirectory is checked first because mkdirs returns false when the directory already
            // exists.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Unable to create " + parent);
            }
            // An existing file of the same name in that directory is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    private static void copy(final InputStream in, final OutputStream output) throws IOException {
        // copy owns the output stream and closes it on success or failure; the input stays open
        // for the caller's try-with-resources to close.
        try (OutputStream out = output) {
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream and may fill less than the 8192-byte buffer, so
            // only count bytes are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
