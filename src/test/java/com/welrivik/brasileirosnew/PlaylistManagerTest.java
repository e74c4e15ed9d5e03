/*
 * Runs each of the three playlist manager IntentServices through the same scenarios, parameterized
 * by screen name and class. Each request is an intent carrying the screen-specific action prefix,
 * and run executes it on the test thread by calling onHandleIntent reflectively. run then idles
 * the main looper so the local broadcasts reach the receiver that setUp registered. The managers'
 * static current playlist and stored status are read and set through their private static methods.
 * A local RadioServer serves what the EXPAND request fetches.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.RadioServer;

/**
 * The three playlist managers: LOAD (FRESH, STALE, NOT_FOUND, ERROR_LOADING), EXPAND of
 * Audio423100's arrays (its M3U entry fetched from the radio stand-in) with and without
 * SAVE_AFTER_EXPANDING, SAVE and CANCEL, with the statuses read back from preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys share one prefix across all managers. Actions instead carry the screen name,
     * built in prefix().
     */
    static final String EXTRA = "com.welrivik.brasileirosnew.PlaylistManager.extra.";
    /**
     * Name of the file in the app's files directory that every request reads or writes.
     */
    static final String FILE = "test_playlist.json";

    /**
     * "{0}" labels each run with its screen string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        return Arrays.asList(new Object[][] {
                { "Audio423094", Audio423094_PlaylistManager.class },
                { "Audio423098", Audio423098_PlaylistManager.class },
                { "Audio423100", Audio423100_PlaylistManager.class } });
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private Application app;
    private RadioServer server;
    /**
     * The receiver fills this list and run clears it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass)
    {
        this.screen = screen;
        this.managerClass = managerClass;
    }

    /**
     * LocalBroadcastManager is a process-wide singleton that Robolectric does not reset: receivers
     * of earlier tests' activities would still get the managers' broadcasts and act on them.
     */
    static void resetBroadcasts() throws Exception
    {
        // Nulling the static field makes the next getInstance build a manager with no receivers.
        // This relies on the support library's private field being named mInstance.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        resetBroadcasts();
        // Listens on the port that the expanded track URLs point at.
        server = RadioServer.start(8765);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Collects the five broadcast actions under this screen's prefix.
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix() + "broadcast." + b);
        // An intent filter rejects broadcasts that carry categories it lacks, so the default
        // category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static, so a previous test's value would otherwise carry over.
        setCurrent(null);
    }

    @After
    public void tearDown()
    {
        if (server != null)
            server.stop();
    }

    private String prefix()
    {
        return "com.welrivik.brasileirosnew." + screen + ".PlaylistManager.";
    }

    private Object callStatic(String name, Class<?> type, Object arg) throws Exception
    {
        // Finds a declared static method with exactly one parameter of the given type and invokes
        // it on null.
        Method m = managerClass.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    private PlaylistStatus status() throws Exception
    {
        // readStatus takes a ContextWrapper, which the Application is.
        return (PlaylistStatus) callStatic("readStatus", android.content.ContextWrapper.class, app);
    }

    private void setCurrent(Playlist p) throws Exception
    {
        callStatic("setCurrentPlaylist", Playlist.class, p);
    }

    private Playlist current() throws Exception
    {
        Method m = managerClass.getDeclaredMethod("getCurrentPlaylist");
        m.setAccessible(true);
        return (Playlist) m.invoke(null);
    }

    private IntentService manager()
    {
        // create() runs only onCreate; requests go in through run.
        return Robolectric.buildService(managerClass).create().get();
    }

    /** Runs one request on the manager as its worker thread would; returns the broadcasts. */
    private List<Intent> run(IntentService manager, Intent intent) throws Exception
    {
        broadcasts.clear();
        Method m = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        // Any exception thrown inside the handler comes out wrapped in an
        // InvocationTargetException and fails the test.
        m.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so the next run's clear leaves it intact.
        return new ArrayList<Intent>(broadcasts);
    }

    private Intent request(String action)
    {
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandRequest(boolean save)
    {
        // Every manager is handed Audio423100's resource arrays, whichever screen it serves.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio423100_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio423100_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio423100_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio423100_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private static Playlist placeholder()
    {
        // ALL_TRACKS is set so a later test can check that the repeat mode survives a save and
        // load.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("owner.Screen", "Radio");
        b.source = "Audio423100/playlist_853125_647135_423100";
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return b.build();
    }

    private void assertBroadcast(List<Intent> got, String action, PlaylistStatus status)
    {
        // Checks only the first broadcast. The status is compared by enum name in the STATUS
        // extra, and a null status skips that check.
        assertFalse("no broadcast", got.isEmpty());
        assertEquals(prefix() + "broadcast." + action, got.get(0).getAction());
        if (status != null)
            assertEquals(status.name(), got.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadMissingExpandSaveAndLoadAgain() throws Exception
    {
        IntentService m = manager();
        File file = new File(app.getFilesDir(), FILE);

        // No file exists yet, so the load fails with NOT_FOUND, and the stored status agrees.
        assertBroadcast(run(m, request("LOAD")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // the playback service plays the placeholder and takes the expanded list over
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        setCurrent(placeholder());
        service.setPlaylist(current());
        List<Intent> got = run(m, expandRequest(true));
        assertBroadcast(got, "PLAYLIST_EXPANDED", null);
        // Saving after expanding sends a second broadcast, PLAYLIST_SAVED, after
        // PLAYLIST_EXPANDED.
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        // the asset stays, the M3U entry became the radio's two files
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://localhost:8765/files/tone-440.wav", expanded.getUrl(1));
        assertEquals(AudioItem.Type.REMOTE_FILE, expanded.getItem(2).type);
        assertEquals("owner.Screen", expanded.id);
        assertEquals("Audio423100/playlist_853125_647135_423100", expanded.folder);
        assertTrue(file.exists());
        assertTrue(service.getPlaylist() == expanded);
        service.onDestroy();

        // Clearing the current playlist makes the next LOAD read the saved file back rather than
        // keep the list in memory.
        setCurrent(null);
        assertBroadcast(run(m, request("LOAD")), "PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertTrue(loaded.isIdentical(expanded));
        assertEquals(expanded.folder, loaded.folder);
        // Once the expand and the save are done, the flag reads false.
        assertFalse((Boolean) callStatic("isSavingOrExpanding", android.content.ContextWrapper.class, app));
    }

    @Test
    public void staleAndBrokenFiles() throws Exception
    {
        IntentService m = manager();
        setCurrent(placeholder());
        // SAVE writes the placeholder to the file.
        run(m, request("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());
        File file = new File(app.getFilesDir(), FILE);

        // saved two days ago: over the one-day default, but any age passes createLoadIntent's 0
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days back, in milliseconds: 2 * 86400000 = 172800000.
        json.put("savedTime", System.currentTimeMillis() - 2 * 86400000L);
        try (FileWriter w = new FileWriter(file))
        {
            w.write(json.toString());
        }
        // The plain LOAD request rejects this age as STALE.
        assertBroadcast(run(m, request("LOAD")), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        Method create = managerClass.getDeclaredMethod("createLoadIntent", Context.class, String.class);
        create.setAccessible(true);
        // createLoadIntent builds a LOAD with a maximum age of 0, and the manager then accepts a
        // file of any age.
        Intent anyAge = (Intent) create.invoke(null, app, FILE);
        assertBroadcast(run(m, anyAge), "PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, current().repeatMode);

        try (FileWriter w = new FileWriter(file))
        {
            // Truncated JSON, so the next load fails with ERROR_LOADING.
            w.write("{\"savedTime\": 1, \"playlist\": ");
        }
        assertBroadcast(run(m, request("LOAD")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandWithoutSavingAndWithoutAPlaylist() throws Exception
    {
        IntentService m = manager();
        setCurrent(placeholder());
        List<Intent> got = run(m, expandRequest(false));
        // Without SAVE_AFTER_EXPANDING only the expanded broadcast is sent, and no file is
        // written.
        assertEquals(1, got.size());
        assertBroadcast(got, "PLAYLIST_EXPANDED", null);
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
        assertFalse((Boolean) callStatic("isExpanding", android.content.ContextWrapper.class, app));

        // With no current playlist, both expanding and saving fail, each with its own ERROR
        // status.
        setCurrent(null);
        assertBroadcast(run(m, expandRequest(true)), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertBroadcast(run(m, request("SAVE")), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void unreachableM3uIsAnExpandError() throws Exception
    {
        // Stopping the server makes the M3U fetch fail.
        if (server != null)
            server.stop();
        server = null;
        IntentService m = manager();
        Playlist before = placeholder();
        setCurrent(before);
        assertBroadcast(run(m, expandRequest(true)), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A failed expansion leaves the very same playlist object current.
        assertTrue(current() == before);
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception
    {
        IntentService m = manager();
        setCurrent(placeholder());
        // The cancel goes in through onStartCommand rather than run. Both later requests then end
        // as cancelled, and the current playlist is kept.
        m.onStartCommand(request("CANCEL"), 0, 1);
        List<Intent> got = run(m, expandRequest(true));
        assertBroadcast(got, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertBroadcast(run(m, request("LOAD")), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNotNull(current());
    }
}
