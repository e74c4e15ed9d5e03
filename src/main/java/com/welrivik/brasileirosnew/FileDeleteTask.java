/*
 * Calls File.delete for each given path on a background thread and passes the combined result to
 * an optional callback on the main thread.
 */
package com.welrivik.brasileirosnew;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports, on the main thread, whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // A null or empty path counts as a failure, and one failure makes the whole result
            // false, but the loop goes on so the remaining files are still deleted.
            if (path == null || path.length() == 0 || !new File(path).delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onDeleteComplete(success);
    }
}
