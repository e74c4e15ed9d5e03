/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome through LocalBroadcastManager. The working status sits in a volatile
 * field and is also committed to SharedPreferences, so other components query it through
 * readStatus without binding. The playlist produced by a load or an expansion is kept in a static
 * field that a later expand or save works on, so a load must come before an expand. Cancellation
 * arrives through onStartCommand on the main thread and sets flags and loader or builder state
 * that onHandleIntent checks after each long step.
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

public class Audio423094_PlaylistManager extends IntentService {
	
	/**
	 * Returned by getActionPrefix; ACTION_BASE and BROADCAST_BASE begin with it, EXTRA_BASE does
	 * not.
	 */
	private static final String PREFIX =
			"com.welrivik.brasileirosnew.Audio423094.PlaylistManager.";

	/**
	 * Preferences file in which setStatus stores the status name under the key STATUS.
	 */
	private static final String PREFERENCES_NAME =
			"com.welrivik.brasileirosnew.Audio423094.PlaylistManager";
	
	private static final        String ACTION_BASE =
		              "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.action.";

	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";

	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	private static final String EXTRA_BASE =
			"com.welrivik.brasileirosnew.PlaylistManager.extra.";
	
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RESOURCE_ID =
			                                 EXTRA_BASE + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RESOURCE_ID =
                                             EXTRA_BASE + "TITLES_RES_ID";

	private static final String EXTRA_DESC_RESOURCE_ID =
                                            EXTRA_BASE + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TYPES_RESOURCE_ID =
                                              EXTRA_BASE + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			                                     EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	private static final String STATUS = "STATUS";
	
	private static final        String BROADCAST_BASE =
		              "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			                                BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * broadcastError reads this field, so each path calls setStatus before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel a build that is running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Once set it stays true for the rest of this service instance, so every later intent handled
	 * by it ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio423094_PlaylistManager() {
		super("Audio423094_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id asks the service to stop; onDestroy then cancels
				// loader and builder work still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued; when it reaches onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save already underway is left
		// to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day; createLoadIntent passes 0, which turns off the age check
				// in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends as ERROR_LOADING; the error broadcast has no
				// filename extra when the name was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load because a cancel may arrive while loadPlaylist is
				// running.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						         (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The NOT_LOADED broadcast carries whatever status loadPlaylist left, such as
				// STALE or NOT_FOUND; a loader that reports failure without throwing leaves the
				// status at LOADING.
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so receivers that call getCurrentPlaylist see the new
					// playlist.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				final String  playlistId = ((playlist != null) ?
						playlist.id : null);
				// All four array ids must be supplied; getStringArray throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				final int    fileListId = intent.getIntExtra(
						EXTRA_FILES_RESOURCE_ID, 0);
				final int   titleListId = intent.getIntExtra(
						EXTRA_TITLES_RESOURCE_ID, 0);
				final int    descListId = intent.getIntExtra(
						EXTRA_DESC_RESOURCE_ID, 0);
				final int    typeListId = intent.getIntExtra(
						EXTRA_TYPES_RESOURCE_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; if the flag is set, savePlaylist then ends as
				// ERROR_SAVING and broadcasts an error.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						// The builder starts from the current playlist's id and name; the
						// remaining metadata is copied below and the tracks come from the four
						// arrays, matched by index.
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(fileListId);
							final String[] titles = resources.getStringArray(titleListId);
							final String[] descriptions = resources.getStringArray(descListId);
							final String[] types = resources.getStringArray(typeListId);
							final Playlist.PlaylistBuilder playlistExpander = expander;
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.genre = playlist.genre;
							playlistExpander.artwork = playlist.artwork;
							expandedPlaylist = playlistExpander.addTracks(files,
									titles, descriptions, types).build();
						} else {
							expandedPlaylist = null;
						}
					}
				}
				// Second check, catching a cancel that arrived while tracks were being added or
				// built.
				if (cancelled || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the EXPANDED
					// broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or a missing filename ends as
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						     intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
			
		}
	}
	
	/**
	 * Returns a playlist only when the stored file is fresh enough, setting FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; on cancel or loader failure it returns null without changing the
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus;
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// Example: with the one-day default (86400000 ms) and a timestamp two hours old,
				// age is 7200000 and the playlist is fresh; a negative age, from a timestamp in
				// the future, counts as stale unless maxAgeMillis is 0 or less.
				final long age = now - loader.timestamp;
				if (maxAgeMillis <= 0
						|| (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				setStatus(PlaylistStatus.STALE);
				return null;

			} catch (FileNotFoundException notFoundException) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Puts a saving loader into the shared field, so a cancel from onStartCommand reaches the save
	 * that is running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or after an IOException from the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the status name set just before, plus the filename and playlist id when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		return new Intent(ACTION_LOAD, null, context,
				Audio423094_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE, 0L);
	}

	/**
	 * valueOf throws if the stored name no longer matches an PlaylistStatus constant. Renaming a
	 * constant therefore breaks stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		// With no stored status the result stays UNKNOWN.
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS, status.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

}
