/*
 * Shows a playlist of audio tracks in a list with a bottom control bar, and drives playback
 * through a bound AudioService by sending it action intents and listening to its local broadcasts.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved as a JSON file by a playlist manager service that reports back through
 * PlaylistManagerReceiver. Context menu and options menu choices lead to play, pause, share,
 * download, delete, track info and set-as-sound flows. The set-as-sound flows chain the system
 * write-settings screen, the storage permission and a ringtone service, keeping the request in
 * pendingRequestCode and pendingTrackIndex between steps. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both this activity's playlist and the service's playlist.
 * Binding and receiver registration happen in onStart and are undone in onStop, so code that needs
 * the service checks audioService for null first.
 */
package com.welrivik.brasileirosnew;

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
import android.text.format.DateUtils;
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
 * The activity is its own item click, context menu and button click listener, so the adapter and
 * every button wired in onCreate call back into this one instance, and all menu and click handling
 * below shares the same fields.
 */
public class Audio423100 extends AndromoActivity

    implements

        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,

        View.OnClickListener
{
    // context menu group ids
    private static final int PLAY_RINGTONE          = 1;
    /**
     * These values serve as menu group ids while the item id carries the track position, so
     * onContextItemSelected switches on the group to pick the action and reads the row index back
     * from the item id.
     */
    private static final int PLAY_NOTIFICATION      = 2;
    private static final int PLAY_ALARM             = 3;
    private static final int PLAY_SHARE             = 4;
    private static final int PLAY_TRACKINFO         = 6;
    /**
     * The download, cancel, play, pause, stop, restart and delete groups are each matched by group
     * id in onContextItemSelected, where the item id again gives the track position they act on.
     */
    private static final int PLAY_DOWNLOAD_AND_PLAY = 11;
    private static final int PLAY_DOWNLOAD          = 12;
    private static final int PLAY_CANCEL_DOWNLOAD   = 13;
    private static final int PLAY_PLAYTRACK         = 14;
    private static final int PLAY_PLAYTRACK_ALT     = 15;
    private static final int PLAY_PAUSE             = 16;
    private static final int PLAY_STOP              = 17;
    private static final int PLAY_RESTART           = 18;
    private static final int PLAY_DELETE            = 19;

    // request codes and related state for the storage and write settings permissions
    private int pendingRequestCode = -1;                // != -1 while a permission request is pending
    /**
     * Both pending fields are set together and reset to -1 together on each cancel, deny or
     * completion path, so onActivityResult treats either one being -1 as no request left to
     * resume.
     */
    private int pendingTrackIndex = -1;                 // track the pending request applies to

    /**
     * Kept apart from the WRITE_* codes because onActivityResult matches this code for the
     * settings screen, while the WRITE_* values double as the request codes passed to
     * requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;   // write settings request code
    /**
     * The same value is the pending request code and the storage permission request code;
     * setAsSoundWithPermission and onRequestPermissionsResult both map it to
     * RingtoneManager.TYPE_RINGTONE, and 2 and 3 map to notification and alarm in the same way.
     */
    private static final int WRITE_RINGTONE         = 1;    // set as ringtone request code
    private static final int WRITE_NOTIFICATION     = 2;    // set as notification sound request code
    private static final int WRITE_ALARM            = 3;    // set as alarm sound request code

    // item whose track info is being retrieved
    AudioItem pendingItem;

    // stuff having to do with track info
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by showTrackInfo, written to and read back from the
     * instance state bundle across recreation, and copied into the dialog views by
     * onPrepareDialog; a null or empty field hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured from the scroll view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog; showTrackInfo and
     * updateTrackInfoViews reset it to 0 so new texts open at the top.
     */
    int trackInfoScrollY;
    /**
     * Url of the last live stream whose metadata fetch failed with a server error message; while
     * an item's url equals it, the wait dialog skips the network fetch. Being volatile, a write
     * from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, kept so that cancelling the wait dialog or destroying the
     * activity can cancel it; showTrackInfo clears it as soon as a result arrives, and a failed
     * asset open clears it too.
     */
    TrackLoadTask trackInfoTask;

    // station index used for the default share text
    int stationIndex = -1;

    // the toolbar colors and app colors
    private int toolbarColor;                           // toolbar color
    /**
     * Both colors keep this initial value until applyToolbarColors replaces them from the toolbar
     * theme or a palette swatch; the icon update methods read them, so an icon tinted before that
     * call gets the initial value.
     */
    private int activeColor = 0xdfffffff;               // active color (play, pause, title, times)
    private int inactiveColor = 0xdfffffff;             // inactive color (shuffle and repeat indicators)

    /**
     * One Toast created lazily by showToast and reused, so quick mode toggles replace the text of
     * the shown message instead of queuing a new toast per tap.
     */
    private Toast toast = null;                     // for showing short messages

    /**
     * Set to true when the framework asks for non-configuration state to retain and back to false
     * in onPause.
     */
    private boolean retainingInstance;              // true if we are retaining non-config data
    /**
     * Decided from the track type and file arrays; when true the list comes from the playlist
     * manager and its JSON file, the refresh action is offered, onStop saves the file and
     * onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;             // true if the current playlist can be 'expanded'
    /**
     * Mirror of the title view text, written only through setTrackTitle; comparing it with the
     * no_track string tells the playback code whether a real title is showing, and it is saved and
     * restored with the instance state.
     */
    private String statusText;                      // current status text
    /**
     * Set when a refresh spin is requested before the options menu has produced refreshItem;
     * onCreateOptionsMenu starts the spin once the item exists, and stopRefreshSpin clears it in
     * both cases.
     */
    private boolean progressPending;
    /**
     * Read in onCreateOptionsMenu: when false the refresh item is removed from the menu entirely
     * and refreshItem stays null, so spin requests are only remembered in progressPending.
     */
    private boolean refreshNeeded;                    // true if we need to show the refresh action
    private MenuItem refreshItem;                   // the refresh menu item

    /**
     * Read from the default display at the end of onCreate; it stays -1 if the window manager
     * returns no display.
     */
    private int initialRotation = -1;               // display rotation at creation

    // the playlist state
    private Playlist playlist;                      // the audio playlist in use for this activity

    // preference determined stuff
    private PlayerType playerType = PlayerType.STREAM;  // playback mode

    // The list that shows the tracks
    protected RecyclerView recyclerView;

    /**
     * The recycler view layout manager
     */
    protected LinearLayoutManager layoutManager;

    // Playlist GUI elements
    private SeekBar seekBar;
    /**
     * The play and pause buttons are looked up lazily and swapped by visibility in
     * updatePlayPauseButtons, so when both exist only one of them is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;                // buttons we need to fiddle with when playing/paused
    private TextView titleView;                     // view showing the track we are playing
    /**
     * Besides showing the elapsed time, this view is toggled by blinkTimer while playback is
     * paused; stopTimeBlink forces it back to visible.
     */
    private TextView currentTimeView;               // shows the elapsed time of the current track
    private TextView totalTimeView;                 // shows the total time of the current track

    // Managing the audio service
    private boolean serviceBound = false;           // true if bound to the service
    /**
     * Set before each bindService call and cleared only in onStop; onStart checks it together with
     * serviceBound so a second bind is not issued while the first connection is still pending.
     * onServiceConnected leaves it set.
     */
    private boolean bindingInProgress = false;      // true if a bind attempt is in progress
    /**
     * Taken from the LocalBinder in onServiceConnected and set to null only in onDestroy; it keeps
     * its value after onStop unbinds and after a disconnect, so a non-null value alone does not
     * mean the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    // Managing the cache service
    private boolean cacheBound;                     // true if bound to the audio cache service
    /**
     * Set only in cacheConnection.onServiceConnected; where it is null, download,
     * download-and-play and delete fall back to sending intents to AudioCacheService, while cancel
     * and restart then skip the cache step.
     */
    private AudioCacheService cacheService;
    private AudioCacheControl cacheLoader;
    /**
     * Cancelled and cleared in onStop so a sync started for this activity does not outlive it.
     */
    private CacheSyncTask cacheTask;                // the currently running cache synchronization task (if any)

    // Managing the ringtone service
    private SetRingtoneReceiver ringtoneReceiver;                    // receives events from the ringtone service

    // event stuff for managing the playlist manager service
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained at the start of onCreate; the three receivers are registered with it in onStart and
     * unregistered in onStop, so service, ringtone and playlist broadcasts reach this activity
     * only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Phase of the blink: each tick applies the current value to the time view and then flips it,
     * so the view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;                   // tracks if we are showing the blinking text
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks touch views and dialogs on the main thread.
     */
    private final Handler handler = new Handler();         // the handler we use to post to the main thread

    /**
     * Each tick toggles currentTimeView; startTimeBlink runs it when playback is paused, and
     * stopTimeBlink halts it and forces the view visible so the time never stays hidden after
     * playback resumes or stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Until setCurrentTimeText has found the time view, a tick does nothing and
                    // blinkVisible keeps its value.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    // progress bar
    private Runnable progressUpdater =
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Reposts itself every second while the service reports playing, so the bar
                    // and elapsed time follow playback; when playback stops the chain ends and
                    // refreshPlaybackUi starts a new one on the next refresh.
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int progress = audioService.getCurrentPosition();
                            // A position of -1 means the service has no position yet; the elapsed
                            // text then reads 0:00.
                            if (progress != -1)
                            {
                                seekBar.setProgress(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                            else
                            {
                                seekBar.setProgress(progress);
                                setCurrentTimeText("0:00");
                            }

                            // update periodically
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            };


    /**
     * Static, so all instances share it; isParentReachable asks it whether the parent activity can
     * be reached, passing the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;
    // Builds now playing text
    private String buildNowPlayingText(AudioItem track)
    {
        // Builds the share text for one track; a null track gives the listening_to string with an
        // empty track part.
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only present parts go in the parentheses, comma separated: title T with artist A
                // and year Y gives T (A, Y); title T with only album B gives T (B); title T with
                // none of the three stays T.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }
                nowPlaying = title;

                // shouldShareUrl decides per track whether the url is appended after a space, e.g.
                // T (A) followed by a space and the track url.
                if (track.shouldShareUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += track.url;
                }
            }
            else {
                // Without a title only the url is used, and only when it is non-empty; otherwise
                // the track part stays empty.
                if ((track.url != null) && (track.url.length() > 0))
                    nowPlaying = track.url;
            }
        }
        // The track part is substituted into the listening_to string resource, so the result
        // always carries that resource's wording around it.
        return getString(R.string.listening_to, nowPlaying);
    }
    // Sets a sound file as a ringtone, notification or alarm sound once storage access is granted
    private void setAsSoundWithPermission(int requestCode, int trackIndex)
    {
        // The request is stored first because the rationale dialog listener and
        // onRequestPermissionsResult run later and read it from these fields, not from the
        // parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check if we may write to external storage
        int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // if not, try to ask for it
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // the user denied this before, so explain why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog requests the permission only on OK, with pendingRequestCode
                // as the request code; the negative button, any other button and a back press all
                // clear the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        String [] permissions = new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(Audio423100.this, permissions, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // forget it, if the user presses back, don't do it!
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // request it normally
                String [] permissions = new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The answer arrives in onRequestPermissionsResult, which switches on this same
                // code to choose the sound type and takes the track from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else    // yes, we can actually save the file
        {
            // The permission is already granted, so the sound is set at once; an unknown code sets
            // nothing but still clears the pending state below.
            switch (requestCode)
            {
                case WRITE_RINGTONE:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_NOTIFICATION:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_ALARM:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the work is done so a later return from the settings screen does not
            // replay this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    // 'expand' the playlist
    private void expandPlaylist()
    {
        // Asks the playlist manager service to rebuild the playlist from the resource arrays and
        // save it; the outcome arrives later as PLAYLIST_EXPANDED or ERROR on playlistReceiver,
        // which stops the spin started at the end of this method.
        Intent intent = new Intent(
                "com.welrivik.brasileirosnew.Audio423100.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio423100_PlaylistManager.class
        );

        // An empty playlist with the saved modes and the same source and id as in onCreate is
        // published to the manager before the service is started, so the expansion works on that
        // playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Audio423100/playlist_853125_647135_423100";
        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio423100_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids rather than contents for files, titles, descriptions
        // and types; these are the same arrays onCreate uses when the list is not expandable.
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio423100_track_files);
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio423100_track_titles);
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio423100_track_descriptions);
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio423100_track_types);
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", "Audio423100_playlist.json");

        // save after expanding the list
        intent.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the spin now if the refresh item exists, or marks it pending until
        // onCreateOptionsMenu runs.
        startRefreshSpin();
    }
    // refresh the playlist adapter after a change in the songs collection
    private void refreshPlaylistAdapter()
    {
        // Without the list view nothing can be refreshed, and the auto play step below is skipped
        // as well.
        if (recyclerView == null)
            return;

        // set up the list view if this is the first time we've got the playlist
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter; later calls hand the existing adapter the new
            // playlist instead of replacing it.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio423100)
            );
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // now retrieve the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the first fully visible row saved by savePlaylistState, or to row 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        // Once both the playlist and the service exist, a track requested by the launching intent
        // takes precedence over playOnLoad.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingAlready = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always starts the track, a paused
                // service starts it only when it is paused on another playlist, and a playing
                // service is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingAlready)
                {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when nothing was started, so the requested track is tried only once
                // here.
                autoPlayTrack = -1;
            }
            else if (playOnLoad)
            {
                boolean playingAlready = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingAlready)
                {
                    playTrackAt(0);
                }
            }
            else
                return;
            // Reached only after one of the two auto play branches, so playOnLoad is consumed by
            // both.
            playOnLoad = false;
        }
    }
    /**
     * Read under a fixed file name rather than through getPreferences, so the shuffle and repeat
     * modes stored here are shared by every activity that opens this file, while the list position
     * stays per activity.
     */
    private SharedPreferences getAppPrefs()
    {
        // preferences shared by the audio activities
        return getSharedPreferences("com.welrivik.brasileirosnew.AudioActivity", MODE_PRIVATE);
    }
    // retrieves saved repeat mode from our shared preferences
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Preferences win; the playlist and then the service are consulted only when no
        // preferences object is returned, and OFF is the last resort.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            // read the saved repeat mode (default to off)
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored default is OFF's name, so repeatMode is null after this only if valueOf
            // is never reached; valueOf throws IllegalArgumentException for a stored name that is
            // not a RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }
    // retrieves saved shuffle mode from our shared preferences
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same lookup order as getSavedRepeatMode: stored PLAYLIST_MODE name, else the playlist's
        // mode, else the service's mode, else SEQUENTIAL; a stored name that is not a ShuffleMode
        // makes valueOf throw.
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            // read the saved shuffle mode (default to sequential)
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }
    // save the list position and playlist state
    private void savePlaylistState()
    {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example on an empty list or when no row is fully visible, is stored
            // as row 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }
    // saves the playlist to its json file
    private void savePlaylistFile()
    {
        // The manager saves whatever playlist sits in its static slot, so this activity's playlist
        // is published there before the service is started; the answer comes back as
        // PLAYLIST_SAVED, on which the receiver takes no action.
        Intent svc = new Intent("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.action.SAVE", null, this, Audio423100_PlaylistManager.class);
        svc.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", "Audio423100_playlist.json");
        Audio423100_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svc);
    }
    // loads the saved playlist if it is not older than the given age
    private void loadPlaylistFile(long maxAgeMilliSecs)
    {
        // If the manager answers PLAYLIST_NOT_LOADED, the receiver falls back to expandPlaylist; a
        // successful load arrives as PLAYLIST_LOADED.
        Intent svc = new Intent("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.action.LOAD", null, this, Audio423100_PlaylistManager.class);
        svc.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.FILENAME", "Audio423100_playlist.json");
        // onCreate passes 0 instead of DAY_IN_MILLIS (24 h) when it is restoring a track-info
        // dialog or a lookup that was still pending.
        svc.putExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(svc);
    }
    // spin the refresh icon in the action bar or mark as waiting to spin if we haven't been inflated yet
    private void startRefreshSpin()
    {
        // The spin is shown by expanding the action view of the refresh item.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    // stop the spinner or simply mark it as not busy if we haven't been inflated yet
    private void stopRefreshSpin()
    {
        // progressPending is cleared in both cases, so a spin deferred before the menu existed is
        // dropped as well.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }
    // refresh the playback ui (controls/track)
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        // With the service on this playlist the bar, times, title, progress chain and seek
        // listener are set up; otherwise the controls are reset to a stopped layout.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    boolean updateTitle = false;
                    // The title is taken from the service only when no real title shows: titleView
                    // was set to null by playTrackAt or onStop, no text was set yet, or the text
                    // is no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        updateTitle = true;
                    if (updateTitle)
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();
                    // A position or duration of -1 shows 0:00, e.g. before the player has loaded
                    // any data.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(progress));
                    }
                    else
                        setTotalTimeText("0:00");

                    // Restarts the once-a-second progress chain when the service is already
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Set on every refresh; only user drags act. The service seeks only when it plays
                // this playlist, while the elapsed time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {}

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                if (fromUser && audioService != null)
                                {
                                    // only seek if the service is playing this playlist
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                );
                // audioService is non-null here because this branch is reached only when
                // isPlayingCurrentPlaylist held.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                    // player is not playing this playlist, update gui
                    seekBar.setEnabled(false);
                    // The service is missing or plays another playlist, so the bar is disabled,
                    // times reset, the title set to no_track and any blink stopped.
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopTimeBlink();

                    // refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rebinds every row after the reset so no row keeps a playback state drawn
                    // earlier.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
            }
        }
    }
    // stop blinking the elapsed time
    void stopTimeBlink()
    {
        // Acts only once the time view exists; forcing it visible matters because a tick may have
        // left it hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // start blinking the elapsed time
    private void startTimeBlink()
    {
        // Blinking runs while playback is paused; the Paused broadcast, a loaded playlist and the
        // service connection all start it.
        if (blinkTimer != null)
            blinkTimer.start();
    }
    // show the saved shuffle and repeat modes
    private void updateModeIcons()
    {
        // Reads the modes from preferences, not from the playlist, so the icons follow the last
        // saved choice.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }
    // true if the audio service is playing this activity's playlist
    private boolean isPlayingCurrentPlaylist()
    {
        // Central guard for the controls, the seek listener and the service receiver: actions go
        // to the service only when its playlist matches this one; otherwise they act on the local
        // playlist or are ignored.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    // true if the cached file of that name is on disk
    private boolean cacheFileExists(String fileName)
    {
        // Checks the disk directly through the service's cache path for that name; a missing
        // service, a null name or an empty name counts as absent.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }
    // hand the new playlist to the service, keeping its current track where possible
    private void mergeWithServicePlaylist(Playlist newPlaylist)
    {
        // Called by the playlist receiver after playlist has already been replaced by newPlaylist.
        // When the service holds a different playlist object that matches the new one, the new
        // list's current index is aligned with the track the service plays; a non-matching service
        // list makes the method return without handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.syncState();
                if (!serviceList.isIdentical(playlist))
                {
                    if (!serviceList.matches(newPlaylist))
                        return;

                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if the item there is still the one it
                    // plays; otherwise the playing item is searched in the new list, first as an
                    // item and then by url. E.g. index 4 holds another item but the playing track
                    // sits at 6 in the new list, so the index becomes 6.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem thisTrack = audioService.getCurrentItem();
                        if (thisTrack != null)
                        {
                            index = newPlaylist.indexOf(thisTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(thisTrack.url);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied even when the lists are identical, so the new list
                // reports what the service is doing before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    // starts playback of the given track
    private void playTrackAt(int index)
    {
        // The index is set on the local playlist first, so the service receives a playlist already
        // pointing at the track as well as the TRACK_INDEX extra.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Nothing is sent unless the adapter has an item at the index and the service is known;
        // the list view must already exist when this is called.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welrivik.brasileirosnew.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting titleView to null makes the next refreshPlaybackUi take the title from the
            // service and makes setTrackTitle look the view up again.
            titleView = null;
            // When not bound, the same play intent is used to bind, and the refresh then comes
            // from onServiceConnected instead of here.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    // calls back when an item is selected from the list
    @Override
    public void onItemSelected(int position)
    {
        // Negative positions, such as a cleared selection, are ignored.
        if (position < 0)
            return;     // no selection

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void populateItemMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid position, each with the feature group as group id and
        // the position as item id, which is how onContextItemSelected recovers both; the ringtone
        // entry also requires a phone.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // add an item to show details about the selected track
                menu.add(PLAY_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the feature entries, only with the generic header and
                // without the track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add choices, watching for feature flags
            if (ringtoneEnabled && hasTelephony())
                menu.add(PLAY_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(PLAY_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(PLAY_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(PLAY_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    // this is overridden to customize the menu. See AndromoActivity (base class) for other menu item handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated fresh on each call, so removing the share or refresh item affects
        // only this menu, and refreshItem is taken again each time.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show/hide share icon
        if (shareIconEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // hide or show refresh action icon
        if (refreshNeeded)
        {
            // refreshItem is captured only when refreshing is needed, and a spin that was
            // requested before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpin();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio423100_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnData)
	{
        // Returning from the system write-settings screen: the result code is ignored and
        // canWriteSettings is checked again; when it passes, the stored request continues into the
        // storage permission step.
        switch (requestCode)
        {
            case Audio423100.REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Both pending fields must still be set, since a cancelled dialog or finished
                    // request has already reset them to -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    // user didn't grant permission
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

		super.onActivityResult(requestCode, resultCode, returnData);
	}
    @Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
	}
    @Override
    public void onClick(View view)
    {
        // Each control-bar button maps to a service action intent; prev and next move the local
        // playlist's current index instead when the service plays something else, so the selection
        // changes without starting playback.
        if (view != null)
        {
            int id = view.getId();

            // bottom bar play/pause buttons
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service before the intent and sends its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra("com.welrivik.brasileirosnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welrivik.brasileirosnew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent whichever playlist the service is playing at the moment.
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // previous track
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else
                {
                    // Without a playlist there is nothing to step through, so a toast reports it
                    // instead.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // next track
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                 }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // toggle the shuffle mode and show it
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Toggles between the two modes; any saved mode other than SEQUENTIAL counts as on
                // and switches shuffle off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // advance to next repeat mode
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
    // handles the items of the track context menu
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set by populateItemMenu; -1 marks an entry that is not
        // tied to a track, which goes to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Show a dialog with track details
            case PLAY_TRACKINFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is remembered and wait dialog 3 is shown; its onPrepareDialog
                        // starts the metadata fetch for pendingItem and ends by replacing it with
                        // dialog 2.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Each set-as-sound choice first needs the system write-settings permission: with it
            // the flow goes on to the storage permission, without it a dialog offers the settings
            // screen and onActivityResult resumes the flow.
            case PLAY_RINGTONE:         // set as ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(WRITE_RINGTONE, index);
                    else
                        requestWriteSettingsAndSave(WRITE_RINGTONE, index);
                }
                break;
            }

            case PLAY_NOTIFICATION:     // set as notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(WRITE_NOTIFICATION, index);
                    else
                        requestWriteSettingsAndSave(WRITE_NOTIFICATION, index);
                }
                break;
            }

            case PLAY_ALARM:            // set as alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(WRITE_ALARM, index);
                    else
                        requestWriteSettingsAndSave(WRITE_ALARM, index);
                }
                break;
            }

            case PLAY_SHARE:            // share
            {
                if (shareEnabled)
                {
                    Intent send = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            // The text comes from buildNowPlayingText and falls back to the
                            // station chosen by stationIndex when empty.
                            String nowPlaying = buildNowPlayingText(track);
                            // Falls back to the station name picked by stationIndex.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                            // basic share intent
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // fire intent if we have one
                    if (send != null)
                        startActivity(send);
                }
                break;
            }

            // download the track and play it when done
            case PLAY_DOWNLOAD_AND_PLAY:
            {
                // Only downloadable tracks that are not live streams qualify. A PendingIntent that
                // plays the track on AudioService is built and handed to the download, carrying
                // the playlist id, the manager action prefix, the title and a further
                // PendingIntent that loads the playlist JSON.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps them apart: with equal
                        // codes and intents that differ only in extras, flags 0 would return the
                        // earlier PendingIntent with its old extras.
                        int playRequestCode = PendingIds.nextId();

                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.welrivik.brasileirosnew.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.welrivik.brasileirosnew.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.welrivik.brasileirosnew.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                            playIntent.putExtra("com.welrivik.brasileirosnew.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.welrivik.brasileirosnew.extra.PLAYLIST_MANAGER_PREFIX", Audio423100_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.welrivik.brasileirosnew.extra.TITLE", title);

                        Intent loadIntent = Audio423100_PlaylistManager.createLoadIntent(this, "Audio423100_playlist.json");
                        playIntent.putExtra("com.welrivik.brasileirosnew.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIds.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                playRequestCode,
                                playIntent,
                                0
                        );

                        // A null PendingIntent ends the action with a toast; the break still leads
                        // to returning true.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // The bound cache service is used when present, otherwise an intent to
                        // AudioCacheService carries the same url, autoplay flag and PendingIntent.
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, true, autoplayIntent);
                        else
                        {
                            Intent svc = new Intent("com.welrivik.brasileirosnew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.welrivik.brasileirosnew.extra.FROM_URI", audioItem.url);
                            svc.putExtra("com.welrivik.brasileirosnew.extra.AUTOPLAY", true);
                            svc.putExtra(
                                    "com.welrivik.brasileirosnew.extra.AUTOPLAY_INTENT",
                                    autoplayIntent
                            );

                            startService(svc);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // download the track
            case PLAY_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download: the url is queued on the bound service or sent by intent
                        // with autoplay off.
                        if (cacheService != null)
                            cacheService.queueDownload(audioItem.url);
                        else
                        {
                            Intent svc = new Intent("com.welrivik.brasileirosnew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.welrivik.brasileirosnew.extra.FROM_URI", audioItem.url);
                            svc.putExtra("com.welrivik.brasileirosnew.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                break;
            }

            case PLAY_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;
            }

            // Play this track
            case PLAY_PLAYTRACK:
            // Both play groups start the chosen row through playTrackAt.
            case PLAY_PLAYTRACK_ALT:
            {
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause the current track
            case PLAY_PAUSE:
            {
                // Acts only when the chosen row is the current track of the playlist the service
                // plays, resetting retries and auto play before the pause intent.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }

            // Stop the current track
            case PLAY_STOP:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }

            // Go back to the start of the track
            case PLAY_RESTART:
            {
                // For the service's current track the player seeks to 0 as well; in both branches
                // the cache position stored for the url is set to 0, and the list is rebound only
                // when one of them ran.
                boolean updated = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setPosition(playlist.getUrl(index), 0);

                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getUrl(index), 0);
                        updated = true;
                    }

                    // update adapter if we handled it
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // delete the downloaded file
            case PLAY_DELETE:
            {
                // The downloaded file is deleted through the bound service or by a DELETE intent
                // with the url.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.url);
                        else
                        {
                            Intent svc = new Intent("com.welrivik.brasileirosnew.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.welrivik.brasileirosnew.extra.FROM_URI", audioItem.url);
                            startService(svc);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group returns true, even when a guard skipped the action.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The list view and layout manager are created before the playlist is built, because
        // refreshPlaylistAdapter needs both to set the adapter and scroll.
        super.onCreate(savedInstanceState);

        // get local broadcast manager (receivers are registered later)
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio423100_activity_title);

        // prepare the music controls layout
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            // inflate replaces the stub with the music_controls layout; with the inflated id set
            // to NO_ID, the inflated root keeps its own id.
            View v = vs.inflate();
            if (v == null)
                vs.setVisibility(View.GONE);
        }

        // need to wire up play and pause buttons
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // the track list
        this.recyclerView = findViewById(R.id.recycler);
        // Row changes do not resize the list view, so the list skips a relayout of its own bounds
        // on adapter updates.
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Filled from StationNames only while still -1; it supplies the station name for the share
        // fallback text.
        if (this.stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // should we show the track info dialog
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match the ones written in onSaveInstanceState, including LastBad7Html and
            // GettingTrackInfo.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // track info that was still being retrieved
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An open info dialog or an unfinished lookup counts as restoring track info; it picks
            // the maximum playlist file age below.
            restoringTrackInfo = this.showingTrackInfo || this.pendingItem != null;

            // restore track info state
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // an intent may request that a particular track be started
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no track index; consumed by refreshPlaylistAdapter
            // or onServiceConnected, whichever first has both the playlist and the service.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playback on load is off here, so only an explicit track index from the intent starts
        // playback on its own.
        playOnLoad = false;

        // initialize the playlist unless the playlist manager is already loading it
        if (!Audio423100_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Skipped when the manager is already loading or expanding, since its answer will
            // reach playlistReceiver. A non-expandable list is built at once from the arrays with
            // the saved modes; an expandable one is read from the JSON file.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio423100_track_types, R.array.Audio423100_track_files);
            if (!this.playlistExpandable)
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.source = "Audio423100/playlist_853125_647135_423100";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio423100_track_files,
                        R.array.Audio423100_track_titles,
                        R.array.Audio423100_track_descriptions,
                        R.array.Audio423100_track_types
                );
                trackBuilder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                trackBuilder.shuffleMode = this.getSavedShuffleMode();
                trackBuilder.repeatMode = this.getSavedRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
            else
            {
                // The refresh action is offered, and a PLAYLIST_NOT_LOADED answer to the load
                // triggers an expansion.
                this.refreshNeeded = true;
                long maxAgeMilliSecs = restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAgeMilliSecs);
            }
        }
        else
        {
            // The manager is busy: without saved state the expandable flag is worked out again,
            // and the spin resumes if an expansion is in progress.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio423100_track_types, R.array.Audio423100_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio423100_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Music controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add ads if any are defined
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdController.loadContentAd(this, adContainer);

        // Records the rotation at creation; applyToolbarColors(-1) afterwards takes the colors
        // from the toolbar theme until a palette swatch arrives.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.initialRotation = display.getRotation();

        // set up colors, etc
        applyToolbarColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialog ids: 2 is the track info dialog around trackInfoView and 3 the
        // indeterminate wait dialog; their content is filled in onPrepareDialog, which the
        // framework calls before each showing.
        switch (id)
        {
            // track info
            case 2:
                // Kept in a field because onPrepareDialog fills the views inside it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so a
                                        // dismissed dialog is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

            // wait dialog to show while we are retrieving the track info
            case 3:
            {
                ProgressDialog ret = new ProgressDialog(this);
                ret.setMessage(getString(R.string.getting_track_info));
                ret.setIndeterminate(true);
                ret.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the wait dialog cancels the fetch and forgets the
                                // item; removeDialog discards it so the next showDialog(3) builds
                                // and prepares a new one.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return ret;
            }
        }

        return super.onCreateDialog(id);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdController.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled so its callback does not post a dialog for a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    // handle items selected from the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle choices leave handled false, so after setting the mode they also reach the
        // superclass; repeat choices count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // refresh and update the playlist
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;


            // This choice only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String nowPlaying = "";

                // Prefers the service's now-playing text and current item when a track is
                // prepared, then the local current item, then the station name.
                if (audioService != null && audioService.isPrepared())
                {
                    // get current track title if any
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    // add the track URL
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.shouldShareUrl())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += current.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // The local playlist's current item is used when the service has nothing
                    // prepared but a track is selected.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the station picked by stationIndex.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);

                handled = true;
                break;
            }
        }

        // pass unhandled items along
        return handled ? true : super.onOptionsItemSelected(item);
    }


    @Override
	protected void onPause()
	{
		// Saves the list position every time the activity leaves the foreground, so
		// refreshPlaylistAdapter can scroll back to it.
		super.onPause();
		
		// save the list position
		savePlaylistState();

		retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Runs only while showingTrackInfo is set and the view exists; each field shows
                // its heading, divider line and text together when non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // title
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // and restore scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                // get info for selected item
                final AudioItem item = pendingItem;
                // The fetch starts each time the wait dialog is prepared and ends in
                // showTrackInfo, which removes this dialog and shows dialog 2.
                if (item != null)
                {
                    // Live streams use MetadataFetchTask; other items use AssetMetadataTask for
                    // assets and StreamMetadataTask for anything else.
                    if (item.type.isLiveStream())
                    {
                        // don't make call if we just tried this url and got a bad html doc back
                        boolean getMetadata = this.isNotLastBadHtml(item.url);
                        // The same url failed with a server error last time, so the dialog is
                        // shown at once without metadata and no request is made.
                        if (!getMetadata)
                        {
                            showTrackInfo(item, TrackData.empty());
                        }
                        else
                        {
                            pendingItem = item;
                            MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback()
                            {
                                @Override
                                public void onTrackLoaded(TrackData data)
                                {
                                    if (!isFinishing())
                                    {
                                        lastBadHtml = null;           // we got a useful response back
                                        showTrackInfo(item, data);
                                    }
                                }

                                // A message containing 503 or response code=5 after its first
                                // character records the url so the next request is skipped; a
                                // message that starts with 503 is not recorded. Non-empty messages
                                // are also shown as a toast.
                                @Override
                                public void onError(String msg)
                                {
                                    // remember a server error so we don't hammer the site
                                    if (msg != null && (msg.indexOf("503") > 0 || msg.indexOf("response code=5") > 0))
                                    {
                                        if (!isFinishing())
                                            lastBadHtml = item.url;
                                    }

                                    if (msg != null && !msg.isEmpty())
                                    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                    if (!isFinishing())
                                        showTrackInfo(item, TrackData.empty());
                                }

                                @Override
                                public boolean wantClear()
                                {
                                    return isFinishing();
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final AssetMetadataTask.Callback callback = new AssetMetadataTask.Callback()
                        {
                            @Override
                            public void onTrackLoaded(TrackData data)
                            {
                                if (!isFinishing())
                                    showTrackInfo(item, data);
                            }

                            @Override
                            public void onError(String msg)
                            {
                                if (!isFinishing())
                                {
                                    if (msg != null && !msg.isEmpty())
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                    showTrackInfo(item, TrackData.empty());
                                }
                            }

                            @Override
                            public boolean wantClear()
                            {
                                return isFinishing();
                            }
                        };
                        // Assets are opened as file descriptors; other items are fetched by url.
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String assetPath = item.url;
                                String albumFolder = playlist.folder;
                                // The playlist folder is prefixed when set, e.g. folder music and
                                // url a.mp3 open music/a.mp3.
                                if (albumFolder != null && !"".equals(albumFolder))
                                    assetPath = albumFolder + "/" + assetPath;

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                // An asset that cannot be opened still ends in the info dialog,
                                // with empty metadata, through a posted call.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackData.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // the item is gone
                    if (handler != null)
                    {
                        // No item to look up, so the wait dialog is removed through a post that
                        // runs after this prepare call has returned.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    // check the radio items for the current shuffle and repeat modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Only one radio item is checked, derived from the saved mode: SEQUENTIAL checks
                // off, any other mode checks on.
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = submenu.findItem(resId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId = 0;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = submenu.findItem(resId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
            case Audio423100.WRITE_RINGTONE:
            {
                // The first grant result decides; an empty array, as delivered for a cancelled
                // request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case Audio423100.WRITE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case Audio423100.WRITE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

			default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
		}

	    // Cleared for every request code, including the ones passed to the superclass.
	    pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}


    @Override
	protected void onRestart()
	{
		super.onRestart();

		// read the status for the playlist and reload or expand as needed
        if (playlistExpandable)
        {
            AdController.reset();

            // For expandable lists only: an EXPANDED status triggers a new expansion, a SAVED
            // status reloads the file if it is under a day old, and other statuses keep the
            // current list.
            PlaylistStatus status = Audio423100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause sets it back to false.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Each key written here is read back in onCreate; pendingItem is stored only when set, so
		// its absence reads back as null.
		super.onSaveInstanceState(outState);

        // save any partially initialized track info
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // save the state for tracking details if we are showing them
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise onCreate reads the
        // default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save pending refresh state
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // and anything else we need to initialize the refresh item later
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // and the status text
        outState.putString("StatusText", statusText);
	}


    @Override
	protected void onStart()
	{
		super.onStart();

        // figure out the player type
        playerType = PodcastPreferences.getPlayerType(this);

		// bind the audio service
		if (!serviceBound && !bindingInProgress)
        {
            // The START intent with BIND_AUTO_CREATE creates the service if needed;
            // onServiceConnected finishes the setup.
            bindingInProgress = true;
            Intent intent = new Intent("com.welrivik.brasileirosnew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welrivik.brasileirosnew.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // set up the audio service broadcast receiver
        if (audioServiceReceiver == null)
        {
            // State, title, position, track and error broadcasts all go to AudioServiceReceiver,
            // which ignores them while the service plays another playlist.
            IntentFilter filter = new IntentFilter("com.welrivik.brasileirosnew.broadcast.STATE_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.POSITION_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.TRACK_CHANGED");
            filter.addAction("com.welrivik.brasileirosnew.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // ringtone service broadcast messages
        if (ringtoneReceiver == null)
        {
            // Ringtone service results go to SetRingtoneReceiver while the activity is started.
            IntentFilter filter = new IntentFilter("com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welrivik.brasileirosnew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create and register the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        

        // Register to receive messages about playlist management operations
        if (playlistReceiver == null)
        {
            // Load, not-loaded, save, expand and error answers from the playlist manager all go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        // When the service is not yet known, this shows the stopped layout until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
	}

    @Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding it, then
		// detaches what onStart attached.
		super.onStop();

        // write the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio423100_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // stop the cache sync task if still running
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind audio service, but don't stop it
		if (serviceBound || bindingInProgress)
        {
            // Unbinding leaves running a service that was started with startService; both binding
            // flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
		
		// stop listening for music playback events from the service
		if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		
		// stop listening for ringtone events from the service
		if (ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist-related messages
        if (playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after a restart; titleView being null also makes
        // refreshPlaybackUi reload the title from the service.
        titleView = null;
        seekBar = null;

        // make sure we aren't still spinning the refresh indicator
        stopRefreshSpin();
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no swatch color; only the text color is then applied.
        if (backgroundColor != -1)
        {
            // The bottom bar takes the swatch color; without a swatch it keeps its current
            // background.
            this.toolbarColor = backgroundColor;

            // update bottom bar background
            LinearLayout bar = findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(this.toolbarColor);
        }

        // textColor goes to applyToolbarColors, where -1 again means the toolbar theme's text
        // color.
        applyToolbarColors(textColor);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        // Supplies the layout containing the list, the music controls stub and the content ad
        // container.
        setContentView(R.layout.audio_main);
    }
    // for ringtone definition helper service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.welrivik.brasileirosnew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Handles the manager's answers: a loaded or expanded playlist replaces the local one
            // and is merged into the service, a missing file starts an expansion, and an expansion
            // error stops the spin.
            if ("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service is playing the old playlist (or none)
                boolean needCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // needCurrent was computed from the old playlist before it is replaced: the
                // service is given the new list below only if it had none or was on the old one.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio423100_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The saved modes override whatever the file held, so the preferences stay the
                    // source of truth for both modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded list is written back to its file right away.
                    savePlaylistFile();

                    // only update service if we know it's playing the old one
                    if (needCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // check if we have to start blinking
                    refreshPlaybackUi();
                    // A service paused on this playlist gets the blinking time, as it would after
                    // a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            }
            else if ("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a loaded list, except the file is not saved here because
                // the expand request asked the manager to save it.
                boolean needCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio423100_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // only update service if we know it's playing the old one
                    if (needCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spin stops after an expansion whether or not a playlist came back.
                stopRefreshSpin();
            }
            else if ("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}
            else if ("com.welrivik.brasileirosnew.Audio423100.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.welrivik.brasileirosnew.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that is not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // the playlist was not expanded
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    

    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // All broadcasts are dropped while the service plays another playlist, so this
            // activity's controls only reflect its own playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.welrivik.brasileirosnew.broadcast.STATE_CHANGED".equals(action))
			{
				  String stateName = intent.getStringExtra("com.welrivik.brasileirosnew.extra.STATE");
				  intent.getIntExtra("com.welrivik.brasileirosnew.extra.PLAYER_TYPE", 0);
				  // valueOf throws if the STATE extra is missing, with NullPointerException, or
				  // names no state, with IllegalArgumentException.
				  switch (AudioService.PlaybackState.valueOf(stateName))
				  {
					  case Preparing:
                          if (audioService != null)
                              setTrackTitle(audioService.getNowPlayingText());
                          updatePlayPauseButtons(true);
                          stopTimeBlink();
                          if (seekBar != null)
                              seekBar.setProgress(0);
                          setCurrentTimeText("0:00");
                          break;
				  
					  case Paused:
						  updatePlayPauseButtons(false);
						  startTimeBlink();
						  break;
							  
					  case Playing:
                          refreshPlaybackUi();
                          updatePlayPauseButtons(true);
                          stopTimeBlink();
                          break;
				  
					  case Stopped:
                          // The seek bar may have been set to null by onStop, so it is looked up
                          // again before the reset.
                          if (seekBar == null)
                              seekBar = findViewById(R.id.seekbar);
                          if (seekBar != null)
                              seekBar.setProgress(0);
                          setCurrentTimeText("0:00");
                          updatePlayPauseButtons(false);
                          stopTimeBlink();

                          // clear the title on stop
                          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                              setTrackTitle("");
                          break;

                      default:
                          break;
				  }

                // refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
			else if ("com.welrivik.brasileirosnew.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// update our progress bar
					int seekPos = intent.getIntExtra("com.welrivik.brasileirosnew.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.welrivik.brasileirosnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// update the view
				String title = intent.getStringExtra("com.welrivik.brasileirosnew.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a real title arriving while the service is stopped is
                // blanked instead, unless no_track already shows.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // A Stopped state with a real title on screen clears the title, matching the
                    // Stopped case above.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }

				setTrackTitle(title);
			}
			else if ("com.welrivik.brasileirosnew.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title; a broadcast without a message changes
				// nothing.
				String error = intent.getStringExtra("com.welrivik.brasileirosnew.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}


    // receives events from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    private boolean canWriteSettings()
    {
        // before Marshmallow it's always possible to write settings
        boolean canWrite = true;

        // From API 23 the system grants this per app through the write-settings screen, so it is
        // checked at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    private boolean hasTelephony()
    {
        // false on devices without a phone
        boolean ret = true;
        // A missing TelephonyManager counts as having a phone; otherwise any phone type other than
        // none counts.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            // PHONE_TYPE_NONE, as on many tablets, hides the ringtone entry and blocks setting a
            // ringtone.
            ret = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return ret;
    }
    private void applyToolbarColors(int textColor)
    {
        // set color for active items
        if (textColor == -1)
        {
            // use theme color if set
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With -1 the theme's text color is used only if the toolbar theme attribute resolves;
            // otherwise activeColor keeps its current value.
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                this.activeColor = textColor;
            }
        }
        else    // use swatch
            this.activeColor = textColor;

        // inactive defaults to same color
        this.inactiveColor = this.activeColor;
        // The inactive color is derived from the active one through the toolbar theme, or equals
        // it when there is no theme.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
        }

        // Play, pause, title, times, prev and next take the active color; shuffle and repeat take
        // the inactive color until their mode icons are updated.
        ImageView playIV = findViewById(R.id.play);
        if (playIV != null)
            playIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIV = findViewById(R.id.pause);
        if (pauseIV != null)
            pauseIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // title
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView elapsedTime = findViewById(R.id.time_current);
        if (elapsedTime != null)
            elapsedTime.setTextColor(activeColor);

        ImageView prevIV = findViewById(R.id.prev);
        if (prevIV != null)
            prevIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIV = findViewById(R.id.next);
        if (nextIV != null)
            nextIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIV = findViewById(R.id.indicator_shuffle);
        if (shuffleIV != null)
            shuffleIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIV = findViewById(R.id.indicator_repeat);
        if (repeatIV != null)
            repeatIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }
    private void requestWriteSettingsAndSave(final int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // OK opens the system write-settings screen for result
                            // REQUEST_WRITE_SETTINGS; onActivityResult continues with the stored
                            // request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri points the screen at this app's own entry.
                            intent.setData(Uri.parse("package:com.welrivik.brasileirosnew"));
                            Audio423100.this.startActivityForResult(intent, Audio423100.REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // forget it, if the user presses back, don't do it!
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    // shows a simple ok/cancel dialog
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener choiceListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which value; back goes
        // to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created once with empty text and reused, so each call only swaps the text and shows
            // it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    // shows track info dialog for the item and its loaded metadata
    void showTrackInfo(final AudioItem item, final TrackData trackData)
    {
        // clear task pointer
        trackInfoTask = null;
        // The task and item are cleared at once, so a cancel or recreation after this point does
        // not act on the finished lookup.
        pendingItem = null;

        // do on main thread
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String trackTitle = null;
                    String trackFormat = "";

                    // TrackData.empty() is compared by reference, so it marks missing metadata
                    // only when that exact object is passed, as the error paths do.
                    final boolean noMetadata = trackData == null || trackData == TrackData.empty();
                    if (!noMetadata)
                    {
                        String sep = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title; otherwise just the item title.
                        if (trackData.getSongTitle().length() > 0)
                            trackTitle = item.title + sep + sep + trackData.getSongTitle();
                        else
                            trackTitle = item.title;

                        // listeners/streaming status
                        trackFormat = getString(trackData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        // The status block lists online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line.
                        trackFormat += getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + sep;
                        trackFormat += getString(R.string.metadata_peak_listeners, trackData.peakListeners) + sep;
                        trackFormat += getString(R.string.metadata_max_listeners, trackData.maxListeners) + sep;
                        trackFormat += getString(R.string.metadata_bitrate, trackData.bitrate);
                    }
                    else
                        trackTitle = item.title;

                    // Artist, album and year are cleared so their rows hide, and the description
                    // comes from the item itself.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackFormat;

                    // others are empty
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // the description comes from the AudioItem
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);

                    Audio423100.this.isNotLastBadHtml(item.url);
                }
            });
    }
    /**
     * A null url counts as bad as well, so no fetch is made for it.
     */
    private boolean isNotLastBadHtml(String listeningUrl)
    {
        // true unless this url gave a bad response last time
        return listeningUrl != null && !listeningUrl.equals(lastBadHtml);
    }
    // forgets the texts of the last info dialog
    void clearTrackInfo()
    {
        // Every text is cleared; with all of them null, onPrepareDialog would show only the
        // no-title text.
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }
    // new texts open at the top; onPrepareDialog puts them and this offset into the views
    void updateTrackInfoViews()
    {
        // Only the scroll offset is reset; the texts reach the views the next time onPrepareDialog
        // runs.
        trackInfoScrollY = 0;
    }
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
    {
        // The local list is reshuffled every time shuffle is chosen, even if it already was on.
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only if its order differs from the local one,
                // or there is no local list. When both are the same object, e.g. after
                // onServiceConnected adopted the service's copy, the first shuffle already
                // reordered it and this check prevents a second one.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }

        // show current state
        updateShuffleIcon(playlistMode);

        // save our state to shared prefs
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name, which getSavedShuffleMode turns back with valueOf.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            // Any mode other than SHUFFLE shows the shuffle drawable in the inactive color.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only switches to the active color.
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service and the local list both get the mode, so the change applies whichever one is
        // playing.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // show current state
        updateRepeatIcon(repeatMode);

        // save our state to preferences
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            // ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both
            // active; OFF and any other mode show the repeat drawable inactive.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private String getSoundTypeLabel(int type)
    {
        int id = 0;
        // Only the three RingtoneManager types have a label; anything else throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }
    private void setItemAsRingtone(int index, int type)
    {
        // Requires mounted external storage, a valid item and a non-live track; a ringtone also
        // needs telephony, notification and alarm sounds do not.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    // A live stream has no file to use, so a toast names the sound type that could
                    // not be set.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getSoundTypeLabel(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // SetRingtoneService does the work, receiving the item, the playlist
                        // folder and the RingtoneManager type.
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.welrivik.brasileirosnew.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.welrivik.brasileirosnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String typeName = getSoundTypeLabel(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }
        private void setCurrentTimeText(String text)
        {
            // The view is looked up lazily and kept, so later calls skip the search.
            if (currentTimeView == null)
                currentTimeView = findViewById(R.id.time_current);
            if (currentTimeView != null)
                currentTimeView.setText(text);
        }
        private void setTrackTitle(String text)
        {
            // statusText is updated even when the view cannot be found, so later checks see the
            // intended text.
            statusText = text;
            if (titleView == null)
                titleView = findViewById(R.id.track_title);
            if (titleView != null)
                titleView.setText(text);
        }
        private void setTotalTimeText(String text)
        {
            if (totalTimeView == null)
                totalTimeView = findViewById(R.id.time_total);
            if (totalTimeView != null)
                totalTimeView.setText(text);
        }
        private void updatePlayPauseButtons(boolean isPlaying)
        {
            // Show playing or stopped UI elements
            boolean playing = isPlaying && isPlayingCurrentPlaylist();
            // The playing layout also requires the service to play this playlist, e.g. a call with
            // true while the service is missing still shows play.
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null)
                playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null)
                pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    // calls back when the audio service is connected
    private ServiceConnection audioConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder)
            {
                // The binder is a LocalBinder holding a reference to the service; refreshing first
                // shows the controls for its current state.
                audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                serviceBound = true;

                refreshPlaybackUi();
                if (audioService != null && Audio423100.this.isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    startTimeBlink();

                if (playlist != null && audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    // A non-empty service list that matches this one is adopted; an empty or
                    // missing one is given this playlist instead.
                    if (serviceList != null && serviceList.size() != 0)
                    {
                        // use the service's copy if it is the same playlist
                        if (playlist.matches(serviceList))
                        {
                            // Adopting the service's object means later changes through playlist,
                            // such as shuffle or repeat, act on the list the service plays.
                            playlist = serviceList;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }
                    }
                    else
                    {
                        // An empty or missing service list receives this playlist, with retries
                        // and auto play reset.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Unlike refreshPlaylistAdapter, this path starts the track without checking
                    // whether the service is stopped or paused.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                    }
                    else if (playOnLoad)
                    {
                        playTrackAt(0);
                        playOnLoad = false;
                    }
                }

                // update icons
                Audio423100.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is cleared; audioService keeps the old reference until onDestroy.
                serviceBound = false;
            }
        };
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder)
            {
                cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                cacheBound = true;
                // The service is pointed at its files as soon as it connects, before anything else
                // queries it.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadCache("Audio423100_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                // Both fields are cleared so they no longer refer to the lost connection.
                cacheLoader = null;
            }
        };

    // brings the cache records in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        Audio423100 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // For each playlist item with a cache record this marks cached entries unsaved when
            // caching is off or the file is gone, turns DOWNLOADED entries into saved or NONE by
            // the file, requeues QUEUED ones, and stamps the current track with the player state;
            // the result tells whether anything changed.
            Playlist current = activity.playlist;
            boolean changed = false;

            if (current != null && activity.cacheService != null)
            {
                // cache behavior settings
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean cacheQueue = CacheSettings.isQueueEnabled();

                if (activity.audioService != null)
                {
                    // Without a match nowPlaying is the empty item, so no row counts as the
                    // current track.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        // exit as soon as the task is cancelled
                        if (isCancelled())
                            break;

                        // The loop stops at the next item once cancellation is seen, returning
                        // what changed so far.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            // match marks the row the service is playing; it counts only when the
                            // service is on this playlist.
                            boolean match = item.isSameAs(nowPlaying);

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // make sure the file is still present
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        // E.g. with caching disabled every cached item is marked
                                        // unsaved, even if its file still exists.
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A finished download becomes saved only if caching is on and
                                    // the file exists; otherwise its status returns to NONE.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemSaved(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheItemStatus cacheState = cacheItem.state;

                                // Queued items are queued again on the service when queueing is
                                // enabled, if they are downloadable and not live.
                                if (cacheQueue && cacheState == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.url);
                                }
                                else if ((cacheState == CacheItem.CacheItemStatus.PLAYING || cacheState == CacheItem.CacheItemStatus.STREAMING) && (!isCurrent || !match))
                                {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current one is turned into STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // reflect the player state for the current track
                            if (isCurrent && match)
                            {
                                // The current track gets STREAMING or PLAYING by how the service
                                // plays it.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused, e.g.
                                    // stopped, is left as it is and does not count as a change.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // nothing is playing as we don't have a service instance
                    int itemCount = activity.playlist.size();
                    // Without a service only the file checks run, since no track can be current.
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemSaved(uri, false);
                                }
                                else
                                {
                                    // Records that are not cached and not DOWNLOADED need no
                                    // change and are skipped.
                                    if (cacheItem.state != CacheItem.CacheItemStatus.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemSaved(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed)
        {
            // update the current list
            Boolean didChange = (Boolean) changed;
            // The list is rebound only when the task was not cancelled and something changed.
            if (!isCancelled() && didChange && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The inflated track info layout from onCreateDialog; null until dialog 2 is first created,
     * which onPrepareDialog and onSaveInstanceState check.
     */
    private View trackInfoView;

    // Settings for what is enabled at design time
    private boolean alarmEnabled = true;
    /**
     * These flags are checked both when building the context menu and again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false the share action is removed from the options menu; when true it is always shown
     * with the share icon.
     */
    private boolean shareIconEnabled = true;

    /**
     * Consumed together with autoPlayTrack by refreshPlaylistAdapter or onServiceConnected, and
     * cleared once used.
     */
    private boolean playOnLoad;                      // true to start playback once the playlist is ready
    /**
     * Read from the launching intent under EXTRA_AUTOPLAY_TRACK_INDEX; -1 means no track was
     * requested.
     */
    private int autoPlayTrack = -1;                 // track requested by the intent, -1 if none
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
}
