/*
 * Deletes the given paths off the main thread and hands one pass or fail flag to an optional
 * callback on the main thread.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread and reports on the main thread. The result is true only when
 * every file was deleted; a missing file counts as a failure.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting the remaining paths after a failure; with no
            // paths at all the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
