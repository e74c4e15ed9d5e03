/*
 * A mutable record of one cached track: its file name, whether the download finished, a status, a
 * progress percentage and a saved playback position; copy builds a field-by-field duplicate so a
 * snapshot and the stored entry change independently.
 */
package com.welrivik.brasileirosnew;

/**
 * One entry of an AudioCacheMap: where a track's downloaded file lives in the cache directory and
 * what is happening to it. AudioCacheMap hands out copies, so a CacheItem a caller holds does not
 * change when the map does.
 */
public class CacheItem
{
    /**
     * One value covers both download stages (QUEUED to ERROR) and playback stages (PLAYING to
     * STOPPED), so an item is in exactly one of them at a time and moving to playback replaces the
     * download state.
     */
    public enum CacheItemStatus
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String fileName = "";                    // name of the file in the cache directory, "" if none
    public boolean cached;                          // true once the file has been downloaded completely
    public CacheItemStatus state = CacheItemStatus.NONE;
    public int progress;                            // download progress in percent
    public int position;                            // stored playback position in milliseconds

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Package-private, so only classes in this package can take snapshots; every field is a
     * primitive, a String or an enum constant, so a shallow copy shares nothing that can be
     * changed.
     */
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
