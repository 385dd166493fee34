/*
 * Deletes the given paths on the AsyncTask worker thread and hands the combined result to the
 * callback on the main thread.
 */
package com.dordevia.laguenak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteResultCallback {
        void onResult(boolean result);
    }

    private final FileDeleteResultCallback callback;

    public FileDeleteTask(FileDeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that does not exist counts as deleted. The result turns false only when an
            // existing file fails to delete, so an empty path list gives true.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback may be null, in which case the result is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
