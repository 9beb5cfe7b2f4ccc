/*
 * Hands out PendingIntent request codes from one process-wide atomic counter, so concurrent
 * callers never get the same code; the clock seed is cut down to an int, and incrementAndGet wraps
 * past Integer.MAX_VALUE.
 */
package com.prirodex.djpongpongfullbassoff;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. With flags 0 an equal intent under an equal request code
 * reuses an earlier PendingIntent and its old extras, so every call returns a new code.
 * PendingIntents outlive the process, so the counter is seeded from the clock rather than
 * restarting at the same value after the process is killed.
 */
public final class IdGenerator
{
    private static final AtomicInteger counter =
            new AtomicInteger((int)System.currentTimeMillis());

    private IdGenerator()
    {
    }

    static int next()
    {
        return counter.incrementAndGet();
    }
}
