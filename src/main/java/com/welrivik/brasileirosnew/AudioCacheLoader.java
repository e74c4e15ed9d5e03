/*
 * Loads a cache map file on a background thread. handle reads FILENAME through readCacheFile and
 * parses it into an AudioCacheMap. It registers the map with AudioCacheService unless the service
 * is being destroyed, then names the outcome for the broadcast. AudioCacheUpdater also calls
 * readCacheFile when no map is registered for its file.
 */
package com.welrivik.brasileirosnew;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from the app's files directory and registers the map under
 * that name with AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and MERGE_AND_DELETE passed back as they came.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
    private static final String BROADCAST_PREFIX = "com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8 before parsing, since JSONObject
     * needs the complete text; the stream is closed even when parsing fails.
     */
    static AudioCacheMap readCacheFile(Context context, String filename)
            throws IOException, JSONException
    {
        InputStream in = context.openFileInput(filename);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
        }
        finally
        {
            in.close();
        }
    }

    @Override
    String handle(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        String result;
        // A missing or empty name is reported as ERROR without touching storage.
        if (filename == null || filename.length() == 0)
            result = "ERROR";
        else
        {
            try
            {
                AudioCacheMap map = readCacheFile(this, filename);
                // Checked after the read, so a map loaded while the service shuts down is dropped
                // instead of registered.
                if (destroyed)
                    result = "CANCELLED";
                else
                {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before the IOException clause, of which it is a subclass, so a missing
                // file is reported separately from other read failures.
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | JSONException | IllegalArgumentException e)
            {
                // IllegalArgumentException comes from fromJson when a stored state name is not a
                // CacheItemStatus.
                result = "ERROR";
            }
        }
        return result;
    }

    @Override
    void broadcast(String name, Intent request)
    {
        // MERGE_AND_DELETE defaults to false when the request lacks it, so every broadcast carries
        // the flag.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "FILENAME", request.getStringExtra(EXTRA_PREFIX + "FILENAME"))
                .putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE",
                        request.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false)));
    }
}
