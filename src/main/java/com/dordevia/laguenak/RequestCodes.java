package com.dordevia.laguenak;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, never the same twice. Seeded from the clock, since the
 * cache keeps PendingIntents across a restart of the process.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
