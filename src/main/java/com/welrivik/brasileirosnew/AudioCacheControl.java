/*
 * Groups the cache calls by kind. Two switch to or merge whole cache files by filename, and four
 * start, queue, cancel or delete one track's download. The rest read or set a single item's
 * record: its status, saved flag, progress and file path.
 */
package com.welrivik.brasileirosnew;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the download cache, keyed by the track's URI.
 */
public interface AudioCacheControl
{
    // make the cache file with this name the current one
    void selectFile(String filename);

    // merge the cache file with this name into the current one and delete it
    void loadCache(String filename);

    boolean download(String fromUriString, boolean overwrite, boolean playAfterDownload,
                     PendingIntent autoplayIntent);

    boolean queueDownload(String fromUriString);

    void cancelDownload(String uriString);

    boolean deleteItem(String uriString);

    CacheItem getItem(String uriString);

    // true if the track is in the current cache, whatever its status
    boolean hasItem(String uriString);

    // true if the track's file has been downloaded
    boolean isDownloaded(String uriString);

    String getItemPath(String uriString);

    void setItemStatus(String uriString, CacheItem.CacheItemStatus status);

    void setItemSaved(String uriString, boolean saved);

    void setItemProgress(String uriString, int progressPercent);
}
