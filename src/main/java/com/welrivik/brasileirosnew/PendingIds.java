/*
 * Hands out request codes from one atomic counter shared by the whole process: the first call
 * returns 1001, and each later call returns one more.
 */
package com.welrivik.brasileirosnew;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents for the same
 * component never replace one another.
 */
public final class PendingIds
{
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private PendingIds()
    {
    }

    public static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
