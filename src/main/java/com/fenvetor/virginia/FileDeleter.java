package com.fenvetor.virginia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether all went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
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
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
