/*
 * Hands out process-wide increasing ints from one static atomic counter. The first call returns 1,
 * and concurrent calls get distinct values until the counter passes Integer.MAX_VALUE.
 */
package com.mivorio.dev137436.app236898;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other within the process, so PendingIntents made with them
 * never replace one another.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
