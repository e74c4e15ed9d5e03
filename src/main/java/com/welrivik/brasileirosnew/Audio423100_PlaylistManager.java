/*
 * Runs playlist jobs on the single worker thread of an IntentService: loading a playlist file,
 * expanding the current playlist with tracks from four string-array resources, and saving a
 * playlist to a file. Each job moves through PlaylistStatus values that setStatus keeps in a field
 * and also persists to shared preferences, so the static readStatus helpers can report progress to
 * any component with a Context. Results go out as local broadcasts, and loaded or expanded
 * playlists are also stored in the static currentPlaylist, which a later save job writes out. A
 * cancel request arrives through onStartCommand on the main thread and flags the active loader or
 * builder; the worker checks those flags after its load and expand steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving
 * of a playlist in a background thread.
 */
public class Audio423100_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the last status under PREF_STATUS, written by setStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.welrivik.brasileirosnew.Audio423100.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // ===========================================================
    // Fields
    // ===========================================================
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; every broadcast method sends through it, so none can run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread in setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach it from the main
     * thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // ===========================================================
    /*
    *    Constructors
    */
    // ===========================================================
    public Audio423100_PlaylistManager() {
        super("Audio423100_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the persisted value from an earlier run
        // stays in preferences until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    // ===========================================================
    /*
    *    Static Methods
    */
    // ===========================================================

    /**
     * Creates an intent that starts {@link Audio423100_PlaylistManager} to handle asynchronous
     * loading of a playlist with the specified filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio423100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
        // never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Like the other status helpers, this reads the persisted status, so it reflects the last
     * setStatus call even from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // With no stored status the result stays UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored name comes from setStatus via name(), so it maps back to the same
                // enum constant; a name matching no constant would make valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The action and broadcast names below all begin with this prefix; the extra keys use a
     * different base.
     */
    public static String getActionPrefix() {
        return "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.";
    }

    // ===========================================================
    /*
    *    Methods
    */
    // ===========================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because broadcasts are sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not cancelled here, so its write can finish; a load under way is
        // flagged as cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A builder that is running or still pending is told to stop so a late expand result is
        // reported as cancelled.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This is a blocking operation that loads, expands or saves a playlist. After loading it:
     * <ul>
     * <li>broadcasts {@link #ACTION_PLAYLIST_LOADED} when a non-null playlist is created.</li>
     * <li>broadcasts {@link #ACTION_PLAYLIST_NOT_LOADED} when a null playlist is created.</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted at once so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent has no max-age extra the default of one day applies;
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // An empty or missing filename never reaches the loader; the error broadcast
                // carries ERROR_LOADING and no filename extra when it was null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel may land while loadPlaylist runs, so this check overrides whatever
                    // status the load set with CANCELLED_LOADING.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed load;
                        // the not-loaded broadcast carries that status name.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Stays null, so the error broadcast in the no-playlist branch carries no playlist
                // id extra.
                final String oldPlaylistId = null;

                // Read once so the whole expansion works from one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;

                    // All four array ids are needed; a missing extra defaults to 0, which
                    // getStringArray cannot resolve.
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveFile =
                            (("".equals(filename) == false)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel already received before work starts ends the job here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The new builder keeps the old playlist's id and name, so
                                // receivers see the same id in the expanded broadcast.
                                expander = new Playlist.PlaylistBuilder(
                                        oldPlaylist.id
                                        ,
                                        oldPlaylist.name
                                );
                                if (expander != null) {
                                    String[] fileNames = res.getStringArray(fileNamesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Metadata is copied from the old playlist; only the track
                                    // list grows.
                                    expander.description = oldPlaylist.description;
                                    expander.artwork = oldPlaylist.artwork;
                                    expander.author = oldPlaylist.author;
                                    expander.genre = oldPlaylist.genre;

                                    playlist = expander
                                            .addTracks(fileNames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked again after build because the builder may have been cancelled from
                    // the main thread while adding tracks.
                    if (cancelled || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service gets the expanded playlist before
                            // broadcastPlaylistExpanded replaces currentPlaylist with it.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // Saving happens only after the expanded broadcast, so the status ends
                            // as SAVED or ERROR_SAVING rather than EXPANDED.
                            if (saveFile) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs a current playlist; without one the job fails at once.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in the static currentPlaylist; if nothing was loaded or
                // expanded it is null and the save fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // NOP
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here, on the main thread, because onHandleIntent processes one
            // intent at a time and would only see this intent after the running job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                /*
                * Client wants explicitly to stop service, so perform required cleanup
                * */
                stopSelf();
            }
        }

        // The cancel intent is still queued; when its turn comes onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel from the main thread can reach this
        // loader while load blocks.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long loadStartTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed but not cancelled load returns null and leaves the status at LOADING.
                // That status then goes out with PLAYLIST_NOT_LOADED.
                final boolean cancelledOrFailed = loader.isCancelled() || loader.hasFailed();
                if (cancelledOrFailed == false) {
                    // This is the age of the saved playlist at load start. Example: with a max age
                    // of 86,400,000 ms (one day) and a timestamp 90,000,000 ms before the start,
                    // the age exceeds the limit and the result is STALE.
                    final long elapsedTimeMillis = loadStartTimeMillis - loader.timestamp;

                    // A negative age, from a timestamp later than the load start, also counts as
                    // stale; a max age of 0 or less skips both checks.
                    if ((maxAgeMillis > 0L) &&
                            ((elapsedTimeMillis < 0L) || (elapsedTimeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        /* Hand the fresh playlist to AudioService */
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // needs its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
                (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because this method is also called at the end of an expand job, where the
        // status was EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so onDestroy and a cancel act on the saving loader rather than a
        // finished one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sending so a receiver that calls getCurrentPlaylist sees the expanded
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set during loading, such as STALE or NOT_FOUND, so receivers can tell
        // why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Every error broadcast carries the status set just before it, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, keeping the field and the persisted value in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save status to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the persisted status is updated before the job
                // moves on.
                editor.commit();
            }
        }
    }

    // ===========================================================
    /*
    *    Constants
    */
    // ===========================================================
    private static final String ACTION_BASE =
            "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.action";

    /**
     * Handled in onStartCommand; onHandleIntent does nothing for it.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";

    private static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
    private static final String ACTION_ERROR =
            "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_LOADED =
            "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Default maximum age of a loaded playlist (24 hours).
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /**
     * Keys for intent extras, used both in requests to this service and in its result broadcasts.
     */
    private static final String
            EXTRA_BASE = "com.welrivik.brasileirosnew.PlaylistManager.extra",
            EXTRA_FILENAME = EXTRA_BASE + ".FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID",
            EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS",
            EXTRA_STATUS = EXTRA_BASE + ".STATUS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

}
