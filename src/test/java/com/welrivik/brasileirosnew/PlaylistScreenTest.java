/*
 * Drives the Audio423100 screen through its playlist manager under Robolectric. Each step takes
 * the next service intent the screen started, runs the manager's onHandleIntent on the test thread
 * and drains the main looper. It then checks the action, the status the manager recorded, the
 * refresh item's action view and the list's row count. The runManager calls must follow the order
 * in which the screen queues its requests, because each call consumes intents from the
 * application's started-service queue. Audio423094 is checked separately, for its toolbar menu
 * only.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/**
 * The screens with their playlist managers: Audio423100's expandable list is loaded, else
 * expanded from the radio stand-in's M3U and saved; its refresh item spins while expanding.
 * Audio423094's fixed list has no refresh item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
    private Application app;
    /**
     * Null unless a test starts it; some tests start it late, so that the first EXPAND fails.
     */
    private RadioServer server;
    /**
     * Every controller a test builds through open() or directly; tearDown pauses, stops and
     * destroys each one so no activity stays alive after its test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Static state from other tests is cleared here, so a playlist or broadcast left by an
        // earlier test cannot change which requests this test sees.
        PlaylistManagerTest.resetBroadcasts();
        Audio423100_PlaylistManager.setCurrentPlaylist(null);
        // Bound before any activity is built, because the screens bind the audio service in
        // onStart.
        TrackInfoTest.bindAudioService();
    }

    @After
    public void tearDown()
    {
        // Runs the lifecycle down in order; destroy is not accepted before pause and stop.
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
        if (server != null)
            server.stop();
    }

    private static void idle()
    {
        // Runs everything posted to the main thread, including the manager's broadcasts, so the
        // screen's reaction is in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next request the screen sent to its manager, run as the manager's worker would. */
    private String runManager()
    {
        Intent intent;
        // Intents for other services, such as the audio service, are skipped and consumed; when
        // the queue runs empty the loop ends on null and the assertion below fails.
        do
            intent = shadowOf(app).getNextStartedService();
        while (intent != null
                && !Audio423100_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull("no manager request", intent);
        // A new manager instance for each request; calling onHandleIntent directly finishes the
        // work synchronously before idle() delivers its results.
        Robolectric.buildService(Audio423100_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();
        // Keeps the text after the last '.', so an action ending in ".EXPAND" gives "EXPAND"; an
        // action with no dot comes back whole, since lastIndexOf gives -1 and substring(0) is
        // used.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private static MenuItem refreshItem(Activity a) throws Exception
    {
        // getDeclaredField looks only in the concrete screen class, so both screens must declare
        // refreshItem themselves, or this throws NoSuchFieldException.
        Field f = a.getClass().getDeclaredField("refreshItem");
        f.setAccessible(true);
        return (MenuItem) f.get(a);
    }

    private static int rows(Audio423100 a)
    {
        // Throws when no adapter is set, as after a failed expand; that case checks getAdapter()
        // for null instead.
        return a.recyclerView.getAdapter().getItemCount();
    }

    private static Menu toolbarMenu(View v)
    {
        // A depth-first search of the view tree that returns the menu of the first Toolbar found,
        // or null if none is found.
        if (v instanceof Toolbar)
            return ((Toolbar) v).getMenu();
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                Menu m = toolbarMenu(((ViewGroup) v).getChildAt(i));
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    private Audio423100 open()
    {
        // setup() takes the screen through create, start and resume, so its first manager request
        // is already queued when this returns.
        ActivityController<Audio423100> c = Robolectric.buildActivity(Audio423100.class).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    @Test
    public void opensWithoutSavedFileThenExpandsSavesAndLoadsAgain() throws Exception
    {
        // Started before the screen opens, so the EXPAND that follows the failed LOAD can fetch
        // its list on port 8765.
        server = RadioServer.start(8765);
        Audio423100 a = open();
        assertEquals("LOAD", runManager());
        // No saved file exists yet, so the first LOAD reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio423100_PlaylistManager.readStatus(app));

        // PLAYLIST_NOT_LOADED made the screen ask for EXPAND, and the refresh item spins
        MenuItem refresh = refreshItem(a);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("EXPAND", runManager());
        assertEquals(PlaylistStatus.SAVED, Audio423100_PlaylistManager.readStatus(app));
        assertFalse(refresh.isActionViewExpanded());
        // The expanded list gives three rows, and it is saved to the JSON file checked next.
        assertEquals(3, rows(a));
        assertTrue(new File(app.getFilesDir(), "Audio423100_playlist.json").exists());

        // stopped (which saves) and restarted after the save: onRestart reloads, and the screen
        // saves what it loaded
        opened.get(0).pause().stop().restart().resume();
        // The requests come in lifecycle order: SAVE from the stop, LOAD from the restart, then
        // SAVE of the list that was loaded.
        assertEquals("SAVE", runManager());
        assertEquals("LOAD", runManager());
        assertEquals(PlaylistStatus.FRESH, Audio423100_PlaylistManager.readStatus(app));
        assertEquals("SAVE", runManager());

        // opened again within the day: the saved list is loaded
        Audio423100 again = open();
        assertEquals("LOAD", runManager());
        assertEquals(PlaylistStatus.FRESH, Audio423100_PlaylistManager.readStatus(app));
        assertEquals(3, rows(again));
        // A successful load asks for no EXPAND, so the refresh item never starts spinning.
        assertFalse(refreshItem(again).isActionViewExpanded());
    }

    @Test
    public void refreshSpinsUntilTheExpandErrorOrResult() throws Exception
    {
        // No server runs in this test, so the EXPAND that follows fails with ERROR_EXPANDING and
        // no adapter is set.
        Audio423100 a = open();
        assertEquals("LOAD", runManager());
        MenuItem refresh = refreshItem(a);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("EXPAND", runManager());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio423100_PlaylistManager.readStatus(app));
        assertFalse(refresh.isActionViewExpanded());
        assertNull(a.recyclerView.getAdapter());

        server = RadioServer.start(8765);
        // Choosing refresh by hand sends a new EXPAND, which succeeds now that the server is up.
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("EXPAND", runManager());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(a));
    }

    @Test
    public void fixedListHasNoRefreshItem() throws Exception
    {
        // The fixed list needs no manager request, so its three rows are present after a single
        // idle().
        ActivityController<Audio423094> c = Robolectric.buildActivity(Audio423094.class).setup();
        opened.add(c);
        Audio423094 a = c.get();
        idle();
        Menu menu = toolbarMenu(a.getWindow().getDecorView());
        assertNotNull(menu.findItem(R.id.goto_current_track));
        assertNull(menu.findItem(R.id.refresh));
        assertNull(refreshItem(a));
        assertEquals(3, a.trackList.getAdapter().getItemCount());
    }
}
