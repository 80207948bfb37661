package com.ixlerel.dev17782.app801295;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so one PendingIntent does not replace
 * another built from an equal intent.
 */
public final class RequestIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIds() {
    }

    public static int next() {
        // Starts at 1, is unique across threads, and wraps to negative after Integer.MAX_VALUE
        // calls.
        return lastId.incrementAndGet();
    }
}
