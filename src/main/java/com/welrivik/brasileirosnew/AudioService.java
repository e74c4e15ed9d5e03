/*
 * Runs playback in a service. Start intents carry the transport actions, bound screens read state
 * and set the playlist, and each change goes out as a local broadcast. playCurrent always releases
 * the old MediaPlayer and prepares a new one asynchronously. onPrepared starts it, onCompletion
 * asks the playlist for the next track, and errors are retried twice. The static runningService
 * and mainHandler let the playlist managers' threads hand playlists to the live instance on the
 * main thread. There adoptPlaylist either serves a waiting PLAY or swaps in the newer copy,
 * keeping the current track and modes.
 */
package com.welrivik.brasileirosnew;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of a playlist with MediaPlayer. The screens bind to it (LocalBinder),
 * hand it their playlist and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports
 * its state, position, now-playing text, track changes and errors as local broadcasts. When a
 * track ends it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.welrivik.brasileirosnew.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.welrivik.brasileirosnew.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.welrivik.brasileirosnew.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.welrivik.brasileirosnew.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.welrivik.brasileirosnew.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.welrivik.brasileirosnew.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.welrivik.brasileirosnew.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.welrivik.brasileirosnew.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.welrivik.brasileirosnew.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.welrivik.brasileirosnew.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.welrivik.brasileirosnew.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welrivik.brasileirosnew.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.welrivik.brasileirosnew.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.welrivik.brasileirosnew.broadcast.ERROR";

    /** A failing track is prepared again this many times before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /**
     * Bound to the main looper whatever thread calls, so the static hooks can post from worker
     * threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, for the playlist managers' hooks; set and read on the main thread. */
    private static AudioService runningService;

    /** Retries used on the current track; reset when a track prepares or a screen hands over a list. */
    public int retryCount;

    private final IBinder binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used while no playlist is set; getRepeatMode prefers the playlist's own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from each PLAY intent and echoed in every state broadcast.
     */
    private int playerType;

    // A PLAY request for a playlist the service does not hold yet: the track is played when that
    // playlist is loaded (onPlaylistLoaded), unless a screen calls setAutoPlay(false) first.
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static reference is how the playlist hooks reach this instance; onDestroy clears it
        // only if no newer instance has replaced it.
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
        {
            // Nothing new plays when there is no playlist or next reports that it did not move.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                playCurrent();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.previous())
                playCurrent();
        }
        // NOT_STICKY: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    // ---- the playlist managers' hooks (called on their worker threads)

    /**
     * A playlist was loaded from its file: the running service adopts it when it is the playlist
     * it plays, or when a PLAY request waits for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posted to the main thread, so adoptPlaylist and the fields it touches are used only
        // there; the running instance is looked up when the post runs.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = runningService;
                if (service != null)
                    service.adoptPlaylist(loaded, true);
            }
        });
    }

    /**
     * A playlist was expanded from its resources: the running service adopts it when it is the
     * playlist it plays.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = runningService;
                if (service != null)
                    service.adoptPlaylist(expanded, false);
            }
        });
    }

    private void adoptPlaylist(Playlist newPlaylist, boolean loaded)
    {
        if (newPlaylist == null)
            return;
        // A waiting PLAY wins: a loaded list whose id matches becomes the playlist and the saved
        // index plays. Expanded lists never serve it.
        if (loaded && autoPlay && newPlaylist.id != null && newPlaylist.id.equals(autoPlayPlaylistId))
        {
            autoPlay = false;
            setPlaylist(newPlaylist);
            playAt(autoPlayIndex);
            return;
        }
        // Otherwise only a different object that matches the playing list is adopted; an unrelated
        // list or the same object is ignored.
        if (playlist == null || !playlist.matches(newPlaylist) || playlist == newPlaylist)
            return;
        // The playing track stays current in the adopted list, found as the same item or by url.
        if (currentItem != null)
        {
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.url);
            // If neither lookup finds the track, -1 is passed to setCurrentIndex.
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.repeatMode = playlist.repeatMode;
        // Reshuffled only when its order differs, so an unchanged shuffle keeps its sequence.
        if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && !newPlaylist.hasSameOrder(playlist))
            newPlaylist.shuffle();
        // The adopted list takes over the player state, as setPlaylist does.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    // ---- what the screens call

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist)
    {
        // A list that is no longer played shows no playing track.
        if (playlist != null && playlist != newPlaylist)
            playlist.playerState = PlaybackState.Stopped;
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the player has the track ready: while playing or paused.
     */
    public boolean isPrepared()
    {
        // Preparing does not count: MediaPlayer does not allow getDuration or seekTo before
        // prepare has completed.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * True when the track plays from the network rather than from the app's assets.
     */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The title of the track being played, or its url when it has none; "" with no track.
     */
    public String getNowPlayingText()
    {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return currentItem.url != null ? currentItem.url : "";
    }

    /**
     * Milliseconds into the track, or -1 when no track is ready.
     */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 when no track is ready.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        // A seek before the track is ready is dropped, not queued.
        if (isPrepared())
            player.seekTo(millis);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Stored in both places, so the mode survives while no playlist is set and applies at once
        // to the current one.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    // ---- playback

    private void onPlay(Intent intent)
    {
        // -1 when the extra is missing; playAt changes the current index only when isValidIndex
        // accepts it, so a rejected index leaves the current track as it was.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is requested only when both the id and the load intent came with PLAY and the
        // held playlist is missing or has another id; otherwise the held playlist plays at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // Ask the playlist's manager to load it; adoptPlaylist plays the track when it arrives.
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayIndex = index;
            try
            {
                // The loaded list comes back through onPlaylistLoaded, where adoptPlaylist matches
                // it against autoPlayPlaylistId.
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled load intent drops the waiting request, so a later load of that list
                // starts nothing.
                autoPlay = false;
            }
            return;
        }
        playAt(index);
    }

    private void playAt(int index)
    {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        // Play on a paused track resumes it; a track already starting or playing goes on.
        if (currentItem != null && AudioItem.areSame(currentItem, playlist.getCurrentItem()))
        {
            if (state == PlaybackState.Paused)
            {
                // Resuming reuses the paused player, keeping its position instead of preparing the
                // track again.
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            // A repeated PLAY of the same track while it prepares or plays is ignored, so it does
            // not restart.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
                return;
        }
        playCurrent();
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    /**
     * Starts preparing the playlist's current item from the start.
     */
    private void playCurrent()
    {
        // Each track gets a fresh MediaPlayer, and the old one is released first so two never play
        // at once.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null)
        {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        // TRACK_CHANGED goes out only for a different item, so a retry of the same track sends
        // just the Preparing state and the now-playing text.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        if (changed)
        {
            Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            broadcastManager.sendBroadcast(trackChanged);
        }
        // Set before the player exists, so playAt ignores a repeated PLAY while this track loads.
        setState(PlaybackState.Preparing);
        Intent nowPlaying = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        nowPlaying.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(nowPlaying);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (item.isAsset())
            {
                // Assets live under the playlist folder, as "folder/url".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url
                        : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor's file, so it can be closed
                // before preparing.
                afd.close();
            }
            else
                player.setDataSource(item.url);
            // Returns at once; onPrepared or onError follows on the main thread, where the player
            // was created.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset or a bad url fails right away and takes the same retry path as a
            // player error.
            playbackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A prepared track ends the retry run, so a later failure again gets two retries.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The playlist decides by its repeat and shuffle modes; when it has no next track,
        // playback stops and the service ends.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        playbackFailed();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        // Sent after each finished seek with where the player actually is, which may differ from
        // the requested time.
        position.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(position);
    }

    private void playbackFailed()
    {
        // Example: with MAX_RETRIES 2, a failing track is prepared three times in all before ERROR
        // is broadcast.
        if (retryCount < MAX_RETRIES)
        {
            retryCount++;
            playCurrent();
            return;
        }
        retryCount = 0;
        releasePlayer();
        // Stopped goes out first: the screens blank the title on Stopped, then show the error.
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        // The message names the track through getNowPlayingText; currentItem is still set, since
        // only playCurrent changes it.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, getNowPlayingText()));
        broadcastManager.sendBroadcast(error);
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(changed);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }
}
