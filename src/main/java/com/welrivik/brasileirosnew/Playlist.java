/*
 * Holds a playlist's tracks with its current track and play modes, builds it from resource arrays
 * or a fetched M3U, and stores it as JSON. Playlist never changes its items after construction;
 * currentIndex is an item index, and order maps play positions to item indexes, which is used only
 * while shuffleMode is SHUFFLE. PlaylistBuilder collects items, expanding M3U entries on a helper
 * thread, and build creates the Playlist, shuffling it when asked. PlaylistLoader writes a
 * playlist with its save time through a temporary file and reads it back through fromJson, which
 * restores the same fields. Builder and loader each keep a volatile state that another thread may
 * set to CANCELLED, and their transitions leave CANCELLED in place.
 */
package com.welrivik.brasileirosnew;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An ordered list of {@link AudioItem}s with a current track, shuffle and repeat modes.
 * The id names the screen that owns the list. The name is the list's path, which is also the
 * folder under assets/ that asset urls are relative to.
 */
public class Playlist
{
    /**
     * SEQUENTIAL plays tracks in item order; SHUFFLE makes next and previous walk the order array
     * instead.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read by next and previous: OFF stops at either end, the other two wrap, and ONE_TRACK also
     * keeps a track that completed.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the list moves on: the user asked for it, or the current track ended.
     */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    /**
     * Stored by name in saved files and restored with valueOf, so renaming a constant makes older
     * files fail to load.
     */
    public enum UpdatePolicy
    {
        AUTOMATIC
    }

    /**
     * Shared by every playlist and created lazily by syncState; shuffle calls syncState first, so
     * it is never null there.
     */
    private static Random random;

    /**
     * Compared by matches and isIdentical to decide whether two lists belong to the same owner.
     */
    public String id;
    public String name;
    public String folder;
    public String author;
    public String description;
    public String genre;
    public String artwork;
    public UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to draw the play or pause marker on the current row.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Copied in the constructor and never changed afterwards, so order always has the same length
     * as items.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[k] is the index of the k-th track played. */
    private int[] order;
    /**
     * An item index, not a play position: -1 only when the list is empty, otherwise always a valid
     * index, because every setter goes through isValidIndex or indexAt.
     */
    private int currentIndex;

    /**
     * Starts with the identity order, so order[k] == k until shuffle runs, and puts the first item
     * as the current track.
     */
    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<AudioItem>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * Sets up the state the playlists share (the shuffle random source).
     */
    public static synchronized void syncState()
    {
        if (random == null)
            random = new Random();
    }

    /**
     * A list is expandable when one of its tracks is a remote playlist (M3U) whose entries become
     * its items.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Type.fromName(types[i]).isPlaylist() && files[i] != null && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    /**
     * Returns null instead of throwing for an out-of-range index, including the -1 of an empty
     * list.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for an item whose url is null.
        return (item != null) ? item.url : null;
    }

    /**
     * Compares with AudioItem.isSameAs, not equals, and returns the first match or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * Exact string match on url; a null url returns -1 without scanning.
     */
    public int indexOfUrl(String url)
    {
        if (url == null)
            return -1;
        for (int i = 0; i < items.size(); i++)
        {
            if (url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * The index >= 0 test keeps -1 from matching the currentIndex of an empty list.
     */
    public boolean isCurrent(int index)
    {
        return index >= 0 && index == currentIndex;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored, and the current track stays as it was.
     */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        // Null only for an empty list, since currentIndex is otherwise always a valid item index.
        return getItem(currentIndex);
    }

    /**
     * Moves to the track after the current one in play order (shuffled when SHUFFLE). A track
     * that ended is replayed under ONE_TRACK; past the last track the list wraps under ALL_TRACKS
     * (and under ONE_TRACK when asked by the user) and stops under OFF.
     *
     * @return false when there is no next track (the current index is left as it was)
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex))
        {
            currentIndex = indexAt(0);
            return true;
        }
        // A track that ended under ONE_TRACK stays current, while a user skip still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)
            return true;

        // Maps the item index to its play position, steps one, and maps back. With SHUFFLE, order
        // {2,0,1} and current item 0: positionOf gives 1, plus one is 2, and indexAt(2) gives item
        // 1.
        int position = positionOf(currentIndex) + 1;
        // Past the last position, OFF returns false with currentIndex unchanged; ALL_TRACKS, and
        // ONE_TRACK on a manual skip, wrap to position 0.
        if (position >= items.size())
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; from the first track it wraps
     * unless repeat is OFF.
     *
     * @return false when there is no previous track
     */
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex))
        {
            currentIndex = indexAt(0);
            return true;
        }
        // Same mapping as next, but ONE_TRACK is not special here; with 4 items in SEQUENTIAL
        // under ALL_TRACKS, item 0 goes back to item 3.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle()
    {
        // Every index except the current one is shuffled, then order is rewritten with the current
        // index first; with current item 2 of 4, order becomes {2, x, y, z}, where x, y and z are
        // 0, 1 and 3 in random order.
        syncState();
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                rest.add(i);
        }
        Collections.shuffle(rest, random);
        int k = 0;
        // Skips the -1 of an empty list, where rest is empty too and nothing is written.
        if (isValidIndex(currentIndex))
            order[k++] = currentIndex;
        for (Integer index : rest)
            order[k++] = index;
    }

