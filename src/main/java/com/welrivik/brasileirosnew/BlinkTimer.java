/*
 * Runs the given task every 500 ms on the main looper through a tick that runs the task and then
 * posts itself again. start clears any pending tick and posts the first one a full interval later,
 * and stop removes the pending tick, which ends the chain.
 */
package com.welrivik.brasileirosnew;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval between start and stop; the screens use it to
 * blink the elapsed time while paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // The repost comes after the task, so the next run is one interval after this one
            // finished; if task.run throws, nothing is reposted and the cycle ends.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // A second start restarts the cycle instead of running two.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
