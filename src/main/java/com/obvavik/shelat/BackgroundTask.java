package com.obvavik.shelat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class BackgroundTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread once the files are deleted.
     */
    public interface TaskCallback {
        void onComplete(boolean success);
    }

    private final TaskCallback callback;

    public BackgroundTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onComplete(success);
    }
}
