/*
 * Returns 1, 2, 3 and on from one atomic counter shared by all threads.
 */
package com.obvavik.shelat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
