/*
 * Counts up from 1 with an atomic integer, so concurrent callers never receive the same id; after
 * Integer.MAX_VALUE the count wraps to negative values.
 */
package com.cyrevik.ad3ya_ghamidi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
