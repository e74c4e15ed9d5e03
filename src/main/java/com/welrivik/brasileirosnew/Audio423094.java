/*
 * Runs the audio list screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and mirrors that service's state in the transport buttons, seek bar, time labels, title
 * and shuffle and repeat indicators. The playlist is either built at once from resource arrays or
 * requested from Audio423094_PlaylistManager through LOAD or EXPAND intents. Their results come
 * back as local broadcasts that replace the playlist field and, when the service holds a matching
 * list, hand the new list to the service. onStart binds the service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them, so the service reference and
 * receivers are live only between those calls. Most UI updates first check that the bound
 * service's playlist matches this screen's list, so playback of another list leaves these controls
 * idle, and shuffle and repeat modes live in shared preferences and are read back on each use.
 */
package com.welrivik.brasileirosnew;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and indicator buttons, and as the adapter's item
 * and context-menu listener, so row taps arrive in onItemSelected and long presses in
 * populateItemMenu.
 */
public class Audio423094
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // THEME-RELATED
    private static boolean enabled = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached under the "material" theme key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour from the toolbar swatch, stored by onToolbarSwatchReady only when the
     * swatch reports something other than -1, and painted onto the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Index into StationNames; -1 until onCreate picks the default, and used for the share text
     * when no track description is available.
     */
    int stationIndex = -1;

    // DATA
    private String statusText;
    /**
     * Bound AudioService, taken from the binder in onServiceConnected and cleared in onDestroy; it
     * stays null until the bind completes, which is why almost every use is guarded.
     */
    private AudioService playerService;
    /**
     * Receivers are non-null exactly while they are registered: onStart creates and registers each
     * one only if its field is null, and onStop unregisters it and nulls the field, so a second
     * onStart cannot register a duplicate.
     */
    private AudioServiceReceiver stateReceiver;
    /**
     * Cache service link filled by cacheConnection; cacheService stays null while unbound, and the
     * context-menu download and delete actions fall back to intents in that case.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation pass; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated by onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved in the bundle and reapplied by
     * a posted scrollTo, and set to 0 whenever fresh info is shown so new text opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; written by showTrackInfo and carried across recreation
     * through the TRACK_INFO bundle keys. A null or empty value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; stored as a parcelable so a recreated activity knows a
     * fetch was running, and cleared once the result dialog is posted or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackLoadTask pendingTask;
    /**
     * URL of the last stream whose metadata fetch came back null or empty. It is written from the
     * fetch callback and read by isNewHtml, hence volatile; a stream URL equal to it is not
     * fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Decides between building the list in place and asking the playlist manager for it, and also
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0; onCreate sets it
     * false and each consumer resets it after acting.
     */
    private boolean playPending;
    /**
     * Set while the activity is being kept across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index chosen while the permission
     * flow runs; -1 means nothing pending. The flow's grant, refusal and cancel outcomes put both
     * back to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefresh held during onCreateOptionsMenu; null
     * otherwise, and the animation helpers skip it when null.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that is still owed: startRefreshAnimation leaves it true only
     * when no menu item existed to animate, and onCreateOptionsMenu starts the animation once the
     * item appears. It is saved in the bundle.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when the two match, after which cursor moves and mode changes act on the service's list
     * directly.
     */
    private Playlist playlist;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Reused by showToast so a quick series of shuffle or repeat announcements replaces the text
     * of one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Default ARGB tints for active and inactive controls, both replaced by applyToolbarColors at
     * the end of onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind whose connection has not arrived yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the long-press entries and the share action; all are on here, and the context
     * handlers check them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Track index passed in the launch intent, or -1. It is consumed once, by onServiceConnected
     * or refreshPlaylistView, which start that track and reset the field to -1.
     */
    private int autoPlayTrack = -1;

    // MUSIC CONTROLS
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * the dialog work on that UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate when a default display is available; -1 otherwise.
     */
    private int displayRotation = -1;
    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so the next
     * use finds them again, and updatePlayerUi looks seekBar up afresh on every call.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Our status text views
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // ANDROMO ANALYTICS
    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title comes from the same string resource as the toolbar title.
        return getString(R.string.Audio423094_activity_title);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /*
     * Name of the analytics event for this activity type.
     */
    private static String getEventName() {
        // Lower-casing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }



    /*
     *  UI-related code below
     */



    // THEME OVERRIDES
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {return themeChecker.isReachable(this, "material");}
    @Override
    protected void setContentView() {
        // The audio_main layout must supply the ids looked up later, among them the music_controls
        // stub, the recycler and contentAdLayout.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string-array resource on each call.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    // DELAYED AD LOADING
    @Override
    public void onDelayedAdLoad() {
        // The superclass runs first, then the content ad is loaded into contentAdLayout; onCreate
        // also loads an ad into the same layout.
        super.onDelayedAdLoad();
        // Load Ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdController.loadContentAd(this, adLayout);
    }

    /*
     ***
     **** ACTIONS, ACTIVITIES, SERVICES
     ***
     */
    /*
     **** DATA RECEIVERS
     */
    // Reads data from service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts from AudioService. Every action is dropped unless the
         * service's playlist matches this screen's list, so playback of another list does not move
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If playlist isn't playing, bail
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra is a PlaybackState constant name; valueOf throws if the extra is
            // missing or names no constant, so the service must send one of the enum's names.
            if ("com.welrivik.brasileirosnew.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.welrivik.brasileirosnew.extra.STATE");
                intent.getIntExtra("com.welrivik.brasileirosnew.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        stateString
                );

                switch (state) {
                    case Stopped:
                        // We've stopped playing; reset UI state
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it may need to be found again before it is
                            // reset.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title other than the no-track placeholder is blanked on stop; the
                        // placeholder itself stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Update UI to reflect prepared state
                        if (playerService != null) {
                            // Preparing already shows the pause button and a zeroed position, so
                            // the track appears to be starting before audio begins.
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi sets the seek range from the duration, shows position and
                        // total time, and schedules progressUpdater; the buttons are then put into
                        // the playing layout.
                        updatePlayerUi();
                        // Update UI to reflect playing state
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Update UI to reflect paused state
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking current-time label; the Stopped, Preparing
                        // and Playing branches call stopBlinking, which ends it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can show which track
                // plays; trackList is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welrivik.brasileirosnew.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's max, which updatePlayerUi
                    // takes from the service's duration; a missing extra counts as 0 and shows
                    // 0:00.
                    int position = intent.getIntExtra(
                            "com.welrivik.brasileirosnew.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.welrivik.brasileirosnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.welrivik.brasileirosnew.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped and a real title is
                // already displayed, in which case the title is blanked; empty or missing text
                // shows the no-track placeholder. For example, text "Song" arriving while Stopped
                // and showing "Old" yields an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (playerService != null &&
                            playerService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                            ) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.welrivik.brasileirosnew.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.welrivik.brasileirosnew.extra.ERROR_MESSAGE");
                // A null message leaves the current title alone.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reads data from service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles replies from Audio423094_PlaylistManager: a loaded or expanded list replaces
         * this screen's list and may be pushed to the service, a failed load starts an expansion,
         * and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update is decided before playlist is replaced below. matches has to compare the
                // service's playlist with the list this activity held until now, not with the new
                // one. A service that has no playlist at all also counts as a match, so it adopts
                // the loaded list.
                boolean update;
                if (playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();
                    update = playerPlaylist == null || playerPlaylist.matches(playlist);
                }
                else {
                    update = false;
                }
                // Modes come from preferences before the swap, so the new list takes the user's
                // current shuffle and repeat choice rather than whatever the manager stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static getter, not the intent; if it
                // returns null nothing changes.
                Playlist loadedPlaylist =
                        Audio423094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set play modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist syncs the service's list first, then the adapter is
                    // rebound and both indicators repainted from preferences.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager at once.
                    savePlaylist();

                    // If they have the same playlist playing, update it
                    if (update) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }

                    updatePlayerUi();
                    // Restarts the blinking time label when the service is paused on this screen's
                    // list, matching the Paused branch of the playback receiver.
                    if (playerService != null &&
                            isPlayingThisPlaylist() &&
                            playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand playlist
                expandPlaylist();
            }
            else if ("com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion results follow the load path, except that nothing is saved here (the
                // expand request already asks the manager to save afterwards) and the player UI is
                // not rebuilt; the refresh animation stops even when no list came back.
                boolean update;
                if (playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();
                    update = playerPlaylist == null || playerPlaylist.matches(playlist);
                }
                else {
                    update = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio423094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set play modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If they have the same playlist playing, update it
                    if (update) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            }
            else if ("com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status is the name of a PlaylistStatus constant carried in the STATUS
                // extra; a missing extra skips the switch.
                String statusString = intent.getStringExtra(
                        "com.welrivik.brasileirosnew.PlaylistManager.extra.STATUS"
                );
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes any state here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     **** SET RINGTONE RECEIVERS
     */
    // Reads data from service; results are not reported to the user
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welrivik.brasileirosnew.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     **** MUSIC CONTROL BUTTONS
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                // Each tick flips the current-time label: starting from blinkVisible false, the
                // first tick hides it and the second shows it again. Nothing happens while the
                // label has not been looked up yet.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE
                        );
                        blinkVisible = !blinkVisible;
                    }
                }
            }
            );

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Makes the call to create an intent and get data back from Audio service
    @Override
    public void onClick(View v) {
        // A null view is ignored; otherwise the view id selects the action.
        if (null == v) return;
        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this screen's list to the service first, so the service plays it even if
            // it held another list, then starts the service with the service's own play action and
            // the list's cursor, or 0 without a list.
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                Intent playIntent = new Intent(
                        playerService.getPlayAction(),
                        null,
                        this,
                        playerService.getClass()
                );
                int trackIndex = (playlist != null)
                        ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                        "com.welrivik.brasileirosnew.extra.TRACK_INDEX",
                        trackIndex
                );
                playIntent.putExtra(
                        "com.welrivik.brasileirosnew.extra.PLAYER_TYPE",
                        0
                );
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent whatever list the service holds, using the action strings
            // the service itself reports.
            if (playerService != null) {
                Intent pauseIntent = new Intent(
                        playerService.getPauseAction(),
                        null,
                        this,
                        playerService.getClass()
                );
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (playerService != null) {
                Intent stopIntent = new Intent(
                        playerService.getStopAction(),
                        null,
                        this,
                        playerService.getClass()
                );
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list it moves the track itself; otherwise only the local
            // cursor moves and the rows are redrawn, so the highlighted track changes without any
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        playerService.getPreviousAction(),
                        null,
                        this,
                        playerService.getClass()
                );
                startService(prevIntent);
            }
            // If the current playlist isn't playing, switch tracks on the local playlist
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (id == R.id.next) {
            // Next mirrors previous, passing MANUAL as the advance reason to the local list.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        playerService.getNextAction(),
                        null,
                        this,
                        playerService.getClass()
                );
                startService(nextIntent);
            }
            // If the current playlist isn't playing, switch tracks on the local playlist
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, with a toast saying which.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; three taps from OFF return to
            // OFF, each announced by a toast.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(int index) {
        // Negative indexes from the adapter are ignored, so no play request goes out for them.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     **** APP LIFECYCLE ROUTINES
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager obtained below is the one onStart and onStop use for all
        // three receivers.
        super.onCreate(savedInstanceState);

        // Set up broadcast manager for playlist working with services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Give the toolbar our title
        this.setToolbarTitle(R.string.Audio423094_activity_title);

        // Inflate the music controls via ViewStub
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The controls are inflated from a stub; if inflation yields nothing the stub is hidden so
        // it takes no space.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's own id.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up controls
        if (playButton == null) {
            // Buttons are optional in the layout: each is wired only if found, and play and pause
            // are cached for updatePlayPauseButtons.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set things up
        trackList = findViewById(R.id.recycler);
        // trackList is dereferenced without a null check here and in many handlers, so the layout
        // must contain the recycler.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the station index as not yet chosen.
        if (stationIndex == -1) {
            // StationNames supplies the default when no index was chosen.
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // gettingInfo records that a track info fetch was in progress before recreation; it then
        // changes the age limit passed to loadPlaylist.
        boolean gettingInfo = false;
        // Restore state
        if (null != savedInstanceState) {
            // Restores the fields onSaveInstanceState wrote; missing keys fall back to false, null
            // or 0.
            showingTrackInfo =
                    savedInstanceState.getBoolean(
                            SHOWING_TRACK_INFO_KEY,
                            false
                    );
            lastBadHtml =
                    savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_KEY
            );
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(
                            TRACK_INFO_SCROLL_KEY,
                            0
                    );
            statusText = savedInstanceState.getString(STATUS_KEY);
            // The saved title is shown again right away, before the service reconnects.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(
                            START_PROGRESS_KEY
            );
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(
                            IS_EXPANDABLE_KEY
            );
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // A launch intent can ask for a track to start once the service and list are ready; -1
            // means no request.
            autoPlayTrack =
                    activityIntent.getIntExtra(
                            PLAY_TRACK_KEY,
                            -1
                    );
            activityIntent.getBooleanExtra(
                    Audio423094.PLAY_FROM_NOTIFICATION_KEY,
                    false
            );
        }

        playPending = false;
        // The list source is decided here only when the manager is idle; otherwise the reply to
        // its running job arrives later as a broadcast.
        if (!Audio423094_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides, from the track types and files arrays, whether the manager
            // must build the list.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio423094_track_types,
                    R.array.Audio423094_track_files
            );

            // We have static information
            if (!playlistExpandable) {
                // Static list: built from the four resource arrays with the current modes and this
                // class name as id, then bound to the adapter at once.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.source = "Audio423094/playlist_853125_647135_423094";
                builder = builder.addTracks(
                        this,
                        R.array.Audio423094_track_files,
                        R.array.Audio423094_track_titles,
                        R.array.Audio423094_track_descriptions,
                        R.array.Audio423094_track_types
                );
                builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id =
                        getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
            else {
                // Expandable list: the refresh action is enabled and a saved copy is requested; a
                // PLAYLIST_NOT_LOADED reply makes the receiver start an expansion.
                needRefresh = true;
                // Load the playlist; accept any age while track info is
                //  shown or being fetched, otherwise at most one day old
                loadPlaylist(
                        showingTrackInfo || gettingInfo ? 0 : DAY
                );
            }
        }
        // The PlaylistManager is busy loading or expanding
        else {
            // A fresh start works out the refresh flag itself; a recreated one keeps the values
            // restored from the bundle. The list arrives with the manager's reply.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio423094_track_types,
                                R.array.Audio423094_track_files
                        );
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh animation, deferred until the menu exists if
            // needed.
            if (Audio423094_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure volume controls affect music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        // The ad is loaded here and again in onDelayedAdLoad.
        AdController.loadContentAd(this, adLayout);

        // The default display's rotation is recorded once at creation.
        Display display =
                ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means: take the text color from the toolbar theme
        applyToolbarColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize shuffle menu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu is prepared, the sub-menu entry matching the stored mode is checked:
        // shuffle off or on, and repeat off, single or all.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem =
                        shuffleSubMenu.findItem(
                                getShuffleMode() ==
                                        Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on
                        );
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Initialize repeat menu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts at off, so any mode other than ONE_TRACK or ALL_TRACKS checks the off
                // entry.
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is promoted to an always-visible action with its icon when
        // showShareAction is set, and removed otherwise.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for lists that can be refreshed; an animation requested
        // before the menu existed starts now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        int id = item.getItemId();

        // The current-track entry only shows a toast and reports the item handled.
        if (id == R.id.goto_current_track) {
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
            ).show();
            retval = true;
        }
        else if (id == R.id.share) {
            // Share text is chosen in order: the service's prepared track (its title, then its URL
            // if the item allows sharing it), else the local cursor's item through describeTrack,
            // else the station name. For example, a prepared track "Song" whose URL may be shared
            // gives the listening_to text for "Song", a space and the URL.
            String trackText = "";
            if (playerService != null && playerService.isPrepared()) {
                String title = playerService.getNowPlayingText();
                if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = playerService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUrl()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + audioItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                trackText = describeTrack(audioItem);
            }
            // An empty result falls back to the station name.
            if (trackText.length() == 0) {
                trackText =
                        getString(
                                R.string.listening_to,
                                StationNames.getName(this, stationIndex)
                        );
            }

            // Create the text message with a string
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            retval = true;
        }
        else if (id == R.id.stop) {
            // Stop is sent to the service whatever list it holds.
            if (playerService != null) {
                Intent stopIntent = new Intent(
                        playerService.getStopAction(),
                        null,
                        this,
                        playerService.getClass()
                );
                startService(stopIntent);
            }
            retval = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            // Shuffle entries change the mode silently and leave retval false, so the superclass
            // also sees the selection.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat entries act only when a list exists; without one the selection goes to the
            // superclass.
            if (playlist != null) {
                retval = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                retval = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                retval = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (id == R.id.refresh) {
            // Refresh stores the scroll position and playback state, then asks the manager to
            // rebuild the list, returning without consulting the superclass.
            savePlaybackState();
            expandPlaylist();
            // Fire off an event
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        // Anything not handled above is offered to the superclass.
        if (retval == false) {
            if (super.onOptionsItemSelected(item)) {
                retval = true;
            }
        }

        return retval;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes to this activity's private preferences: the first fully visible row under listIndex,
     * which refreshPlaylistView reads back, plus the list's player state name and cursor when a
     * list exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION means no row is fully visible, and it is stored as 0 so the list scrolls back to the
        // top.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putInt(
                        "listIndex",
                        firstVisible
                );
                if (playlist != null) {
                    editor.putString(
                            "playerState",
                            playlist.playerState.name()
                    );
                    editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex()
                    );
                }
                // commit writes synchronously, so the values are stored before onPause continues
                // or the expansion starts.
                editor.commit();
            }
        }
    }


    // Event handlers, routines and packages

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and cursor are saved whenever the screen leaves the foreground.
        savePlaybackState();

        configChanging = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-checked on restart: the manager's stored status picks a
        // re-expansion, or a reload of a saved copy with DAY as its age limit; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdController.reset();
            PlaylistStatus status = Audio423094_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only a running fetch stores its item; the absence of the key tells onCreate no fetch was
        // running.
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is captured only while the dialog is open; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_KEY, refreshAnimating);
        bundle.putBoolean(NEED_REFRESH_KEY, needRefresh);
        bundle.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to playlist service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding uses the START action; BIND_AUTO_CREATE creates the service if needed, and
            // onServiceConnected later supplies playerService.
            Intent buildIntent =
                    new Intent(
                            "com.welrivik.brasileirosnew.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
            buildIntent.putExtra(
                    "com.welrivik.brasileirosnew.extra.PLAYER_TYPE",
                    0
            );
            bindService(
                    buildIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // Listen for music control state messages
        if (stateReceiver == null) {
            // Playback broadcasts go through the local broadcast manager, which delivers only
            // within this process.
            IntentFilter filter =
                    new IntentFilter("com.welrivik.brasileirosnew.broadcast.STATE_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.POSITION_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.TRACK_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(
                        stateReceiver,
                        filter
                );
            }
        }
        // Listen for set ringtone result messages
        if (ringtoneReceiver == null) {
            // Ringtone results arrive on their own receiver.
            IntentFilter filter =
                    new IntentFilter("com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welrivik.brasileirosnew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter
                );
            }
        }
        // Listen for playlist management service result messages
        if (playlistReceiver == null) {
            // Playlist manager replies, including PLAYLIST_NOT_LOADED, which leads to an
            // expansion.
            IntentFilter filter =
                    new IntentFilter(
                            "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    );
            filter.addAction(
                    "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter
                );
            }
        }
        // Until the service connects this shows the idle state: disabled seek bar, zero times and
        // the no-track title.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Audio423094_PlaylistManager.isSavingOrExpanding(this)
                ) {
            savePlaylist();
        }

        // Cancel any pending cacheTask
        if (cacheTask != null) {
            // cancel(true) may interrupt the background pass, and the field is cleared so no
            // finished task is kept.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clean up stuff, also a bind whose connection has not arrived yet
        if (serviceBound || bindRequested) {
            // unbindService is also called for a bind still pending, releasing a request made in
            // onStart or playTrack.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled so the next onStart registers a new one.
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;

        // The refresh animation stops here; onRestart may start it again through expandPlaylist.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Clean up stuff
        if (pendingTask != null) {
            // A running info fetch is cancelled and its item dropped before the superclass tears
            // the activity down; the service reference is released too.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        playerService = null;

        super.onDestroy();
    }


    /*
     ***
     **** UTILITIES
     ***
     */
    // Constants

    private static final String TRACK_INFO_TITLE_KEY =
            "TrackInfoTitle";
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate; changing one loses state
     * saved under the old value.
     */
    private static final String TRACK_INFO_ALBUM_KEY =
            "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY =
            "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY =
            "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY =
            "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY =
            "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY =
            "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY =
            "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY =
            "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY =
            "LastBad7Html";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, computed in int arithmetic and
     * widened to long; the product fits in an int.
     */
    public static final long DAY = 24 * 60 * 60 * 1000;
    /**
     * Intent extra key for the track to start on launch, read in onCreate.
     */
    private static final String PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String PLAY_FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Bundle keys for the owed refresh animation, the refresh-item flag, expandability and the
     * displayed title.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_KEY = "StatusText";

    // The service connection to the AudioService
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                // Runs on the UI thread once bindService completes. The binder's serviceRef yields
                // the AudioService, which may be null, so later steps check it.
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    // Called from UI thread
                    playerService =
                            (AudioService) ((LocalBinder) binder).serviceRef.get();
                    // With the flag set, onStart will not bind again and onStop knows to unbind.
                    serviceBound = true;

                    updatePlayerUi();

                    // A service paused on this screen's list restarts the blinking time label.
                    if (playerService != null &&
                            isPlayingThisPlaylist() &&
                            playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    // If the service already holds this same playlist, the activity switches to
                    // the service's instance, so both share one cursor and one shuffle order. A
                    // service with an empty or missing playlist is given this activity's list
                    // instead. setAutoPlay(false) is applied on both paths.
                    if (playlist != null && playerService != null) {
                        Playlist servicePlaylist = playerService.getPlaylist();
                        if (servicePlaylist != null &&
                                servicePlaylist.size() != 0) {
                            // Use the service's copy of the same playlist
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                playerService.retryCount = 0;
                                playerService.setAutoPlay(false);

                                // Update display
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        // If the service has no playlist now, give it ours
                        else {
                            playerService.setPlaylist(playlist);
                            playerService.retryCount = 0;
                            playerService.setAutoPlay(false);
                        }

                        // A launch request plays its track once the list is settled, otherwise a
                        // pending play starts track 0; both reset their flags so they run once.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playPending = false;
                        } else if (playPending) {
                            playTrack(0);
                            playPending = false;
                        }
                    }

                    // Indicators are repainted from preferences once the service is known.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the flag changes; playerService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    // The service connection to the AudioCacheService
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                // Selects the saved-items file before loading this screen's cache file, in that
                // order.
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    // Called from UI thread
                    cacheService =
                            (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                    cacheBound = true;

                    // Set the saved and cache playlists
                    cacheService.selectFile("audio_cache.dat");
                    cacheService.loadCache("Audio423094_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // The cache session is dropped together with the connection.
                    cacheBound = false;
                    cacheSession = null;
                }
            };

    // Connects the SeekBar field to the SeekBar control in the UI
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second while it plays: updates the seek bar and time label,
        // then posts itself again through the seek bar. It stops rescheduling when playback stops
        // or when the service or seek bar is gone.
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    // Display progress in seekbar
                    int position =
                            playerService.getCurrentPosition();
                    // A position of -1 means none is known; the label reads 0:00 and the seek bar,
                    // which clamps progress to its range, shows the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Set up to do this again if necessary
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater,
                                1000
                        );
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the player is doing. It returns whether any record changed, so onPostExecute redraws the
     * list only then. The activity field must be set before execute, since every step reads
     * through it.
     */
    @SuppressWarnings("ConstantConditions")
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        Audio423094 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean didWork = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Both cache settings are read once per pass.
                final boolean fileCacheEnabled =
                        CacheSettings.isCachingEnabled();
                final boolean cacheQueue =
                        CacheSettings.isQueueEnabled();
                if (activity.playerService != null) {
                    // Play status is touched only when the service holds this same list; otherwise
                    // AudioItem.empty() is compared instead of the service's current item.
                    boolean samePlaylist =
                            activity.playlist.matches(
                                    activity.playerService.getPlaylist()
                            );
                    AudioItem currentItem = samePlaylist ?
                            activity.playerService.getCurrentItem() :
                            AudioItem.empty();
                    int numItems = activity.playlist.size();
                    didWork = false;
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int count = 0;
                         count < numItems && !isCancelled();
                         ++count) {
                        AudioItem item = activity.playlist.getItem(
                                count
                        );
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fromUri);
                                // A record marked cached whose file is missing, or any cached
                                // record while file caching is disabled, is marked not saved.
                                if (cacheItem.cached) {
                                    boolean exists = fileCacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getCachePath(cacheItem.fileName)
                                            ).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        didWork = true;
                                    }
                                }
                                else {
                                    // Check for file existence
                                    if (cacheItem.state == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        // A downloaded record is confirmed as saved when its file
                                        // exists, or reset to NONE when it does not; either way
                                        // the list needs a redraw.
                                        boolean exists = fileCacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getCachePath(cacheItem.fileName)
                                                ).exists();
                                        if (exists) {
                                            activity.cacheService.setItemSaved(fromUri, true);
                                        }
                                        else {
                                            activity
                                                    .cacheService
                                                    .setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        didWork = true;
                                    }
                                }
                                CacheItem.CacheItemStatus status = cacheItem.state;

                                // Download if we're still interested
                                if (cacheQueue &&
                                        status == CacheItem.CacheItemStatus.QUEUED) {
                                    // Queued items go to the download queue only while queueing is
                                    // enabled, and only if downloadable and not a live stream.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                }
                                // No longer playing this one
                                else {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the current one, or from another list, becomes STOPPED.
                                    if (status == CacheItem.CacheItemStatus.PLAYING ||
                                            status == CacheItem.CacheItemStatus.STREAMING) {
                                        if (!samePlaylist || !isCurrentItem) {
                                            activity
                                                    .cacheService
                                                    .setItemStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
                                            didWork = true;
                                        }
                                    }
                                }
                            }
                            // Update play state, if we're playing this one
                            if (samePlaylist && isCurrentItem) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED when paused; otherwise it is left
                                // as is.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity
                                                .cacheService
                                                .setItemStatus(fromUri, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else {
                                        activity
                                                .cacheService
                                                .setItemStatus(fromUri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    didWork = true;
                                }
                                else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run; no play status is changed.
                    int numItems = activity.playlist.size();
                    didWork = false;
                    for (int count = 0;
                         count < numItems && !isCancelled();
                         ++count) {
                        AudioItem item = activity.playlist.getItem(
                                count
                        );
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean exists =
                                            fileCacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getCachePath(cacheItem.fileName)
                                            ).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        didWork = true;
                                    }
                                }
                                else {
                                    // Check for file existence
                                    if (cacheItem.state == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean exists = fileCacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getCachePath(cacheItem.fileName)
                                                ).exists();
                                        if (exists) {
                                            activity.cacheService.setItemSaved(fromUri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        didWork = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // didWork is boxed into the result handed to onPostExecute.
            return new Boolean(didWork);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled pass never redraws, even if it changed records.
            Boolean didWork = (Boolean) result;
            if (!isCancelled() && didWork) {
                // Update cache status indicators in the list
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter =
                            activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the player area from the service. With this screen's list in the service, the seek
     * bar is enabled and, once prepared, gets the duration as max, the position, times and a
     * title, and a progress poll is scheduled while playing. Otherwise every control returns to
     * its idle state. The seek listener is reinstalled on each call.
     */
    private final void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Update the play and progress bars
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The service's title is used only when no title view is cached yet or no real
                    // title is shown, so an error or status text set earlier is kept.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(playerService.getNowPlayingText());
                    }

                    String progress = "0:00";
                    int position =
                            playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progress = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(progress);

                    int duration =
                            playerService.getDuration();
                    String durationString = "0:00";
                    // A duration of -1 shows 0:00 in the total label.
                    if (duration != -1) {
                        durationString =
                                TimeFormatter.format(duration);
                    }
                    setTotalTime(durationString);

                    // Set up to do this again if necessary
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser
                            ) {
                                // Only user drags act: they seek when the service plays this list,
                                // and update the time label whenever the service is bound.
                                if (fromUser) {
                                    if (playerService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            playerService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }
                );

                // The button layout follows the service's own playing flag.
                updatePlayPauseButtons(playerService.isPlaying());
            }
            else {
                // The idle state also stops blinking and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Update cache status indicators in the list
                RecyclerView.Adapter adapter =
                        trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Blinking stops only once the current-time view has been found; the label is then left
     * visible.
     */
    void stopBlinking() {
        // Stop the blink timer and leave the current time visible
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText mirrors the displayed title; it is saved in the bundle and compared with the
     * no-track placeholder elsewhere.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResource;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResource);
    }

    /**
     * Moves the cursor to index, then, if the adapter has an item there and the service is bound,
     * gives the service this list and starts it with the play action and index. With no service
     * reference nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem newItem =
                adapter != null ? adapter.getItem(index) : null;
        if (null != newItem) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                playerService.setAutoPlay(false);
                // Start the music control service
                Intent playIntent = new Intent(
                        playerService.getPlayAction(),
                        null,
                        this,
                        playerService.getClass()
                );
                playIntent.putExtra(
                        "com.welrivik.brasileirosnew.extra.TRACK_INDEX",
                        index
                );
                startService(playIntent);
                // The cached title view is dropped so the next title update finds it again.
                trackTitleView = null;
                // If the connection has not been marked yet, the same play intent is used to bind;
                // otherwise the player UI is rebuilt now.
                if (!serviceBound) {
                    // Now afterwards, bind to it
                    bindRequested = true;
                    bindService(
                            playIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE
                    );
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Sets the mode on both this screen's list and the service's list. The service's list is
     * reshuffled only if its order differs from the local one: when both fields hold the same
     * instance, the local shuffle already reordered it and a second shuffle is skipped. The mode
     * is then painted, saved and optionally announced.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode,
            String announcement
    ) {
        Playlist currentPlaylist = null;
        if (playlist != null) {
            currentPlaylist = playlist;
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceCurrentPlaylist = null;
        if (playerService != null) {
            serviceCurrentPlaylist = playerService.getPlaylist();
        }
        if (serviceCurrentPlaylist != null) {
            currentPlaylist = serviceCurrentPlaylist;
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                }
                else {
                    currentPlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(mode);

        // Save the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, where getShuffleMode reads it back.
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }
        // Menu selections pass null, so only button taps show a toast.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * The service gets the mode through its setter while the local list's field is set directly;
     * preferences store it under REPEAT_MODE.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String announcement
    ) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIndicator(mode);

        // Save the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Builds share text for an item: the title, then album and artist in brackets separated by
     * commas, then the URL if the item allows sharing it; without a title, the URL alone. For
     * example, title "Song", album "Live" and artist "Band" give "Song (Live, Band)" inside the
     * listening_to text; an item with neither title nor URL passes an empty string to that text.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        boolean hasItem = false;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                hasItem = true;
                trackText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // The URL is appended only for items whose shouldShareUrl is true.
                if (item.shouldShareUrl()) {
                    String uri = item.url;
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += uri;
                }
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    hasItem = true;
                    trackText = uri;
                }
            }
        }
        // The result always goes through the listening_to format string.
        return getString(R.string.listening_to, hasItem ? trackText : "");
    }

    /**
     * Asks the manager to write this list to its JSON file; the list is handed over through the
     * manager's static setter before the service starts, since the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent buildIntent =
                new Intent(
                        "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio423094_PlaylistManager.class
                );
        buildIntent.putExtra(
                        "com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME",
                        "Audio423094_playlist.json"
        );
        Audio423094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(buildIntent);
    }

    /**
     * Named preferences for the play modes, separate from the activity-private file
     * savePlaybackState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.welrivik.brasileirosnew.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL by default; an unknown stored name makes valueOf
     * throw. The fallbacks to the list, then the service, then SEQUENTIAL apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Binds the list to the adapter, creating it on first use, scrolls to the saved row, and
     * serves a pending autoplay request. A stopped service plays the requested track, a paused one
     * plays it only if it holds a different list, and a playing one is left alone. The request is
     * reset in every case once both list and service exist.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio423094
                    );
            trackList.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)(trackList.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaybackState; 0 when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Requested to play automatically?
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                // Example: a request for track 2 while the service is paused on this same list
                // plays nothing, so the paused position is kept.
                boolean isSame =
                        playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (playerService.isPaused()) {
                    // Start playing only if a different playlist is paused
                    if (!isSame) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                playPending = false;
            }
            else if (playPending) {
                boolean isSame =
                        playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped()) {
                    playTrack(0);
                }
                else if (playerService.isPaused()) {
                    // Start playing only if a different playlist is paused
                    if (!isSame) {
                        playTrack(0);
                    }
                }
                playPending = false;
            }
        }
    }

    /**
     * If the refresh item exists it is expanded now and nothing is owed; otherwise
     * refreshAnimating stays true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean started = true;
        if (refreshItem != null) {
            started = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshAnimating = started;
    }

    /**
     * Collapses the item if present and clears any owed animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Seeds the manager with an empty list carrying source, update policy, current modes and id,
     * then asks it to build the list from the four resource arrays and save the result. The reply
     * arrives as PLAYLIST_EXPANDED or an error, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio423094_PlaylistManager.class
                );
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.source = "Audio423094/playlist_853125_647135_423094";
        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        builder.shuffleMode =
                getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id =
                getClass().getName();
        Audio423094_PlaylistManager.setCurrentPlaylist(
                builder.build()
        );
        intent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio423094_track_files
        );
        intent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio423094_track_titles
        );
        intent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio423094_track_descriptions
        );
        intent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio423094_track_types
        );
        intent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME",
                "Audio423094_playlist.json"
        );
        intent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager for the list saved in the JSON file, passing maxAge in milliseconds;
     * callers pass DAY, or 0 from onCreate while track info is involved.
     */
    private void loadPlaylist(long maxAge) {
        Intent buildIntent =
                new Intent(
                        "com.welrivik.brasileirosnew.Audio423094.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio423094_PlaylistManager.class
                );
        buildIntent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME",
                "Audio423094_playlist.json"
        );
        buildIntent.putExtra(
                "com.welrivik.brasileirosnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(buildIntent);
    }

    // Syncs the service's playlist with a freshly loaded one
    private void applyLoadedPlaylist(Playlist loaded) {
        // Aligns the new list's cursor and player state with what the service is doing before the
        // service receives it. Callers have already stored the loaded list in the playlist field,
        // so the identity check compares the service's list with the loaded one. A non-identical
        // list that does not match leaves the service untouched. A service without a list simply
        // receives the loaded one.
        if (playerService != null && loaded != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: a service cursor of -1, or one pointing at an item other than the
                    // one playing, starts a search by item and then by URL; if the playing item
                    // sits at position 4 of the loaded list, the loaded cursor becomes 4. An index
                    // not valid for the loaded list leaves its cursor alone.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state whether or not the cursor was
                // aligned.
                loaded.playerState = playerService.getState();
            }
            // The service then receives the loaded list, with its retry count reset.
            playerService.setPlaylist(loaded);
            playerService.retryCount = 0;
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat icon and tint follow the mode: the single-track icon for ONE_TRACK and the plain
     * icon otherwise, the active tint for either repeat mode and the inactive one for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playing layout shows pause and hides play, and is used only when the service plays this
     * screen's list; otherwise the play button shows even while another list plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks only that the bound service holds a list matching this one, not that audio is
     * playing; a paused or stopped service with the same list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null &&
                playlist != null &&
                playlist.matches(playerService.getPlaylist());
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; only a phone type of NONE
     * reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE
                );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null URL or one equal to the last stream whose fetch returned nothing.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Forgets the texts of the last info dialog.
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    // New texts open at the top; onPrepareDialog puts them and this offset into the views.
    void refreshTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields. With metadata, the title gets the song title after a blank line,
     * and the status text lists online state, listeners, peak, maximum and bitrate, one per line;
     * without it, only the item's title and description are set. Artist, album and year are
     * cleared, so those sections stay hidden. The empty marker is compared by reference.
     */
    void showTrackInfo(
            AudioItem showingItem,
            TrackData trackInfo
    ) {
        String metaDataStatus = "";
        if (trackInfo != null && trackInfo != TrackData.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle =
                    trackInfo.getSongTitle().length() > 0 ?
                            showingItem.title +
                                    sep +
                                    sep +
                                    trackInfo.getSongTitle() :
                            showingItem.title;
            // A non-zero streamStatus reads as online.
            metaDataStatus =
                    (trackInfo.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            sep +
                            getString(
                                    R.string.metadata_current_listeners,
                                    trackInfo.currentListeners,
                                    trackInfo.uniqueListeners
                            ) +
                            sep +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners
                            ) +
                            sep +
                            getString(
                                    R.string.metadata_max_listeners,
                                    trackInfo.maxListeners
                            ) +
                            sep +
                            getString(
                                    R.string.metadata_bitrate,
                                    trackInfo.bitrate
                            );
        }
        else {
            trackInfoTitle = showingItem.title;
        }
        trackInfoShoutcast = metaDataStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = showingItem.description;
    }

    /**
     * Called from task callbacks; clears the pending fetch and posts the display to the handler.
     * The posted work removes the progress dialog, fills the fields, resets the scroll, flags the
     * dialog open and shows it, which makes onPrepareDialog populate the views.
     */
    private void showTrackInfoDialog(
            final AudioItem showingItem,
            final TrackData trackInfo
    ) {
        // Show it
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Clean up dialog state
                            Audio423094.this.removeDialog(3);

                            // Show data in dialog
                            showTrackInfo(
                                    showingItem,
                                    trackInfo
                            );
                            // New info opens at the top rather than at an offset left from the
                            // previous dialog.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            Audio423094.this.showDialog(2);

                            isNewHtml(showingItem.url);
                        }
                    }
            );
        }
    }

    /**
     * Cache session, cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheSession;

    /**
     * One click listener serves both buttons and tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending choice and asks the user to allow system settings changes. OK opens the
     * system screen for this package, answered in onActivityResult under
     * WRITE_SYSTEM_SETTINGS_REQUEST_CODE; any other outcome clears the pending choice.
     */
    private void requestWriteSettingsThenSet(
            int requestType,
            int index
    ) {
        pendingSoundType = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS expects a package: URI naming the
                                // app.
                                intent.setData(
                                        Uri.parse("package:com.welrivik.brasileirosnew")
                                );
                                startActivityForResult(
                                        intent,
                                        WRITE_SYSTEM_SETTINGS_REQUEST_CODE
                                );
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages show nothing; the single toast is created on first use and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colours: -1 takes the text colour of the toolbar theme, any other value is
     * used as is. The inactive tint is derived from the active one through the theme, or equals it
     * when no toolbar theme is set. Transport buttons and the time and title text get the active
     * colour, shuffle and repeat the inactive one.
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int activeText) {
        if (activeText == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // An attribute result of 0 means no toolbar theme, and the previous active colour
            // stays.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else {
            activeColor = activeText;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }
        ImageView button =
                findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button =
                findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        button =
                findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button =
                findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button =
                findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button =
                findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 means no swatch colour; the text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int defaultTextColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            // Because the stub was inflated with NO_ID, this id finds the controls only if the
            // inflated layout's root carries it.
            LinearLayout controls =
                    findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(defaultTextColor);
    }

    /**
     * Adds entries for a valid index only. Each entry's item id is the track index and its group
     * id is the action, which is how onContextItemSelected recovers both. The info entry needs a
     * non-null item and the ringtone entry a device with telephony.
     */
    @Override
    public void populateItemMenu(ContextMenu menu, int index) {
        // Get track
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // Item ids carry the track index; an id of -1 goes straight to the superclass.
        int index = mi.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(mi);
        }
        int groupId = mi.getGroupId();
        // Groups 1 to 3 choose the sound type: with settings write access the storage permission
        // step runs, without it the system settings screen is requested first, and the group
        // number doubles as the sound type code.
        switch (groupId) {
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(
                                1,
                                index
                        );
                    }
                    else {
                        requestWriteSettingsThenSet(
                                1,
                                index
                        );
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(
                                2,
                                index
                        );
                    }
                    else {
                        requestWriteSettingsThenSet(
                                2,
                                index
                        );
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(
                                3,
                                index
                        );
                    }
                    else {
                        requestWriteSettingsThenSet(
                                3,
                                index
                        );
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    // Share builds its text with describeTrack and falls back to the station name
                    // when that text is empty; a missing list or item shows a toast instead of
                    // opening the send activity.
                    String tagLine = "";
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            tagLine = describeTrack(item);
                            if (tagLine.length() == 0) {
                                tagLine =
                                        getString(
                                                R.string.listening_to,
                                                StationNames.getName(this, stationIndex)
                                        );
                            }

                            // Create the text message with a string
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, tagLine);
                            sendIntent.setType("text/plain");
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // Get the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // onPrepareDialog for id 3 reads pendingItem to start the fetch, so it is
                        // set before showDialog.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Get the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Download-then-play accepts only downloadable items that are not live
                    // streams.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from an earlier
                        // one for the same service, since equal request codes and intents resolve
                        // to the same PendingIntent.
                        int requestId =
                                PendingIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent =
                                new Intent(
                                        "com.welrivik.brasileirosnew.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                        playIntent.putExtra(
                                "com.welrivik.brasileirosnew.extra.TRACK_INDEX",
                                index
                        );
                        playIntent.putExtra(
                                "com.welrivik.brasileirosnew.extra.PLAYER_TYPE",
                                0
                        );
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.welrivik.brasileirosnew.extra.PLAYLIST_ID",
                                    currentPlaylist.id
                            );
                        }
                        playIntent.putExtra(
                                "com.welrivik.brasileirosnew.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio423094_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.welrivik.brasileirosnew.extra.TITLE",
                                    title
                            );
                        }
                        // The play intent carries a PendingIntent that reloads the list from its
                        // JSON file, for the service to use when it runs.
                        Intent loadIntent = Audio423094_PlaylistManager.createLoadIntent(this, "Audio423094_playlist.json");
                        playIntent.putExtra(
                                "com.welrivik.brasileirosnew.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        PendingIds.nextId(),
                                        loadIntent,
                                        0
                                )
                        );
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(
                                        this,
                                        requestId,
                                        playIntent,
                                        0
                                );

                        // Without a PendingIntent the download cannot start playback, so the user
                        // is told and the menu event is consumed.
                        if (playPendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        // Request download, playing when done
                        if (cacheService != null) {
                            cacheService.download(
                                    item.url,
                                    false,
                                    true,
                                    playPendingIntent
                            );
                        }
                        else {
                            // With no cache service bound, the request goes by intent with the
                            // autoplay PendingIntent attached.
                            Intent buildIntent =
                                    new Intent(
                                            "com.welrivik.brasileirosnew.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            buildIntent.putExtra(
                                    "com.welrivik.brasileirosnew.extra.FROM_URI",
                                    item.url
                            );
                            buildIntent.putExtra(
                                    "com.welrivik.brasileirosnew.extra.AUTOPLAY",
                                    true
                            );
                            buildIntent.putExtra(
                                    "com.welrivik.brasileirosnew.extra.AUTOPLAY_INTENT",
                                    playPendingIntent
                            );
                            startService(buildIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Get the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Queues a download without autoplay, for downloadable items that are not
                        // live streams.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Save
                            if (cacheService != null) {
                                cacheService.queueDownload(item.url);
                            }
                            else {
                                Intent buildIntent =
                                        new Intent(
                                                "com.welrivik.brasileirosnew.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                buildIntent.putExtra(
                                        "com.welrivik.brasileirosnew.extra.FROM_URI",
                                        item.url
                                );
                                // Don't autoplay when complete
                                buildIntent.putExtra(
                                        "com.welrivik.brasileirosnew.extra.AUTOPLAY",
                                        false
                                );
                                startService(buildIntent);
                            }
                        }
                    }
                }
                // The download, cancel and play groups return true directly.
                return true;
            case 13:
                // Get the track
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Cancel the download
                        cacheService.cancelDownload(item.url);
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the selected track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the row is the current track of the list the
                // service holds.
                if (playerService != null &&
                        playlist != null &&
                        playlist.matches(playerService.getPlaylist()) &&
                        playlist.isCurrent(index)) {
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass()
                    );
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (playerService != null &&
                        playlist != null &&
                        playlist.matches(playerService.getPlaylist()) &&
                        playlist.isCurrent(index)) {
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass()
                    );
                    startService(stopIntent);
                }
                break;
            case 18:
                // Restart from the beginning: the current track of this list is sought to 0 and
                // its cached position reset; any other track only has its cached position reset,
                // if the cache service is bound. Rows redraw only when something changed.
                boolean updated = false;
                // Are we currently playing this playlist?
                if (playerService != null &&
                        playlist != null) {
                    if (playlist.matches(playerService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(index), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUrl(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        // Update display
                        RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Get the track
                if (playlist != null) {
                    // Deleting goes to the bound cache service, or by intent when none is bound.
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Try the service
                        if (cacheService != null) {
                            cacheService.deleteItem(item.url);
                        }
                        else {
                            Intent buildIntent =
                                    new Intent(
                                            "com.welrivik.brasileirosnew.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            buildIntent.putExtra(
                                    "com.welrivik.brasileirosnew.extra.FROM_URI",
                                    item.url
                            );
                            startService(buildIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(mi);
        }
        // Handled groups report the event consumed.
        return true;
    }

    /**
     * Distinct from the sound-type request codes 1 to 3 used for the storage permission.
     */
    private static final int WRITE_SYSTEM_SETTINGS_REQUEST_CODE = 50;

    /**
     * Settings.System.canWrite exists from API 23; earlier releases get true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Needs mounted external storage and a valid item that is not a live stream; a ringtone also
     * needs telephony. It then starts SetRingtoneService with the item, the list's folder and the
     * RingtoneManager type, whose RINGTONE_SET and ERROR broadcasts the ringtone receiver listens
     * for. Each refusal shows a toast, most naming the sound type.
     */
    private void setTrackAsSound(
            int index,
            int whichSound
    ) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
        )) {
            // Get track
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(whichSound)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasTelephony() && whichSound == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        // Start the service
                        Intent buildIntent = new Intent(
                                this,
                                SetRingtoneService.class
                        );
                        buildIntent.putExtra(
                                "com.welrivik.brasileirosnew.SetRingtoneService.AUDIO_ITEM",
                                item
                        );
                        buildIntent.putExtra(
                                "com.welrivik.brasileirosnew.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        buildIntent.putExtra(
                                "com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_TYPE",
                                whichSound
                        );
                        startService(buildIntent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(whichSound)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    // requestType: 1 ringtone, 2 notification sound, 3 alarm sound; also used as permission request code
    private void requestSoundPermissionAndSet(
            int requestType,
            int index
    ) {
        // The choice is stored first so an asynchronous permission reply can find it.
        pendingSoundType = requestType;
        pendingTrackIndex = index;
        // Without storage permission, a rationale dialog or a direct request follows; the request
        // code is the sound type so onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // The stored sound type is the request code, matching the
                                        // direct request below.
                                        ActivityCompat.requestPermissions(
                                                Audio423094.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType
                                        );
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType
                );
            }
        }
        else {
            // Permission held: 1, 2 and 3 map to ringtone, notification and alarm, then the
            // pending choice is cleared.
            switch (requestType) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the sound type. An empty grantResults array, which Android returns when
     * the request is interrupted, counts as refusal. The pending choice is cleared after any code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM
                    );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The result code is not consulted; write access is checked again instead. With access, a
     * still-pending choice continues to the storage permission step, and without it the choice is
     * dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        if (requestCode == WRITE_SYSTEM_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 &&
                        pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(
                            pendingSoundType,
                            pendingTrackIndex
                    );
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * loads. Each is created once and reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null
                        );

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Close the dialog
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Close the dialog
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                // Display busy dialog with cancel button
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog, so the
                // next request builds a new one.
                pDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    Audio423094.this.removeDialog(3);
                                }
                            }
                        }
                );
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call, so dialog 2 is refilled from the fields each time and dialog
     * 3 starts a new fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // If we're showing stored data, populate dialog view
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title =
                                trackInfoView.findViewById(R.id.title_text);
                        // A null or empty title falls back to the no-title text.
                        if (title != null) {
                            // Set dialog title
                            title.setText(
                                    (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                            trackInfoTitle :
                                            getString(R.string.track_has_no_title)
                            );
                        }
                        View artistHeading =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine =
                                trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText =
                                trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider and text appear together when its text
                        // is non-empty and disappear together otherwise; album, year, status and
                        // description follow the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading =
                                trackInfoView.findViewById(R.id.album_heading);
                        View albumLine =
                                trackInfoView.findViewById(R.id.album_line);
                        TextView albumText =
                                trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading =
                                trackInfoView.findViewById(R.id.year_heading);
                        View yearLine =
                                trackInfoView.findViewById(R.id.year_line);
                        TextView yearText =
                                trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText =
                                trackInfoView.findViewById(R.id.shoutcast_text);
                        // Holds the online state and listener figures built by showTrackInfo.
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The offset is applied after layout through post, so the
                                    // ScrollView has measured its content when scrollTo runs; only
                                    // the description branch restores it.
                                    scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                // Are we requesting data?
                final AudioItem showingItem = pendingItem;
                // Streams fetch metadata from the item's URL unless it failed before; files read
                // tags from an asset or from the remote URL.
                if (showingItem != null) {
                    // If this item is a stream
                    if (showingItem.type.isLiveStream()) {
                        // Only fetch pages not already known to be bad
                        if (isNewHtml(showingItem.url)) {
                            pendingItem = showingItem;
                            final String html = showingItem.url;

                            // Fetch data from this page
                            MetadataFetchTask streamTask =
                                    new MetadataFetchTask(
                                            new TrackLoadTask.Callback() {
                                                @Override
                                                public void onTrackLoaded(
                                                        TrackData trackInfo
                                                ) {
                                                    // A null or empty result marks the URL as bad, so
                                                    // the next request for this stream skips the fetch
                                                    // and shows the dialog with empty data at once.
                                                    if (trackInfo == null ||
                                                            trackInfo == TrackData.empty()) {
                                                        lastBadHtml = html;
                                                    }
                                                    showTrackInfoDialog(showingItem, trackInfo);
                                                }
                                            }
                                    );
                            // Stored so cancelling the progress dialog can cancel it.
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{showingItem.url});
                            break;
                        }
                        // Known-bad stream: the dialog opens straight away with empty data.
                        showTrackInfoDialog(showingItem, TrackData.empty());
                        break;
                    }
                    // This item is a file
                    pendingItem = showingItem;
                    TrackLoadTask.Callback listener =
                            new TrackLoadTask.Callback() {
                                @Override
                                public void onTrackLoaded(
                                        TrackData trackInfo
                                ) {
                                    // Show it
                                    showTrackInfoDialog(showingItem, trackInfo);
                                }
                            };
                    // Assets are opened under the list's folder when it has one: folder "music"
                    // and URL "a.mp3" give "music/a.mp3".
                    if (showingItem.isAsset()) {
                        AssetMetadataTask assetTask =
                                new AssetMetadataTask(
                                        listener
                                );
                        pendingTask = assetTask;

                        try {
                            String path = showingItem.url;
                            String rootPath = playlist.folder;
                            String fullPath = rootPath != null && !"".equals(rootPath)
                                    ? rootPath + "/" + path
                                    : path;
                            // openFd throws if the asset cannot be opened as a file descriptor,
                            // for example when it is stored compressed; the catch then clears the
                            // pending fetch and posts the dialog with empty data.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfoDialog(
                                                        showingItem,
                                                        TrackData.empty()
                                                );
                                            }
                                        }
                                );
                            }
                        }
                        break;
                    }
                    // Other files read their metadata from the URL.
                    StreamMetadataTask remoteTask =
                            new StreamMetadataTask(
                                    listener
                            );
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{showingItem.url});
                }
                else {
                    // Bail
                    if (handler != null) {
                        // Without a pending item there is nothing to fetch; the removal of the
                        // progress dialog is posted and runs after onPrepareDialog returns.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