    /**
     * The same playlist: both belong to the same owner (the same id).
     */
    public boolean matches(Playlist other)
    {
        // Only ids are compared, so lists with different tracks match when they share an owner; a
        // null id matches only the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The same playlist with the same tracks in the same places.
     */
    public boolean isIdentical(Playlist other)
    {
        // Items are compared pair by pair in index order with isSameAs; play order, modes and
        // current track are not compared.
        if (other == this)
            return true;
        if (!matches(other) || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares the order arrays element by element; two never-shuffled lists of the same size are
     * equal, since both hold the identity order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * In SEQUENTIAL the item index is its own position; in SHUFFLE it searches order for the index
     * and returns 0 when the index is not found.
     */
    private int positionOf(int index)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int k = 0; k < order.length; k++)
        {
            if (order[k] == index)
                return k;
        }
        return 0;
    }

    /**
     * Inverse of positionOf; the position must be in 0..size-1, which next and previous ensure
     * before calling it.
     */
    private int indexAt(int position)
    {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    // ===========================================================
    /*
    *    PlaylistBuilder
    */
    // ===========================================================

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). An entry
     * of type PLAYLIST is an M3U url: it is fetched and its entries become the items. The
     * expansion can be cancelled from another thread.
     */
    public static class PlaylistBuilder
    {
        /**
         * PENDING until addTracks runs, RUNNING during it, then DONE, FAILED or CANCELLED; the
         * transitions in addTracks never leave CANCELLED.
         */
        private enum BuilderState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Used for both the connect timeout and the read timeout of the M3U request.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Becomes the playlist's id, which matches compares.
         */
        public String id;
        /** The list's path: the playlist's name and its asset folder. */
        public String source;
        public String author;
        public String description;
        public String genre;
        public String artwork;
        public UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel on one thread is seen by the polling loops in addTracks,
         * fetchM3u and readM3u on another.
         */
        private volatile BuilderState state = BuilderState.PENDING;

        /**
         * A list owned by the given screen: its class name is the default id.
         */
        public PlaylistBuilder(Context context)
        {
            // source stays null with this constructor until it is set, and build passes it on as
            // both name and folder.
            this.id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.source = name;
        }

        /**
         * Reads the four string-array resources and passes them to the array overload.
         */
        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one item per entry; a PLAYLIST entry is replaced by the entries of its M3U. A
         * failed fetch marks the builder failed, and build then returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Checking and setting under the lock keeps RUNNING from overwriting a cancel that
            // arrived first.
            synchronized (this)
            {
                if (state == BuilderState.CANCELLED)
                    return this;
                state = BuilderState.RUNNING;
            }
            // files sets the number of entries; titles, descriptions and types may be shorter or
            // null, and element yields null for the missing ones.
            for (int i = 0; i < files.length; i++)
            {
                // Checked before each entry, so a cancel stops adding items but keeps the ones
                // already added.
                if (state == BuilderState.CANCELLED)
                    return this;
                AudioItem.Type type = AudioItem.Type.fromName(element(types, i));
                String title = element(titles, i);
                String itemDescription = element(descriptions, i);
                if (type.isPlaylist())
                {
                    try
                    {
                        // Every entry of the M3U takes this entry's description; a cancel during
                        // the fetch adds nothing.
                        items.addAll(fetchM3u(files[i], itemDescription));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        synchronized (this)
                        {
                            // A failure is not recorded over a cancel, so a cancelled builder
                            // never reports FAILED.
                            if (state != BuilderState.CANCELLED)
                                state = BuilderState.FAILED;
                        }
                        return this;
                    }
                }
                else
                {
                    // A non-playlist entry keeps its own file string as its url.
                    items.add(new AudioItem(type, files[i], title, itemDescription));
                }
            }
            synchronized (this)
            {
                // Only RUNNING becomes DONE; a cancel that arrived meanwhile stays.
                if (state == BuilderState.RUNNING)
                    state = BuilderState.DONE;
            }
            return this;
        }

        public Playlist build()
        {
            // Only FAILED returns null; a cancelled or pending builder still builds a playlist
            // from the items added so far.
            if (state == BuilderState.FAILED)
                return null;
            // The Playlist constructor copies items, so the playlist does not share this builder's
            // list.
            Playlist playlist = new Playlist(id, source, items);
            // The source also serves as the folder that asset urls are resolved against.
            playlist.folder = source;
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.updatePolicy = updatePolicy;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Shuffled after the modes are copied; the new list's current track is item 0, so the
            // shuffled order starts with it.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /**
         * Stops an expansion in progress, also one waiting on the network.
         */
        public synchronized void cancel()
        {
            // Takes effect at the next state check in addTracks, fetchM3u or readM3u.
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == BuilderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == BuilderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == BuilderState.PENDING;
        }

        /**
         * Tolerates null and short arrays, returning null past the end.
         */
        private static String element(String[] array, int i)
        {
            return (array != null && i < array.length) ? array[i] : null;
        }

        /**
         * Reads the M3U on a thread of its own, so that a cancel returns at once (with no entries)
         * even while the network read blocks; that read then ends on its timeout.
         */
        private List<AudioItem> fetchM3u(final String m3uUrl, final String itemDescription) throws IOException
        {
            // The read runs in a FutureTask so that its result, or its IOException, reaches this
            // thread through get.
            FutureTask<List<AudioItem>> task = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>()
            {
                @Override
                public List<AudioItem> call() throws IOException
                {
                    return readM3u(m3uUrl, itemDescription);
                }
            });
            Thread thread = new Thread(task, "PlaylistBuilder-m3u");
            // A daemon thread, so a read still blocked after a cancel does not keep the process
            // from exiting.
            thread.setDaemon(true);
            thread.start();
            // Polls every 50 ms: a finished read returns its entries, a timeout loops again, and a
            // cancel leaves the loop.
            while (state != BuilderState.CANCELLED)
            {
                try
                {
                    return task.get(50, TimeUnit.MILLISECONDS);
                }
                catch (TimeoutException e)
                {
                    // still reading
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag before raising InterruptedIOException, which
                    // addTracks catches as an IOException and records as FAILED.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("M3U fetch interrupted");
                }
                catch (ExecutionException e)
                {
                    // Rethrows the reader's IOException unchanged and wraps any other cause, so
                    // callers only ever see IOException.
                    if (e.getCause() instanceof IOException)
                        throw (IOException) e.getCause();
                    throw new IOException(e.getCause());
                }
            }
            // cancel(true) interrupts the reader thread; the caller gets an empty list.
            task.cancel(true);
            return new ArrayList<AudioItem>();
        }

        /**
         * Reads an M3U: each entry becomes a remote file; "#EXTINF:seconds,title" before it gives
         * its title. Relative entries are resolved against the M3U's url.
         */
        private List<AudioItem> readM3u(String m3uUrl, String itemDescription) throws IOException
        {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            // The M3U url is also the base for resolving relative entries below.
            URL base = new URL(m3uUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try
            {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 throws, which addTracks records as FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + m3uUrl);
                // Decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try
                {
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // Stops reading once cancelled, which ends the task early.
                        if (state == BuilderState.CANCELLED)
                            break;
                        line = line.trim();
                        if (line.length() == 0)
                            continue;
                        // The title is everything after the first comma, so "#EXTINF:215,Song"
                        // gives "Song"; without a comma the title is null.
                        if (line.startsWith("#EXTINF:"))
                        {
                            int comma = line.indexOf(',');
                            title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                        }
                        else if (!line.startsWith("#"))
                        {
                            // Relative lines resolve against the M3U url, so a bare file name
                            // lands in the M3U's folder; absolute urls stay as they are.
                            String url = new URL(base, line).toString();
                            // Without an EXTINF title, the last path segment of the resolved url
                            // becomes the title.
                            if (title == null || title.length() == 0)
                                title = url.substring(url.lastIndexOf('/') + 1);
                            entries.add(new AudioItem(AudioItem.Type.REMOTE_FILE, url, title, itemDescription));
                            // Reset so that a title applies only to the entry right after it.
                            title = null;
                        }
                    }
                }
                finally
                {
                    reader.close();
                }
            }
            finally
            {
                // Runs even when the status check or a read throws.
                connection.disconnect();
            }
            return entries;
        }
    }

    // ===========================================================
    /*
    *    PlaylistLoader
    */
    // ===========================================================

    /**
     * Saves a playlist as JSON in the app's files dir, together with the time it was saved, and
     * loads it back. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        /**
         * begin, finish and fail all leave CANCELLED in place, so only outside code writing the
         * public state field sets it.
         */
        public enum LoaderState
        {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can cancel; a cancel before load or save makes
         * them return at once without touching the file.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        /**
         * save writes this playlist, so it must come from this constructor or from a load before
         * save is called.
         */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none; an IOException when it can't
         * be read or parsed.
         */
        public void load(Context context, String filename) throws IOException
        {
            // begin returns false only when the loader is already cancelled, and then nothing is
            // read.
            if (!begin(LoaderState.LOADING))
                return;
            try
            {
                // The file lives in the app's private files dir under the given name.
                File file = new File(context.getFilesDir(), filename);
                // A missing file throws FileNotFoundException from FileInputStream, which is
                // recorded as FAILED and rethrown.
                String text = readFile(file);
                // A cancel during the read leaves the state CANCELLED and keeps the previous
                // playlist and timestamp.
                if (state == LoaderState.CANCELLED)
                    return;
                // savedTime and playlist are required keys; a missing one throws JSONException,
                // which becomes an IOException below.
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("savedTime");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish();
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // IllegalArgumentException comes from valueOf on an unknown mode name in fromJson.
                fail();
                throw new IOException("Broken playlist file " + filename, e);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        /**
         * The playlist read by load, or null when none was read.
         */
        public Playlist getPlaylist(Context context)
        {
            // Returns the field as it is, so a playlist given to the constructor is returned too
            // when no load replaced it.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            // Writes to filename.tmp first and renames it over the target; a failure before the
            // rename leaves the previous file as it was.
            if (!begin(LoaderState.SAVING))
                return;
            try
            {
                JSONObject json = new JSONObject();
                // This is the value that load later reads into timestamp.
                json.put("savedTime", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                File file = new File(context.getFilesDir(), filename);
                // The temp file sits in the same directory as the target, so the rename stays
                // within one directory.
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    // Closed in finally so the file handle is released even when write throws.
                    out.close();
                }
                // renameTo reports failure by returning false, so it is turned into an IOException
                // here.
                if (!temp.renameTo(file))
                    throw new IOException("Cannot write " + file);
                finish();
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException("Cannot save playlist", e);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        private synchronized boolean begin(LoaderState newState)
        {
            // Moves to the new state unless cancelled, and returns false in that case so the
            // caller does nothing.
            if (state == LoaderState.CANCELLED)
                return false;
            state = newState;
            return true;
        }

        private synchronized void finish()
        {
            // Leaves CANCELLED in place; any other state becomes DONE.
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        private synchronized void fail()
        {
            // Leaves CANCELLED in place; any other state becomes FAILED.
            if (state != LoaderState.CANCELLED)
                state = LoaderState.FAILED;
        }

        private static String readFile(File file) throws IOException
        {
            // Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8.
            InputStream in = new FileInputStream(file);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("genre", playlist.genre);
            json.put("artwork", playlist.artwork);
            json.put("updatePolicy", playlist.updatePolicy.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                // Each item keeps its type by name, together with its url and text fields.
                JSONObject entry = new JSONObject();
                entry.put("type", item.type.name());
                entry.put("url", item.url);
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("description", item.description);
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            // Every item needs a url, because getString throws without one; the other item fields
            // are optional.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.fromName(entry.optString("type")),
                        entry.getString("url"), optString(entry, "title"), optString(entry, "description"));
                item.artist = optString(entry, "artist");
                item.album = optString(entry, "album");
                item.year = optString(entry, "year");
                items.add(item);
            }
            // The restored list starts on item 0 until setCurrentIndex below.
            Playlist playlist = new Playlist(optString(json, "id"), optString(json, "name"), items);
            playlist.folder = optString(json, "folder");
            playlist.author = optString(json, "author");
            playlist.description = optString(json, "description");
            playlist.genre = optString(json, "genre");
            playlist.artwork = optString(json, "artwork");
            // Missing modes fall back to the defaults, while unknown names make valueOf throw
            // IllegalArgumentException, which load reports as a broken file.
            playlist.updatePolicy = UpdatePolicy.valueOf(json.optString("updatePolicy", UpdatePolicy.AUTOMATIC.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // setCurrentIndex ignores an out-of-range index, so a saved index past the end leaves
            // the current track on item 0.
            playlist.setCurrentIndex(json.optInt("currentIndex", 0));
            // The saved order is not kept; a new one is drawn, starting with the restored current
            // track.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        private static String optString(JSONObject json, String key)
        {
            // Maps both JSON null and a missing key to null.
            return json.isNull(key) ? null : json.optString(key, null);
        }
    }
}
