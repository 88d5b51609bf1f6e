package com.evvelin.senanlat;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports the result on it.
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onResult(boolean deleted);
    }

    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
