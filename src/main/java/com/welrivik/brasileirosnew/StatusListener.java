/*
 * One-method callback: the url identifies the item and newStatus is the state it moved to.
 */
package com.welrivik.brasileirosnew;

/**
 * Told by an AudioCacheMap whenever the status of one of its items changes.
 */
public interface StatusListener
{
    void onStatusChanged(String urlString, CacheItem.CacheItemStatus newStatus);
}
