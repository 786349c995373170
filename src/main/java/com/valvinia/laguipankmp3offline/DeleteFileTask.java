/*
 * Deletes the given paths on a background thread, then tells the callback on the main thread
 * whether every deletion succeeded.
 */
package com.valvinia.laguipankmp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;

        for (String path : paths) {
            // &= doesn't short-circuit, so each path is still tried after a failure; with no paths
            // the result is true.
            result &= new File(path).delete();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
