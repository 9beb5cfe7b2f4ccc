/*
 * A one-shot AsyncTask: doInBackground deletes the file and onPostExecute hands the outcome to the
 * callback.
 */
package com.prirodex.djpongpongfullbassoff;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file, given by its absolute path, on a worker thread and reports on the main
 * thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used; File.delete answers false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
