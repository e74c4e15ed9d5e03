/*
 * Each test starts AudioCacheService with Robolectric and drives it through onStartCommand or
 * direct calls, then waits with await. That loop runs the main looper, hands queued startService
 * intents to one controller per service class, and polls a condition every 10 ms for up to 15
 * seconds. A single local receiver records the cache broadcasts in order and snapshots the
 * notification's progress on each PROGRESS. Tests assert on those lists, on files in the cache
 * directory and on the shadows' foreground state. tearDown destroys every controller still
 * running.
 */
package com.welrivik.brasileirosnew;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.RadioServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache's jobs, run through AudioCacheService's intents and binder. The helper
 * services it starts are handed over the way Android does (one instance per class, each start
 * through onStartCommand) and run on their own worker threads; files come from the radio
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Action, broadcast and extra names are built by appending a suffix to these prefixes, e.g.
     * BROADCAST + "DOWNLOADED".
     */
    private static final String ACTION = "com.welrivik.brasileirosnew.AudioCache.action.";
    private static final String BROADCAST = "com.welrivik.brasileirosnew.AudioCache.broadcast.";
    private static final String EXTRA = "com.welrivik.brasileirosnew.extra.";
    private static final String PROGRESS =
            "com.welrivik.brasileirosnew.FileDownloader.broadcast.PROGRESS";
    /**
     * The autoplay PendingIntent broadcasts this action; it is counted among the application's
     * broadcasts, not the local ones.
     */
    private static final String AUTOPLAY = "h5.test.AUTOPLAY";

    private Application app;
    private RadioServer server;
    private String oldTmpDir;
    /**
     * Keyed by service class: deliverStartedServices creates an entry on the first start and
     * reuses it for every later one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Cache broadcasts in arrival order; count, last, actions and statuses all scan this list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each entry is {progress max, progress}, read from the notification when a PROGRESS broadcast
     * arrived.
     */
    private final List<int[]> progressShown = new ArrayList<>();
    /**
     * Every controller created is kept here, so tearDown can destroy those the test did not stop
     * itself.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    /**
     * Registered once per test by the first startCache call, and reused by later ones.
     */
    private BroadcastReceiver capture;
    /**
     * Incremented for every start command, so each delivered intent gets a distinct start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory; Robolectric does not.
        oldTmpDir = System.getProperty("java.io.tmpdir");
        // tearDown restores the value from oldTmpDir, so later tests in the same JVM see the
        // original setting.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        server = RadioServer.start(0);
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager outlives the test; nothing of this one may stay registered
        for (ServiceController<? extends Service> controller : running)
            controller.destroy();
        // The null check covers a test that never called startCache and so has no receiver.
        if (capture != null)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(capture);
        server.stop();
        System.setProperty("java.io.tmpdir", oldTmpDir);
    }

    @Test
    public void downloadLandsInCacheAndPlaysWhenAsked() throws Exception
    {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = controller.get();
        String url = server.url("/files/tone-440.wav");
        // An immutable PendingIntent that broadcasts AUTOPLAY; counting that action afterwards
        // shows whether the service fired it.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(AUTOPLAY),
                PendingIntent.FLAG_IMMUTABLE);

        command(service, new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Checked right after the command, before any waiting, so it shows the download runs in
        // the foreground under the download notification id.
        assertEquals(R.id.audio_download_notification,
                shadowOf(service).getLastForegroundNotificationId());
        // Waiting also delivers the helper services the cache started, which do the transfer.
        awaitBroadcast("DOWNLOADED");

        File file = new File(app.getCacheDir(), "audio/tone-440.wav");
        // The cached file is compared byte for byte with the served source file, whose path is
        // relative to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/radio/files/tone-440.wav")),
                Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The status broadcasts for this url must come in exactly this order, with none repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.isDownloaded(url));
        assertEquals(file.getAbsolutePath(), service.getItemPath(url));
        // The PendingIntent fired exactly once.
        assertEquals(1, countAppBroadcasts(AUTOPLAY));

        // The notification showed the bytes received, and went away with the foreground state
        assertFalse(progressShown.isEmpty());
        // In the last snapshot progress equals max, so the notification showed the whole file
        // before it was removed.
        assertArrayEquals(new int[] {4044, 4044}, progressShown.get(progressShown.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        // The temporary ".part" name must be gone, leaving the finished file as the only copy.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void sameUrlAgainIsAlreadyInCache() throws Exception
    {
        AudioCacheService service = startCache().get();
        String url = server.url("/files/tone-660.wav");
        download(service, url);
        awaitBroadcast("DOWNLOADED");
        // Counted after the first download, so the check below can show the second request added
        // no DOWNLOADED broadcast.
        int downloads = count("DOWNLOADED");

        download(service, url);
        // Only idle is used here, not await, so the answer has to come on the main looper without
        // any helper service being run.
        idle();
        Intent already = last("ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(service.getItemPath(url), already.getStringExtra(EXTRA + "TO_PATH"));
        // A null peek means the second request queued no helper service.
        assertNull("nothing downloaded again", shadowOf(app).peekNextStartedService());
        assertEquals(downloads, count("DOWNLOADED"));
        assertTrue(service.isDownloaded(url));
        assertTrue("out of the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void serverErrorOrUnacceptableTypeMarksItemError() throws Exception
    {
        AudioCacheService service = startCache().get();
        // A missing file and an HTML page, one for each failure named in the test.
        for (String path : new String[] {"/files/missing.wav", "/7.html"})
        {
            String url = server.url(path);
            // The count is taken per path, since ERROR broadcasts from the first iteration stay in
            // the list.
            int errors = count("ERROR");
            download(service, url);
            await(path + " error", () -> count("ERROR") > errors);
            assertEquals(path, CacheItem.CacheItemStatus.ERROR, service.getItem(url).state);
            assertFalse(path, service.isDownloaded(url));
            assertFalse(path, new File(service.getItemPath(url)).exists());
            assertFalse(path, new File(service.getItemPath(url) + ".part").exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientWorksOnCurrentMapAndCancels() throws Exception
    {
        // An earlier session left a cache file holding one download
        ServiceController<AudioCacheService> first = startCache();
        String kept = server.url("/files/tone-440.wav");
        download(first.get(), kept);
        awaitBroadcast("DOWNLOADED");
        command(first.get(), new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "h5_old.dat"));
        awaitBroadcast("SAVED");
        stop(first);
        // Clearing the static entry leaves the saved file as the only record, so the load below
        // must read it from disk.
        AudioCacheService.putCache("h5_old.dat", null);

        ServiceController<AudioCacheService> controller = startCache();
        // The binder's serviceRef is cast to AudioCacheControl, and the rest of the test goes
        // through that interface.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent());
        AudioCacheControl cache = (AudioCacheControl) binder.serviceRef.get();
        // h5_new.dat is selected first; loadCache then merges h5_old.dat into that current map and
        // deletes h5_old.dat, as checked below.
        cache.selectFile("h5_new.dat");
        cache.loadCache("h5_old.dat");
        awaitBroadcast("LOADED");
        assertTrue(cache.hasItem(kept));
        assertTrue(cache.isDownloaded(kept));
        assertTrue(cache.getItem(kept).cached);
        assertEquals(new File(app.getCacheDir(), "audio/tone-440.wav").getAbsolutePath(),
                cache.getItemPath(kept));
        assertFalse("merged file deleted", app.getFileStreamPath("h5_old.dat").exists());

        // The live stream never ends by itself; the client cancels it
        String stream = server.url("/stream");
        // The url is accepted and is in the map at once, before any transfer has started.
        assertTrue(cache.queueDownload(stream));
        assertTrue(cache.hasItem(stream));
        assertFalse(cache.isDownloaded(stream));
        // The test waits for DOWNLOADING so the cancel hits a transfer in progress rather than a
        // queued item.
        await("downloading", () ->
                cache.getItem(stream).state == CacheItem.CacheItemStatus.DOWNLOADING);
        // The ".part" path is taken before cancelling so its removal can be checked afterwards.
        String part = cache.getItemPath(stream) + ".part";
        cache.cancelDownload(stream);
        await("cancelled", () ->
                cache.getItem(stream).state == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(cache.isDownloaded(stream));
        assertFalse(new File(part).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedInItsOwnFile() throws Exception
    {
        AudioCacheService service = startCache().get();
        String url = server.url("/files/tone-660.wav");
        // The download is queued under h5_a.dat, and the map is switched to h5_b.dat before the
        // download ends.
        service.selectFile("h5_a.dat");
        service.queueDownload(url);
        service.selectFile("h5_b.dat");
        awaitBroadcast("DOWNLOADED");

        assertEquals(new File(app.getCacheDir(), "audio/tone-660.wav").getAbsolutePath(),
                last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The url is absent from the current h5_b.dat map.
        assertFalse(service.hasItem(url));
        // The item is recorded both in the in-memory map for h5_a.dat and in that file as read
        // back from disk.
        assertTrue(AudioCacheService.getCache("h5_a.dat").isCached(url));
        assertTrue(AudioCacheLoader.readCacheFile(app, "h5_a.dat").isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception
    {
        AudioCacheService service = startCache().get();
        String url = server.url("/files/tone-440.wav");
        download(service, url);
        awaitBroadcast("DOWNLOADED");
        String path = service.getItemPath(url);

        // Counted first, so the wait below only passes on a new DELETED broadcast.
        int deleted = count("DELETED");
        command(service, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        await("deleted", () -> count("DELETED") > deleted);
        // The broadcast carries the path of the file that was removed.
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void savedCacheComesBackInNewService() throws Exception
    {
        ServiceController<AudioCacheService> controller = startCache();
        String url = server.url("/files/tone-660.wav");
        download(controller.get(), url);
        awaitBroadcast("DOWNLOADED");
        String path = controller.get().getItemPath(url);
        command(controller.get(), new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "h5_saved.dat"));
        awaitBroadcast("SAVED");
        stop(controller);
        // as after a restart of the app, the map is only in the file
        AudioCacheService.putCache("h5_saved.dat", null);

        AudioCacheService service = startCache().get();
        command(service, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "h5_saved.dat"));
        // The wait ends when the static entry for the file name reappears.
        await("loaded", () -> AudioCacheService.getCache("h5_saved.dat") != null);
        // Selecting the file after loading makes it the map the queries below read.
        service.selectFile("h5_saved.dat");
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getItemPath(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(url).state);
    }

    // ---- driving the services ----

    private ServiceController<AudioCacheService> startCache()
    {
        // The service is only created, not started; tests call onStartCommand themselves through
        // command.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        running.add(controller);
        // Later services in the same test share the first receiver, so all broadcasts end up in
        // one list.
        if (capture != null)
            return controller;
        // registered after the service's own receivers, so PROGRESS finds the notification updated
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "ERROR", "CANCELLED", "DELETED", "SAVED", "LOADED"})
            filter.addAction(BROADCAST + name);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it; intents with
        // no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        capture = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (PROGRESS.equals(intent.getAction()))
                {
                    // The notification is read at the moment of the broadcast; if none is showing,
                    // nothing is recorded.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    if (n != null)
                        progressShown.add(new int[] {n.extras.getInt(Notification.EXTRA_PROGRESS_MAX),
                                n.extras.getInt(Notification.EXTRA_PROGRESS)});
                }
                else
                    broadcasts.add(intent);
            }
        };
        manager.registerReceiver(capture, filter);
        return controller;
    }

    private void stop(ServiceController<? extends Service> controller)
    {
        // Removed from running so tearDown does not destroy it a second time.
        running.remove(controller);
        controller.destroy();
    }

    private void command(AudioCacheService service, Intent intent)
    {
        // Calls onStartCommand directly with a fresh id, then runs the main looper so work posted
        // there is finished before the caller checks anything.
        service.onStartCommand(intent, 0, ++startId);
        idle();
    }

    private void download(AudioCacheService service, String url)
    {
        command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    // Hands each service the cache started to its one running instance, as Android would.
    private void deliverStartedServices() throws Exception
    {
        // Drains every queued startService intent, including ones started while an earlier intent
        // in the same loop was handled.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = helpers.get(type);
            if (controller == null)
            {
                // The first intent is also given to buildService, then sent again through
                // onStartCommand below like every later one.
                controller = Robolectric.buildService(type, intent).create();
                helpers.put(type, controller);
                running.add(controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String what, Callable<Boolean> done) throws Exception
    {
        // The deadline is checked only after a poll, so the condition gets one last check before
        // the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            // The looper runs both before and after delivery, so broadcasts sent while helpers
            // start are received before the condition is checked.
            idle();
            deliverStartedServices();
            idle();
            if (done.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + "; broadcasts: " + actions());
            Thread.sleep(10);
        }
    }

    private void awaitBroadcast(String name) throws Exception
    {
        // Counting first means an earlier broadcast of the same name never ends the wait.
        int before = count(name);
        await(name, () -> count(name) > before);
    }

    private int count(String name)
    {
        int n = 0;
        for (Intent intent : broadcasts)
            if ((BROADCAST + name).equals(intent.getAction()))
                n++;
        return n;
    }

    /**
     * Returns the most recent matching broadcast, or null when none came.
     */
    private Intent last(String name)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
            if ((BROADCAST + name).equals(intent.getAction()))
                found = intent;
        return found;
    }

    private List<String> actions()
    {
        List<String> names = new ArrayList<>();
        // Keeps only the suffix, e.g. BROADCAST + "DOWNLOADED" gives "DOWNLOADED".
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(BROADCAST.length()));
        return names;
    }

    /**
     * Returns the STATUS extras of the STATUS_CHANGE broadcasts whose FILE extra equals the url,
     * in arrival order.
     */
    private List<String> statuses(String url)
    {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts)
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) &&
                    url.equals(intent.getStringExtra(EXTRA + "FILE")))
                list.add(intent.getStringExtra(EXTRA + "STATUS"));
        return list;
    }

    private int countAppBroadcasts(String action)
    {
        int n = 0;
        // Scans broadcasts sent through the application, which are separate from the local list
        // kept by the receiver.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                n++;
        return n;
    }
}
