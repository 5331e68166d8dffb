/*
 * Reads the tags of one asset track in doInBackground and hands the four strings to the callback
 * in onPostExecute.
 */
package com.music.BadshahSongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an asset track.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {

    private final Audio501878.ResponseCallback callback;

    AssetInfoTask(final Audio501878.ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... params) {
        try {
            // Only the first descriptor is read. An unreadable stream yields four empty strings,
            // so onPostExecute can index tags 0 to 3 without a check.
            return readTags(params[0].createInputStream());
        } catch (IOException e) {
            return new String[] {"", "", "", ""};
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        callback.notifyOnPostExecute(tags[0], tags[1], tags[2], tags[3]);
    }
}
