/*
 * Holds the service through a WeakReference that clients read from serviceRef.
 */
package com.welrivik.brasileirosnew;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it holds the service weakly so a client that
 * outlives it does not keep it alive.
 */
public class LocalBinder<T> extends Binder
{
    /**
     * get() returns null once the service has been garbage-collected, so callers must check before
     * use.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
