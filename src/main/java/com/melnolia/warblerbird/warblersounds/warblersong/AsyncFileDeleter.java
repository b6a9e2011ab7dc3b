/*
 * Deletes each given path on AsyncTask's background thread and ANDs the results, so a single
 * failed delete makes the whole result false. onPostExecute then hands that Boolean to the
 * callback on the main thread.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports, on the main thread,
 * whether all of them were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // Using &= instead of && keeps the loop going after a failure, so every path is still
            // tried. An empty paths array leaves the result true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
