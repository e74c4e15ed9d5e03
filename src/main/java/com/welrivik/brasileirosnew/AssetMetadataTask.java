/*
 * Fills a TrackData from the tags of a bundled asset: load points a MediaMetadataRetriever at the
 * asset's byte range (descriptor, start offset, length) and hands it to fromTags. The retriever is
 * released and the descriptor closed in finally, so both happen even when reading throws.
 */
package com.welrivik.brasileirosnew;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset. The descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackLoadTask<AssetFileDescriptor>
{
    public AssetMetadataTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackData load(AssetFileDescriptor afd) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromTags(retriever);
        }
        finally
        {
            retriever.release();
            afd.close();
        }
    }
}
