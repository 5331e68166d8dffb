/*
 * AsyncTask that fetches the status page in doInBackground, parses it with TrackInfo.parse and
 * hands the result to the MetadataCallback in onPostExecute on the main thread.
 */
package com.music.BadshahSongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's /7.html page; TrackInfo.empty() on any error.
 */
final class MetadataTask extends InfoTask<String, TrackInfo> {

    private final Audio501878.MetadataCallback callback;

    MetadataTask(final Audio501878.MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            // The absolute path "/7.html" replaces the whole path of the stream URL, keeping its
            // scheme, host and port.
            connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // The server answers browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The \A delimiter makes next() return the whole body as one token; an empty body is
            // parsed as "".
            final Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return TrackInfo.parse(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo result) {
        callback.notifyOnPostExecute(result);
    }
}
