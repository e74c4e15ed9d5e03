/*
 * Keeps the in-memory record of every cached track, keyed by URI string, and converts it to and
 * from JSON for the cache files. Readers get copies through getItem, while writers go through
 * obtain, which creates a record on first use. Replacing an item's file, through setPath or merge,
 * deletes the old file in a background FileDeleteTask and reports the result to deleteListener.
 * setStatus reports only real status changes to statusListener, and calls it outside the lock.
 */
package com.welrivik.brasileirosnew;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's records: track URI to CacheItem. The files themselves live in one cache
 * directory. Methods are synchronized because screens read the map from background tasks while
 * the service changes it on the main thread.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String urlString, String path, boolean success);
    }

    // Stands for "no map"; AudioCacheService makes a fresh map instead of using it.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // told about files this map deletes because an item's file was replaced
    public DeleteListener deleteListener;
    // told about every change of an item's status
    public StatusListener statusListener;

    /**
     * Only touched while holding this map's lock, except in fromJson on a map no other code has
     * yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * "audio" in the app's cache directory. Android sets java.io.tmpdir to that directory for each
     * app process, so the map needs no Context. The system may clear it when space runs low, which
     * is why callers check that a cached item's file still exists.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    public synchronized boolean containsItem(String uriString)
    {
        // A null URI is never contained, so callers need no null check.
        return uriString != null && items.containsKey(uriString);
    }

    // A copy of the item, or an empty item if the URI is not in the map.
    public synchronized CacheItem getItem(String uriString)
    {
        CacheItem item = find(uriString);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String uriString)
    {
        CacheItem item = find(uriString);
        // A URI with no record counts as not cached.
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uriString)
    {
        CacheItem item = find(uriString);
        return (item != null) ? item.state : CacheItem.CacheItemStatus.NONE;
    }

    // The full path of the item's file, "" if it has none.
    public synchronized String getPath(String uriString)
    {
        CacheItem item = find(uriString);
        // An item recorded with no file name has no path, the same as an unknown URI.
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * A path in the cache directory for a new download of the URI, named after the URI's last
     * path segment. A name taken on disk or by another item gets a number: "song.mp3" becomes
     * "song-1.mp3".
     */
    public synchronized String createPath(String uriString)
    {
        // Example: a last segment "My Song!.mp3" becomes "My_Song_.mp3", because every character
        // outside letters, digits, dot, underscore and dash turns into "_".
        String name = Uri.parse(uriString).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Example: ".mp3" becomes "track.mp3" and an empty name becomes "track", so the file is
        // never nameless or hidden.
        if (name.length() == 0 || name.startsWith("."))
            name = "track" + name;
        // Example: "song.mp3" splits into base "song" and extension ".mp3"; "song" has no dot and
        // gets no extension.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        File directory = new File(getDirectory());
        String candidate = name;
        // Counts up until a name is free both on disk and among the other items. Example: with
        // song.mp3 and song-1.mp3 present, the result is song-2.mp3.
        for (int n = 1; new File(directory, candidate).exists() ||
                isNameTaken(candidate, uriString); n++)
            candidate = base + "-" + n + extension;
        return new File(directory, candidate).getAbsolutePath();
    }

    // Records the item's file. A different file the item had before is deleted.
    public synchronized void setPath(String uriString, String path)
    {
        CacheItem item = obtain(uriString);
        // Only the last path component is stored; getPath always rebuilds the full path in
        // getDirectory().
        String name = (path == null || path.length() == 0) ? "" : new File(path).getName();
        // The old file is deleted only when the name really changes; getPath still returns the old
        // name here because fileName is updated afterwards.
        if (item.fileName.length() > 0 && !item.fileName.equals(name))
            deleteFile(uriString, getPath(uriString));
        item.fileName = name;
    }

    /**
     * Not synchronized as a whole, so the listener below runs without holding the map's lock.
     */
    public void setStatus(String uriString, CacheItem.CacheItemStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(uriString);
            changed = item.state != status;
            item.state = status;
        }
        // Read once into a local, so another thread clearing the field cannot null it between the
        // check and the call.
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(uriString, status);
    }

    public synchronized void setCached(String uriString, boolean cached)
    {
        obtain(uriString).cached = cached;
    }

    public synchronized void setProgress(String uriString, int progressPercent)
    {
        obtain(uriString).progress = progressPercent;
    }

    // Sets the stored playback position of an item already in the map.
    public synchronized void setPosition(String uriString, int position)
    {
        // Unlike the other setters, this creates no record for an unknown URI.
        CacheItem item = find(uriString);
        if (item != null)
            item.position = position;
    }

    /**
     * Moves the other map's items into this one; they are newer and win. An item of the other map
     * with no file keeps this map's file; where both have different files, this map's is deleted.
     */
    public void merge(AudioCacheMap other)
    {
        // Merging null or the map into itself does nothing.
        if (other == null || other == this)
            return;
        // The other map's items are copied under its own lock first, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> otherItems = new HashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                otherItems.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                String uriString = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(uriString);
                // Example: this map has a.mp3 for a URI. An incoming item with no file inherits
                // a.mp3 and its cached flag. One with b.mp3 causes a.mp3 to be deleted, and one
                // with a.mp3 deletes nothing.
                if (mine != null && mine.fileName.length() > 0)
                {
                    if (theirs.fileName.length() == 0)
                    {
                        theirs.fileName = mine.fileName;
                        theirs.cached = mine.cached;
                    }
                    else if (!theirs.fileName.equals(mine.fileName))
                        deleteFile(uriString, getPath(uriString));
                }
                // The put comes after any delete, so the getPath call above still resolved this
                // map's old file name.
                items.put(uriString, theirs);
            }
        }
    }

    /**
     * The state is stored as its enum name, which fromJson turns back with valueOf.
     */
    synchronized JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("position", item.position));
        }
        return json;
    }

    // Throws IllegalArgumentException for an unknown status name.
    static AudioCacheMap fromJson(JSONObject json) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // A value that is not a JSON object makes getJSONObject throw JSONException, which
            // fails the whole load.
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Missing fields take defaults: no file, not cached, NONE, and zero progress and
            // position.
            item.fileName = record.optString("fileName", "");
            item.cached = record.optBoolean("cached", false);
            item.state = CacheItem.CacheItemStatus.valueOf(
                    record.optString("state", CacheItem.CacheItemStatus.NONE.name()));
            item.progress = record.optInt("progress", 0);
            item.position = record.optInt("position", 0);
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem find(String uriString)
    {
        return (uriString != null) ? items.get(uriString) : null;
    }

    private CacheItem obtain(String uriString)
    {
        CacheItem item = items.get(uriString);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }

    private boolean isNameTaken(String fileName, String uriString)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // The URI's own record is skipped, so the name it already has is never counted as
            // taken by others.
            if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(uriString))
                return true;
        }
        return false;
    }

    // Deletes the file, if it is there, off the main thread and reports it to deleteListener.
    private void deleteFile(final String uriString, final String path)
    {
        // Checked on the calling thread; a file that is already gone is neither deleted nor
        // reported.
        if (!new File(path).exists())
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public void onDeleteComplete(boolean success)
            {
                // The listener is read when the delete finishes, so the one set at that moment is
                // told.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(uriString, path, success);
            }
        }).execute(path);
    }
}
