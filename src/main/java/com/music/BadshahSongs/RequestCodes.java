/*
 * Issues increasing request codes, unique within the process, from one shared atomic counter; the
 * first call returns 1001.
 */
package com.music.BadshahSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so no PendingIntent replaces another.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
