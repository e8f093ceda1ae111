/*
 * Runs File.delete for one path on the AsyncTask background thread and passes the boolean result
 * to a listener on the main thread.
 */
package com.velsafen.french.lessons;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
