/*
 * Applies one finished download to a named cache file on a worker thread. handle ignores any
 * action but SET_DOWNLOADED and requires filename, key and path. It gets the map from
 * AudioCacheService, or reads it from disk (or starts empty if the file is missing), and registers
 * it. It then marks the key cached and DOWNLOADED at the given path and saves the whole map
 * through AudioCacheSaver.writeCacheFile. The answering broadcast copies all of the request's
 * extras.
 */
package com.welrivik.brasileirosnew;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the one the cache service has open, and writes that file. Broadcasts SAVED,
 * CANCELLED or ERROR with KEY, PATH and the rest of the request's extras (the autoplay intent).
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
    private static final String ACTION_SET_DOWNLOADED = "com.welrivik.brasileirosnew.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.welrivik.brasileirosnew.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Foreground like the saver, but with its own notification id, so each service shows its
        // own notification.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String handle(Intent intent)
    {
        // Returning null means no broadcast, so an unknown action is neither handled nor answered.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return null;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 ||
                path == null || path.length() == 0)
            result = "ERROR";
        else
        {
            try
            {
                // The map as the app has it, else as the file has it, else a new one
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.readCacheFile(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        map = new AudioCacheMap(null);
                    }
                    // Registered here so later requests for this file find it through getCache.
                    AudioCacheService.putCache(filename, map);
                }
                // Checked before any change to the item, so a cancelled request leaves the item
                // and the file untouched.
                if (destroyed)
                    result = "CANCELLED";
                else
                {
                    // setPath deletes a different file the key had before; path and cached flag
                    // are set first, so the status listener sees the finished record.
                    map.setPath(key, path);
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                    AudioCacheSaver.writeCacheFile(this, filename, map);
                    result = "SAVED";
                }
            }
            catch (IOException | JSONException | IllegalArgumentException e)
            {
                // IllegalArgumentException is a stored state name that fromJson cannot parse.
                result = "ERROR";
            }
        }
        return result;
    }

    @Override
    void broadcast(String name, Intent request)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra is copied back, so the receiver gets KEY, PATH and whatever else the
        // requester attached.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
