/*
 * Saves a registered cache map to app storage on a worker thread. handle looks the map up by
 * FILENAME and answers ERROR if none is registered, or CANCELLED if the service is being
 * destroyed. Otherwise it writes the map through writeCacheFile. onStartCommand moves the service
 * to the foreground for every request. AudioCacheUpdater uses the same notification builder and
 * writes through the same method.
 */
package com.welrivik.brasileirosnew;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory. Broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
    private static final String BROADCAST_PREFIX = "com.welrivik.brasileirosnew.AudioCacheSaver.broadcast.";
    // created by AudioCacheService, which starts this service
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // Written beside the file and renamed, so a failed save leaves the old file whole. One write
    // at a time: the saver and AudioCacheUpdater may write the same file.
    static synchronized void writeCacheFile(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException
    {
        // The JSON text is built before any file is opened, so a JSONException leaves both files
        // as they were.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        // Example: "cache.json" is first written as "cache.json.part".
        String partName = filename + ".part";
        OutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
        File file = context.getFileStreamPath(filename);
        // && binds tighter than ||: it throws when an existing file cannot be deleted, skipping
        // the rename, and otherwise throws if the rename fails.
        if (file.exists() && !file.delete() || !context.getFileStreamPath(partName).renameTo(file))
            throw new IOException(filename);
    }

    static Notification buildNotification(Context context)
    {
        // setOngoing keeps the notification from being swiped away while the write runs.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called for every request with the same notification id, so the shown notification is
        // replaced rather than stacked.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String handle(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // This is the live map the app holds; toJson is synchronized, so the write sees one
        // consistent state even if other threads change the map.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null)
            result = "ERROR";
        else if (destroyed)
            result = "CANCELLED";
        else
        {
            try
            {
                writeCacheFile(this, filename, map);
                result = "SAVED";
            }
            catch (IOException | JSONException e)
            {
                result = "ERROR";
            }
        }
        return result;
    }

    @Override
    void broadcast(String name, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "FILENAME", request.getStringExtra(EXTRA_PREFIX + "FILENAME")));
    }
}
