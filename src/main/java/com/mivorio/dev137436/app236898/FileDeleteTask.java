/*
 * Wraps File.delete in an AsyncTask. execute is given the path, doInBackground deletes the file on
 * a worker thread, and onPostExecute passes the result to the callback if one was given.
 */
package com.mivorio.dev137436.app236898;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete answers false for a missing file or a non-empty
        // directory, and that false reaches the callback.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
