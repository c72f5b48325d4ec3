/*
 * Wraps one file deletion in an AsyncTask; execute must be given the path as its first argument,
 * because only paths[0] is used.
 */
package com.beltetra;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given absolute path in the background and reports on the main thread
 * whether it was deleted.
 */
public class CheckTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultCallback {
        void onResult(boolean deleted);
    }

    private final ResultCallback callback;

    public CheckTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false when nothing was removed, for example when the path is missing
        // or names a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // AsyncTask calls this on the main thread, and never calls it after a cancel.
        callback.onResult(deleted);
    }
}
