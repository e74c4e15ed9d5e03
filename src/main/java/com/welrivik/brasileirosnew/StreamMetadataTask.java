/*
 * Reads a remote file's tags on the background thread with MediaMetadataRetriever and converts
 * them with the shared fromTags rules. The result or the error reaches the callback through
 * TrackLoadTask.
 */
package com.welrivik.brasileirosnew;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url.
 */
public class StreamMetadataTask extends TrackLoadTask<String>
{
    public StreamMetadataTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackData load(String url) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(url, new HashMap<String, String>());
            return fromTags(retriever);
        }
        finally
        {
            // release frees the retriever on both the success path and the exception path.
            retriever.release();
        }
    }
}
