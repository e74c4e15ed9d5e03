/*
 * Two compile-time constant switches read through static getters; the private constructor keeps
 * the class from being instantiated.
 */
package com.welrivik.brasileirosnew;

/**
 * How the download cache behaves, fixed when the app is built.
 */
public final class CacheSettings
{
    // downloads are kept as files in the cache directory
    private static final boolean CACHING_ENABLED = true;
    // tracks left queued are downloaded when the list is synchronized again
    private static final boolean QUEUE_ENABLED = true;

    private CacheSettings()
    {
    }

    public static boolean isCachingEnabled()
    {
        return CACHING_ENABLED;
    }

    public static boolean isQueueEnabled()
    {
        return QUEUE_ENABLED;
    }
}
