/*
 * Runs the deletes in doInBackground and hands one combined result to the callback in
 * onPostExecute, on the main thread; AudioCacheMap uses it for evicted files.
 */
package com.tellabex.rayyan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file counts as gone if it was deleted or was already missing; &= keeps trying the
            // rest after a failure, so a missing path a and an undeletable path b give false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
