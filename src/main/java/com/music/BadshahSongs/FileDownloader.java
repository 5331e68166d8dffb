/*
 * IntentService that downloads files and reports through local broadcasts. onStartCommand runs as
 * each intent arrives and only records cancellations in cancelledUris. onHandleIntent then takes
 * the queued intents one at a time on its worker thread and checks that shared set before
 * connecting and before each read. Every broadcast is built by reply, which copies all request
 * extras, and is sent by send.
 */
package com.music.BadshahSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time. It broadcasts
 * DOWNLOADING, then PROGRESS while copying and DOWNLOADED at the end, or CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with every extra of the request. The CANCEL action stops the download of
 * its FROM_URI, running or queued, and the partial file is deleted.
 */
public class FileDownloader extends IntentService {
    /**
     * This is the only action checked; a request with any other action, or none, is treated as a
     * download.
     */
    private static final String ACTION_CANCEL = "com.music.BadshahSongs.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download is to stop. CANCEL adds its URI in onStartCommand, and the download of
     * that URI removes it when it sees it. The CANCEL intent itself, handled in turn, removes any
     * that no download took.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // CANCEL must act here: onHandleIntent handles intents in order, so there it would wait
        // behind the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // Every intent, CANCEL included, still goes to super and is queued for onHandleIntent,
        // where the cancel's own set entry is cleaned up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads queued before this CANCEL have all run by now, so an entry still here
            // matched none of them; dropping it keeps it from cancelling a later request for the
            // same URI.
            cancelledUris.remove(fromUri);
            return;
        }
        // A request cancelled while still queued ends with CANCELLED before any connection or file
        // is made.
        if (cancelledUris.remove(fromUri)) {
            send(reply(intent, "com.music.BadshahSongs.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        // DOWNLOADING is sent before connecting, so a connection failure still follows it with
        // ERROR.
        send(reply(intent, "com.music.BadshahSongs.FileDownloader.broadcast.DOWNLOADING"));
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        boolean isCancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.music.BadshahSongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.music.BadshahSongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // remove both tests and clears the entry before each read, so one CANCEL stops the
                // copy within one 8192-byte read; isCancelled keeps the answer for after the loop.
                while (!(isCancelled = cancelledUris.remove(fromUri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; later
                    // ones wait for 500 ms to pass.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(reply(intent, "com.music.BadshahSongs.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.music.BadshahSongs.extra.PROGRESS_BYTES", done)
                            .putExtra("com.music.BadshahSongs.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (isCancelled) {
                file.delete();
                send(reply(intent, "com.music.BadshahSongs.FileDownloader.broadcast.CANCELLED"));
            } else {
                send(reply(intent, "com.music.BadshahSongs.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Failed checks and I/O errors alike delete what was written; the message is
            // e.toString(), e.g. "java.io.IOException: HTTP 404 Not Found".
            file.delete();
            send(reply(intent, "com.music.BadshahSongs.FileDownloader.broadcast.ERROR")
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get FROM_URI, TO_PATH and the other request extras back, which tells them
        // which download a broadcast is about.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
