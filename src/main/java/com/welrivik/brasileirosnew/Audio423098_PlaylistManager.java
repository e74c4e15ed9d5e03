/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Progress is kept as a PlaylistStatus, both in a
 * volatile field and under the STATUS key in private shared preferences, so the static helpers can
 * query it from any context. A loaded or expanded playlist becomes the static current playlist,
 * which later EXPAND and SAVE requests read, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is caught in onStartCommand, where it sets a flag and cancels the active loader or
 * expander.
 */
package com.welrivik.brasileirosnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio423098_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances. It is set by a successful load or expand
     * or by setCurrentPlaylist, and it is the input of EXPAND and SAVE. It stays null until one of
     * those has run.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Only CANCEL sets it, and nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so the broadcasts
     * stay inside this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by each EXPAND and kept afterwards, so cancelling and onDestroy act on the most
     * recent builder.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by each LOAD and SAVE, so cancelling reaches whichever load or save ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status;
    
    public Audio423098_PlaylistManager() {
        // The name given to super is used for the worker thread. The status stays UNKNOWN until
        // the first writeStatus.
        super("Audio423098_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.action.LOAD", null, context, Audio423098_PlaylistManager.class);
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would apply a one-day limit.
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null on cancel, failure, staleness, a missing file or an I/O
     * error. For example, with a maxAgeMillis of 86400000, a timestamp 90000000 ms old is stale
     * and returns null, and so does any timestamp in the future, because its age is negative. Only
     * a fresh result reaches AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Cancelled and failed loads return without writing a status, so the stored status
                // stays LOADING as set by onHandleIntent.
                if (this.loader.isCancelled()) {
                    return playlist;
                } else if (this.loader.hasFailed()) {
                    return playlist;
                }
                long age = now - this.loader.timestamp;
                // A max age of zero or less skips the staleness check altogether.
                if (maxAgeMillis > 0L) {
                    boolean stale = age > maxAgeMillis;
                    if (age < 0L) {
                        stale = true;
                    }
                    if (stale) {
                        this.writeStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = this.loader.getPlaylist(this);
                this.writeStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                this.writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by writeStatus, which can outlive the service instance that wrote
     * it. Returns UNKNOWN when there are no preferences or no STATUS key.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
        // constant.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.welrivik.brasileirosnew.Audio423098.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    public static String getActionPrefix() {
        // Every action string this class handles or broadcasts starts with this prefix; the extra
        // keys use a different prefix.
        return "com.welrivik.brasileirosnew.Audio423098.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller supply the source for a later EXPAND or SAVE without running a LOAD.
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist under the filename and broadcasts PLAYLIST_SAVED with that filename. A
     * null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * plus an error broadcast, and so does an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename == null) {
            } else {
                if (!"".equals(filename)) {
                    this.writeStatus(PlaylistStatus.SAVING);
                    // A new loader wraps the playlist and replaces any loader left over from a
                    // LOAD, so a CANCEL now reaches this save.
                    this.loader = new Playlist.PlaylistLoader(playlist);
                    if (this.loader != null) {
                        try {
                            this.loader.save(this, filename);
                            this.writeStatus(PlaylistStatus.SAVED);
                            Intent savedIntent = new Intent();
                            savedIntent.setAction("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.broadcast.PLAYLIST_SAVED");
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            savedIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(savedIntent);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.writeStatus(PlaylistStatus.ERROR_SAVING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    return;
                }
            }
        }
        this.writeStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory status and persists its name with commit. commit writes synchronously,
     * so a readStatus after this returns sees the new value.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.welrivik.brasileirosnew.Audio423098.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends an ERROR broadcast with the current status name, plus the filename and playlist id
     * when they are non-null. Each caller writes its specific error status first, so the broadcast
     * names that status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Based on the persisted status, so it reflects the last write by any instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean result;
        PlaylistStatus currentStatus = readStatus(wrapper);
        // True for LOADING or EXPANDING; false for any other status, including UNKNOWN when
        // nothing is stored.
        if (currentStatus == PlaylistStatus.LOADING) result = true;
        else if (currentStatus != PlaylistStatus.EXPANDING) result = false;
        else result = true;
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean result;
        PlaylistStatus currentStatus = readStatus(wrapper);
        // True for SAVING or EXPANDING; false for any other stored status.
        if (currentStatus == PlaylistStatus.SAVING) result = true;
        else if (currentStatus != PlaylistStatus.EXPANDING) result = false;
        else result = true;
        return result;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService hands intents to onHandleIntent only after onCreate, so the broadcaster
        // always exists before any job uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone here. Otherwise a loader that is
        // still loading or saving is marked CANCELLED, and a running or pending expander is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so a missing filename still
                // moves from LOADING to ERROR_LOADING.
                this.writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel turns the result into CANCELLED_LOADING even when a playlist was
                    // loaded. This holds whether the cancel came through the flag, the loader or
                    // the expander. In that case FRESH has already been written and
                    // AudioService.onPlaylistLoaded has already been called.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(loadedIntent);
                            return;
                        }
                        // Reached when loadPlaylist returned null. The status sent is the last one
                        // written, such as STALE or NOT_FOUND, or LOADING after a failed load.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Reached for a null or empty filename.
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Builds a new playlist from four string-array resources named by the intent. It
            // copies the id, name, description, author, genre and artwork of the current playlist.
            if ("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.action.EXPAND".equals(action)) {
                this.writeStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    // Saved up front for the error broadcasts after the build.
                    String playlistId = source.id;
                    // Each id defaults to 0, which is never a valid resource id, so getStringArray
                    // needs all four extras to be set.
                    int filesResId = intent.getIntExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME");
                    // A null filename also passes, because "".equals(null) is false; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // The flag is read before building. A cancel that arrives during the build
                    // shows up in the flag or expander.isCancelled below.
                    if (this.cancelled) {
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // The builder constructor takes only the id and name, so the
                                // remaining metadata is copied onto it here.
                                builder.description = source.description;
                                builder.author = source.author;
                                builder.genre = source.genre;
                                builder.artwork = source.artwork;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after the build, so a cancel that arrives during it discards
                    // the result even when expanded is non-null.
                    if (this.cancelled || this.expander != null && this.expander.isCancelled()) {
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, and then currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                        // savePlaylist writes SAVING and then SAVED or ERROR_SAVING over EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // There is no current playlist to expand, so the error carries neither a filename
                // nor an id.
                this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written here and again inside savePlaylist; the save always uses the
                // current playlist.
                this.writeStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.welrivik.brasileirosnew.Audio423098.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.welrivik.brasileirosnew.Audio423098.PlaylistManager.action.CANCEL".equals(intent.getAction())){
            cancelled = true;
            if(this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(this.expander != null)
                this.expander.cancel();
            // Stopping the service leads to onDestroy. The CANCEL intent is still passed to super
            // below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
