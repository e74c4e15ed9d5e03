/*
 * Runs queued requests one at a time on IntentService's worker thread. onStartCommand records each
 * intent as waiting; onHandleIntent removes it, asks the subclass's handle for a result name and
 * broadcasts that name. onDestroy sets destroyed first, so a handle still running can return
 * CANCELLED, then answers every request still queued with CANCELLED. It copies and clears the list
 * under its lock, so no request is answered twice.
 */
package com.welrivik.brasileirosnew;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the services that read and write cache map files: each request is answered by one
 * broadcast, and requests still waiting when the service is destroyed are answered CANCELLED.
 */
abstract class AudioCacheFileService extends IntentService
{
    static final String EXTRA_PREFIX = "com.welrivik.brasileirosnew.extra.";

    // requests not yet handled; if the service is destroyed first they are reported cancelled
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Written on the main thread in onDestroy and read by handle on the worker thread, hence
     * volatile.
     */
    volatile boolean destroyed;

    AudioCacheFileService(String name)
    {
        super(name);
    }

    /** Handles one request; returns the name of the broadcast that answers it, null for none. */
    abstract String handle(Intent intent);

    /** Sends the broadcast NAME in answer to a request. */
    abstract void broadcast(String name, Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
            waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        // Removed before handling, so onDestroy, which only looks at this list, never sends
        // CANCELLED for a request that is already being answered.
        waiting.remove(intent);
        String result = handle(intent);
        if (result != null)
            broadcast(result, intent);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
        List<Intent> cancelled;
        synchronized (waiting)
        {
            cancelled = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Intent intent : cancelled)
            broadcast("CANCELLED", intent);
    }
}
