/*
 * Runs an Android service that keeps one active AudioCacheMap of audio items, keyed by URI string,
 * and hands the slow work to separate worker services: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Requests come in through the AudioCacheControl methods
 * or start intents. They update item status in the current map and launch a worker, whose results
 * come back as local broadcasts to four inner receivers registered in onCreate. A static
 * filename-to-map registry lets a map outlive one service instance. A counter of active downloads
 * keeps the service in the foreground with one progress notification until the counter reaches
 * zero, and then any unsaved changes are saved.
 */
package com.welrivik.brasileirosnew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Each action, broadcast and extra key this class sends or reads is formed by adding a suffix
     * to one of these prefixes. SHARED_PREFERENCES_NAME names the private preferences file that
     * holds the not-found markers.
     */
    private static final String
            ACTION_PREFIX = "com.welrivik.brasileirosnew.AudioCache.action.",
            BROADCAST_PREFIX = "com.welrivik.brasileirosnew.AudioCache.broadcast.",
            EXTRA_PREFIX = "com.welrivik.brasileirosnew.extra.",
            SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * A preference key is this prefix plus a cache filename. A true value makes loadCache skip
     * that file on every later call, and the value outlives the service.
     */
    private static final String NOT_FOUND_PREF_PREFIX = "notfound_";
    /**
     * In onStartCommand only SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE do work; START and
     * SET_ITEM are matched but do nothing.
     */
    private static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    private static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    /**
     * The channel created in onCreate and the notification builder share this id, so on Oreo and
     * later the download notification is posted to that low-importance channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Maps filenames to AudioCacheMap objects
    private static Map<String, AudioCacheMap> cacheMaps;

    // The AudioCacheMap this Service manages
    AudioCacheMap currentMap;
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    // The filename currently loaded into currentMap
    private String currentFileName = "", savingFileName, loadingFileName,
            pendingLoadFileName = "";
    /**
     * Holds the URI strings of downloads started by download or reported DOWNLOADING and not yet
     * finished. Each receiver resets it to null as soon as it empties, and isPending treats null
     * as nothing pending.
     */
    private Set<String> pendingDownloads;
    /**
     * hasUnsavedChanges compares these millisecond stamps. Status changes, loads and merges set
     * lastChangeTime, and a SAVED broadcast for the file being saved sets lastSaveTime. Example: a
     * change at 1000 after a save at 900 counts as unsaved. A later save at 1200 clears it until
     * the next change.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Used to repost the progress notification under the same id passed to startForeground, which
     * replaces the foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and then reused, so each progress update rebuilds
     * the same notification with new text and bar values.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is non-null only while it is registered with localBroadcaster. onCreate
     * registers a receiver only when its field is null, and onDestroy unregisters it and sets the
     * field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts the download requests that keep the service in the foreground. download raises it
     * before checking anything else. A finish, cancel or error for a URI owned here lowers it. At
     * zero or below it is clamped to 0, pending changes are saved and the foreground notification
     * is removed.
     */
    private int activeDownloads;
    private StatusListener statusListener;
    /**
     * Every map this service adopts gets this listener. It turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * removed.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String urlString, String path, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(urlString, path);
            else
                AudioCacheService.this.broadcastErrorMessage(urlString,
                        getString(R.string.unable_to_delete_file, path));
        }
    };
    // Listens for item status updates from an AudioCacheMap
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String urlString, CacheItem.CacheItemStatus newStatus) {
            // Recording the time marks the map dirty, so the next saveIfChanged starts a save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // Receivers get the new status as the enum constant's name in the STATUS extra and the
            // item's URI in FILE.
            localBroadcaster.sendBroadcast(new Intent()
                    .setAction(BROADCAST_PREFIX + "STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_PREFIX + "STATUS", newStatus.name())
                    .putExtra(EXTRA_PREFIX + "FILE", urlString));
            if (statusListener != null)
                statusListener.onStatusChanged(urlString, newStatus);
        }
    };

    /**
     * The map is created here with only the delete listener. onCreate attaches the status
     * listener, so status changes reach broadcasts only after onCreate has run.
     */
    public AudioCacheService() {
        // Create current map
        currentMap = new AudioCacheMap(mapListener);
    }

    /**
     * Associates a filename with an AudioCacheMap so that it can persist
     * across Service instances
     *
     * @param filename filename (ignored if null or empty)
     * @param map AudioCacheMap (null to disassociate)
     */
    public static void putCache(String filename, AudioCacheMap map) {
        // Null and empty names are ignored, so no map is ever stored under an empty key, and
        // ConcurrentHashMap's ban on null keys and values is never hit. The registry is static and
        // created on first use, so a map stored here stays reachable after the service instance
        // that stored it is gone.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Retrieves the AudioCacheMap associated with a filename, if any
     *
     * @param filename filename
     * @return the AudioCacheMap, or null if not found
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null when the registry has not been created yet, as well as for an empty name or
        // an unregistered one.
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * A save starts only when the last change is newer than the last completed save. startSaver
     * then also drops the request when no file is current or that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * The flag is written asynchronously with apply(). loadCache reads it before starting a merge
     * load, so a file marked here is not requested again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREF_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts. Only the filename goes into
     * the intent, so getCache is the way to reach the map by that name while the save runs.
     * savingFileName blocks a second save of the same file until the saver receiver clears it on
     * SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            savingFileName = filename;
            // ContextCompat calls startForegroundService on Oreo and later and plain startService
            // on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for filename, a fresh map gets both listeners, is registered under
     * the name, and AudioCacheLoader is started. In that branch saveOld has no effect, and the
     * outgoing map's items are not carried over. If a map is registered, it is adopted, and with
     * saveOld the outgoing map's items are merged into it. Either way currentFileName becomes
     * filename, which the loader receiver uses to recognise the current file's LOADED broadcast
     * and run this method again.
     */
    private void switchCache(String filename, boolean saveOld) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = mapStatusListener;
            putCache(filename, currentMap);
            loadFile(filename);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = mapStatusListener;

            // Move the current contents of currentMap to newMap, if requested

            if (saveOld && currentMap != null && newMap != currentMap)
                newMap.merge(currentMap);
            currentMap = newMap;
        }
        currentFileName = filename;
    }

    /**
     * Both stamps start at 0, so a new service reports no unsaved changes until its first status
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once per instance with a fixed title and the system download icon. It is marked
     * ongoing, so it cannot be dismissed, and it alerts only once, so repeated progress rebuilds
     * stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under whatever name is given, even one that is not currentFileName.
     * selectFile relies on this to save the outgoing file just before switching.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * The set is recreated on demand because receivers set it to null when it empties. ArraySet
     * ignores a URI that is already present.
     */
    private void addPendingDownload(String uriString) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uriString);
    }

    /**
     * Unlike broadcastErrorMessage, this sends the ERROR action with an empty FILE and no
     * ERROR_MESSAGE extra, for failures not tied to one item.
     */
    final void broadcastError() {
        localBroadcaster.sendBroadcast(new Intent()
                .setAction(BROADCAST_PREFIX + "ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "FILE", ""));
    }

    /**
     * Starts a plain load, without MERGE_AND_DELETE, unless the name is empty or already loading.
     * loadingFileName stays set until the loader receiver clears it, so repeated requests for the
     * same file in the meantime are dropped. Starting the load that pendingLoadFileName was
     * waiting for also clears that field.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            startService(new Intent(this, AudioCacheLoader.class)
                    .putExtra(AudioCacheService.EXTRA_PREFIX + "FILENAME",
                            filename));
            loadingFileName = filename;
            if (filename.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * This setter and the two like it write straight to the current map. They do nothing after
     * onDestroy has cleared it.
     */
    @Override
    public final void setItemProgress(String uriString, int progressPercent) {
        if (currentMap != null)
            currentMap.setProgress(uriString, progressPercent);
    }

    @Override
    public final void setItemStatus(String uriString, CacheItem.CacheItemStatus status) {
        if (currentMap != null)
            currentMap.setStatus(uriString, status);
    }

    /**
     * Uses the FROM_URI and TO_PATH keys, the same ones the downloader's own broadcasts carry.
     */
    final void broadcastDownloaded(String fromUriString, String toPath) {
        localBroadcaster.sendBroadcast(new Intent()
                .setAction(BROADCAST_PREFIX + "DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "FROM_URI", fromUriString)
                .putExtra(EXTRA_PREFIX + "TO_PATH", toPath));
    }

    @Override
    public final void setItemSaved(String uriString, boolean saved) {
        if (currentMap != null)
            currentMap.setCached(uriString, saved);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false for a null or empty URI, a cleared map, or caching
     * turned off. Every call that gets past the pending check raises activeDownloads and shows the
     * foreground notification, and the final check lowers the count again when nothing ends up
     * pending.
     */
    @Override
    public final boolean download(String fromUriString, boolean overwrite,
                            boolean playAfterDownload, PendingIntent autoplayIntent) {
        // A URI already in flight returns before the counter or the notification is touched, so
        // duplicate requests do not inflate activeDownloads.
        if (isPending(fromUriString))
            return true;
        // The shared builder is reset to empty text and shown in the foreground before any work.
        // Progress broadcasts later fill in the file name and bar under the same notification id.
        // A request that starts no download lowers the count again at the end and, at 0, leaves
        // the foreground as the download receivers do.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        boolean handled = false;
        if (currentMap != null && fromUriString != null &&
                fromUriString.length() > 0) {
            // The cached copy is reused only when overwrite is off and the map marks the item
            // cached. If the recorded file is missing from disk, handled stays false and the item
            // is downloaded again.
            if (!overwrite && currentMap.isCached(fromUriString)) {
                // See if the file has already been downloaded
                String downloadedPath = currentMap.getPath(fromUriString);
                if (new File(downloadedPath).exists()) {
                    // Instead of downloading, the status is reset to NONE and an ALREADY_IN_CACHE
                    // broadcast carries the existing path.
                    currentMap.setStatus(fromUriString, CacheItem.CacheItemStatus.NONE);
                    localBroadcaster.sendBroadcast(new Intent()
                            .setAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_PREFIX + "FROM_URI", fromUriString)
                            .putExtra(EXTRA_PREFIX + "TO_PATH", downloadedPath));
                    handled = true;
                }
            }
            if (!handled && CacheSettings.isCachingEnabled()) {
                currentMap.setStatus(fromUriString, CacheItem.CacheItemStatus.QUEUED);
                // Download the file into the map's cache directory
                (new File(currentMap.getDirectory())).mkdirs();
                // The new path is stored in the map and then read back for the TO_PATH extra, so
                // the map and the downloader request hold the same path.
                String toPath = currentMap.createPath(fromUriString);
                currentMap.setPath(fromUriString, toPath);
                // AUDIO_CACHE_FILENAME carries the current file name. FileDownloaderReceiver
                // compares that extra on downloader broadcasts with currentFileName to decide
                // whether an event belongs to this cache.
                Intent intent = new Intent(this, FileDownloader.class)
                        .putExtra(EXTRA_PREFIX + "FROM_URI", fromUriString)
                        .putExtra(EXTRA_PREFIX + "TO_PATH",
                                currentMap.getPath(fromUriString))
                        .putExtra(EXTRA_PREFIX + "ACCEPT_HEADER",
                                "audio/*")
                        .putExtra(EXTRA_PREFIX + "AUTOPLAY", playAfterDownload)
                        .putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
                                currentFileName)
                        .putExtra(EXTRA_PREFIX + "TIMESTAMP",
                                System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra(EXTRA_PREFIX + "OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES",
                        invalidMimeTypes);
                startService(intent);
                // The URI is marked pending only after the downloader starts. That mark keeps the
                // count raised at the check below and lets the receivers lower activeDownloads
                // when the download ends.
                addPendingDownload(fromUriString);
                handled = true;
            }
        }
        // Case one: a new download is pending, so the count stays raised (0 to 1) and the
        // notification stays up. Case two: a cache hit or a refused request is not pending, so the
        // count goes from 1 back to 0, changes are saved and the notification is removed. Clamping
        // to 0 keeps an extra decrement from leaving the count negative.
        if (!isPending(fromUriString) && --activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return handled;
    }

    final void broadcastDeleted(String urlString, String path) {
        localBroadcaster.sendBroadcast(new Intent()
                .setAction(BROADCAST_PREFIX + "DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "FROM_URI", urlString)
                .putExtra(EXTRA_PREFIX + "TO_PATH", path));
    }

    /**
     * Asks AudioCacheLoader to read filename with MERGE_AND_DELETE set, so the loader receiver
     * merges that file's map and deletes its stored file instead of switching to it. Nothing
     * starts when the name is empty, marked not found in preferences, or the current file.
     */
    @Override
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                if (sharedPreferences != null)
                    fileNotFound = sharedPreferences.getBoolean(
                            NOT_FOUND_PREF_PREFIX + filename, false);
            }
            if (!fileNotFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class)
                        .putExtra(AudioCacheService.EXTRA_PREFIX + "FILENAME",
                                filename)
                        .putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sends the same ERROR action as broadcastError, but with the message and the item's URI, so
     * receivers can show which item failed.
     */
    final void broadcastErrorMessage(String uriString, String errorMessage) {
        localBroadcaster.sendBroadcast(new Intent()
                .setAction(BROADCAST_PREFIX + "ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage)
                .putExtra(EXTRA_PREFIX + "FILE", uriString));
    }

    /**
     * An empty name is ignored and the current name returns at once. If a file is already current,
     * its map is re-registered and saved, then a plain switch follows. If no file is current yet,
     * the switch uses saveOld, so items added before any file was chosen are merged into the
     * target when a map is registered for it.
     */
    @Override
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            // Save the current map, if any

            if (currentMap != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCache(currentFileName, currentMap);
                    saveCache(currentFileName);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }

            // Switch caches
            switchCache(filename, false);
        }
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String uriString) {
        return pendingDownloads != null && uriString != null &&
                pendingDownloads.contains(uriString);
    }

    /**
     * Queues with overwrite off and no autoplay, so an item already on disk is reported
     * ALREADY_IN_CACHE rather than fetched again.
     */
    @Override
    public final boolean queueDownload(String fromUriString) {
        return download(fromUriString, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a cancel request. Their status and
     * activeDownloads are left alone here and change only when a CANCELLED broadcast for the URI
     * arrives.
     */
    @Override
    public final void cancelDownload(String uriString) {
        if (currentMap != null && uriString != null && uriString.length() > 0) {
            CacheItem.CacheItemStatus status = currentMap.getStatus(uriString);
            if (status == CacheItem.CacheItemStatus.QUEUED ||
                    status == CacheItem.CacheItemStatus.DOWNLOADING) {
                // The intent names FileDownloader directly and carries the current cache filename
                // and a timestamp along with the URI.
                Intent intent =
                        new Intent("com.welrivik.brasileirosnew.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class)
                                .putExtra(EXTRA_PREFIX + "FROM_URI", uriString)
                                .putExtra(EXTRA_PREFIX + "TIMESTAMP",
                                        System.currentTimeMillis())
                                .putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
                                        currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the map marks the item cached, even when the
     * path is empty and nothing is done, and before any background delete has finished. An
     * existing file is removed by FileDeleteTask, and its callback unmarks the item and broadcasts
     * DELETED, or broadcasts an error naming the path. A file already gone from disk is unmarked
     * at once with no broadcast.
     */
    @Override
    public final boolean deleteItem(String uriString) {
        boolean handled = false;
        if (currentMap != null && uriString != null && uriString.length() > 0 &&
                CacheSettings.isCachingEnabled() && currentMap.isCached(uriString)) {
            final String path = currentMap.getPath(uriString);
            if (path != null && path.length() > 0) {
                if (new File(path).exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteComplete(boolean success) {
                            if (success) {
                                currentMap.setCached(uriString, false);
                                currentMap.setStatus(uriString, CacheItem.CacheItemStatus.NONE);
                                broadcastDeleted(uriString, path);
                            } else
                                broadcastErrorMessage(uriString, getString(
                                        R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                else {
                    currentMap.setCached(uriString, false);
                    currentMap.setStatus(uriString, CacheItem.CacheItemStatus.NONE);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * This lookup and the ones after it fall back to an empty item, false or an empty path once
     * onDestroy has cleared the map.
     */
    @Override
    public final CacheItem getItem(String uriString) {
        if (currentMap != null)
            return currentMap.getItem(uriString);
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String uriString) {
        if (currentMap != null)
            return currentMap.isCached(uriString);
        return false;
    }

    @Override
    public final boolean hasItem(String uriString) {
        return (currentMap != null) ? currentMap.containsItem(uriString) : false;
    }

    @Override
    public final String getItemPath(String uriString) {
        if (currentMap != null)
            return currentMap.getPath(uriString);
        return "";
    }

    /**
     * Sets the stored playback position of a track in the current map, if it is there.
     */
    public final void setPosition(String uriString, int position) {
        if (currentMap != null)
            currentMap.setPosition(uriString, position);
    }

    /**
     * The full path of a cached file, given the file name a CacheItem holds.
     */
    public final String getCachePath(String fileName) {
        AudioCacheMap map = (currentMap != null) ? currentMap : AudioCacheMap.EMPTY;
        return new File(map.getDirectory(), fileName).getAbsolutePath();
    }

    final void broadcastLoaded(String filename) {
        localBroadcaster.sendBroadcast(new Intent()
                .setAction(BROADCAST_PREFIX + "LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "FILENAME", filename));
    }

    /**
     * Both the saver receiver and the loader receiver send this, so listeners can tell a cancelled
     * save from a cancelled load only by context.
     */
    final void broadcastCancelled(String filename) {
        localBroadcaster.sendBroadcast(new Intent()
                .setAction(BROADCAST_PREFIX + "CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_PREFIX + "FILENAME", filename));
    }

    /**
     * Each bind returns a new LocalBinder that wraps this instance as AudioCacheControl, and
     * clients call the control methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheControl>(this);
    }

    /**
     * localBroadcaster has to be set before the receivers are registered and before any broadcast
     * helper runs, so it comes first.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Set up notification channel for Android Oreo and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor has already made a map, so this only replaces a null map or the EMPTY
        // map. Every path then attaches the status listener.
        boolean startNewMap = (currentMap == null ||
                currentMap == AudioCacheMap.EMPTY);
        if (startNewMap)
            currentMap = new AudioCacheMap(mapListener);

        currentMap.statusListener = mapStatusListener;

        // Register broadcast receiver for FileDownloader actions
        if (downloaderReceiver == null) {
            // Downloader broadcasts for all URIs arrive here. FileDownloaderReceiver decides for
            // each one whether it belongs to this cache.
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.welrivik.brasileirosnew.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.welrivik.brasileirosnew.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.welrivik.brasileirosnew.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.welrivik.brasileirosnew.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.welrivik.brasileirosnew.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.welrivik.brasileirosnew.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.welrivik.brasileirosnew.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.welrivik.brasileirosnew.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // savingFileName starts empty at registration, so no leftover name can block
                // startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFileName starts empty for the same reason, so loadFile is not blocked at
                // start.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.welrivik.brasileirosnew.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.welrivik.brasileirosnew.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.welrivik.brasileirosnew.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance never sees that save's
     * result broadcast. savingFileName was already cleared, so saveIfChanged is not blocked by an
     * earlier save that had not finished. The map stays in the static registry if it was
     * registered, but its listeners are detached so it no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {

        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // From here on the public methods take their null-map fallbacks.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it, so
     * unfinished start requests are not redelivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // An empty FILENAME falls back to the current file. If that is empty too, startSaver
            // receives a null or empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges reports a newer
            // change. Without it, the save always runs.
            boolean saveIfModified = intent.getBooleanExtra(
                    EXTRA_PREFIX + "ONLY_IF_CHANGED", false);
            if (!saveIfModified || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Reads the same extras the control methods pass in. The return value is dropped
            // because a start command has no caller to report to.
            download(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false),
                    intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false),
                    intent.getParcelableExtra(
                            EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, which is not overridden here, when clients
     * bind again after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * An event belongs to this cache when its AUDIO_CACHE_FILENAME equals currentFileName or the
     * current map already holds the URI. Events that belong here update the item's status.
     * activeDownloads is lowered only for the current file's events or for URIs pending here.
     * currentMap is non-null while this receiver is registered, because onDestroy unregisters it
     * before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check the filename to see if an intent came from
            // something other than this component

            boolean isMyIntent = false;
            String filename = intent.getStringExtra(
                    EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
            // A broadcast with no filename extra never matches, so it counts as this cache's only
            // through map membership.
            if (filename != null && filename.equals(currentFileName))
                isMyIntent = true;

            if ("com.welrivik.brasileirosnew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra(
                        EXTRA_PREFIX + "FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        (isMyIntent || currentMap.containsItem(uriString))) {
                    String path = intent.getStringExtra(
                            EXTRA_PREFIX + "TO_PATH");
                    currentMap.setStatus(uriString,
                            CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marking the URI pending lets its later DOWNLOADED, CANCELLED or ERROR
                    // broadcast lower activeDownloads through the isPending check.
                    addPendingDownload(uriString);
                    localBroadcaster.sendBroadcast(new Intent()
                            .setAction(BROADCAST_PREFIX + "DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_PREFIX + "FROM_URI", uriString)
                            .putExtra(EXTRA_PREFIX + "TO_PATH", path));
                }
            }

            if ("com.welrivik.brasileirosnew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // See if a file that I'm caching has been downloaded
                String uriString = intent.getStringExtra(
                        EXTRA_PREFIX + "FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (isMyIntent || currentMap.containsItem(uriString)) {
                        String path = intent.getStringExtra(
                                EXTRA_PREFIX + "TO_PATH");
                        // The item is marked cached and DOWNLOADED before autoplay, so the player
                        // sees the finished state when the intent fires.
                        currentMap.setCached(uriString, true);
                        currentMap.setStatus(uriString,
                                CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(
                                EXTRA_PREFIX + "AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            EXTRA_PREFIX + "AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException. It is
                                    // caught so the rest of the bookkeeping still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // doesn't matter
                                }
                            }
                        }
                        // This is computed before the URI leaves pendingDownloads, because
                        // isPending returns false once the URI is removed.
                        boolean wouldStopService = (isMyIntent ||
                                isPending(uriString));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uriString, path);
                        if (wouldStopService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for every DOWNLOADED broadcast not tagged with the current file,
                    // including ones the map matched by URI above. AudioCacheUpdater then records
                    // the download in the cache named by the broadcast. All downloader extras are
                    // copied first, then KEY, PATH and the cache filename are set.
                    if (!isMyIntent) {
                        // A file from another cache has been downloaded or
                        // possibly overwritten
                        String path = intent.getStringExtra(
                                EXTRA_PREFIX + "TO_PATH");
                        // Let the other cache record the download
                        if (filename != null && !filename.isEmpty() &&
                                uriString != null && !uriString.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.welrivik.brasileirosnew.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(
                                    EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra(EXTRA_PREFIX + "KEY",
                                    uriString);
                            updateIntent.putExtra(EXTRA_PREFIX + "PATH", path);
                            // The updater's SAVED, CANCELLED and ERROR broadcasts come back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            } else if ("com.welrivik.brasileirosnew.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // See if a file that I'm caching is being downloaded
                String uriString = intent.getStringExtra(
                        EXTRA_PREFIX + "FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        (isMyIntent || currentMap.containsItem(uriString))) {
                    // Missing extras read as 0. Both values are cast to int for setProgress, so
                    // byte counts above Integer.MAX_VALUE wrap.
                    long progressBytes = intent.getLongExtra(
                            EXTRA_PREFIX + "PROGRESS_BYTES", 0),
                            totalBytes = intent.getLongExtra(
                                    EXTRA_PREFIX + "TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"),
                            fileName = (path == null) ? "" : path;
                    if (fileName != null) {
                        // Keeps the text after the last separator. A backslash is looked for only
                        // when there is no slash. Example: /sdcard/cache/a.mp3 and C:\cache\a.mp3
                        // both give a.mp3, and a name with no separator is shown whole.
                        int startIndex = fileName.lastIndexOf('/');
                        if (startIndex < 0)
                            startIndex = fileName.lastIndexOf('\\');
                        if (startIndex >= 0)
                            fileName = fileName.substring(startIndex + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Reusing the id given to startForeground updates the foreground notification
                    // in place instead of posting a second one.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.welrivik.brasileirosnew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // See if a file that I'm caching has been cancelled
                String uriString = intent.getStringExtra(
                        EXTRA_PREFIX + "FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        (isMyIntent || currentMap.containsItem(uriString))) {
                    currentMap.setStatus(uriString,
                            CacheItem.CacheItemStatus.CANCELLED);
                    // The pending check runs before the URI is removed, as in the DOWNLOADED
                    // branch, because removal would make isPending false.
                    boolean wouldStopService = (isMyIntent ||
                            isPending(uriString));
                    if (wouldStopService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.welrivik.brasileirosnew.FileDownloader.broadcast.ERROR".equals(action)) {
                // See if a file that I'm caching could not be streamed or
                // downloaded
                String uriString = intent.getStringExtra(
                        EXTRA_PREFIX + "FROM_URI");
                if (uriString != null && uriString.length() > 0 &&
                        (isMyIntent || currentMap.containsItem(uriString))) {
                    currentMap.setStatus(uriString,
                            CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra(
                            EXTRA_PREFIX + "ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is passed on together with the URI. Otherwise the
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                        localBroadcaster.sendBroadcast(new Intent()
                                .setAction(BROADCAST_PREFIX + "ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage)
                                .putExtra(EXTRA_PREFIX + "FILE", uriString));
                    else
                        broadcastError();
                    boolean wouldStopService = (isMyIntent ||
                            isPending(uriString));
                    if (wouldStopService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Only results for the name in savingFileName are acted on. Each outcome clears
     * savingFileName, so a later save of that file can start, and then starts any load waiting in
     * pendingLoadFileName. Only SAVED moves lastSaveTime, so after a cancelled or failed save
     * hasUnsavedChanges still reports true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welrivik.brasileirosnew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Example: a change at 1000 and SAVED received at 1500 make lastSaveTime 1500,
                    // and hasUnsavedChanges returns false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcaster.sendBroadcast(new Intent()
                            .setAction(BROADCAST_PREFIX + "SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_PREFIX + "FILENAME", filename));
                    savingFileName = "";

                    // Load pending file, if any
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.welrivik.brasileirosnew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Load pending file, if any
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.welrivik.brasileirosnew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // Load pending file, if any
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load share these broadcasts: a plain load started by loadFile for the current
     * file, and a merge load started by loadCache. The MERGE_AND_DELETE extra on the broadcast
     * tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete = false;
            String filename = null;

            if ("com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(
                        EXTRA_PREFIX + "FILENAME");
                // See if the file should be merged and deleted without
                // loading into the active cache
                mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                // A merge needs a map already registered under the loaded name. The current map's
                // items are merged into it, it becomes the current map, and it is re-registered
                // under currentFileName, so the loaded file's entries now live under the current
                // name. The loaded name is then dropped from the registry, its stored file is
                // deleted in the background, and it is marked not found so loadCache skips it from
                // then on.
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFileName)) {
                        // Get existing cache
                        AudioCacheMap newMap = AudioCacheService.getCache(filename);
                        if (newMap != null) {
                            newMap.deleteListener = mapListener;
                            newMap.statusListener = mapStatusListener;

                            // Move the current contents of currentMap to newMap
                            if (newMap != currentMap && currentMap != null)
                                newMap.merge(currentMap);

                            currentMap = newMap;

                            // When currentFileName is empty, putCache ignores the call and the
                            // merged map is not registered under any name.
                            if (currentFileName != null)
                                putCache(currentFileName, currentMap);
                            merged = true;

                            // Delete the file if it exists
                            File cacheFile = getFileStreamPath(filename);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // Delete the old cache file
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteComplete(boolean success) {
                                    }
                                }).execute(path);
                            }
                            AudioCacheService.markNotFound(
                                    AudioCacheService.this, filename);
                            if (cacheMaps != null)
                                cacheMaps.remove(filename);
                        }
                    }
                    if (merged) {
                        // A merge counts as a change, so the next saveIfChanged writes the merged
                        // map under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // See if it's the loaded cache
                    if (filename != null && filename.length() > 0 &&
                            filename.equals(currentFileName)) {
                        // If the registry now holds a map other than the current placeholder,
                        // items added during the load are merged into it. If it holds the same
                        // object, nothing is merged. If nothing is registered, switchCache starts
                        // another load.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFileName is cleared only here, for the current file. A LOADED for
                        // any other plain load leaves it set.
                        loadingFileName = "";
                    }
                }
            } else if ("com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(
                        EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(
                        EXTRA_PREFIX + "FILENAME");
                mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_PREFIX + "MERGE_AND_DELETE", false);

                // Prevent repeated future attempts to load nonexistent
                // files or to consolidate from a nonexistent file
                if (mergeAndDelete)
                    AudioCacheService.markNotFound(AudioCacheService.this,
                            filename);
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.welrivik.brasileirosnew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(
                        EXTRA_PREFIX + "FILENAME");
                mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast. A plain load reports an
                // error only if it is the load in progress.
                if (!mergeAndDelete && filename != null &&
                        filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater requests made for downloads recorded in another
     * cache. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED
     * and ERROR each lower activeDownloads only when the URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welrivik.brasileirosnew.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (uriString != null && uriString.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
                    // See if an "autoplay when downloaded" intent was specified

                    if (intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_PREFIX + "AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The pending bookkeeping and the decrement run only for URIs still pending
                    // here. Otherwise the DOWNLOADED broadcast is sent alone.
                    if (isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uriString, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(uriString, path);
                }
            } else if ("com.welrivik.brasileirosnew.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (uriString != null && uriString.length() > 0) {
                    if (isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.welrivik.brasileirosnew.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (uriString != null && uriString.length() > 0) {
                    if (isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
