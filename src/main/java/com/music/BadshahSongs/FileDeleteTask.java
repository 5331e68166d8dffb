/*
 * AsyncTask whose doInBackground deletes each path and whose onPostExecute passes the combined
 * result to a DeleteCallback.
 */
package com.music.BadshahSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports to the callback on the main thread
 * whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean isSuccess);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isSuccess = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is still tried; one false makes the
            // result false, and no paths at all gives true.
            isSuccess &= new File(path).delete();
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onComplete(isSuccess);
    }
}
