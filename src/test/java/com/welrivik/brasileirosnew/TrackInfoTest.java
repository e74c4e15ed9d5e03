/*
 * Requests track info through context-menu group 6 on Audio423094, and on Audio423100 where
 * stated, with a RadioServer on port 8765. The screen fetches on an AsyncTask behind a busy
 * dialog, then shows an info dialog; awaitInfo waits for it by idling the main looper in real time
 * until a showing dialog holds title_text. File tags come from ShadowMediaMetadataRetriever
 * entries keyed by data source, and tearDown resets them. The static helpers bindAudioService and
 * idleUntil are also used by the other screen tests.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import stubs.RadioServer;

/**
 * Track info from Audio423094's context menu (group 6): its list holds two bundled tones and the
 * live stream of the radio stand-in on localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final int ASSET = 0;
    private static final int LIVE = 2;
    /**
     * The dialog texts are joined with the platform line separator, so the expected strings are
     * built with it.
     */
    private static final String NL = System.getProperty("line.separator");

    private RadioServer server;
    private ActivityController<Audio423094> controller;
    private Audio423094 screen;

    @Before
    public void setUp() throws Exception
    {
        // Every test starts with the server running; tests that need it down stop it themselves,
        // and tearDown stops whichever instance is current.
        server = RadioServer.start(8765);
        bindAudioService();
        controller = Robolectric.buildActivity(Audio423094.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        server.stop();
        // Clears metadata, exceptions and the file descriptor transform, so they cannot carry over
        // to the next test.
        DataSource.reset();
    }

    /** The screens bind the playback service in onStart; Robolectric hands out its binder. */
    static AudioService bindAudioService()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly, and its binder is registered so that bindService from
        // any screen receives it; the instance is returned for callers that read its state.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    static void idleUntil(BooleanSupplier condition)
    {
        // A 10-second wall-clock limit. Each pass idles the main looper and then sleeps 10 ms, so
        // background threads such as the fetch task and the server can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private static void requestInfo(Activity a, int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // The screen must report the item as handled.
        assertTrue(a.onContextItemSelected(item));
    }

    private static boolean infoShowing()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the info dialog has title_text, which tells it apart from the busy dialog.
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
    }

    private static Dialog awaitInfo()
    {
        idleUntil(TrackInfoTest::infoShowing);
        return ShadowDialog.getLatestDialog();
    }

    /** Cancels the info dialog; Robolectric prepares a managed dialog only when creating it. */
    private static void closeInfo(Activity a, Dialog info)
    {
        info.cancel();
        // Waits until the dialog is dismissed before dialog 2 is removed, so the next request
        // builds a new one.
        idleUntil(() -> !info.isShowing());
        a.removeDialog(2);
    }

    private static String text(Dialog d, int id)
    {
        TextView v = (TextView) d.findViewById(id);
        // A hidden view reads as null, so assertNull means that section is not shown.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private String streamStats(int current, int unique, int peak)
    {
        // Five lines; streamStats(2, 1, 2) gives 2 current and 1 unique listeners and a peak of 2,
        // while the maximum and bitrate lines use fixed values.
        return screen.getString(R.string.metadata_status_online) + NL
                + screen.getString(R.string.metadata_current_listeners, current, unique) + NL
                + screen.getString(R.string.metadata_peak_listeners, peak) + NL
                + screen.getString(R.string.metadata_max_listeners, 32) + NL
                + screen.getString(R.string.metadata_bitrate, 64);
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception
    {
        server.setSongTitle("Samba, live");
        // two listeners from one address: 2 current, 1 unique
        try (Socket one = new Socket("localhost", 8765); Socket two = new Socket("localhost", 8765))
        {
            for (Socket s : new Socket[] { one, two })
            {
                // Each socket sends a request and reads a first chunk, so the server counts it as
                // a listener before info is requested.
                s.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
                s.getInputStream().read(new byte[64]);
            }
            requestInfo(screen, LIVE);
            Dialog info = awaitInfo();
            // The item title, a blank line, then the song title the server reports.
            assertEquals("Live radio" + NL + NL + "Samba, live", text(info, R.id.title_text));
            assertEquals(streamStats(2, 1, 2), text(info, R.id.shoutcast_text));
            assertEquals("The live stream of the radio server.", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
        }
    }

    @Test
    public void unreadablePageIsRememberedAndNotFetchedAgain() throws Exception
    {
        // With the server down, the page fetch fails and the empty info is shown.
        server.stop();
        requestInfo(screen, LIVE);
        Dialog first = awaitInfo();
        // the empty info: the item's title and description only
        assertEquals("Live radio", text(first, R.id.title_text));
        assertNull(text(first, R.id.shoutcast_text));
        assertEquals("The live stream of the radio server.", text(first, R.id.description_text));
        closeInfo(screen, first);

        // the server is back, but this stream's page is not asked for again
        server = RadioServer.start(8765);
        requestInfo(screen, LIVE);
        Dialog info = awaitInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        // Still empty, even though the server is back, because the failed page is remembered for
        // this stream.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void bundledFileShowsItsTags()
    {
        // Every asset file descriptor maps to the key "bundled tone", so the metadata added under
        // that key applies to the bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled tone");
        DataSource tone = DataSource.toDataSource("bundled tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        // The bitrate is given in bits per second; 705600 / 1000 = 705.6, shown as 705.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        requestInfo(screen, ASSET);
        Dialog info = awaitInfo();
        // Artist and title are joined as "artist - title" under the item title.
        assertEquals("Tone 440 Hz" + NL + NL + "Generator - Sine", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 705)));
        assertEquals("A one-second test tone bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheBusyDialogCancelsTheFetch()
    {
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds the AsyncTask's background work until runAll, so the busy
        // dialog can be seen and cancelled first.
        ShadowPausedAsyncTask.overrideExecutor(background);
        requestInfo(screen, LIVE);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        TrackLoadTask task = screen.pendingTask;

        busy.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the busy dialog cancels the pending task itself.
        assertTrue(task.isCancelled());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Running the cancelled work later shows no info dialog.
        assertFalse(infoShowing());
        assertFalse(busy.isShowing());
    }

    @Test
    public void pendingFetchAndOpenDialogSurviveRecreate()
    {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        requestInfo(screen, LIVE);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric keeps no managed dialogs across recreate; the framework shows them again
        screen = controller.recreate().get();
        // Dialog 3 is the busy dialog shown again by hand; runAll then finishes the fetch, and its
        // result must reach the recreated screen.
        screen.showDialog(3);
        background.runAll();
        Dialog info = awaitInfo();
        assertEquals("Live radio" + NL + NL + "Test tone 440 Hz", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats.startsWith(screen.getString(R.string.metadata_status_online)));

        screen = controller.recreate().get();
        // Dialog 2, shown again after the second recreate, is a new dialog whose title, stats and
        // description match the first, so the fetched info outlives the activity.
        screen.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != info && infoShowing());
        assertEquals("Live radio" + NL + NL + "Test tone 440 Hz", text(again, R.id.title_text));
        assertEquals(stats, text(again, R.id.shoutcast_text));
        assertEquals("The live stream of the radio server.", text(again, R.id.description_text));
    }

    /** Audio423100 with the list its playlist manager loads or expands (its M3U entry: two files). */
    private static Audio423100 managedAudio423100(int tracks)
    {
        Application app = RuntimeEnvironment.getApplication();
        Audio423100 a = Robolectric.buildActivity(Audio423100.class).setup().get();
        // At most ten service intents are handled; the loop stops early once the queue is empty,
        // and intents for other services are consumed without being run.
        for (int n = 0; n < 10; n++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null)
                break;
            if (Audio423100_PlaylistManager.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildIntentService(Audio423100_PlaylistManager.class, i).create().get().onHandleIntent(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The screen must show the expected number of rows once its requests have been handled.
        assertEquals(tracks, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        return a;
    }

    @Test
    public void remoteFileShowsItsTagsAndAnUnopenableOneTheEmptyInfo()
    {
        String files = server.url("/files/");
        // tone-440.wav has a title tag, while opening tone-660.wav throws, which leads to the
        // empty info and a toast.
        ShadowMediaMetadataRetriever.addMetadata(files + "tone-440.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files + "tone-660.wav"),
                new IllegalArgumentException("Unable to open tone-660.wav"));
        Audio423100 a = managedAudio423100(3);
        requestInfo(a, 1);
        Dialog info = awaitInfo();
        // A remote file's item title is its file name without the extension.
        assertEquals("tone-440" + NL + NL + "Sine", text(info, R.id.title_text));
        closeInfo(a, info);

        requestInfo(a, 2);
        Dialog empty = awaitInfo();
        assertEquals("tone-660", text(empty, R.id.title_text));
        assertNull(text(empty, R.id.shoutcast_text));
        // The exception's message is shown as a toast.
        assertEquals("Unable to open tone-660.wav", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamWhosePageFailsOnAudio423100ShowsTheEmptyInfo() throws Exception
    {
        // Audio423100's saved list holds the live stream; its manager loads it
        Playlist live = new Playlist.PlaylistBuilder(Audio423100.class.getName(), null)
                .addTracks(new String[] { server.url("/stream") }, new String[] { "Live radio" },
                        new String[] { "The live stream of the radio server." }, new String[] { "LIVE_STREAM" })
                .build();
        // Saved under the file name the manager loads, so the screen opens with this single track
        // and needs no expand.
        new Playlist.PlaylistLoader(live).save(RuntimeEnvironment.getApplication(), "Audio423100_playlist.json");
        Audio423100 a = managedAudio423100(1);
        // Stopped only after the list has loaded, so only the status page fetch fails.
        server.stop();
        requestInfo(a, 0);
        Dialog info = awaitInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }
}
