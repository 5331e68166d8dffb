/*
 * doInBackground opens the URL given as the first parameter and hands the response stream to
 * readTags. It disconnects in every case, and onPostExecute passes the four resulting strings to
 * the callback.
 */
package com.music.BadshahSongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the title, album, artist and year tags at the start of a track given by URL.
 */
final class StreamInfoTask extends InfoTask<String, String[]> {

    private final Audio501878.ResponseCallback callback;

    StreamInfoTask(final Audio501878.ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            return readTags(connection.getInputStream());
        } catch (IOException e) {
            // Four empty strings on failure, so onPostExecute can index all four tags without
            // checks.
            return new String[] {"", "", "", ""};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        callback.notifyOnPostExecute(tags[0], tags[1], tags[2], tags[3]);
    }
}
