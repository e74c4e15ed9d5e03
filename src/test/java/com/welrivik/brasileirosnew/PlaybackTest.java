/*
 * Drives the audio screens through Robolectric and checks that the playback bar, the track list
 * rows and one shared AudioService stay in step. setUp builds the service, makes every media
 * source report the same fixed length, and routes the screens' binds to that instance. Screens
 * only queue their start intents, so every user action is followed by pump or advance, which
 * deliver them, before anything is asserted. The tests cover row taps, bar and menu buttons,
 * seeking, what happens when a track ends under each repeat and shuffle mode, stored modes across
 * recreation, playback errors, and which loaded or expanded playlists the service takes over.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The playback bar, the track list and AudioService, driven through the real screens. The screens'
 * startService/bindService calls are delivered to one AudioService built by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Length every media source reports, in milliseconds: the total-time label shows it as "0:10",
     * and advancing the clock by this much ends a track.
     */
    private static final int TRACK_MILLIS = 10000;

    private Application app;
    private ServiceController<AudioService> serviceController;
    /**
     * The one service instance. Tests assert on it and sometimes call it directly, bypassing the
     * screens.
     */
    private AudioService service;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The MediaInfo has a duration of TRACK_MILLIS and a preparation delay of 0, so every
        // track prepares at once and ends after ten seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // create() runs only onCreate. Start commands reach the service through pump, never
        // through the controller.
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // Any screen's bindService for AudioService now gets the binder of this same instance, so
        // the screens and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown()
    {
        // Ends the service after each test; setUp builds a new one.
        serviceController.destroy();
    }

    /** Runs the main looper and hands the AudioService intents the screens started to the service. */
    private void pump()
    {
        Intent intent;
        // Handling one intent can post work that starts further services, so the loop idles and
        // drains again until the started-service queue is empty. Intents for other components are
        // taken off the queue and dropped.
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Every delivery uses flags 0 and start id 1.
            if (intent != null && AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        }
        while (intent != null);
    }

    private void advance(long millis)
    {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due, which is
        // what lets playback progress and the paused-time blink toggle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private ActivityController<Audio423094> open094()
    {
        // setup() runs the activity through create, start, resume and visible. The pump after it
        // delivers whatever the screen started while coming up.
        ActivityController<Audio423094> controller = Robolectric.buildActivity(Audio423094.class).setup();
        pump();
        return controller;
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity a, int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View row(Activity a, int position)
    {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null and .itemView throws. The position must
        // fit on the 480x800 area.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Activity a, int id)
    {
        a.findViewById(id).performClick();
    }

    private static Playlist playlist(String id, String... files)
    {
        // The id doubles as the playlist's name. The files double as titles, descriptions are left
        // null, and every track is an asset.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        // Same source folder string that Audio423094's own rows use.
        builder.source = "Audio423094/playlist_853125_647135_423094";
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "ASSET");
        return builder.addTracks(files, files, new String[files.length], types).build();
    }

    private static boolean isCurrentRow(Activity a, int position)
    {
        View row = row(a, position);
        TextView title = (TextView) row.findViewById(R.id.audio_row_title);
        // A row counts as current only when it is activated and its title is bold.
        return row.isActivated() && title.getTypeface().getStyle() == android.graphics.Typeface.BOLD;
    }

    private String title()
    {
        return service.getCurrentItem().title;
    }

    @Test
    public void tappingRowPlaysTrackAndBarFollows()
    {
        Audio423094 a = open094().get();
        // Nothing plays yet, so the bar offers play and not pause.
        assertFalse(visible(a, R.id.pause));

        // Row 1 is the list's second track, "Tone 550 Hz".
        row(a, 1).performClick();
        pump();

        assertTrue(service.isPlaying());
        assertEquals("Tone 550 Hz", title());
        assertEquals("Tone 550 Hz", text(a, R.id.track_title));
        assertTrue(visible(a, R.id.pause));
        assertFalse(visible(a, R.id.play));
        assertEquals("0:10", text(a, R.id.time_total));

        // After 3500 ms the label shows whole seconds ("0:03"). The seek bar's progress is in
        // milliseconds, and 3500 / 1000 gives 3.
        advance(3500);
        assertEquals("0:03", text(a, R.id.time_current));
        assertEquals(3, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress() / 1000);
        // only the playing row carries the state marker
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.audio_row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.audio_row_state).getVisibility());

        // a long press opens the screen's context menu for that row
        assertTrue(row(a, 0).performLongClick());
        // A long click shows an AlertDialog, and its first list entry is the track-info action.
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void barButtonsGoThroughTheServiceWhenItPlaysThisList()
    {
        ActivityController<Audio423094> controller = open094();
        Audio423094 a = controller.get();
        // With nothing playing, play starts this list from its first track.
        click(a, R.id.play);
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Tone 440 Hz", title());
        // The 1500 ms played here are what lets the later position check tell a resume from a
        // restart.
        advance(1500);

        click(a, R.id.pause);
        pump();
        assertTrue(service.isPaused());
        assertTrue(visible(a, R.id.play));
        assertFalse(visible(a, R.id.pause));
        // the elapsed time blinks while paused
        advance(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(a, R.id.play);
        pump();
        assertTrue(service.isPlaying());
        assertTrue("resumed, not restarted", service.getCurrentPosition() >= 1500);
        assertTrue(visible(a, R.id.pause));

        // Next and prev act on the service's playlist, and the bar's title follows.
        click(a, R.id.next);
        pump();
        assertEquals("Tone 550 Hz", title());
        assertTrue(service.isPlaying());
        click(a, R.id.prev);
        pump();
        assertEquals("Tone 440 Hz", title());
        assertEquals("Tone 440 Hz", text(a, R.id.track_title));

        // Stop is an options-menu item, not a bar button. It resets the elapsed time to "0:00" and
        // clears the title.
        shadowOf(a).clickMenuItem(R.id.stop);
        pump();
        assertTrue(service.isStopped());
        assertTrue(visible(a, R.id.play));
        assertFalse(visible(a, R.id.pause));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void prevAndNextMoveTheLocalCursorWhenTheServicePlaysAnotherList()
    {
        // The service already holds a different playlist, built from the same files, before the
        // screen opens.
        Playlist other = playlist("other", "tone_440.wav", "tone_550.wav");
        service.setPlaylist(other);
        Audio423094 a = open094().get();

        // Because the service plays another list, next moves only the screen's highlighted row.
        // The service keeps "other" at index 0 and stays stopped.
        click(a, R.id.next);
        pump();
        assertTrue("row 1 is current", isCurrentRow(a, 1));
        assertFalse(isCurrentRow(a, 0));
        assertSame(other, service.getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        assertTrue(service.isStopped());

        click(a, R.id.prev);
        pump();
        assertTrue(isCurrentRow(a, 0));
    }

    @Test
    public void prevAndNextWithoutPlaylistToast()
    {
        // Audio423100's list is expandable: it has none until its manager answers
        Audio423100 a = Robolectric.buildActivity(Audio423100.class).setup().get();
        // The toast is shown straight from the click, with no pump needed.
        pump();
        click(a, R.id.next);
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion can't pass on the first toast.
        ShadowToast.reset();
        click(a, R.id.prev);
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        Audio423094 a = open094().get();
        row(a, 0).performClick();
        pump();
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // Calls the listener the way a user drag would, with fromUser true, at 6000 ms. The
        // service seeks, and both the label and the bar show second 6.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        pump();
        assertEquals(6, service.getCurrentPosition() / 1000);
        assertEquals("0:06", text(a, R.id.time_current));
        assertEquals(6, seekBar.getProgress() / 1000);
    }

    @Test
    public void aTrackEndingMovesOnAsRepeatAndShuffleSay()
    {
        // Row 2 is the last of the three tracks.
        Audio423094 a = open094().get();
        // OFF: the last track ends the playback
        row(a, 2).performClick();
        pump();
        advance(TRACK_MILLIS);
        assertTrue(service.isStopped());
        assertTrue(visible(a, R.id.play));

        // The repeat indicator steps OFF to ONE_TRACK here and to ALL_TRACKS on the next click.
        click(a, R.id.indicator_repeat);       // ONE_TRACK: the track plays again
        row(a, 0).performClick();
        pump();
        advance(TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Tone 440 Hz", title());

        click(a, R.id.indicator_repeat);       // ALL_TRACKS: after the last comes the first
        row(a, 2).performClick();
        pump();
        advance(TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Tone 440 Hz", title());

        click(a, R.id.indicator_shuffle);      // SHUFFLE: the playlist's shuffled order
        Playlist p = service.getPlaylist();
        // Each round steps the service's own playlist to learn the next shuffled item, then
        // restores the index. The track completion that follows must land on that same item while
        // playback continues.
        for (int n = 0; n < 4; n++)
        {
            int current = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.COMPLETED);
            AudioItem expected = p.getCurrentItem();
            p.setCurrentIndex(current);
            advance(TRACK_MILLIS);
            assertSame(expected, service.getCurrentItem());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void modesFromBarAndMenuAreStoredAndSurviveRecreation()
    {
        ActivityController<Audio423094> controller = open094();
        Audio423094 a = controller.get();
        // The modes are stored in the preferences file named after AudioActivity, opened in
        // private mode (0).
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.welrivik.brasileirosnew.AudioActivity", 0);

        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The menu can set a mode directly, without cycling through the indicator.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        pump();
        a = controller.get();
        // The menu is built by hand and run through create and prepare, so its checked items show
        // the modes the recreated screen read back.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void aRecreatedScreenReattachesToThePlayingService()
    {
        ActivityController<Audio423094> controller = open094();
        row(controller.get(), 1).performClick();
        pump();
        click(controller.get(), R.id.pause);
        pump();

        // The service stays paused on row 1 while the screen is rebuilt.
        controller.recreate();
        pump();
        Audio423094 a = controller.get();
        assertEquals("Tone 550 Hz", text(a, R.id.track_title));
        advance(500);
        // The new screen finds the service paused, so the elapsed time blinks again without any
        // user action.
        assertEquals("blinks again", View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(a, R.id.play);
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Tone 550 Hz", title());
        assertTrue(visible(a, R.id.pause));
    }

    @Test
    public void aPlaybackErrorShowsInTheBar() throws Exception
    {
        // Setting this stream as a data source throws an IOException, and the stream is what row 2
        // plays.
        ShadowMediaPlayer.addException(
                org.robolectric.shadows.util.DataSource.toDataSource("http://localhost:8765/stream"),
                new java.io.IOException("unreachable"));
        Audio423094 a = open094().get();
        row(a, 2).performClick();
        pump();
        assertTrue(service.isStopped());
        // The bar's title becomes the error text, formatted with the failing row's title.
        assertEquals(a.getString(R.string.audio_service_error_playing, "Live radio"), text(a, R.id.track_title));
        assertTrue(visible(a, R.id.play));
    }

    @Test
    public void theServiceAdoptsALoadedOrExpandedCopyOfItsPlaylistOnly()
    {
        Audio423094 a = open094().get();
        row(a, 1).performClick();
        pump();

        // the same playlist (same owner id) in another order: the playing track stays current
        Playlist loaded = playlist(Audio423094.class.getName(), "tone_550.wav", "tone_440.wav");
        AudioService.onPlaylistLoaded(loaded);
        // The playlist callbacks post to the main looper, so idling is what applies them.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(0, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
        assertTrue(service.isPlaying());

        // Copies owned by another id are ignored whether they come in loaded or expanded.
        AudioService.onPlaylistExpanded(playlist("other", "tone_440.wav"));
        AudioService.onPlaylistLoaded(playlist("other", "tone_440.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());

        Playlist expanded = playlist(Audio423094.class.getName(), "tone_440.wav", "tone_550.wav");
        AudioService.onPlaylistExpanded(expanded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, service.getPlaylist());
        // Back in the original order, the current index follows the playing track to 1.
        assertEquals(1, expanded.getCurrentIndex());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItAndPlaysWhenItArrives()
    {
        // The LOAD intent is aimed at the playlist manager and wrapped in a PendingIntent. The
        // play request asks for track 1 of a playlist the service does not hold.
        Intent load = new Intent("LOAD", null, app, Audio423094_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.welrivik.brasileirosnew.extra.TRACK_INDEX", 1)
                .putExtra("com.welrivik.brasileirosnew.extra.PLAYLIST_ID", "saved")
                .putExtra("com.welrivik.brasileirosnew.extra.PLAYLIST_LOAD_INTENT",
                        android.app.PendingIntent.getService(app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service fires the load intent and waits, stopped.
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(playlist("saved", "tone_440.wav", "tone_550.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // Titles equal file names in these playlists, so index 1 reads "tone_550.wav".
        assertEquals("tone_550.wav", title());

        // a screen that takes over cancels the waiting request
        service.onStartCommand(play.putExtra("com.welrivik.brasileirosnew.extra.PLAYLIST_ID", "saved2"), 0, 2);
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(playlist("saved2", "tone_440.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", service.getPlaylist().id);
    }
}
