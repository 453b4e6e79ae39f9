/*
 * Runs one deletion through AsyncTask. doInBackground computes the outcome on the worker thread,
 * and onPostExecute hands it to the callback on the main thread, or drops it when no callback was
 * given.
 */
package com.mivorio.dev794332.app951468;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread. A file that is already gone counts as deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read, so execute must be called with at least one path.
        File f = new File(paths[0]);
        return f.delete() || !f.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
