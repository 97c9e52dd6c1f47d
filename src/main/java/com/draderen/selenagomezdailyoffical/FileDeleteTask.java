/*
 * Runs the deletes in doInBackground and hands the combined result to the callback in
 * onPostExecute on the main thread.
 */
package com.draderen.selenagomezdailyoffical;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it whether all of them were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // &= does not short-circuit, so every path is tried even after one fails. With no paths,
        // the result stays true.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
