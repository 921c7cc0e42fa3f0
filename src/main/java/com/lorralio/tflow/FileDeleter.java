/*
 * An AsyncTask that deletes every path it is given; the first failure doesn't stop the others, and
 * the one result goes back on the main thread.
 */
package com.lorralio.tflow;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files with the paths given to execute() on a worker thread, and hands the result to
 * its callback on the main thread: true when every file was deleted.
 */

public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // File.delete returns false for a missing file as well, so any path with nothing on it
            // makes the result false; a call with no paths gives true.
            if (!new File(path).delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // callback is called on the main thread and must not be null.
        callback.onDeleted(result);
    }
}
